package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.tvm.IC;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractMetricTransformer extends InstrumentationTask {
   public AbstractMetricTransformer(ClassReader reader, ClassWriter writer, List methodSpans, Object extra, boolean verbose) {
      this(reader, writer, methodSpans, extra, verbose, -1, 0, IC.invalid());
   }

   public AbstractMetricTransformer(ClassReader reader, ClassWriter writer, List methodSpans, Object extra, boolean verbose, int extraFlags, int readFlags, IC fallback) {
      super(reader, writer, methodSpans, extra, verbose, readFlags);
      this.extraFlags = extraFlags;
      this.fallback = fallback;
   }

   public static Map indexProviders(MethodProvider... providers) {
      HashMap byClass = new HashMap();
      MethodProvider[] array = providers;
      int count = providers.length;

      for(int i = 0; i < count; ++i) {
         MethodProvider provider = array[i];
         Iterator iterator = provider.getLookup().keySet().iterator();

         while(iterator.hasNext()) {
            String className = (String)iterator.next();
            byClass.put(className, provider);
         }
      }

      return byClass;
   }

   @Override
   protected final boolean isEnabled() {
      LocalIndexMap indexes;
      if ((indexes = this.createIndexMap()) != null) {
         indexes.scan(this.reader);
      }

      ProviderClassVisitor visitor = new ProviderClassVisitor(this.writer, this.methodSpans, this.providers(), this.verbose, this.extraFlags, this.extra, indexes, this.indexMap, this.fallback);
      this.reader.accept(visitor, this.readFlags);
      return true;
   }

   protected abstract Map providers();

   public LocalIndexMap createIndexMap() {
      return null;
   }

   @Override
   protected final Collection getMethodKeys() {
      Map byClass;
      if ((byClass = this.providers()) == null) {
         return Collections.emptyList();
      } else {
         String className = this.reader.getClassName();
         MethodProvider provider;
         if ((provider = (MethodProvider)byClass.get(className)) == null) {
            return Collections.emptyList();
         } else {
            Set methods = provider.getMethods(className);
            ArrayList keys;
            (keys = new ArrayList()).addAll(methods);
            return keys;
         }
      }
   }

   private final int extraFlags;
   private final IC fallback;
}
