/*
 * Holds the result of firing an event: EventSnapshotResult keeps the label and this class keeps
 * the snapshot URL.
 */
package com.welbezo.bugtale.agent.instrument;

import com.takipi.sdk.v1.internal.agent.shared.p7.core.events.TakipiInternalP7EventResult;

public final class EventResultImpl extends EventSnapshotResult implements TakipiInternalP7EventResult {
	private final String snapshotUrl;

	public EventResultImpl(String label, String snapshotUrl) {
		super(label);
		this.snapshotUrl = snapshotUrl;
	}

	@Override
	public final boolean hasSnapshotUrl() {
		// Only a null URL is reported as absent.
		return getSnapshotUrl() != null;
	}

	@Override
	public final String getSnapshotUrl() {
		return this.snapshotUrl;
	}
}
