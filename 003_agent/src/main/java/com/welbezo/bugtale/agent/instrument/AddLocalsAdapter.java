package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class AddLocalsAdapter extends MethodVisitor {

    // list of labels to adjust for added variables
    private final ArrayList labels = new ArrayList();

    // maps a label to a list of variables to add or remove
    // if positive, add var with that index
    // if negative, remove var with that index (absolute value)
    private final HashMap labelLocals = new HashMap();

    // the list of locals to add
    private final ArrayList addedLocals = new ArrayList();

    // method parsing information about the modified method
    private final MethodSignature frameLayout;

    // the current number of variables used by the original method
    public final int originalMaxLocals;

    private final boolean debug;

    // once a visitCode has been received, labels and variables should not be
    // added anymore
    private boolean locked;

    // Values are either special types (such as Opcodes.TOP) or Strings of
    // internal class names (e.g., "java/lang/String" or "[Ljava/lang/String;").
    //
    // types of the extra local variables
    // first declared extra is extraLocalTypes[0], its local index is originalMaxLocals
    private Object[] extraLocalTypes;

    // buffer of local vars declared in the method, or null if no frame
    // has been seen yet
    private Object[] frameLocals;

    // number of local vars declared by the original frames
    // (set by full frames, increased by append frames, decreased by chop frames)
    private int currentLocalCount;

    // number of locals declared so far with currentLocalCount taken into account
    private int initializedLocalCount;

    // one past the index of the highest var (in extraLocalTypes) initialized so far
    // (0 => no vars initialized)
    private int lastInitializedIndex;

    private final Label endLabel = new Label();

    private int extraLocalsStart;

    protected boolean isConstructor;
    protected boolean superCalled;
    private String ownerName;
    private String superName;

    public AddLocalsAdapter(final MethodVisitor mv, final int access, final String owner, final String methodName, final String methodDesc, final String superName, boolean debug) {
        super(Opcodes.ASM7, mv);

        this.frameLayout = new MethodSignature(access, methodName, owner, methodDesc);
        this.argSlotCount = frameLayout.argumentTypes.size();
        this.originalMaxLocals = frameLayout.maxLocals;
        this.debug = debug;

        this.locked = false;
        this.extraLocalTypes = new Object[0];
        this.currentLocalCount = this.argSlotCount;
        this.frameLocals = null;

        this.initializedLocalCount = 0;
        this.lastInitializedIndex = 0;

        isConstructor = methodName.equals("<init>");
        ownerName = owner;
        this.superName = superName;

        superCalled = false;
    }

    public final void addLabel(final Label label) {
        labels.add(label);

        // each label has an associated list
        ArrayList list = (ArrayList) labelLocals.get(label.getUniqueId());

        if (list == null) {
            labelLocals.put(label.getUniqueId(), new ArrayList());
        }
    }

    /**
     * Adds a variable. visitCode must not have been called yet.
     * start and end labels for the new variable must have been previously
     * added with addLabel.
     * Only int-like primitives and references are allowed.
     *
     * @param varName    the name of the variable
     * @param type       the type of the variable (as in a visitLocalVariable call)
     * @param start      the start label (as previously added with addLabel)
     * @param end        the end label (as previously added with addLabel)
     */
    public final int addLocal(final String varName, final String type,
                           final String signature, final Label start, final Label end) {
        if (locked) {
            throw new IllegalStateException("AddLocals is locked! visitCode " +
                    "already happened. Failed to add: " + varName + " (" + type + ")");
        }

        if (!labelLocals.containsKey(start.getUniqueId())) {
            throw new IllegalArgumentException("Start label (" + start.getUniqueId() + ") wasn't added before being used. Failed to add: " +
                    varName + " (" + type + ")");
        }

        if (!labelLocals.containsKey(end.getUniqueId())) {
            throw new IllegalArgumentException("End label (" + end.getUniqueId() + ") wasn't added before being used. Failed to add: " +
                    varName + " (" + type + ")");
        }

        switch (type.charAt(0)) {
            case 'B':
            case 'C':
            case 'I':
            case 'S':
            case 'Z':
            case 'L':
            case '[':
                final int addedIndex = addedLocals.size();
                final LocalVarRecord rec = new LocalVarRecord(varName, type, signature, start, end);
                addedLocals.add(rec);

                // indexes to be added must be #(index + 1)
                ((ArrayList) labelLocals.get(start.getUniqueId())).add(addedIndex + 1);

                // indexes to be removed must be -#(index + 1)
                ((ArrayList) labelLocals.get(end.getUniqueId())).add(-(addedIndex + 1));

                // returns the index of the added item
                return addedIndex;

            default:
                throw new IllegalArgumentException("AddLocals only supports ints and objects. Failed to add: " +
                        varName + " (" + type + ")");
        }
    }

    @Override
    public void visitCode() {
        locked = true;

        // reassign indexes
        int highestCreatedIndex = 0;

        final int[] addedIndexes = new int[addedLocals.size()];

        // free slots are kept as a stack whose top is the end of the array,
        // so the lowest free slot is handed out first
        int h = addedIndexes.length;

        for (int i = 0; i < addedIndexes.length; i++) {
            addedIndexes[i] = originalMaxLocals + (addedIndexes.length - 1 - i);
        }

        for(final Object objLabel : labels) {
            final Label label = (Label) objLabel;

            final ArrayList vars = (ArrayList) labelLocals.get(label.getUniqueId());

            // sorted so that removals (negative) come before additions,
            // letting slots freed at this label be reused right away
            final Integer[] sortedVar = (Integer[])vars.toArray(new Integer[vars.size()]);
            Arrays.sort(sortedVar);

            vars.clear();
            vars.addAll(Arrays.asList(sortedVar));

            for (final Object entry : sortedVar) {
                final int var = (Integer) entry;

                if (var < 0) {
                    // var to be removed: its slot goes back onto the free stack
                    final LocalVarRecord rec = (LocalVarRecord) addedLocals.get(-var - 1);
                    addedIndexes[h++] = rec.index;

                } else {
                    // var to be added: takes the slot on top of the free stack
                    final LocalVarRecord rec = (LocalVarRecord) addedLocals.get(var - 1);
                    rec.index = addedIndexes[--h];

                    // keep track of the highest var index created
                    highestCreatedIndex = Math.max(highestCreatedIndex,
                            rec.index - originalMaxLocals + 1);
                }
            }
        }

        extraLocalTypes = new Object[highestCreatedIndex];
        Arrays.fill(extraLocalTypes, Opcodes.TOP);

        super.visitCode();
        super.visitLabel(endLabel);
    }

    @Override
    public void visitLabel(final Label label) {
        super.visitLabel(label);

        final ArrayList indexList = (ArrayList) labelLocals.get(label.getUniqueId());

        if (indexList == null) {
            return;
        }

        for (final Object objIndex : indexList) {
            final int index = (Integer) objIndex;

            // var indexOfLocalRecord = posOfLocalRecord + 1
            final int lrIndex = Math.abs(index) - 1;
            final LocalVarRecord lr = (LocalVarRecord) addedLocals.get(lrIndex);
            final int realPos = lr.index - originalMaxLocals;

            Object value;
            Object recorded;
            if (index < 0) {
                // var to be removed
                // the slot becomes TOP, but the *old* value is recorded
                value = Opcodes.TOP;
                recorded = extraLocalTypes[realPos];

            } else {
                // var to be added
                switch (lr.desc.charAt(0)) {
                    case 'L':
                        value = lr.desc.substring(1, lr.desc.length() - 1);
                        break;

                    case '[':
                        value = lr.desc;
                        break;

                    default:
                        value = Opcodes.INTEGER;
                        break;
                }
                recorded = value;
            }

            extraLocalTypes[realPos] = value;

            // a pending opposite change with the same type cancels out
            final Object oldValue = pendingChanges.remove(-index);

            if (oldValue == null || !oldValue.equals(recorded)) {
                pendingChanges.put(index, recorded);
            }
        }
    }

    private int argSlotCount;
    private final HashMap pendingChanges = new HashMap();

    // A frame can only append locals to, or chop locals from, the tail of the
    // locals of the previous frame. The extra locals sit right after the
    // argument slots, so any frame that would disturb them, or any frame after
    // a change of their types, is rewritten as a full frame.
    @Override
    public void visitFrame(int type, int numLocal, Object[] local, int numStack, Object[] stack) {
        if (debug) {
            LoggerUtil.info("LC: Frame: type: " + type + " num locals: " + numLocal
                    + ", initialized: " + initializedLocalCount + ", locals: " + Arrays.toString(local));
        }

        if (frameLocals == null) {
            frameLocals = new Object[local.length + extraLocalTypes.length];
            final int skip = frameLayout.fillInitialLocals(frameLocals, !(isConstructor && !superCalled));
            Arrays.fill(frameLocals, skip, frameLocals.length, Opcodes.TOP);
            System.arraycopy(extraLocalTypes, 0, frameLocals, skip, extraLocalTypes.length);
            extraLocalsStart = skip + extraLocalTypes.length;
            initializedLocalCount = skip + extraLocalTypes.length;

        } else if (frameLocals.length < frameLocals.length + local.length) {
            final Object[] newFrameLocals = new Object[local.length + extraLocalTypes.length];
            Arrays.fill(newFrameLocals, Opcodes.TOP);
            System.arraycopy(frameLocals, 0, newFrameLocals, 0, frameLocals.length);
            frameLocals = newFrameLocals;
        }

        boolean instrumentFrame = false;

        if (!pendingChanges.isEmpty()) {
            instrumentFrame = true;

            // recompute lastInitializedIndex
            lastInitializedIndex = 0;
            for (int i = (extraLocalTypes.length - 1); i >= 0; i--) {
                if (extraLocalTypes[i] != Opcodes.TOP) {
                    lastInitializedIndex = i + 1;
                    break;
                }
            }

            pendingChanges.clear();
        }

        int newNumLocal = numLocal;
        Object[] newLocal = local;
        int newType = type;

        // extract locals that might need to be replaced
        // and calculate currentLocalCount
        switch (type) {
            case 0:
                currentLocalCount = numLocal;
                newNumLocal = currentLocalCount + extraLocalTypes.length;

                if (currentLocalCount < argSlotCount) {
                    // invent more locals (since we don't know their value)
                    newNumLocal = argSlotCount + extraLocalTypes.length;
                    Arrays.fill(frameLocals, newNumLocal, frameLocals.length, Opcodes.TOP);

                } else {
                    // this is the most common case
                    System.arraycopy(local, 0, frameLocals, 0, argSlotCount);
                }

                final int tailStart = argSlotCount + extraLocalTypes.length;
                System.arraycopy(local, argSlotCount, frameLocals, tailStart, local.length - argSlotCount);
                newLocal = frameLocals;

                initializedLocalCount = (Math.max(numLocal, argSlotCount) + extraLocalTypes.length);
                instrumentFrame = true;
                break;

            case 1:
                currentLocalCount += numLocal;

                if (currentLocalCount <= argSlotCount) {
                    // invent new locals (since we don't know their value)
                    instrumentFrame = true;
                    initializedLocalCount = extraLocalsStart;

                } else {
                    int newLocalsStartPos = currentLocalCount - argSlotCount;

                    if (newLocalsStartPos >= numLocal) {
                        // all appended locals lie past the argument slots,
                        // so they can follow the original frame declaration
                        // this is another common case
                        System.arraycopy(local, 0, frameLocals, initializedLocalCount, numLocal);

                    } else {
                        // some appended locals fall into the argument slots,
                        // only the ones past them are kept
                        newNumLocal = newLocalsStartPos;

                        if (lastInitializedIndex < extraLocalTypes.length) {
                            // see comment in F_CHOP
                            instrumentFrame = true;

                        } else {
                            System.arraycopy(local, numLocal - newLocalsStartPos, frameLocals, initializedLocalCount,
                                    newLocalsStartPos);
                            System.arraycopy(local, numLocal - newLocalsStartPos, local, 0, newLocalsStartPos);
                        }
                    }

                    initializedLocalCount += newNumLocal;
                }
                break;

            case 2:
                currentLocalCount -= numLocal;

                if (currentLocalCount < argSlotCount) {
                    instrumentFrame = true;
                    initializedLocalCount = extraLocalsStart;

                } else {
                    initializedLocalCount -= numLocal;
                    Arrays.fill(frameLocals, initializedLocalCount, initializedLocalCount + numLocal, Opcodes.TOP);

                    // if we were doing F_CHOP *prior* to initializing extra locals,
                    // we have to instrument this frame
                    // to initialize the locals to their types
                    if (initializedLocalCount == extraLocalsStart && lastInitializedIndex < extraLocalTypes.length) {
                        instrumentFrame = true;
                    }
                }
                break;
        }

        if (instrumentFrame) {
            // assign the declared extra locals
            System.arraycopy(extraLocalTypes, 0, frameLocals, argSlotCount, extraLocalTypes.length);
            newNumLocal = initializedLocalCount;
            newType = Opcodes.F_FULL;
            newLocal = frameLocals;

            if (initializedLocalCount == extraLocalsStart && lastInitializedIndex < extraLocalTypes.length) {
                // only declare the extra locals up to the last one
                // that has been initialized so far
                newNumLocal = argSlotCount + lastInitializedIndex;
            }
        }

        if (debug) {
            LoggerUtil.info("LC: --> Frame: type: " + newType + " num locals: " + newNumLocal
                    + ", initialized: " + initializedLocalCount + ", locals: " + Arrays.toString(newLocal));
        }

        super.visitFrame(newType, newNumLocal, newLocal, numStack, stack);
    }

    /**
     * Hook called for every var instruction with its remapped operand.
     * Return true to suppress emitting the remapped instruction.
     *
     * @param opcode      the opcode of the instruction
     * @param remappedVar the remapped operand of the instruction
     * @param originalVar the original operand of the instruction
     */
    protected boolean shouldSkipVarInsn(int opcode, int remappedVar, int originalVar) {
        // emit the instruction by default
        return false;
    }

    protected final void visitRawVarInsn(int opcode, int var) {
        super.visitVarInsn(opcode, var);
    }

    public final void visitMappedVarInsn(int opcode, int addedVarId) {
        super.visitVarInsn(opcode, ((LocalVarRecord) addedLocals.get(addedVarId)).index);
    }

    @Override
    public final void visitVarInsn(int opcode, int var) {
        int remappedVar = remapLocal(var);

        if (!shouldSkipVarInsn(opcode, remappedVar, var)) {
            super.visitVarInsn(opcode, remappedVar);
        }
    }

    /**
     * See shouldSkipVarInsn; this is the iinc equivalent.
     */
    protected boolean shouldSkipIinc(int remappedVar, int increment, int originalVar) {
        return false;
    }

    protected final void visitRawIincInsn(int var, int increment) {
        super.visitIincInsn(var, increment);
    }

    @Override
    public final void visitIincInsn(int var, int increment) {
        int remappedVar = remapLocal(var);

        if (!shouldSkipIinc(remappedVar, increment, var)) {
            super.visitIincInsn(remappedVar, increment);
        }
    }

    /**
     * Local variable entries are dropped, since the slots are remapped.
     */
    @Override
    public final void visitLocalVariable(final String name, final String desc,
                                   final String signature, final Label start, final Label end,
                                   final int index) {
    }

    @Override
    public void visitMaxs(final int maxStack, final int maxLocals) {
        // reserve room for the extra locals
        super.visitMaxs(maxStack, maxLocals + extraLocalTypes.length);
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
        super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);

        if (isConstructor && !superCalled && opcode == Opcodes.INVOKESPECIAL && name.equals("<init>") && (owner.equals(ownerName) || owner.equals(superName))) {
            superCalled = true;
            onSuperConstructorCalled();
        }
    }

    public void onSuperConstructorCalled() {
        // no-op by default
    }

    // reindex variable if necessary
    private int remapLocal(final int var) {
        if (var >= originalMaxLocals) {
            return var + extraLocalTypes.length;
        }
        return var;
    }
}
