package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A ClassVisitor that records the maxLocals value reported for selected methods of
 * the given class. Methods are matched by a string key of the form
 * "[methodName][descriptor]". If the only key given is "calcAllMethods<>", every
 * method that is not private, abstract, native, bridge or synthetic is recorded.
 * Selected methods that are never reported keep the value -1.
 */
public final class MaxStackCollector extends ClassVisitor {
    private final Map maxStackByMethod;
    private final boolean calcAll;

    // static

    public static Map collectMaxStacks(final ClassReader classReader,
                                                            final Collection methods) {
        final boolean calcAll = (methods.size() == 1 && methods.iterator().next().equals("calcAllMethods<>"));
        final MaxStackCollector collector = calcAll ? new MaxStackCollector(true)
                : new MaxStackCollector(methods);
        classReader.accept(collector, 0);
        return collector.maxStackByMethod;
    }

    // constructors

    private MaxStackCollector(final boolean calcAll) {
        super(Opcodes.ASM7, null);
        this.maxStackByMethod = new HashMap();
        this.calcAll = calcAll;
    }

    private MaxStackCollector(final Collection targetMethods) {
        this(false);
        for(Object name : targetMethods) {
            maxStackByMethod.put(name, -1);
        }
    }

    // ClassVisitor overrides

    @Override
    public final MethodVisitor visitMethod(final int access,
                                           final String name,
                                           final String descriptor,
                                           final String signature,
                                           final String[] exceptions) {

        final MethodVisitor mv = super.visitMethod(access, name, descriptor,
                signature, exceptions);

        final String signature2 = name + descriptor;
        final boolean isNotSpecial = (access & (Opcodes.ACC_SYNTHETIC
                | Opcodes.ACC_ABSTRACT
                | Opcodes.ACC_NATIVE
                | Opcodes.ACC_BRIDGE
                | Opcodes.ACC_PRIVATE) ) == 0;

        if(calcAll && isNotSpecial) {
            maxStackByMethod.put(signature2, -1);

        } else if(!maxStackByMethod.containsKey(signature2)) {
            return mv;
        }

        return new MaxStackRecorder(mv, signature2, maxStackByMethod);
    }
}
