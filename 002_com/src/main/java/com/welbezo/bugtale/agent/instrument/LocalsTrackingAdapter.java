package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.config.tvm.IM;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

/**
 * Method visitor that places added locals right after the method's arguments, shifts the
 * original locals behind them and rewrites the stack map frames to match.
 */
public class LocalsTrackingAdapter extends MethodVisitor {

    private final boolean debugEnabled;

    private final Frame newLocals;
    protected final Frame argLocals;
    private final Frame frameLocals;
    private final Frame asmFrameLocals;

    private final ArrayList labels;
    private final MethodFrameDescriptor frameInfo;
    private final HashMap labelRefs;
    private final HashMap pendingFrameLocals;

    private final Label startLabel;

    private final ArrayList localSlots;

    private boolean locked;

    protected final IM method;
    protected boolean isConstructor;
    protected boolean superCalled;

    private String ownerName;
    private String superName;

    private Stack uninitializedTypes;

    public LocalsTrackingAdapter(MethodVisitor mv, int access, String ownerType, String methodName, String methodDescriptor, String superName, boolean shouldDebug, IM method) {
        super(Opcodes.ASM9, mv);

        startLabel = new Label();
        labels = new ArrayList();
        labelRefs = new HashMap();
        pendingFrameLocals = new HashMap();

        localSlots = new ArrayList();

        frameInfo = new MethodFrameDescriptor(access, methodName, ownerType, methodDescriptor);

        debugEnabled = shouldDebug;
        this.method = method;

        locked = false;

        isConstructor = methodName.equals("<init>");

        this.ownerName = ownerType;
        this.superName = superName;
        this.superCalled = false;

        // Initialize frame arrays
        asmFrameLocals = new Frame();  // Full locals of the rewritten frame passed on to ASM
        argLocals = new Frame(frameInfo.argumentTypes.size(), frameInfo.maxLocals); // Types of the method's arguments (from the method signature)
        newLocals = new Frame();  // Types of the added locals
        frameLocals = new Frame();  // Locals declared by the visited frames beyond the arguments

        uninitializedTypes = new Stack();
    }

    public final void markLabel(Label label) {
        labels.add(label);
        ArrayList labelRef = (ArrayList) labelRefs.get(label.getUniqueId());
        if (labelRef == null) {
            labelRefs.put(label.getUniqueId(), new ArrayList());
        }
    }

    public final int addLocal(String name, String type, String signature, Label startLabel, Label endLabel) {
        if (locked) {
            throw new IllegalStateException("AddLocals is locked! visitCode already happened. Failed to add: " + name + " (" + type + ")");
        }

        if (!labelRefs.containsKey(startLabel.getUniqueId())) {
            throw new IllegalArgumentException("Start label (" + startLabel.getUniqueId() + ") wasn't added before being used. Failed to add: " + name + " (" + type + ")");
        }

        if (!labelRefs.containsKey(endLabel.getUniqueId())) {
            throw new IllegalArgumentException("End label (" + endLabel.getUniqueId() + ") wasn't added before being used. Failed to add: " + name + " (" + type + ")");
        }

        switch (type.charAt(0)) {
            case '[':
            case 'B':
            case 'C':
            case 'I':
            case 'L':
            case 'S':
            case 'Z':
                int i = localSlots.size();
                LocalVariable localVar = new LocalVariable(name, type, signature, startLabel, endLabel);
                localSlots.add(localVar);
                ((ArrayList) labelRefs.get(startLabel.getUniqueId())).add(i + 1);
                ((ArrayList) labelRefs.get(endLabel.getUniqueId())).add(-(i + 1));
                return i;
            default:
                throw new IllegalArgumentException("AddLocals only supports ints and objects. Failed to add: " + name + " (" + type + ")");
        }
    }

    @Override
    public void visitCode() {
        lock();

        Object[] frameTypes = frameInfo.toFrameTypes(isConstructorReady());

        argLocals.clear();
        argLocals.pushAll(frameTypes, frameTypes.length);

        if (debugEnabled) {
            LoggerUtil.info("LC: VC: " + Arrays.toString(frameTypes));
            LoggerUtil.info("Args: " + argLocals);
        }

        super.visitCode();
        super.visitLabel(startLabel);
    }

    private void lock() {
        locked = true;
        // Stack of free slots for the added locals; i is its current height
        int[] freeArgIndices = new int[localSlots.size()];
        int i;
        for (i = 0; i < freeArgIndices.length; i++) {
            freeArgIndices[i] = argLocals.getMaxLocals() + (freeArgIndices.length - 1 - i);
        }

        int slotsDelta = 0;
        Iterator it = labels.iterator();

        while (it.hasNext()) {
            Label label = (Label) it.next();
            ArrayList refs = (ArrayList) labelRefs.get(label.getUniqueId());
            Integer[] refsArray = (Integer[]) refs.toArray(new Integer[refs.size()]);
            Arrays.sort(refsArray);
            refs.clear();

            for (int j = 0; j < refsArray.length; j++) {
                refs.add(refsArray[j]);
            }

            Integer[] refsArray2 = refsArray;
            int refsLength = refsArray.length;

            for (int k = 0; k < refsLength; k++) {
                int ref = refsArray2[k];
                if (ref < 0) {
                    LocalVariable popped = (LocalVariable) localSlots.get(-ref - 1);
                    freeArgIndices[i++] = popped.index;
                } else {
                    LocalVariable pushed = (LocalVariable) localSlots.get(ref - 1);
                    --i;
                    pushed.index = freeArgIndices[i];
                    slotsDelta = Math.max(slotsDelta, pushed.index - argLocals.getMaxLocals() + 1);
                }
            }
        }

        newLocals.ensureSize(slotsDelta);

    }

    @Override
    public void visitLabel(Label label) {
        super.visitLabel(label);
        ArrayList refs = (ArrayList) labelRefs.get(label.getUniqueId());
        if (refs != null) {
            Iterator it = refs.iterator();

            while (it.hasNext()) {
                Integer i = (Integer) it.next();
                int absI = Math.abs(i) - 1;

                LocalVariable variable = (LocalVariable) localSlots.get(absI);
                int realIndex = variable.index - argLocals.getMaxLocals();
                Object newLocalType;
                Object pendingLocalType;
                if (i < 0) {
                    newLocalType = Opcodes.TOP;
                    pendingLocalType = newLocals.get(realIndex);
                } else {
                    switch (variable.type.charAt(0)) {
                        case 'L':
                            pendingLocalType = variable.type.substring(1, variable.type.length() - 1);
                            break;
                        case '[':
                            pendingLocalType = variable.type;
                            break;
                        default:
                            pendingLocalType = Opcodes.INTEGER;
                            break;
                    }

                    newLocalType = pendingLocalType;
                }

                newLocals.set(realIndex, newLocalType);
                // An opposite pending change of the same type cancels out
                Object previous;
                if ((previous = pendingFrameLocals.remove(-i)) != null && previous.equals(pendingLocalType)) {
                    continue;
                }

                pendingFrameLocals.put(i, pendingLocalType);
            }
        }
    }

    @Override
    public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
        if (debugEnabled) {
            LoggerUtil.info("LC: Frame: type: " + type + " num locals: " + nLocal + ", locals: " + Arrays.toString(local));
        }

        frameLocals.ensureSize(local.length - argLocals.getMaxLocals());
        asmFrameLocals.ensureSize(newLocals.getMaxLocals() + frameLocals.getMaxLocals() + argLocals.getMaxLocals());

        boolean updated = false;
        if (!pendingFrameLocals.isEmpty()) {
            updated = true;
            newLocals.markInputsFromTop();
            pendingFrameLocals.clear();
        }

        int asmType = type;
        int asmLocalsLen = nLocal;
        Object[] asmLocals = local;
        int numIncomingLocals = Math.min(local.length, nLocal);

        switch (type) {
            case Opcodes.F_APPEND:
                if (!argLocals.isComplete()) {
                    updated = true;
                }

                int newStart = argLocals.pushAll(local, numIncomingLocals);
                frameLocals.pushTypes(local, numIncomingLocals, newStart);
                if (frameLocals.isEmpty() && !newLocals.isFull()) {
                    updated = true;
                    break;
                }
                break;
            case Opcodes.F_FULL:
                argLocals.clear();
                int end = argLocals.pushAll(local, numIncomingLocals);
                frameLocals.clear();
                frameLocals.pushTypes(local, numIncomingLocals, end);
                updated = true;
                break;
            case Opcodes.F_CHOP:
                int sl = frameLocals.pop(nLocal);
                argLocals.pop(nLocal - sl);
                if (!argLocals.isComplete()) {
                    updated = true;
                } else if (frameLocals.isEmpty() && !newLocals.isFull()) {
                    updated = true;
                }
                break;
        }

        if (debugEnabled) {
            LoggerUtil.info("Args: " + argLocals);
            LoggerUtil.info("New: " + newLocals);
            LoggerUtil.info("Locals: " + frameLocals);
            LoggerUtil.info("ASM Frame locals: " + asmFrameLocals);
        }

        if (updated) {
            asmType = Opcodes.F_FULL;
            asmFrameLocals.clear();
            asmFrameLocals.merge(argLocals);
            asmFrameLocals.merge(newLocals);
            asmFrameLocals.merge(frameLocals);
            if (frameLocals.isEmpty() && !newLocals.isFull()) {
                asmLocalsLen = argLocals.getStackSize() + newLocals.getTypeCount();
            } else {
                asmLocalsLen = argLocals.getStackSize() + newLocals.getMaxLocals() + frameLocals.getLocalCount();
            }
            asmLocals = asmFrameLocals.getSlots();
        }

        if (debugEnabled) {
            LoggerUtil.info("LC: --> Frame: type: " + asmType + " num locals: " + asmLocalsLen + ", locals: " + Arrays.toString(asmLocals));
        }

        super.visitFrame(asmType, asmLocalsLen, asmLocals, nStack, stack);
    }

    private boolean isConstructorReady() {
        if (isConstructor && !superCalled) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public final void visitVarInsn(int opcode, int local) {
        int newLocal = remapLocal(local);
        if (!onLocalVarInsn(opcode, newLocal, local)) {
            super.visitVarInsn(opcode, newLocal);
        }
    }

    protected boolean onLocalVarInsn(int opcode, int newLocal, int origLocal) {
        return false;
    }

    protected final void emitVarInsn(int opcode, int local) {
        super.visitVarInsn(opcode, local);
    }

    public final void visitLocalInsn(int opcode, int pos) {
        super.visitVarInsn(opcode, resolveLocal(pos));
    }

    @Override
    public final void visitIincInsn(int local, int increment) {
        int newLocal = remapLocal(local);
        if (!onIincInsn(newLocal, increment, local)) {
            super.visitIincInsn(newLocal, increment);
        }
    }

    protected boolean onIincInsn(int newLocal, int increment, int origLocal) {
        return false;
    }

    protected final void emitIincInsn(int local, int increment) {
        super.visitIincInsn(local, increment);
    }

    @Override
    public final void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
        if (index < frameInfo.maxLocals) {
            super.visitLocalVariable(name, desc, signature, startLabel, end, index);
        } else {
            super.visitLocalVariable(name, desc, signature, start, end, remapLocal(index));
        }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        super.visitMaxs(maxStack, maxLocals + newLocals.getMaxLocals());
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        super.visitMethodInsn(opcode, owner, name, desc, itf);
        if (isSuperInitCall(opcode, owner, name, superCalled) && uninitializedTypes.isEmpty()) {
            superCalled = true;
            onSuperConstructorCalled();
        }

        if (isConstructor && !uninitializedTypes.isEmpty() && opcode == Opcodes.INVOKESPECIAL && name.equals("<init>") && ((String) uninitializedTypes.peek()).equals(owner)) {
            uninitializedTypes.pop();
        }

    }

    public void onSuperConstructorCalled() {
    }

    private boolean isSuperInitCall(int opcode, String owner, String name, boolean superCalled) {
        return (isConstructor && !superCalled && opcode == Opcodes.INVOKESPECIAL && name.equals("<init>") && (owner.equals(ownerName) || owner.equals(superName)));
    }

    private int remapLocal(int local) {
        return local >= argLocals.getMaxLocals() ? local + newLocals.getMaxLocals() : local;
    }

    private int resolveLocal(int pos) {
        return ((LocalVariable) localSlots.get(pos)).index;
    }

    @Override
    public void visitTypeInsn(int opcode, String desc) {
        super.visitTypeInsn(opcode, desc);
        if (isConstructor && opcode == Opcodes.NEW) {
            uninitializedTypes.push(desc);
        }
    }

}
