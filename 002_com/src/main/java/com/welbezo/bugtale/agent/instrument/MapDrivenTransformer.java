package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.context.GroupedEntries;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class MapDrivenTransformer extends InstrumentationTask {
   public MapDrivenTransformer(ClassReader reader, ClassWriter writer, List methodSpans, Object extra, boolean verbose) {
      super(reader, writer, methodSpans, extra, verbose);
   }

   @Override
   protected final Collection getMethodKeys() {
      return this.getProvidedMap().keySet();
   }

   @Override
   protected final boolean isEnabled() {
      Map groups = this.getProvidedMap();
      MapDrivenClassVisitor visitor = new MapDrivenClassVisitor(this.writer, this.methodSpans, groups, this.indexMap, this.verbose);
      this.reader.accept(visitor, 0);
      return true;
   }

   private Map getProvidedMap() {
      if (this.extra == null || !(this.extra instanceof GroupedEntries)) {
         return Collections.emptyMap();
      }

      return ((GroupedEntries)this.extra).getGroups();
   }
}
