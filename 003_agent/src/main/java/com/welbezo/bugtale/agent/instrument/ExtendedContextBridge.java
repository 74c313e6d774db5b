/*
 * Extends ContextBridge with contexts keyed by class, method and descriptor instead of a class
 * spec. Both overloads join the three parts with InsnHelper.joinSpec. They share
 * createContextFromKey, which applies the same 2048-context limit as ContextBridge.newContext but
 * registers the joined key.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.JavaUtil;
import com.welbezo.bugtale.agent.a.h.MH;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;
import com.takipi.sdk.v1.internal.agent.shared.p5.core.contexts.TakipiInternalP5Context;
import com.takipi.sdk.v1.internal.agent.shared.p6.bridge.TakipiInternalP6AgentBridge;

public class ExtendedContextBridge extends ContextBridge
  implements TakipiInternalP6AgentBridge
{
  /**
   * JVM method descriptor for a method that takes three Strings and returns the P5 context type,
   * matching the all-String overload below.
   */
  public static final String contextDescriptor = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)L" + Type.getInternalName(TakipiInternalP5Context.class) + ";";

  public ExtendedContextBridge(String paramString1, String paramString2) {
    super(paramString1, paramString2);
  }

  public TakipiInternalP5Context createInternalContext(Class<?> paramClass, String method, String desc)
  {
    // The Class overload passes the binary name through JavaUtil.toInternalClassName, while the
    // String overload uses its class argument as given.
    String key = InsnHelper.joinSpec(JavaUtil.toInternalClassName(paramClass.getName()), method, desc);
    return createContextFromKey(key);
  }

  public TakipiInternalP5Context createInternalContext(String extClass, String method, String desc)
  {
    String key = InsnHelper.joinSpec(extClass, method, desc);
    return createContextFromKey(key);
  }

  private TakipiInternalP5Context createContextFromKey(String key)
  {
    // -1 from MH.cctx is treated as the per-client limit of 2048 being reached, and the exception
    // carries that number.
    int contextId = MH.cctx(clientHandle, key, 2048);
    if (contextId == -1)
      throw new RuntimeException("Maximum number of contexts exceeded for this client (" + 2048 + ")");

    return new ContextImpl(agentId, clientKey, clientHandle, key, contextId);
  }
}
