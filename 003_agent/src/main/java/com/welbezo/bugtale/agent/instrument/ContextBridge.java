/*
 * Turns a class plus an optional string into a context object for the P5 and P1 SDK interfaces.
 * Every path goes through newContext. It builds a spec with InsnHelper.buildClassSpec and gets an
 * integer id from MH.cctx for this bridge's client handle. It then wraps the spec and id in a
 * ContextImpl.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.h.MH;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p5.bridge.TakipiInternalP5AgentBridge;
import com.takipi.sdk.v1.internal.agent.shared.p5.core.contexts.TakipiInternalP5Context;

public class ContextBridge extends AgentBridgeBase
  implements TakipiInternalP5AgentBridge
{
  public ContextBridge(String paramString1, String paramString2)
  {
    super(paramString1, paramString2);
  }

  /**
   * Uses an empty string as the second part of the spec.
   */
  public TakipiInternalP5Context createInternalContext(Class<?> paramClass)
  {
    return newContext(paramClass, "");
  }

  public TakipiInternalP5Context createInternalContext(Class<?> paramClass, String paramString)
  {
    return newContext(paramClass, paramString);
  }

  private TakipiInternalP5Context newContext(Class<?> paramClass, String paramString)
  {
    String localObject = InsnHelper.buildClassSpec(paramClass, paramString);
    // A result of -1 is taken to mean this client has reached the limit of 2048 contexts, so no
    // ContextImpl is built.
    int i = MH.cctx(clientHandle, (String)localObject, 2048);

    if (i == -1) {
      throw new RuntimeException("Maximum number of contexts exceeded for this client (" + 2048 + ")");
    }
    return new ContextImpl(agentId, clientKey, clientHandle, (String)localObject, i);
  }

  /**
   * This compiles because a P5 context is assignable to the P1 type, so P1 callers share the same
   * spec and id path.
   */
  protected final TakipiInternalP1Context createContextP1(Class<?> paramClass, String paramString)
  {
    return newContext(paramClass, paramString);
  }
}
