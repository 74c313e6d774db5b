/*
 * Instruments a class with per-method counters. The context is taken as an RII, and its grtim()
 * map supplies counter ids keyed by method name plus descriptor. MethodStatsInjector then passes
 * every method to the writer, with the extensions list given as its stat list. It returns true
 * after one pass.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.reqinv.RII;

import java.util.List;
import java.util.Map;

public final class ReqInvTransform extends ClassTransformer
{
  public ReqInvTransform(ClassReader paramClassReader, ClassWriter paramClassWriter, List paramList, Object paramObject, boolean paramBoolean)
  {
    super(paramClassReader, paramClassWriter, paramList, paramObject, paramBoolean);
  }

  protected final boolean transformClass() {
    Object localObject = context;

    // Unlike NativeWrapTransform there is no type check; the context has to be an RII.
    RII localRequestInvInfo = (RII)localObject;
    Map localMap = localRequestInvInfo.grtim();

    MethodStatsInjector localMethodStatsInjector = new MethodStatsInjector(writer, extensions, localMap);

    reader.accept(localMethodStatsInjector, 0);

    return true;
  }
}
