/*
 * Instruments selected methods as a class is visited. visit records the internal class name.
 * visitMethod looks up each method by name plus descriptor in targetsByKey. For a match it
 * registers the method with CCU to get an id, builds a ContextMethodInstrumenter from the matched
 * ContextConfig and the shared slotsByKey, and returns a ReturnGuardVisitor over a MethodContext
 * that carries that hook.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.CCU;
import com.welbezo.bugtale.agent.a.h.DH;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.List;
import java.util.Map;

// Hands every method listed in targetsByKey to a ContextMethodInstrumenter.
public final class ContextClassVisitor extends ClassVisitor {

    private final List targetList;
    private final Map slotsByKey;
    private final Map targetsByKey;
    private String className;
    private final boolean debug;

    public ContextClassVisitor(ClassVisitor visitor, List targets, Map targetsByKey, Map slotsByKey, boolean debug)
    {
        super(Opcodes.ASM7, visitor);
        this.targetList = targets;
        this.targetsByKey = targetsByKey;
        this.slotsByKey = slotsByKey;
        this.debug = debug;
        this.className = null;
    }

    @Override
    public final void visit(int access, int version, String className,
                            String signature, String superName, String[] interfaces) {
        super.visit(access, version, className, signature, superName, interfaces);
        // visitMethod reads this value; ASM calls visit before any visitMethod, so it is set by
        // the time methods arrive.
        this.className = className;
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String desc,
                                    String signature, String[] exceptions)
    {
        MethodVisitor visitor = super.visitMethod(access, name, desc, signature, exceptions);

        // A null downstream visitor means the method is being dropped, so there is nothing to
        // wrap.
        if (visitor == null) {
            return null;
        }

        // Example: method run with descriptor ()V gives the key "run()V", the same form
        // ContextMethodInstrumenter uses for its slot lookup.
        String key = name + desc;

        if (!targetsByKey.containsKey(key)) {
            return visitor;
        }

        ContextConfig ctx = (ContextConfig)targetsByKey.get(key);

        MethodContext context = new MethodContext(
            visitor, targetList, className, name, desc, null, null);

        // Stays -1 when registration throws; ContextMethodInstrumenter then emits no finish call.
        int methodId = -1;
        try {
            methodId = CCU.cC(
                DH.br, className, name, desc);
        } catch (Exception e) {
        }

        ContextMethodInstrumenter hook = new ContextMethodInstrumenter(
            slotsByKey, methodId, ctx, className, name, desc, debug);

        // hook is set first, then the ReturnGuardVisitor is built from the context that carries
        // it.
        context.withEntryInstrumenter(hook);
        context.withBodyVisitor(new ReturnGuardVisitor(context));

        return context.getBodyVisitor();
    }
}
