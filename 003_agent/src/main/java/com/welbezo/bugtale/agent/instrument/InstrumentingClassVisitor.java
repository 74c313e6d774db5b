/*
 * ASM class visitor that wraps each method whose name plus descriptor is a key in the context
 * config map. The wrapper is a MethodEntryExitVisitor driven by a ContextMethodInstrumenter; all
 * other methods pass through unchanged. The class name is captured in visit, which ASM calls
 * before any visitMethod, so each instrumenter knows the owning class.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.CCU;
import com.welbezo.bugtale.agent.a.recorder.DH;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.List;
import java.util.Map;

public final class InstrumentingClassVisitor extends ClassVisitor
{
    private final List hookList;
    private final Map methodConfigs; // method key -> ContextSpec
    private final Map localSlots; // method key -> local slot
    private final boolean debug;

    private String className;

    public InstrumentingClassVisitor(ClassVisitor delegate, List hooks, Map contextConfigs, Map localSlots, boolean debug)
    {
        super(Opcodes.ASM7, delegate);
        this.hookList = hooks;
        this.methodConfigs = contextConfigs;
        this.localSlots = localSlots;
        this.debug = debug;
        this.className = null;
    }

    @Override
    public final void visit(final int version, final int access, final String name,
                            final String signature, final String superName, final String[] interfaces)
    {
        super.visit(version, access, name, signature, superName, interfaces);
        this.className = name;
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
    {
        // Delegating first means the wrapper writes into the next visitor's method. A null from
        // the delegate drops the method, so nothing is wrapped.
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

        if (mv == null)
            return null;

        String key = name + desc;
        if (!methodConfigs.containsKey(key)) {
            return mv;
        }

        final ContextSpec config = (ContextSpec) methodConfigs.get(key);
        final MethodContext methodContext = new MethodContext(mv, hookList, className, name, desc, null, null);

        // A failure in CCU.cC is swallowed and leaves -1, which makes the instrumenter omit its
        // DH.cfh call at exit. DH here is the one from the recorder package.
        int slot = -1;
        try {
            slot = CCU.cC(DH.br, className, name, desc);
        } catch (Exception ignored) {}

        final CodeEmitter contextInstrumenter = new ContextMethodInstrumenter(localSlots, slot, config, className, name, desc, debug);
        methodContext.hook = contextInstrumenter;
        methodContext.wrapper = new MethodEntryExitVisitor(methodContext);
        // Returning the wrapper routes every later instruction of the method through it.
        return methodContext.wrapper;
    }
}
