/*
 * Base for class loader transforms that add a guard at the entry of each targeted method: names
 * under the agent's package are loaded through Class.forName and that class is returned at once.
 * createVisitor makes the subclass's emitter the entry hook and installs an EntryGuardVisitor, and
 * insertAgentClassGuard holds the bytecode that the emitters share.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public abstract class ClassLoaderMethodTransform extends MethodProvider {

    /**
     * createInserter runs while the base is being constructed, before subclass field initializers,
     * so implementations must not read subclass fields.
     */
    private final LogCallEmitter keyInserter = createInserter();

    protected abstract LogCallEmitter createInserter();

    @Override
    public final MethodContext createVisitor(MethodContext mc) {
        mc.withExitInstrumenter(keyInserter);

        mc.withBodyVisitor(new EntryGuardVisitor(mc));

        return mc;
    }

    // Agent classes requested by name are resolved through the bootstrap loader.
    protected static int insertAgentClassGuard(MethodVisitor mv, int initialLine) {

        // Slot 1 is the first argument of an instance method, here the requested class name. The
        // emitted code acts as: if the name is non-null and starts with the prefix, call
        // forName(name, true, null) and return the result if it is non-null.
        int line = initialLine;

        Label guardLabel = new Label();
        Label openFailedLabel = new Label();

        line++;
        mv.visitVarInsn(Opcodes.ALOAD, 1);
        line++;
        mv.visitJumpInsn(Opcodes.IFNULL, guardLabel);

        line++;
        mv.visitVarInsn(Opcodes.ALOAD, 1);
        line++;
        mv.visitLdcInsn("com.welbezo.bugtale.agent");
        line++;
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String",
                "startsWith",
                "(Ljava/lang/String;)Z",
                false);
        line++;
        mv.visitJumpInsn(Opcodes.IFEQ, guardLabel);

        line++;
        mv.visitVarInsn(Opcodes.ALOAD, 1);
        line++;
        mv.visitInsn(Opcodes.ICONST_1);
        line++;
        mv.visitInsn(Opcodes.ACONST_NULL);
        line++;
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Class", "forName",
                "(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;",
                false);
        line++;
        // DUP keeps one copy for ARETURN after IFNULL consumes the other, and on the null path POP
        // removes that copy so the stack is empty at guardLabel.
        mv.visitInsn(Opcodes.DUP);
        line++;
        mv.visitJumpInsn(Opcodes.IFNULL, openFailedLabel);
        line++;
        mv.visitInsn(Opcodes.ARETURN);
        line++;
        mv.visitJumpInsn(Opcodes.GOTO, guardLabel);

        mv.visitLabel(openFailedLabel);
        line++;
        mv.visitInsn(Opcodes.POP);

        mv.visitLabel(guardLabel);

        return line;
    }
}
