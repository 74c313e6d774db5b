/*
 * Second pass of the rewrite. Every method is written through the writer. A method whose name plus
 * descriptor has a non-empty region list from the first pass gets a MarkedMethodVisitor as its
 * body visitor inside a MethodContext.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.List;
import java.util.Map;

public final class MethodReplacingVisitor extends ClassVisitor {

    private final Map methodMap;
    private final List methodList;
    private String className;

    public MethodReplacingVisitor(ClassWriter writer, Map methodMap, List methodList) {
        super(458752, writer);
        this.methodMap = methodMap;
        this.methodList = methodList;
    }

    @Override
    public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // ASM delivers visit before any visitMethod, so className is set by the time the contexts
        // are built.
        super.visit(version, access, name, signature, superName, interfaces);
        this.className = name;
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        String key = name + desc;
        List regions = (List) this.methodMap.get(key);
        // A method with no map entry, an empty list, or a null visitor from the writer is copied
        // unchanged.
        if (mv != null && regions != null && !regions.isEmpty()) {
            MethodContext ctx = new MethodContext(mv, this.methodList, this.className, name, desc, null, null);
            MarkedMethodVisitor pmv = new MarkedMethodVisitor(ctx, mv, regions);
            ctx.withBodyVisitor(pmv);
            return ctx.getBodyVisitor();
        } else {
            return mv;
        }
    }
}
