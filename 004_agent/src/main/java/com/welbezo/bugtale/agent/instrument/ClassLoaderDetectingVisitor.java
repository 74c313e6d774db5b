package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;

/**
 * ClassVisitor that detects when the visited class is java.lang.ClassLoader
 * or a known subclass of it. The result is exposed via the public
 * `classLoader` field after visit() is called.
 */
public final class ClassLoaderDetectingVisitor extends ClassVisitor {

    public boolean classLoader;

    public ClassLoaderDetectingVisitor() {
        super(458752);
    }

    @Override
    public final void visit(int version, int access, String name, String signature,
            String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        this.classLoader = ClassHierarchyMatcher.matches(
                MethodFilter.getLoaderMarkers(), name, superName, ClassLoader.class);
        if (this.classLoader) {
            LoggerUtil.info(new StringBuilder("dCLE: ClassLoader detected: ").append(name).toString());
        }
    }
}
