/*
 * Rewrites one method so that it creates a frame object on entry and keeps it in a new local. The
 * constructor allocates the frame local and one local per extra variable. visitCode emits the
 * frame creation, optional dispatch, extra-local initialisation and initial slot hooks. Later
 * callbacks add code before returns, throws and calls and after local stores. visitEnd places the
 * label that closes every added local's scope.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.UniversalHasher;
import com.welbezo.bugtale.agent.exceptiontrack.TransformSettings;
import com.welbezo.bugtale.agent.a.tvm.f.v2.AF;
import com.welbezo.bugtale.agent.a.tvm.f.v2.CHM4RK3R;
import com.welbezo.bugtale.agent.a.tvm.f.v2.F;
import com.welbezo.bugtale.agent.a.tvm.f.v2.IF;
import com.welbezo.bugtale.agent.a.tvm.f.v2.LF;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.HashMap;
import java.util.Iterator;

public final class FrameInjectingMethodVisitor extends LocalVariableAdapter {
    private final MethodFrameInfo frameInfo;
    private final Label label;
    private final LocalTable locals;
    /**
     * Off when frame tracking is disabled globally or the method is a leaf.
     */
    private final boolean trackingEnabled;
    private int trackCount;

    public FrameInjectingMethodVisitor(MethodVisitor visitor, MethodFrameInfo frameInfo, String methodName, String superName, boolean debug) {
        super(visitor, frameInfo.methodInfo.access, frameInfo.methodInfo.owner, methodName, frameInfo.methodInfo.descriptor, superName, debug);
        this.frameInfo = frameInfo;
        this.locals = frameInfo.locals;
        this.label = new Label();
        this.trackingEnabled = !TransformSettings.settings.disableFrameTracking && !frameInfo.isLeaf;
        this.trackCount = 0;
        Label l2 = this.label;
        addLabel(frameInfo.startLabel);
        Iterator it = frameInfo.extraLocals.iterator();
        while (it.hasNext()) {
            addLabel(((LocalVar) it.next()).startLabel);
        }
        addLabel(l2);
        // Leaf methods type the frame local as LF, others as F; receiver, frame and leaf variables
        // below all alias this one slot.
        frameInfo.slot = frameInfo.isLeaf ? addLocal("$$_OO_f0", LF.INTERNAL_DESC, null, frameInfo.startLabel, l2) : addLocal("$$_OO_f0", F.INTERNAL_DESC, null, frameInfo.startLabel, l2);
        frameInfo.thisVar.slot = frameInfo.slot;
        frameInfo.frameVar.slot = frameInfo.slot;
        if (frameInfo.isLeaf) {
            frameInfo.leafVar1.slot = frameInfo.slot;
            frameInfo.leafVar2.slot = frameInfo.slot;
            frameInfo.leafVar3.slot = frameInfo.slot;
        }
        int localOffset = 1;
        Iterator it2 = frameInfo.extraLocals.iterator();
        while (it2.hasNext()) {
            LocalVar var = (LocalVar) it2.next();
            VarInfo info = var.info;
            // Extra locals are named $$_OO_l1, $$_OO_l2, ... and typed by their VarInfo class
            // name, each scoped from its own start label.
            var.slot = addLocal("$$_OO_l" + localOffset, "L" + info.name + ";", null, var.startLabel, l2);
            localOffset++;
        }
    }

    @Override
    public final void visitCode() {
        super.visitCode();
        if (this.frameInfo.invalid) {
            visitMethodInsn(184, IF.INTERNAL_NAME, "nIF", "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/IF;", false);
        } else if (!this.frameInfo.isLeaf) {
            // The flag pushed below is 1 only when both the frame flags and the access bits are
            // clear of their masks.
            MethodKey key = new MethodKey(UniversalHasher.hash(new StringBuilder().append(this.frameInfo.methodInfo.owner).append(".").append(this.frameInfo.methodInfo.name).append(this.frameInfo.methodInfo.descriptor).toString()), ((this.frameInfo.flags & 30208) == 0) && ((this.frameInfo.methodInfo.access & 4426) == 0));
            visitLdcInsn(this.frameInfo.id);
            visitLdcInsn(key.hash);
            visitInsn(key.flag ? 4 : 3);
            // Pushes int id, long hash and boolean flag to match (IJZ); hasHandle selects the
            // factory variant.
            visitMethodInsn(184, F.INTERNAL_NAME, this.frameInfo.hasHandle ? "nFHF" : "nFF", "(IJZ)Lcom/welbezo/bugtale/agent/a/tvm/f/v2/F;", false);
        } else {
            visitLdcInsn(this.frameInfo.id);
            visitMethodInsn(184, LF.INTERNAL_NAME, this.frameInfo.hasHandle ? "tHLF" : "tLF", "(I)Lcom/welbezo/bugtale/agent/a/tvm/f/v2/LF;", false);
        }
        // The frame is stored before startLabel is placed, so the local is set wherever its scope
        // begins.
        emitLocalVar(58, this.frameInfo.slot);
        visitLabel(this.frameInfo.startLabel);
        if (!this.frameInfo.invalid) {
            if (!this.frameInfo.isLeaf && !TransformSettings.settings.disableMethodDispatch) {
                String methodsClass = MethodNames.ownerFor(this.frameInfo.id);
                emitLocalVar(25, this.frameInfo.slot);
                // Valid non-leaf frames are passed to the static $m<n> method in the class
                // MethodNames picks for this id.
                visitMethodInsn(184, methodsClass, "$m" + MethodNames.methodFor(this.frameInfo.id), MethodNames.callDescriptor, false);
            }
            Iterator it = this.frameInfo.extraLocals.iterator();
            while (it.hasNext()) {
                LocalVar var = (LocalVar) it.next();
                emitLocalVar(25, this.frameInfo.slot);
                // Each extra local is filled from a virtual getter on the frame and stored before
                // its own start label.
                visitMethodInsn(182, F.INTERNAL_NAME, var.info.methodName, var.info.methodDesc, false);
                emitLocalVar(58, var.slot);
                visitLabel(var.startLabel);
            }
        }
        // In a constructor before the super call, slot 0 holds an uninitialized this, so it is
        // skipped here and handled in onConstructorChained.
        int init = (!this.isConstructor || this.superInitCalled) ? 0 : 1;
        for (int i = init; i < this.maxLocals; i++) {
            LocalTable tbl = this.locals;
            LocalVarHook handler = null;
            // Only the first hook in a slot's HashMap is applied, so with several hooks the choice
            // follows HashMap iteration order.
            HashMap slotHandlers = (HashMap) tbl.slotMap.get(Integer.valueOf(i));
            if (!(slotHandlers == null || slotHandlers.isEmpty())) {
                Iterator it2 = slotHandlers.values().iterator();
                if (it2.hasNext()) {
                    handler = (LocalVarHook) it2.next();
                }
            }
            if (handler != null) {
                handler.apply(this);
            }
        }
    }

    @Override
    public final void visitEnd() {
        // Closes the scope of every local added in the constructor, after all method instructions.
        super.visitLabel(this.label);
        super.visitEnd();
    }

    @Override
    public final void visitInsn(int opcode) {
        switch (opcode) {
            case 172:
            case 173:
            case 174:
            case 175:
            case 176:
            case 177:
                // Before IRETURN through RETURN the frame's p() runs; the return value stays
                // beneath it on the stack.
                super.emitLocalVar(25, this.frameInfo.slot);
                super.visitMethodInsn(182, AF.INTERNAL_NAME, "p", "()V", false);
                break;
            case 191:
                // ATHROW is tracked with an empty owner, which passes the prefix check unless
                // ignorePrefix itself is empty.
                trackCall("");
                break;
        }
        super.visitInsn(opcode);
    }

    @Override
    public final void visitMethodInsn(int opcode, String owner, String name, String desc, boolean iface) {
        // The static call is dropped and the frame reference is pushed in its place.
        if (opcode == 184 && owner.compareTo(CHM4RK3R.INTERNAL_NAME) == 0) {
            super.emitLocalVar(25, this.frameInfo.slot);
            return;
        }
        trackCall(owner);
        super.visitMethodInsn(opcode, owner, name, desc, iface);
    }

    @Override
    public final void visitMaxs(int maxStack, int maxLocals) {
        // Four extra words cover visitCode's pushes: int id, long hash (two words) and int flag.
        super.visitMaxs(4 + maxStack, maxLocals);
    }

    @Override
    protected final boolean skipIinc(int var, int incr, int slot) {
        // The increment is emitted first, so any hook code follows the update.
        super.emitIinc(var, incr);
        LocalVarHook handler = this.locals.find(slot, "I");
        if (handler == null) {
            return true;
        }
        handler.apply(this);
        return true;
    }

    @Override
    protected final boolean skipVarInsn(int opcode, int var, int slot) {
        // ISTORE, LSTORE, FSTORE, DSTORE and ASTORE map to I, J, F, D and Object hooks; other
        // opcodes get no hook.
        super.emitVarInsn(opcode, var);
        LocalVarHook handler = null;
        switch (opcode) {
            case 54:
                handler = this.locals.find(slot, "I");
                break;
            case 55:
                handler = this.locals.find(slot, "J");
                break;
            case 56:
                handler = this.locals.find(slot, "F");
                break;
            case 57:
                handler = this.locals.find(slot, "D");
                break;
            case 58:
                handler = this.locals.find(slot, "Ljava/lang/Object;");
                break;
        }
        if (handler != null) {
            handler.apply(this);
        }
        return true;
    }

    @Override
    public final void onConstructorChained() {
        super.onConstructorChained();
        // Now that this is initialised, the slot 0 hook skipped in visitCode is applied.
        LocalVarHook handler = this.frameInfo.locals.find(0, "Ljava/lang/Object;");
        if (handler != null) {
            handler.apply(this);
        }
    }

    // Stores a running call counter into the frame before each tracked call or throw.
    private void trackCall(String owner) {
        // Each tracked site stores the next number into the frame's iI, so the third site stores
        // 3.
        if (this.trackingEnabled && !owner.startsWith(TransformSettings.settings.ignorePrefix) && !this.frameInfo.invalid) {
            this.trackCount++;
            super.emitLocalVar(25, this.frameInfo.slot);
            super.visitLdcInsn(this.trackCount);
            super.visitFieldInsn(181, F.INTERNAL_NAME, "iI", "I");
        }
    }
}
