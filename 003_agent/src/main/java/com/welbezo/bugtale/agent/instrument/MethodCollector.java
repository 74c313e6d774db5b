/*
 * First pass of a two-pass rewrite. For every method it stores a fresh list under name plus
 * descriptor, and that list is handed to the CatchRegionCollector that visits the method's code.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class MethodCollector extends ClassVisitor {

    final Map methodMap = new HashMap();

    public MethodCollector() {
        // Built without a delegate, so class-level events go nowhere and only the collected map is
        // kept.
        super(458752);
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        String sig = name + desc;
        ArrayList entries = new ArrayList();
        this.methodMap.put(sig, entries);
        return new CatchRegionCollector(entries);
    }
}
