/*
 * Runs NativeMethodCollector over the class when the transformer's context is an NPI, using the
 * NPI as the prefix source and writing through to the writer. If the context is anything else, it
 * returns false without reading the class; otherwise it returns true after a single pass.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.instrument.NPI;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;

public final class NativeWrapTransform extends ClassTransformer
{
  public NativeWrapTransform(ClassReader paramClassReader, ClassWriter paramClassWriter, List paramList, Object paramObject, boolean paramBoolean)
  {
    super(paramClassReader, paramClassWriter, paramList, paramObject, paramBoolean);
  }

  protected final boolean transformClass() {
    Object localObject = context;

    if (!(localObject instanceof NPI)) {
      return false;
    }
    NPI localPrefixSource = (NPI)localObject;

    NativeMethodCollector localNativeMethodCollector = new NativeMethodCollector(writer, localPrefixSource);

    // Flags 0 means nothing is skipped, so code, frames and debug info all reach the collector.
    reader.accept(localNativeMethodCollector, 0);

    return true;
  }
}
