package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.e.ETL;
import com.welbezo.bugtale.agent.a.instrument.MS;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public class ExceptionHashMethodVisitor extends MethodVisitor {

    private MS methodNameRecorder;
    protected ETL exceptionInfo;
    protected int insnCount;

    public ExceptionHashMethodVisitor(MethodContext ctx, ETL exInfo) {
        super(458752, ctx.getVisitor());
        this.exceptionInfo = exInfo;
        this.methodNameRecorder = new MS(ctx.getMethodName(), ctx.getDescriptor());
        ctx.getMethodSpans().add(this.methodNameRecorder);
        this.insnCount = -1;
    }

    @Override
    public void visitInsn(int opcode) {
        if (opcode == 177) {
            int startInsn = this.insnCount;
            this.insertHashCode();
            this.methodNameRecorder.addRange(startInsn, this.insnCount);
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
