package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class MethodPatchVisitor extends ClassVisitor {
    private final List entries;
    private final Map patchMap;
    private final Map maxStackMap;
    private final boolean debugMode;
    private String className;

    public MethodPatchVisitor(
            final ClassVisitor delegate,
            final List entries,
            final Map patchMap,
            final Map maxStackMap,
            final boolean debugMode
    ) {

        super(Opcodes.ASM7, delegate);
        this.entries = entries;
        this.patchMap = patchMap;
        this.maxStackMap = maxStackMap;
        this.debugMode = debugMode;
    }

    @Override
    public final void visit(final int version, final int access, final String name,
                            final String signature, final String superName,
                            final String[] interfaces) {

        super.visit(version, access, name, signature, superName, interfaces);

        className = name;
    }

    @Override
    public final MethodVisitor visitMethod(final int access, final String name,
                                           final String descriptor, final String signature,
                                           final String[] exceptions) {

        final MethodVisitor mv = super.visitMethod(access, name, descriptor, signature,
                exceptions);

        if(mv == null) return null;

        final String key = name + descriptor;
        final Collection methodPatches = (Collection) patchMap.get(key);
        if(methodPatches == null || methodPatches.isEmpty()) return mv;

        final Integer maxStack = (Integer)maxStackMap.get(key);
        if(maxStack == null || maxStack.equals(-1)) return mv;

        final MethodContext context = new MethodContext(
                mv, entries, className, name, descriptor, null, null
        );

        context.withBodyVisitor(new LogFaceIdVisitor(
                context, methodPatches, maxStack, debugMode
        ));

        return context.getBodyVisitor();
    }
}
