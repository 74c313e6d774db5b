/*
 * Immutable result of firing an event, holding the snapshot id it was given.
 */
package com.welbezo.bugtale.agent.instrument;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.events.TakipiInternalP1EventResult;

public class AgentEventResult implements TakipiInternalP1EventResult {
	private final String snapshotId;
	
	
	public AgentEventResult(final String snapshotId) {
		this.snapshotId = snapshotId;
	}
		
	@Override
	public boolean hasSnapshot() {
		// Only null means no snapshot; an empty id still reports true.
		if (getSnapshotId() != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String getSnapshotId() {
		return snapshotId;
	}

}
