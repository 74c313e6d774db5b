package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class MapDrivenClassVisitor extends ClassVisitor {
   public MapDrivenClassVisitor(ClassVisitor visitor, List methodSpans, Map groups, Map indexMap, boolean verbose) {
      super(589824, visitor);
      this.methodSpans = methodSpans;
      this.groups = groups;
      this.indexMap = indexMap;
      this.verbose = verbose;
   }

   @Override
   public final void visit(int version, int access, String className, String signature, String superName, String[] interfaces) {
      super.visit(version, access, className, signature, superName, interfaces);
      this.className = className;
   }

   @Override
   public final MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
      MethodVisitor visitor;
      if ((visitor = super.visitMethod(access, name, descriptor, signature, exceptions)) == null) {
         return null;
      } else {
         String methodKey = name + descriptor;
         Collection entries;
         if ((entries = (Collection)this.groups.get(methodKey)) != null && !entries.isEmpty()) {
            Integer index;
            if ((index = (Integer)this.indexMap.get(methodKey)) != null && !index.equals(-1)) {
               MethodContext context;
               (context = new MethodContext(visitor, this.methodSpans, this.className, name, descriptor, null, null)).withBodyVisitor(new LogFaceIdInserter(context, entries, index, this.verbose));
               return context.getBodyVisitor();
            } else {
               return visitor;
            }
         } else {
            return visitor;
         }
      }
   }

   private final List methodSpans;
   private final Map groups;
   private final Map indexMap;
   private final boolean verbose;
   private String className;
}
