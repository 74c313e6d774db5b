/*
 * Provider-driven transformer whose only provider is a GenericServletInstrumenter, merged once
 * into a static table shared by all instances; validation is turned off. The constructors delegate
 * to ProviderTransformer, the second also passing two extra options.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;
import java.util.Map;

public final class RobinhoodClassTransformer extends ProviderTransformer {
   private static final Map VISITORS = mergeProviders(new GenericServletInstrumenter());

   public RobinhoodClassTransformer(ClassReader reader, ClassWriter writer, List transformers, Object parent, boolean flag) {
      super(reader, writer, transformers, parent, flag);
   }

   public RobinhoodClassTransformer(ClassReader reader, ClassWriter writer, List transformers, Object parent, boolean flag,
      int firstOption, int secondOption) {
      super(reader, writer, null, null, flag, firstOption, secondOption);
   }

   @Override
   protected final Map getProviders() {
      return VISITORS;
   }

   @Override
   protected final boolean needsValidation() {
      return false;
   }
}
