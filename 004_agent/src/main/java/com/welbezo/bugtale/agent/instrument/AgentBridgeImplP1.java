package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.h.MH;
import com.takipi.sdk.v1.internal.agent.shared.p1.bridge.TakipiInternalP1AgentBridge;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.events.TakipiInternalP1Event;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1AverageMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1CountMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1LatestMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1MaxMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1MinMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1SumMetric;

import java.util.Collections;

public class AgentBridgeImplP1 implements TakipiInternalP1AgentBridge {
	public final String owner;
	public final String descriptor;
	public final long clientId;

	public AgentBridgeImplP1(String owner, String descriptor) {
		this(owner, descriptor, false);
	}

	public AgentBridgeImplP1(String owner, String descriptor, boolean wrapFrames) {
		this.owner = owner;
		this.descriptor = descriptor;

		clientId = MH.cc(owner, descriptor, wrapFrames);
	}

	@Override
	public TakipiInternalP1Context createInternalContext(Class wrapperType) {
		return contextFor(wrapperType, "");
	}

	@Override
	public TakipiInternalP1Event createInternalEvent(String name) {
		return new TelemetryEvent(owner, descriptor, clientId, name);
	}

	@Override
	public TakipiInternalP1MinMetric createInternalMinMetric(String name,
			String description, String unit, String tags, String options) {
		return new MinMetric(owner, descriptor, clientId, name, description, unit, tags, options, Collections.emptySet());
	}

	@Override
	public TakipiInternalP1MaxMetric createInternalMaxMetric(String name,
			String description, String unit, String tags, String options) {
		return new MaxMetric(owner, descriptor, clientId, name, description, unit, tags, options, Collections.emptySet());
	}

	@Override
	public TakipiInternalP1SumMetric createInternalSumMetric(String name,
			String description, String unit, String tags, String options) {
		return new SumMetric(owner, descriptor, clientId, name, description, unit, tags, options, Collections.emptySet());
	}

	@Override
	public TakipiInternalP1CountMetric createInternalCountMetric(String name,
			String description, String unit, String tags, String options) {
		return new CountMetric(owner, descriptor, clientId, name, description, unit, tags, options, Collections.emptySet());
	}

	@Override
	public TakipiInternalP1AverageMetric createInternalAverageMetric(
			String name, String description, String unit, String tags,
			String options) {
		return new AverageMetric(owner, descriptor, clientId, name, description, unit, tags, options, Collections.emptySet());
	}

	@Override
	public TakipiInternalP1LatestMetric createInternalLatestMetric(String name,
			String description, String unit, String tags, String options) {
		return new LatestMetric(owner, descriptor, clientId, name, description, unit, tags, options, Collections.emptySet());
	}

	public TakipiInternalP1Context contextFor(Class wrapperType,
			String groupName) {
		String name = ContextNameEmitter.contextName(wrapperType, groupName);

		int contextId = MH.cctx(clientId, name, 2048);

		if (contextId == -1) {
			throw new RuntimeException(
					"Maximum number of contexts exceeded for this client ("
							+ 2048 + ")");
		}

		return new MetricContext(owner, descriptor, clientId, name, contextId);
	}
}
