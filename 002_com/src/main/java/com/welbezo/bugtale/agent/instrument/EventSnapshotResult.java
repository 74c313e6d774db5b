/*
 * Holds the snapshot id produced when a MetricEvent fires, and hasSnapshot is true only when that
 * id is not null.
 */
package com.welbezo.bugtale.agent.instrument;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.events.TakipiInternalP1EventResult;

public class EventSnapshotResult implements TakipiInternalP1EventResult {
  private final String snapshotId;
  
  public EventSnapshotResult(String snapshotId) {
    this.snapshotId = snapshotId;
  }
  
  @Override
  public boolean hasSnapshot() {
    return getSnapshotId() != null;
  }
  
  @Override
  public String getSnapshotId() {
    return this.snapshotId;
  }
}
