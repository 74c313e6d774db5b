package com.welbezo.bugtale.agent.a.i;

import com.welbezo.bugtale.agent.instrument.ClassTransformer;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;

/**
 * Creates the adapter that CI.p runs on one class.
 */
public interface CI$AdapterCreator {

  ClassTransformer create(ClassReader originalReader, ClassWriter writer, List moduleMap,
      Object callerClassLoader, boolean finalFields);
}
