package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.tvm.IM;
import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.a.tvm.f.v2.CHM4RK3R;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.HashMap;

/**
 * Second-pass {@link MethodVisitor} that instruments a method body with
 * frame store instructions, using the frame's {@link LocalsTable} to find
 * the frame slot of each local variable.
 *
 * <p>During {@link #visitCode()}, the initial locals are stored into
 * their assigned frame slots. Every local variable store and increment is
 * followed by a store into the matching frame slot.
 * Return instructions, marker calls to {@link CHM4RK3R} and the super constructor
 * call are reported to the frame.</p>
 *
 * <p>Unless disabled by configuration, calls to tracked methods are reported
 * to the frame with a running call index.</p>
 *
 * @see StandardFrame
 * @see DualFrameMethodVisitor
 */
public final class FrameEmittingMethodVisitor
        extends LocalsTrackingAdapter {

    private final boolean instrumentCalls;

    private final LocalsTable frameState;

    private final StackSlotState frame;

    private final Label endLabel;

    private int callIndex;

    /**
     * Create a method visitor that emits frame-store instructions.
     *
     */
    public FrameEmittingMethodVisitor(MethodVisitor mv, StackSlotState frame,
                                      String methodName, String superName,
                                      boolean verbose, HashMap messageLog, IM msi) {
        super(mv,
                frame.getTypeInfo().getAccess(),
                frame.getTypeInfo().getOwner(),
                methodName,
                frame.getTypeInfo().getDesc(),
                superName,
                verbose,
                msi);
        this.frame = frame;
        this.frameState = frame.getTracker();
        if (messageLog != null) {
            // for a method with a frame, log its locals table
            String methodKey = frame.getKey();
            String log = (String) messageLog.get(methodKey);
            if (log == null) {
                log = "";
            }
            log += this.frameState.toString();
            messageLog.put(methodKey, log);
        }

        this.endLabel = new Label();
        this.instrumentCalls = !TT.c.dIII;
        this.callIndex = 1;

        this.frame.emitLocalsInit(this, this.endLabel);
    }

    /**
     * Notify the frame that the method body starts, then store the initial
     * locals into their assigned frame slots via {@link LocalsTable#getFirstSlot(int)}.
     * Locals without a slot are skipped.
     */
    @Override
    public final void visitCode() {
        super.visitCode();
        this.frame.emitFrameCreate(this);

        int k = 0;
        if (this.isConstructor && !this.superCalled) {
            k = 1;
        }
        for (int i = k; i < this.argLocals.getMaxLocals(); ++i) {
            FrameSlotRef slot = this.frameState.getFirstSlot(i);
            if (slot != null) {
                slot.emitStore(this);
            }
        }
    }

    @Override
    public final void visitEnd() {
        super.visitLabel(this.endLabel);
        super.visitEnd();
    }

    /**
     * Notify the frame before each return instruction.
     *
     * @param opcode the opcode being visited
     */
    @Override
    public final void visitInsn(int opcode) {
        switch (opcode) {
            case 0xac:
            case 0xad:
            case 0xae:
            case 0xaf:
            case 0xb0:
            case 0xb1:
                this.frame.emitFramePop(this);
        }
        super.visitInsn(opcode);
    }

    /**
     * Replace marker calls with the frame's marker handling; report other
     * calls as tracked calls when they qualify.
     *
     */
    @Override
    public final void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        if (opcode == 0xb8 /*INVOKESTATIC*/
                && isMarkerOwner(owner)) {
            this.frame.emitFrameLoad(this);
            return;
        }
        this.checkAndRecordCall(owner, name, desc);
        super.visitMethodInsn(opcode, owner, name, desc, itf);
    }

    /**
     * Notify the frame once the super constructor has been called.
     */
    @Override
    public final void onSuperConstructorCalled() {
        super.onSuperConstructorCalled();
        this.frame.emitSlotStore(this);
    }

    private static boolean isMarkerOwner(String owner) {
        return owner.compareTo(CHM4RK3R.INTERNAL_NAME) == 0;
    }

    @Override
    protected final boolean onIincInsn(int varId, int increment, int var) {
        super.emitIincInsn(varId, increment);
        FrameSlotRef slot = this.frameState.getSlot(var, "I");
        if (slot != null) {
            slot.emitStore(this);
        }
        return true;
    }

    @Override
    protected final boolean onLocalVarInsn(int opcode, int varId, int var) {
        super.emitVarInsn(opcode, varId);

        FrameSlotRef slot;
        switch (opcode) {
            case Opcodes.ISTORE:
                slot = this.frameState.getSlot(var, "I");
                break;
            case Opcodes.LSTORE:
                slot = this.frameState.getSlot(var, "J");
                break;
            case Opcodes.FSTORE:
                slot = this.frameState.getSlot(var, "F");
                break;
            case Opcodes.DSTORE:
                slot = this.frameState.getSlot(var, "D");
                break;
            case Opcodes.ASTORE:
                slot = this.frameState.getSlot(var, "Ljava/lang/Object;");
                break;
            default:
                slot = null;
        }
        if (slot != null) {
            slot.emitStore(this);
        }
        return true;
    }

    @Override
    public final void visitMaxs(int maxStack, int maxLocals) {
        method.ensureStackAddition(4);
        super.visitMaxs(maxStack, maxLocals);
    }

    /**
     * Report a tracked call to the frame and advance the call index when the frame accepts it.
     *
     * @param owner  internal name of the callee class
     * @param name   method name
     * @param desc   method descriptor
     */
    private void checkAndRecordCall(String owner, String name, String desc) {
        if (!this.instrumentCalls || !isTrackedCall(owner, name, desc)) {
            return;
        }
        if (this.frame.emitFieldRead(this, this.callIndex)) {
            ++this.callIndex;
        }
    }

    private static boolean isTrackedCall(String owner, String name, String desc) {
        if (!owner.startsWith(TT.c.pP)) {
            return true;
        }
        return owner.equals(com.welbezo.bugtale.agent.config.tvm.N.INTERNAL_NAME) && name.equals("EHh") && desc.equals("(Ljava/lang/Throwable;)V");
    }
}
