/*
 * At the first instruction of every exception handler, passes the caught throwable and the result
 * of CHM4RK3R.p() to a static method on N. Handler labels are learned from visitTryCatchBlock,
 * which ASM requires before those labels are visited. visitLabel then sets the flags that
 * visitPreInsn consumes.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.tvm.IM;
import com.welbezo.bugtale.agent.config.tvm.N;
import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.a.tvm.f.v2.CHM4RK3R;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.HashMap;

public final class TryFinallyMethodVisitor extends MethodVisitor
{
    /**
     * Maps each handler label to its exception type, or to FINALLY for a catch-all handler whose
     * type is null; a label shared by several try blocks keeps the last type.
     */
    private final HashMap handlerLabels;
    private final boolean emitFrames;
    private final IM methodInfo;
    private boolean atHandler;
    private boolean atFinally;
    
    public TryFinallyMethodVisitor(final MethodVisitor mv, final boolean emitFrames, final IM methodInfo) {
        super(589824, mv);
        this.handlerLabels = new HashMap();
        this.emitFrames = emitFrames;
        this.methodInfo = methodInfo;
        this.atHandler = false;
        this.atFinally = false;
    }
    
    @Override
    public final void visitTryCatchBlock(final Label start, final Label end, final Label handler, final String type) {
        super.visitTryCatchBlock(start, end, handler, type);
        this.handlerLabels.put(handler, (type == null) ? "FINALLY" : type);
    }
    
    @Override
    public final void visitLabel(final Label label) {
        super.visitLabel(label);
        final String type = (String)this.handlerLabels.get(label);
        // Any label resets both flags, so a second label before the next instruction cancels the
        // callback.
        this.atHandler = (type != null);
        this.atFinally = (type != null && type.equals("FINALLY"));
    }
    
    @Override
    public final void visitPreInsn(final int op, final int index) {
        // On entering a handler, pass a copy of the caught throwable to the agent
        if (this.atHandler) {
            // DUP copies the throwable on the stack, so the callback consumes the copy and the
            // handler keeps the original. Catch-all handlers use the F calls only when frames are
            // emitted; otherwise, and for typed handlers such as java/io/IOException, a C call is
            // used, with the L variant when TT.c.lM is set.
            super.visitInsn(89);
            super.visitMethodInsn(184, CHM4RK3R.INTERNAL_NAME, "p", "()Ljava/lang/Object;", false);
            if (this.atFinally && this.emitFrames) {
                if (TT.c.lM) {
                    super.visitMethodInsn(184, N.INTERNAL_NAME, "CHhFL", "(Ljava/lang/Throwable;I)V", false);
                }
                else {
                    super.visitMethodInsn(184, N.INTERNAL_NAME, "CHhF", "(Ljava/lang/Throwable;Ljava/lang/Object;)V", false);
                }
            }
            else if (TT.c.lM) {
                super.visitMethodInsn(184, N.INTERNAL_NAME, "CHhCL", "(Ljava/lang/Throwable;I)V", false);
            }
            else {
                super.visitMethodInsn(184, N.INTERNAL_NAME, "CHhC", "(Ljava/lang/Throwable;Ljava/lang/Object;)V", false);
            }
            this.atHandler = false;
            this.atFinally = false;
            // The two extra stack slots are the duplicated throwable and the result of p().
            this.methodInfo.ensureStackAddition(2);
        }
        super.visitPreInsn(op, index);
    }
}
