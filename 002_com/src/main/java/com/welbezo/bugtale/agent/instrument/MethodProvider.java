package com.welbezo.bugtale.agent.instrument;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class MethodProvider {
   public final void setComputeFrames(boolean computeFrames) {
      this.computeFrames = computeFrames;
   }

   public final Map getLookup() {
      return this.lookup;
   }

   public final Set getMethods(String className) {
      Set methods;
      return (methods = (Set)this.lookup.get(className)) != null?methods:Collections.emptySet();
   }

   public final boolean hasMethod(String className, String methodKey) {
      Set methods;
      return (methods = (Set)this.lookup.get(className)) == null?false:methods.contains(methodKey);
   }

   public static Map mapOf(Map map, String className, String... methods) {
      map = null;
      HashMap result = new HashMap();
      if (methods.length == 1) {
         result.put(className, Collections.singleton(methods[0]));
      } else {
         result.put(className, new HashSet(Arrays.asList(methods)));
      }

      return result;
   }

   public static Map singletonMapOf(String className, String method) {
      return Collections.singletonMap(className, Collections.singleton(method));
   }

   protected abstract Map buildMap();

   public abstract MethodContext createVisitor(MethodContext context);

   public boolean computeFrames;
   private final Map lookup = this.buildMap();
}
