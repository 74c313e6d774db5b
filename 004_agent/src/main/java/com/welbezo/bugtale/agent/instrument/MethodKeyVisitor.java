/*
 * Passes a class through to the wrapped visitor and picks out the methods to hook. A method is
 * hooked only when its name plus descriptor maps to a Long in keyMap and to an Integer other than
 * -1 in indexMap. A hooked method gets a MethodContext holding a ContextKeyEmitter built from
 * those two values, wrapped in a ReturnGuardVisitor. visit must run before visitMethod, as ASM
 * ensures, because className is set there.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.List;
import java.util.Map;

public final class MethodKeyVisitor extends ClassVisitor {

    private final List methodList;
    private final Map keyMap;
    private final Map indexMap;
    private String className;

    public MethodKeyVisitor(final ClassVisitor classVisitor,
            final List methodList, final Map keyMap, final Map indexMap) {
        super(Opcodes.ASM7, classVisitor);

        this.methodList = methodList;
        this.keyMap = keyMap;
        this.indexMap = indexMap;
    }

    @Override
    public final void visit(int version, int access, String name,
            String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);

        this.className = name;
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name,
            String desc, String signature, String[] exceptions) {
        MethodVisitor baseVisitor = super.visitMethod(access, name, desc,
                signature, exceptions);

        // A null visitor means the delegate drops this method, so there is nothing to wrap.
        if (baseVisitor == null) {
            return null;
        }

        // The descriptor follows the name directly: run plus ()V gives run()V.
        String methodKey = name + desc;

        // Map values must be a Long here and an Integer below, or the casts throw
        // ClassCastException.
        Long remap = (Long) keyMap.get(methodKey);

        if (remap == null) {
            return baseVisitor;
        }

        Integer remapIndex = (Integer) indexMap.get(methodKey);

        if ((remapIndex == null) || (remapIndex.equals(-1))) {
            return baseVisitor;
        }

        MethodContext mc = new MethodContext(baseVisitor, methodList,
                className, name, desc, null, null);

        LogCallEmitter ks = new ContextKeyEmitter(remap, remapIndex);

        mc.withEntryInstrumenter(ks);

        mc.withBodyVisitor(new ReturnGuardVisitor(mc));

        return mc.getBodyVisitor();
    }
}
