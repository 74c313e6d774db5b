/*
 * Generates, for class index clazz, getFieldCount() (4096) slots, each a public static boolean
 * field $sR<n> and a public static method $m<n> that takes an F. When the flag is true, the method
 * fetches the instance of the class named F.INTERNAL_NAME, "$" and packIndex(clazz, n), passes it
 * to the argument's aI, then calls the argument's mE; otherwise it returns at once. The overriding
 * getters supply the names, descriptor and count used in addFields.
 */
package com.welbezo.bugtale.agent.instrument;

import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.*;

import com.welbezo.bugtale.agent.tracing.ClassTransformer;
import com.welbezo.bugtale.agent.a.tvm.f.v2.F;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.FieldVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class ReentryGuardInjector extends RecordingClassGenerator {
    @Override
    protected final void addFields(ClassVisitor cv, int clazz) {
        // The field and the method share a suffix: slot 7 gives field $sR7 and method $m7.
        for (int field = 0; field < getFieldCount(); field++) {
            final FieldVisitor fv = cv.visitField(
                    ACC_PUBLIC | ACC_STATIC,
                    getFieldName() + field,
                    getFieldDesc(),
                    null,
                    ZERO
            );
            fv.visitEnd();

            final MethodVisitor mv = cv.visitMethod(
                    ACC_PUBLIC | ACC_STATIC,
                    "$m" + field,
                    "(L" + F.INTERNAL_NAME + ";)V",
                    null,
                    null
            );
            // Each slot targets its own class, named from the packed class and slot index.
            final String instanceClass =
                    F.INTERNAL_NAME + "$" + InstrumentationSupport.packIndex(clazz, field);

            final Label done = new Label();

            // Skip the body while the guard flag is false
            mv.visitFieldInsn(
                    GETSTATIC,
                    getNamePrefix() + clazz,
                    getFieldName() + field,
                    getFieldDesc()
            );
            mv.visitJumpInsn(IFEQ, done);

            // The F argument in local 0 is loaded twice, once as receiver of aI and once as
            // receiver of mE.
            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKESTATIC, instanceClass, "instance", "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/I;", false);
            mv.visitMethodInsn(INVOKEVIRTUAL, F.INTERNAL_NAME, "aI", "(Lcom/welbezo/bugtale/agent/a/tvm/f/v2/I;)V", false);

            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKEVIRTUAL, F.INTERNAL_NAME, "mE", "()V", false);

            mv.visitLabel(done);
            mv.visitInsn(RETURN);

            // Max stack 2 covers the F receiver plus the fetched instance; max locals 1 is the
            // single static argument.
            mv.visitMaxs(2, 1);
            mv.visitEnd();
        }
    }

    @Override
    protected final String getNamePrefix() {
        return ClassTransformer.CONFIG.parentPath + "/f/Inst$";
    }

    @Override
    protected final String getFieldName() {
        return "$sR";
    }

    @Override
    protected final String getFieldDesc() {
        return "Z";
    }

    @Override
    protected final int getFieldCount() {
        return 4096;
    }
}
