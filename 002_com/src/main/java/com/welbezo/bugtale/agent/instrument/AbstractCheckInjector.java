/*
 * Emits bytecode for a method-exit step that calls the static RH.h(int, String) with the method's
 * int and String arguments when the int is at least 400. AbstractMethodInjector builds the step
 * once through createStep, and InjectionStepAdapter forwards each emitPlain call to injectCheck.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.bridge.RH;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public abstract class AbstractCheckInjector extends AbstractMethodInjector {
    @Override
    protected final int injectCheck(MethodVisitor mv, int stackSize) {
        Label skip = new Label();
        int size = loadIntArg(mv, stackSize);
        size++;
        // Only status codes of 400 and above reach the hook
        mv.visitIntInsn(17, 400);
        size++;
        // Opcode 161 is IF_ICMPLT, so an argument below 400 jumps to skip and RH.h is not called.
        mv.visitJumpInsn(161, skip);
        // Both arguments are loaded again for the call, because the comparison consumed the first
        // copy of the int.
        int result = loadStringArg(mv, loadIntArg(mv, size));
        result++;
        mv.visitMethodInsn(184, Type.getInternalName(RH.class), "h", "(ILjava/lang/String;)V", false);
        mv.visitLabel(skip);
        return result;
    }

    @Override
    protected final int loadIntArg(MethodVisitor mv, int stackSize) {
        // Slot 1 holds the first parameter of an instance method, after this in slot 0, and slot 2
        // the second, so the target must take (int, String).
        mv.visitVarInsn(21, 1);
        return stackSize + 1;
    }

    @Override
    protected final int loadStringArg(MethodVisitor mv, int stackSize) {
        mv.visitVarInsn(25, 2);
        return stackSize + 1;
    }

    @Override
    protected final LogCallEmitter createStep() {
        return new InjectionStepAdapter(this);
    }
}
