/*
 * Holds the result of firing an event: the event id, which the superclass keeps, and an optional
 * snapshot URL.
 */
package com.welbezo.bugtale.agent.instrument;

import com.takipi.sdk.v1.internal.agent.shared.p7.core.events.TakipiInternalP7EventResult;

public final class EventResult extends TelemetryEventResult implements TakipiInternalP7EventResult
{
	private final String snapshotUrl;

	public EventResult(String eventId, String snapshotUrl)
	{
		super(eventId);
		this.snapshotUrl = snapshotUrl;
	}

	@Override
	public final boolean hasSnapshotUrl()
	{
		// Only a null URL counts as absent.
		if (getSnapshotUrl() != null)
		{
			return true;
		}

		return false;
	}

	@Override
	public final String getSnapshotUrl()
	{
		return snapshotUrl;
	}
}
