/*
 * Base for method advice that stores a value from the subclass's emitContextCall in the current
 * thread's AmonWebappName field at method start and clears it to null at the end, with optional
 * debug printing. Each emitting method passes a running count through the ProbeCodegen helpers and
 * returns the updated value.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public abstract class ServletContextAdvice extends MethodProvider
{
    private final LogCallEmitter targetMethod;
    
    protected abstract LogCallEmitter getHookSpec();
    
    public ServletContextAdvice() {
        super();
        // The abstract getHookSpec runs here, before any subclass field initializers, so
        // implementations must not depend on their own instance fields.
        this.targetMethod = this.getHookSpec();
    }
    
    @Override
    public final MethodContext createVisitor(final MethodContext ctx) {
        // The entry instrumenter and slot go into a derived context for TryCatchMethodVisitor,
        // while the result is the original context with that visitor as its body.
        final MethodContext ctx2 = ctx.withEntryInstrumenter(this.targetMethod).withSlot(18);
        return ctx.withBodyVisitor(new TryCatchMethodVisitor(ctx2));
    }
    
    protected final int visitContextStart(MethodVisitor methodVisitor, int count) {
        if (computeFrames) {
            count = ProbeCodegen.emitPrintln(methodVisitor, count, "AMN: Going to extract.");
        }
        // The current thread is pushed first, so the value from emitContextCall sits above it for
        // the thread-field store.
        count = this.emitContextCall(methodVisitor, count + ProbeCodegen.emitCurrentThread(methodVisitor));
        count += ProbeCodegen.emitPutThreadField(methodVisitor, ContextField.AmonWebappName);
        if (computeFrames) {
            count = ProbeCodegen.emitPrintObject(methodVisitor, count + ProbeCodegen.emitCurrentThread(methodVisitor) + ProbeCodegen.emitGetThreadField(methodVisitor, ContextField.AmonWebappName), "AMN: Servlet context found - ");
            ++count;
            methodVisitor.visitInsn(87);
        }
        return count;
    }
    
    protected final int visitContextEnd(MethodVisitor methodVisitor, int count) {
        count += ProbeCodegen.emitCurrentThread(methodVisitor);
        ++count;
        // Store null to clear the current webapp name
        methodVisitor.visitInsn(1);
        count += ProbeCodegen.emitPutThreadField(methodVisitor, ContextField.AmonWebappName);
        if (computeFrames) {
            count = ProbeCodegen.emitPrintln(methodVisitor, count, "AMN: Ended context of webapp.");
        }
        return count;
    }
    
    protected abstract int emitContextCall(final MethodVisitor p0, final int p1);
}
