package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link ClassVisitor} that collects the max locals reported to {@code visitMaxs} for the target methods.<br>
 * The set of "target methods" (name + descriptor) must be passed as an argument to
 * {@link #collectMaxStacks(ClassReader, Collection)}; the single entry "calcAllMethods&lt;&gt;" selects every
 * method that is not private, bridge, native, abstract or synthetic.<br>
 * The results will be contained in a {@link Map} of pairs: {@link String} method identifier, {@link Integer} max locals
 * (-1 if the method was not visited).
 */
public final class MaxStackCollector extends ClassVisitor {

    private final Map maxStacks = new HashMap();

    private final boolean calculateAll;

    public static Map collectMaxStacks(ClassReader reader, Collection methodToTransform) {
        final boolean doAll = methodToTransform.size() == 1 && methodToTransform.iterator().next().equals("calcAllMethods<>");
        ClassVisitor maxStackCollector;
        if (doAll) maxStackCollector = new MaxStackCollector(true);
        else maxStackCollector = new MaxStackCollector(methodToTransform);
        reader.accept(maxStackCollector, 0);
        return ((MaxStackCollector) maxStackCollector).maxStacks;
    }

    // ------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------

    private MaxStackCollector(boolean calculateAll) {
        super(Opcodes.ASM7, null);
        this.calculateAll = calculateAll;
    }

    private MaxStackCollector(Collection methodFilter) {
        this(false);
        for (String methodIdentifier : (Collection<String>) methodFilter) this.maxStacks.put(methodIdentifier, -1);
    }

    // ------------------------------------------------------------------------
    // Visitor Overrides
    // ------------------------------------------------------------------------

    @Override
    public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv;
        mv = super.visitMethod(access, name, desc, signature, exceptions);
        final String identifier = name + desc;
        boolean isAccessible = (access & (Opcodes.ACC_PRIVATE | Opcodes.ACC_BRIDGE | Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT | Opcodes.ACC_SYNTHETIC)) == 0;
        if (calculateAll && isAccessible) {
            maxStacks.put(identifier, -1);
        } else if (!maxStacks.containsKey(identifier)) {
            return mv;
        }
        return new MaxsRecorder(mv, identifier, maxStacks);
    }

}
