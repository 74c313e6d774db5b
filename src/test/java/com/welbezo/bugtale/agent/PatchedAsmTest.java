package com.welbezo.bugtale.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.jupiter.api.Test;

class PatchedAsmTest {
    static int sample(int a) {
        if (a > 0) {
            return a + 1;
        }
        return 0;
    }

    @Test
    void preInsnPrecedesEachInstructionWithItsOffset() throws Exception {
        List<String> events = new ArrayList<>();
        HashSet<Integer> labelIds = new HashSet<>();
        MethodVisitor recorder = new MethodVisitor(Opcodes.ASM9) {
            public void visitCodeLength(int length) { events.add("length " + length); }
            public void visitPreInsn(int opcode, int offset) { events.add("pre " + opcode + "@" + offset); }
            public void visitInsn(int opcode) { events.add("insn"); }
            public void visitVarInsn(int opcode, int var) { events.add("insn"); }
            public void visitJumpInsn(int opcode, Label label) { events.add("insn"); labelIds.add(label.getUniqueId()); }
            public void visitLabel(Label label) { labelIds.add(label.getUniqueId()); }
        };
        new ClassReader(PatchedAsmTest.class.getName()).accept(new ClassVisitor(Opcodes.ASM9) {
            public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc) {
                // a plain MethodVisitor in between passes both calls on
                return name.equals("sample") ? new MethodVisitor(Opcodes.ASM9, recorder) {} : null;
            }
        }, ClassReader.SKIP_DEBUG);

        // iload_0, ifle, iload_0, iconst_1, iadd, ireturn, iconst_0, ireturn
        assertEquals(List.of("length 10", "pre 26@0", "insn", "pre 158@1", "insn", "pre 26@4", "insn",
                "pre 4@5", "insn", "pre 96@6", "insn", "pre 172@7", "insn", "pre 3@8", "insn", "pre 172@9", "insn"),
                events);
        labelIds.add(new Label().getUniqueId());
        labelIds.add(new Label().getUniqueId());
        assertEquals(3, labelIds.size());
    }
}
