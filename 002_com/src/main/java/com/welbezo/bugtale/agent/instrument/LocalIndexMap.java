package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;

import java.util.HashMap;
import java.util.Map;

public abstract class LocalIndexMap {
   public final int indexOf(String key) {
      if (key.isEmpty()) {
         return -1;
      } else {
         Integer index;
         return (index = (Integer)this.indexes.get(key)) == null?-1:index;
      }
   }

   public final void put(String key, Integer index) {
      if (key != null && !key.isEmpty()) {
         this.indexes.put(key, index);
      }
   }

   public abstract void scan(ClassReader reader);

   private final Map indexes = new HashMap();
}
