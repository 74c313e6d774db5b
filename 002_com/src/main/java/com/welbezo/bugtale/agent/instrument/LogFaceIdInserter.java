package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.ASMUtil;
import com.welbezo.bugtale.agent.context.RangeTable;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Saves the thread's LogFace ID on method entry and, around matching calls, switches it
 * according to the context hash and restores the saved value afterwards.
 */
public final class LogFaceIdInserter extends MethodVisitor {

    private final RangeTable rangeRecord;
    private final Map entriesByKey;
    private final int logFaceVarIndex;
    private final boolean logChanges;
    private int insnIndex;

    public LogFaceIdInserter(MethodContext methodContext, Collection slots, int varIndex, boolean logChanges) {
        super(589824, methodContext.getVisitor());
        rangeRecord = new RangeTable(methodContext.getMethodName(), methodContext.getDescriptor());
        methodContext.getMethodSpans().add(rangeRecord);
        entriesByKey = new HashMap();
        SlotInfo slot;
        for (Iterator it = slots.iterator(); it.hasNext(); ) {
            EntryGroup group;
            if ((group = (EntryGroup) entriesByKey.get((slot = (SlotInfo) it.next()).label)) == null) {
                group = EntryGroup.create();
                entriesByKey.put(slot.label, group);
            }
            group.addEntry(slot.flags, slot.slot, slot.key);
        }
        logFaceVarIndex = varIndex + 1;
        this.logChanges = logChanges;
        insnIndex = -1;
    }

    @Override
    public final void visitCode() {
        super.visitCode();
        insnIndex += initLogFaceId();
    }

    @Override
    public final void visitPreInsn(int opcode, int operand) {
        super.visitPreInsn(opcode, operand);
        insnIndex++;
    }

    private static String methodKey(String owner, String name, String descriptor) {
        return owner + "." + name + descriptor;
    }

    @Override
    public final void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
        String key = methodKey(owner, name, descriptor);
        EntryGroup group;
        if ((group = (EntryGroup) entriesByKey.get(key)) == null) {
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
            return;
        }
        group.advance();
        List entries;
        if ((entries = group.currentEntries()) != null && !entries.isEmpty()) {
            Label start = new Label();
            Label end = new Label();
            Label handler = new Label();
            Label after = new Label();
            int checkLength = emitHashChecks(start, entries);
            rangeRecord.addPair(insnIndex, insnIndex + checkLength);
            insnIndex += checkLength;
            insnIndex++;
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
            int restoreLength = emitTryCatchRestore(start, end, handler, after);
            rangeRecord.addPair(insnIndex, insnIndex + restoreLength);
            insnIndex += restoreLength;
            insnIndex--;
            return;
        }
        super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
    }

    private int initLogFaceId() {
        ProbeCodegen.emitCurrentThread(mv);
        ProbeCodegen.emitGetThreadField(mv, ContextField.LogFaceId);
        mv.visitVarInsn(54, logFaceVarIndex);
        rangeRecord.addPair(0, 3);
        return 3;
    }

    private int emitHashChecks(Label exit, List entries) {
        ProbeCodegen.emitCurrentThread(mv);
        ProbeCodegen.emitGetThreadField(mv, ContextField.ContextHash);
        int size = 2;
        for (int i = 0; i < entries.size(); i++) {
            int isLast;
            if ((isLast = i == entries.size() - 1 ? 1 : 0) == 0) {
                size++;
                mv.visitInsn(92);
            }
            ValueEntry entry = (ValueEntry) entries.get(i);
            size++;
            mv.visitLdcInsn(Long.valueOf(entry.value));
            size++;
            mv.visitInsn(148);
            if (isLast == 0) {
                Label skipLabel = new Label();
                size++;
                mv.visitJumpInsn(154, skipLabel);
                size += emitUpdateLogFaceId(entry.slot);
                size++;
                mv.visitInsn(88);
                size++;
                mv.visitJumpInsn(167, exit);
                mv.visitLabel(skipLabel);
                continue;
            }
            size++;
            mv.visitJumpInsn(154, exit);
            size += emitUpdateLogFaceId(entry.slot);
        }
        mv.visitLabel(exit);
        return size;
    }

    private int emitTryCatchRestore(Label start, Label end, Label handler, Label after) {
        int length = 0 + emitRestoreLogFaceId();
        length++;
        mv.visitJumpInsn(167, after);
        mv.visitTryCatchBlock(start, end, handler, null);
        mv.visitLabel(end);
        mv.visitLabel(handler);
        int total = length + emitRestoreLogFaceId();
        total++;
        mv.visitInsn(191);
        mv.visitLabel(after);
        return total;
    }

    private int emitUpdateLogFaceId(int id) {
        ProbeCodegen.emitCurrentThread(mv);
        ASMUtil.visitIntConst(mv, id);
        ProbeCodegen.emitPutThreadField(mv, ContextField.LogFaceId);
        int length = 3;
        if (logChanges) {
            length = ProbeCodegen.emitPrintln(mv, 3, new StringBuilder("Updated LogFace ID to ").append(id).toString());
        }
        return length;
    }

    private int emitRestoreLogFaceId() {
        ProbeCodegen.emitCurrentThread(mv);
        int length = 1;
        length++;
        mv.visitVarInsn(21, logFaceVarIndex);
        if (logChanges) {
            length = ProbeCodegen.emitPrintInt(mv, 2, "Restored LogFace ID to ");
        }
        int total;
        return total = length + ProbeCodegen.emitPutThreadField(mv, ContextField.LogFaceId);
    }
}
