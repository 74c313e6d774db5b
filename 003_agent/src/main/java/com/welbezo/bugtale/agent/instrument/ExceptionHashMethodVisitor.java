/*
 * Injects code before each void return of a method that stores the ETL's exception hash into
 * RuntimeField.ExceptionHash through InsnHelper. Each injected block is logged in a RangeTable,
 * which the constructor adds to the MethodContext's method spans.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.e.ETL;
import com.welbezo.bugtale.agent.context.RangeTable;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public class ExceptionHashMethodVisitor extends MethodVisitor {

    private RangeTable methodNameRecorder;
    protected ETL exceptionInfo;
    protected int insnCount;

    public ExceptionHashMethodVisitor(MethodContext ctx, ETL exInfo) {
        super(458752, ctx.getVisitor());
        this.exceptionInfo = exInfo;
        this.methodNameRecorder = new RangeTable(ctx.getMethodName(), ctx.getDescriptor());
        ctx.getMethodSpans().add(this.methodNameRecorder);
        // Counts only injected instructions, so original code never advances it; -1 means none
        // have been emitted yet.
        this.insnCount = -1;
    }

    @Override
    public void visitInsn(int opcode) {
        // Opcode 177 is RETURN. The recorded pair is the count just before the injected block and
        // just after it.
        if (opcode == 177) {
            int startInsn = this.insnCount;
            this.insertHashCode();
            this.methodNameRecorder.addPair(startInsn, this.insnCount);
        }

        super.visitInsn(opcode);
    }

    protected void insertHashCode() {
        this.insnCount += InsnHelper.emitCurrentThread(this.mv);
        ++this.insnCount;
        this.mv.visitLdcInsn(this.exceptionInfo.getExceptionHash());
        this.insnCount += InsnHelper.emitPutField(this.mv, RuntimeField.ExceptionHash);
    }
}
