/*
 * Adds event creation to the extended context bridge. Each call wraps the bridge's agent id,
 * client key, client handle and the given name in a new FiredEvent, with no id lookup or limit
 * check.
 */
package com.welbezo.bugtale.agent.instrument;

import com.takipi.sdk.v1.internal.agent.shared.p7.bridge.TakipiInternalP7AgentBridge;
import com.takipi.sdk.v1.internal.agent.shared.p7.core.events.TakipiInternalP7Event;

public final class EventBridge extends ExtendedContextBridge
  implements TakipiInternalP7AgentBridge
{
  public EventBridge(String paramString1, String paramString2)
  {
    super(paramString1, paramString2);
  }

  public final TakipiInternalP7Event createInternalEvent(String name)
  {
    return new FiredEvent(agentId, clientKey, clientHandle, name);
  }
}
