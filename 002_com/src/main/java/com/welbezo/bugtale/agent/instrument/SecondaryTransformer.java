/*
 * Transformer whose provider map is built once, at class load, from CatalinaErrorHook and
 * SendErrorInjector and is shared by every instance; it answers false to needsTryCatchSort.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.tvm.IC;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;
import java.util.Map;

public final class SecondaryTransformer
  extends AbstractMetricTransformer
{
  private static final Map targets = indexProviders(new CatalinaErrorHook(), new SendErrorInjector());
  
  public SecondaryTransformer(ClassReader reader, ClassWriter writer, List classFilters, Object attachment, boolean flag)
  {
    super(reader, writer, classFilters, attachment, flag);
  }
  
  public SecondaryTransformer(ClassReader reader, ClassWriter writer, List classFilters, Object attachment, boolean flag, int flags, int extraFlags, IC frameInfoCache)
  {
    // This form passes null for classFilters and attachment whatever the caller gives, and
    // forwards the extra flags and frameInfoCache.
    super(reader, writer, null, null, flag, flags, extraFlags, frameInfoCache);
  }
  
  @Override
  protected final Map providers()
  {
    return targets;
  }
  
  @Override
  protected final boolean needsTryCatchSort()
  {
    return false;
  }
}
