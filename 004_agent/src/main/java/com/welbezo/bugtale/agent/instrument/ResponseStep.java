/*
 * Connects HttpUrlConnectionTransformer's response handling to LogCallEmitter in two parts.
 * emitForSignature emits only the increment of the client calls counter. emitForFlag emits the
 * header read, the removal, and the decrement that balances that increment. Both return the stack
 * size updated by the helpers.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class ResponseStep implements LogCallEmitter {

    private HttpUrlConnectionTransformer transformer;

    protected ResponseStep(HttpUrlConnectionTransformer transformer) {
        this.transformer = transformer;
    }

    @Override
    public final int emitForSignature(int stackSize, MethodVisitor mv, String methodName, String methodDesc) {
        int currentStackSize = stackSize;
        currentStackSize = InsnHelper.emitFieldIncrement(mv, currentStackSize, RuntimeField.CyderClientCallsCount);
        return currentStackSize;
    }

    @Override
    public final int emitForFlag(int stackSize, MethodVisitor mv, boolean lineNumbers) {
        int currentStackSize = stackSize;
        currentStackSize = transformer.emitResponseCheck(mv, currentStackSize, lineNumbers);
        return currentStackSize;
    }

}
