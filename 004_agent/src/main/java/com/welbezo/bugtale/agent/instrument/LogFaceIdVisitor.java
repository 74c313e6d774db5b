package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.ASMUtil;
import com.welbezo.bugtale.agent.context.RangeTable;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Saves the thread's LogFace ID in a local slot on method entry. Around each patched
 * call, the ID is set according to the current context hash and restored from the
 * slot afterwards, both on normal return and on exception.
 */
public final class LogFaceIdVisitor extends MethodVisitor {

    private final RangeTable scope;
    private final Map patchesByKey;
    private final int idSlot;
    private final boolean debugMode;
    private int insnIndex;

    public LogFaceIdVisitor(final MethodContext context,
                            final Collection patches,
                            final int highestLocalIndex,
                            final boolean debugMode) {

        super(Opcodes.ASM7, context.getVisitor());
        this.scope = new RangeTable(context.getMethodName(), context.getDescriptor());
        context.getMethodSpans().add(scope);

        patchesByKey = new HashMap();
        for(PatchSite patch : (Collection<PatchSite>) patches) {
            PatchSiteGroup group = (PatchSiteGroup)patchesByKey.get(patch.className);
            if(group == null) {
                group = new PatchSiteGroup();
                patchesByKey.put(patch.className, group);
            }

            final int callIndex = patch.methodIndex;
            final int logFaceId = patch.logFaceId;
            final long contextHash = patch.contextHash;
            List cases = (List)group.caseMap.get(callIndex);
            if(cases == null) {
                cases = new ArrayList();
                group.caseMap.put(callIndex, cases);
            }

            cases.add(new PatchCase(logFaceId, contextHash));
        }

        // local slot holding the saved LogFace ID
        this.idSlot = highestLocalIndex + 1;

        this.debugMode = debugMode;

        this.insnIndex = -1;
    }

    @Override
    public final void visitCode() {
        super.visitCode();

        final int i0 = insnIndex;

        InsnHelper.emitCurrentThread(mv);
        ProbeCodegen.emitGetThreadField(mv, ContextField.LogFaceId);
        mv.visitVarInsn(Opcodes.ISTORE, idSlot);

        scope.addPair(0, 3);

        insnIndex = i0 + 3;
    }

    /**
     * Advances the instruction index before each visited instruction.
     */
    @Override
    public final void visitPreInsn(final int opcode, final int type) {
        super.visitPreInsn( opcode, type);
        this.insnIndex++;
    }

    @Override
    public final void visitMethodInsn(final int opcode,
                                final String owner,
                                final String name,
                                final String signature,
                                final boolean isInterface) {

        final String sig = owner + "." + name + signature;
        final PatchSiteGroup sites = (PatchSiteGroup) this.patchesByKey.get(sig);

        if(sites == null) {
            super.visitMethodInsn(opcode, owner, name, signature, isInterface);
            return;
        }

        sites.callCount++;
        final List casesForCall = (List) sites.caseMap.get(sites.callCount);

        if(casesForCall == null || casesForCall.isEmpty()) {
            super.visitMethodInsn(opcode, owner, name, signature, isInterface);
            return;
        }

        final Label l_end = new Label();
        final Label l_try = new Label();
        final Label l_catch = new Label();
        final Label l_beginScope = new Label();

        int emitIndex = insnIndex;

        insnIndex += emitIdSwitch(l_beginScope, casesForCall);
        scope.addPair(emitIndex, insnIndex);

        insnIndex++;
        super.visitMethodInsn(opcode, owner, name, signature, isInterface);

        int afterCall = insnIndex;
        insnIndex += emitRestoreId();

        insnIndex++;

        mv.visitJumpInsn(Opcodes.GOTO, l_end);
        mv.visitTryCatchBlock(l_beginScope, l_try, l_catch, null);

        mv.visitLabel(l_try);
        mv.visitLabel(l_catch);

        insnIndex += emitRestoreId();
        insnIndex++;
        mv.visitInsn(Opcodes.ATHROW);

        mv.visitLabel(l_end);

        emitIndex = afterCall;
        scope.addPair(emitIndex, insnIndex);
        insnIndex--;
    }

    // Helpers =================================================================

    /**
     * Sets up the ID dispatch switch.
     */
    private int emitIdSwitch(final Label l_end, final List casesForCall) {
        InsnHelper.emitCurrentThread(mv);
        ProbeCodegen.emitGetThreadField(mv, ContextField.ContextHash);
        int instructions = 2;

        for(int i = 0; i < casesForCall.size(); i++) {
            boolean isLastCase = i == (casesForCall.size() - 1);

            if(!isLastCase) {
                instructions++;
                mv.visitInsn(Opcodes.DUP2);
            }

            PatchCase patchCase = (PatchCase) casesForCall.get(i);

            instructions++;
            mv.visitLdcInsn(patchCase.contextHash);

            instructions++;
            mv.visitInsn(Opcodes.LCMP);

            if(!isLastCase) {
                Label l_next = new Label();

                instructions++;
                mv.visitJumpInsn(Opcodes.IFNE, l_next);

                instructions += emitSetId(patchCase.logFaceId);

                instructions++;
                mv.visitInsn(Opcodes.POP2);

                instructions++;
                mv.visitJumpInsn(Opcodes.GOTO, l_end);
                mv.visitLabel(l_next);
            } else {
                instructions++;
                mv.visitJumpInsn(Opcodes.IFNE, l_end);

                instructions += emitSetId(patchCase.logFaceId);
            }

        }

        mv.visitLabel(l_end);
        return instructions;
    }

    /*
     * Updates the ID with a given value.
     */
    private int emitSetId(final int value) {
        InsnHelper.emitCurrentThread(mv);
        ASMUtil.visitIntConst(mv, value);
        ProbeCodegen.emitPutThreadField(mv, ContextField.LogFaceId);

        int instructions = 3;

        if(debugMode) {
            instructions = InsnHelper.emitPrintln(mv, 3,
                    "Updated LogFace ID to " + value
            );
        }

        return instructions;
    }

    /**
     * Restores the original ID.
     */
    private int emitRestoreId() {
        InsnHelper.emitCurrentThread(mv);

        int instructions = 1;
        instructions++;
        mv.visitVarInsn(Opcodes.ILOAD, idSlot);

        if(debugMode) {
            instructions = InsnHelper.appendIntToPrint(mv, 2, "Restored LogFace ID to ");
        }

        instructions += ProbeCodegen.emitPutThreadField(mv, ContextField.LogFaceId);

        return instructions;
    }

}
