package com.welbezo.bugtale.agent.a.f;

import com.welbezo.bugtale.agent.instrument.MethodRangeFinder;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;

public class U {

  /**
   * Scans the class with a MethodRangeFinder for the given method and returns the values it collected.
   * @param classBytes bytecode of the class
   * @param targetMethodName name of the method to find
   * @param targetMethodDesc descriptor of the method to find
   * @param isStaticMethod whether the method is static
   * @return the collected values, or null if classBytes is null or empty
   */
  public static int[] p(byte[] classBytes, String targetMethodName, String targetMethodDesc, boolean isStaticMethod) {
    if (classBytes == null || classBytes.length == 0) {
      return null;
    }
    
    ClassReader reader = new ClassReader(classBytes);
    MethodRangeFinder finder = new MethodRangeFinder(targetMethodName, targetMethodDesc, isStaticMethod);
    reader.accept(finder, 0);
    
    int[] indices = new int[finder.ranges.size()];
    for (int i = 0; i < indices.length; i++) {
      indices[i] = (Integer) finder.ranges.get(i);
    }
    return indices;
  }
}
