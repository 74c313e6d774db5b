package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.List;
import java.util.Map;

final class StatsClassVisitor extends ClassVisitor {

    private final Map counterIds;
    private final List contextList;
    private String className;

    public StatsClassVisitor(ClassVisitor visitor, List contextList, Map counterIds) {
        super(589824, visitor);
        this.counterIds = counterIds;
        this.contextList = contextList;
    }

    @Override
    public final void visit(int version, int access, String className, String signature, String superName, String[] interfaces) {
        super.visit(version, access, className, signature, superName, interfaces);
        this.className = className;
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor visitor;
        Integer counterId;
        if ((visitor = super.visitMethod(access, name, desc, signature, exceptions)) == null) {
            return null;
        }
        if ((counterId = (Integer) counterIds.get(new StringBuilder().append(name).append(desc).toString())) == null) {
            return visitor;
        }
        MethodContext context;
        context = new MethodContext(visitor, contextList, className, name, desc, null, null);
        context.withBodyVisitor(new StatsCounterMethodVisitor(context, counterId.intValue()));
        return context.getBodyVisitor();
    }
}
