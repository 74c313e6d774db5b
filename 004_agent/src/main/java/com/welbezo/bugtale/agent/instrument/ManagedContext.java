/*
 * A metric context returned by the context bridges; dispose does nothing, so the index reserved
 * through MH.cctx is not released here.
 */
package com.welbezo.bugtale.agent.instrument;

import com.takipi.sdk.v1.internal.agent.shared.p5.core.contexts.TakipiInternalP5Context;

public final class ManagedContext extends MetricContext implements TakipiInternalP5Context
{
	public ManagedContext(String ownerName, String descriptor, long clientId, String name, int index)
	{
		super(ownerName, descriptor, clientId, name, index);
	}

	@Override
	public final void dispose()
	{
		// NOP
	}
}
