/*
 * Creates gauge metrics for the client this bridge represents, using the name, version and handle
 * fields inherited from ClientBridge. Both factory methods build a new metric object from those
 * three fields plus the caller's naming arguments, and each passes an empty tag set.
 */
package com.welbezo.bugtale.agent.instrument;

import com.takipi.sdk.v1.internal.agent.shared.p2.bridge.TakipiInternalP2AgentBridge;
import com.takipi.sdk.v1.internal.agent.shared.p2.core.metrics.TakipiInternalP2AbsoluteGaugeMetric;
import com.takipi.sdk.v1.internal.agent.shared.p2.core.metrics.TakipiInternalP2AdjustableGaugeMetric;

import java.util.Collections;

public class AgentBridgeImpl extends ClientBridge implements TakipiInternalP2AgentBridge {

	public AgentBridgeImpl(final String clientName, final String clientVersion) {
		super(clientName, clientVersion);
	}
	
	/**
	 * This form forwards the isAgent flag to ClientBridge; the two-argument form leaves that
	 * choice to ClientBridge's own two-argument constructor.
	 */
	public AgentBridgeImpl(final String clientName, final String clientVersion, final boolean isAgent) {
		super(clientName, clientVersion, isAgent);
	}
	
	@Override
	public TakipiInternalP2AbsoluteGaugeMetric createInternalAbsoluteGaugeMetric(
			final String name, final String description, final String subsystem,
			final String dimension, final String aggregation) {
		// Each call builds a new instance; no metric is cached or looked up by name here, so
		// callers that need one metric per name must keep the returned object.
		return new AbsoluteGaugeMetricImpl(	this.clientName,
											this.clientVersion,
											this.clientHandle,
											name,
											description,
											subsystem,
											dimension,
											aggregation,
											Collections.<String>emptySet());
	}

	@Override
	public TakipiInternalP2AdjustableGaugeMetric createInternalAdjustableGaugeMetric(
			final String name, final String description, final String subsystem,
			final String dimension, final String aggregation) {
		return new AdjustableGaugeMetricImpl(	this.clientName,
												this.clientVersion,
												this.clientHandle,
												name,
												description,
												subsystem,
												dimension,
												aggregation,
												Collections.<String>emptySet());	}
}
