package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.config.tvm.IC;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.List;
import java.util.Map;

public final class ProviderClassVisitor extends ClassVisitor {
   public ProviderClassVisitor(ClassVisitor visitor, List methodSpans, Map providers, boolean verbose, int extraFlags, Object extra, LocalIndexMap localIndexMap, Map indexMap, IC fallback) {
      super(589824, visitor);
      this.methodSpans = methodSpans;
      this.providers = providers;
      this.verbose = verbose;
      this.extra = extra;
      this.localIndexMap = localIndexMap;
      this.extraFlags = extraFlags;
      this.indexMap = indexMap;
      this.fallback = fallback;
   }

   @Override
   public final void visit(int version, int access, String className, String signature, String superName, String[] interfaces) {
      super.visit(version, access, className, signature, superName, interfaces);
      this.className = className;
      this.provider = (MethodProvider)this.providers.get(this.className);
      if (this.provider == null) {
         LoggerUtil.error(String.format("Could not find provider for class %s", this.className));
      } else {
         this.provider.setComputeFrames(this.verbose);
      }
   }

   @Override
   public final MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
      MethodVisitor visitor;
      if ((visitor = super.visitMethod(access, name, descriptor, signature, exceptions)) != null && this.provider != null) {
         String methodKey = name + descriptor;
         if (!this.provider.hasMethod(this.className, methodKey)) {
            return visitor;
         } else {
            MethodContext context;
            if ((context = this.provider.createVisitor(new MethodContext(visitor, this.methodSpans, this.extraFlags, this.className, name, descriptor, this.extra, this.localIndexMap, this.indexMap, this.fallback))) == null) {
               return visitor;
            } else {
               MethodVisitor bodyVisitor = context.getBodyVisitor();
               return bodyVisitor;
            }
         }
      } else {
         return visitor;
      }
   }

   private final List methodSpans;
   private final Map providers;
   private final boolean verbose;
   private final Object extra;
   private final LocalIndexMap localIndexMap;
   private final int extraFlags;
   private String className;
   private MethodProvider provider;
   private Map indexMap;
   private final IC fallback;
}
