/*
 * Class visitor that only inspects the class header and flags whether the visited class matches
 * the ClassLoader hierarchy, using the loader map from ClassLoaderExclusions; read isClassLoader
 * only after the reader has called visit.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;

public final class ClassLoaderDetector extends ClassVisitor {
   public boolean isClassLoader;

   public ClassLoaderDetector() {
      super(458752);
   }

   @Override
   public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
      super.visit(version, access, name, signature, superName, interfaces);
      // Set again on each visit, so a reused detector holds the answer for the last class header
      // only.
      this.isClassLoader = ClassMatcher.matchesClass(ClassLoaderExclusions.getLoaderMap(), name, superName, ClassLoader.class);
      if (this.isClassLoader) {
         com.welbezo.bugtale.agent.LoggerUtil.info("dCLE: ClassLoader detected: " + name);
      }
   }
}
