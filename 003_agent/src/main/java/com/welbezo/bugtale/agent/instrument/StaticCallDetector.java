/*
 * Passes every method event through unchanged and adds the method's key to the shared set at
 * visitEnd if the method contains at least one INVOKESTATIC whose owner equals CHM4RK3R's internal
 * name. The set keeps one copy of each key, and checking stops after the first match.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.tvm.f.v2.CHM4RK3R;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.HashSet;

public final class StaticCallDetector extends MethodVisitor {
    private final HashSet hookedMethods;
    private final String methodKey;
    private boolean hasStaticCall;

    public StaticCallDetector (final MethodVisitor mv, final HashSet hm, final String key) {
        super(Opcodes.ASM7, mv);
        hookedMethods = hm;
        methodKey = key;
        hasStaticCall = false;
    }

    @Override
    public final void visitMethodInsn (int opcode, String owner, String name, String desc, boolean itf) {
        // Once a match is found the test is skipped, but the call is still forwarded below.
        if (!hasStaticCall) {
            if (opcode == Opcodes.INVOKESTATIC) {
                if ((owner.compareTo(CHM4RK3R.INTERNAL_NAME) == 0)) {
                    hasStaticCall = true;
                }
            }
        }

        super.visitMethodInsn(opcode, owner, name, desc, itf);
    }

    @Override
    public final void visitEnd () {

        super.visitEnd();

        // The key is recorded only after the downstream visitEnd has run.
        if (hasStaticCall) {
            hookedMethods.add(methodKey);
        }
    }
}
