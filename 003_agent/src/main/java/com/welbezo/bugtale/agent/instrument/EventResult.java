/*
 * Immutable result of firing an event: the result key goes to AgentEventResult, and a snapshot
 * URL, possibly null, is kept here.
 */
package com.welbezo.bugtale.agent.instrument;

import com.takipi.sdk.v1.internal.agent.shared.p7.core.events.TakipiInternalP7EventResult;

public final class EventResult extends AgentEventResult
  implements TakipiInternalP7EventResult
{
  private final String snapshotUrl;

  public EventResult(String paramString1, String paramString2)
  {
    super(paramString1);
    snapshotUrl = paramString2;
  }

  /**
   * Only null counts as absent; an empty string still reports true.
   */
  public final boolean hasSnapshotUrl()
  {
    return getSnapshotUrl() != null;
  }

  public final String getSnapshotUrl()
  {
    return snapshotUrl;
  }
}
