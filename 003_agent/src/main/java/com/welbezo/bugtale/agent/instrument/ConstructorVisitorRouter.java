/*
 * Rewrites the constructors of one class during an ASM pass and forwards every other method to the
 * writer unchanged. ASM calls visit before any visitMethod, so the class name is recorded first.
 * Each <init> is then wrapped in a MethodContext. Its body visitor injects the exception hash, or
 * the hash plus the tiny-link message rewrite when the ETL's isThrowable is true.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.e.ETL;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.List;

public final class ConstructorVisitorRouter extends ClassVisitor {

    private final List methodList;
    private final ETL exceptionInfo;
    private String className;

    public ConstructorVisitorRouter(ClassWriter writer, List methodList, Object excTrace) {
        super(458752, writer);
        this.methodList = methodList;
        // The third argument must be an ETL or null, because this cast rejects anything else.
        this.exceptionInfo = (ETL) excTrace;
    }

    @Override
    public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        this.className = name;
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        // Nothing is injected when the writer returns a null visitor for the method or when no ETL
        // was supplied.
        if (mv != null && this.exceptionInfo != null && name.equals("<init>")) {
            MethodContext ctx = new MethodContext(mv, this.methodList, this.className, name, desc, null, null);
            ExceptionHashMethodVisitor et = !this.exceptionInfo.isThrowable() ? new ExceptionHashMethodVisitor(ctx, this.exceptionInfo) : new TinyLinkMethodVisitor(ctx, this.exceptionInfo);
            ctx.withBodyVisitor(et);
            return ctx.getBodyVisitor();
        } else {
            return mv;
        }
    }
}
