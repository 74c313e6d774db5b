/*
 * Factory that maps numbered SDK bridge protocols to agent-side bridge implementations. The
 * numbered factory methods each construct a new bridge from the caller's name and config strings
 * and return it typed as that protocol's bridge interface. No state is kept between calls.
 * getMaxSupportedProtocolVersion reports a fixed protocol number to callers.
 */
package com.welbezo.bugtale.agent.sdk.v1;

import com.welbezo.bugtale.agent.instrument.AbstractContextBridge;
import com.welbezo.bugtale.agent.instrument.ContextAgentBridge;
import com.welbezo.bugtale.agent.instrument.ContextAgentBridgeV2;
import com.welbezo.bugtale.agent.instrument.ContextualMetricBridge;
import com.welbezo.bugtale.agent.instrument.EventAgentBridge;
import com.welbezo.bugtale.agent.instrument.MetricBridge;
import com.welbezo.bugtale.agent.instrument.MetricBridge2;
import com.takipi.sdk.v1.internal.agent.shared.p1.bridge.TakipiInternalP1AgentBridge;
import com.takipi.sdk.v1.internal.agent.shared.p2.bridge.TakipiInternalP2AgentBridge;
import com.takipi.sdk.v1.internal.agent.shared.p3.bridge.TakipiInternalP3AgentBridge;
import com.takipi.sdk.v1.internal.agent.shared.p4.bridge.TakipiInternalP4AgentBridge;
import com.takipi.sdk.v1.internal.agent.shared.p5.bridge.TakipiInternalP5AgentBridge;
import com.takipi.sdk.v1.internal.agent.shared.p6.bridge.TakipiInternalP6AgentBridge;
import com.takipi.sdk.v1.internal.agent.shared.p7.bridge.TakipiInternalP7AgentBridge;

public class TakipiSdkInterface {

	/**
	 * A hard-coded constant that does not depend on which factory methods exist below.
	 */
	public static int getMaxSupportedProtocolVersion() {
		return 4;
	}

	/**
	 * Every call creates a fresh instance, so bridges created with the same name are distinct
	 * objects.
	 */
	public static TakipiInternalP1AgentBridge createP1Bridge(String name, String config) {
		return new MetricBridge(name, config);
	}

	public static TakipiInternalP2AgentBridge createP2Bridge(String name, String config) {
		return new MetricBridge2(name, config);
	}
	
	public static TakipiInternalP3AgentBridge createP3Bridge(String name, String config) {
		return new ContextualMetricBridge(name, config);
	}

	/**
	 * Returns an AbstractContextBridge instance directly, so that class must be instantiable
	 * despite its name.
	 */
	public static TakipiInternalP4AgentBridge createP4Bridge(String name, String config) {
		return new AbstractContextBridge(name, config);
	}
	
	public static TakipiInternalP5AgentBridge createP5Bridge(String name, String config) {
		return new ContextAgentBridge(name, config);
	}
	
	public static TakipiInternalP6AgentBridge createP6Bridge(String name, String config) {
		return new ContextAgentBridgeV2(name, config);
	}

	/**
	 * Protocol 7 is served by an event bridge rather than a metric or context bridge.
	 */
	public static TakipiInternalP7AgentBridge createP7Bridge(String name, String config) {
		return new EventAgentBridge(name, config);
	}
}
