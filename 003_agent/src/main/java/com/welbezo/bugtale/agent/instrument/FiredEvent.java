/*
 * Event handle created by EventBridge. Firing hands the agent id, client key, event name, the
 * caller's string, flag and arguments to AH.hookEvent. It then packs the returned resultKey and
 * snapshotUrl into a new EventResult.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.h.AH;
import com.takipi.sdk.v1.internal.agent.shared.p7.core.events.TakipiInternalP7Event;
import com.takipi.sdk.v1.internal.agent.shared.p7.core.events.TakipiInternalP7EventResult;

public final class FiredEvent extends AgentEventImpl
  implements TakipiInternalP7Event
{
  public FiredEvent(String paramString1, String paramString2, long paramLong, String paramString3)
  {
    super(paramString1, paramString2, paramLong, paramString3);
  }

  public final TakipiInternalP7EventResult fire(String paramString, boolean paramBoolean, Object[] paramArrayOfObject)
  {
    AH.AHR localHookResult = AH.hookEvent(agentId, clientKey, name, paramString, paramBoolean, paramArrayOfObject);

    // A null snapshotUrl here makes hasSnapshotUrl return false on the result.
    return new EventResult(localHookResult.resultKey, localHookResult.snapshotUrl);
  }

  public final String toString()
  {
    return "Event: " + super.toString();
  }
}
