package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.i.NWI;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;

public final class HeaderTransformer extends ClassTransformer {
   public HeaderTransformer(ClassReader reader, ClassWriter writer, List list, Object context, boolean flag) {
      super(reader, writer, list, context, flag);
   }

   @Override
   protected final boolean transformClass() {
      if (!(this.context instanceof NWI)) {
         return false;
      } else {
         NWI provider = (NWI)this.context;
         TrampolineClassVisitor wrapper = new TrampolineClassVisitor(this.writer, provider);
         this.reader.accept(wrapper, 0);
         return true;
      }
   }
}
