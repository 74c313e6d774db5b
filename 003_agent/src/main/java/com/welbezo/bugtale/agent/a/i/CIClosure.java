package com.welbezo.bugtale.agent.a.i;

import com.welbezo.bugtale.agent.instrument.ClassTransformer;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;

/**
 * The adapter creator for one visitor type: CI.a creates the adapter.
 */
public class CIClosure implements CI$AdapterCreator {

  private final int visitorType;

  public CIClosure(int visitorType) {
    this.visitorType = visitorType;
  }

  public ClassTransformer create(ClassReader originalReader, ClassWriter writer, List moduleMap,
      Object callerClassLoader, boolean finalFields) {
    return CI.a(visitorType, originalReader, writer, moduleMap, callerClassLoader, finalFields);
  }
}
