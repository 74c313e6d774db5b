package com.welbezo.bugtale.agent.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;

/** An SDK caller creating metrics through the P1 bridge, under the native host's stand-in (which keeps the metric storage). */
class MetricBridgeTest {

	@Test
	void metricsAggregateTheValuesGiven() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder(java, "--patch-module", "java.base=target/host-patch",
				"-javaagent:target/bugtale-java-1.0-SNAPSHOT-host.jar=tt,BaseClass=target/classes/,SuperBaseClass=target/classes/,PackagePrefix=com/welbezo/bugtale/agent",
				"-cp", "target/classes" + File.pathSeparator + "target/test-classes", MetricBridgeTest.class.getName()).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor());
		// count, sum, average (packed: float average, sample count), min, max, latest of 3, 5, 10
		assertEquals("18 18.0 6.0/3 3.0 10.0 10.0", out.trim());
	}

	public static void main(String[] args) {
		MetricBridge bridge = new MetricBridge("ns", "id");
		TakipiInternalP1Context c = bridge.createInternalContext(MetricBridgeTest.class);
		AbstractMetric[] metrics = {
				(AbstractMetric) bridge.createInternalCountMetric("count", "", "", "", ""),
				(AbstractMetric) bridge.createInternalSumMetric("sum", "", "", "", ""),
				(AbstractMetric) bridge.createInternalAverageMetric("average", "", "", "", ""),
				(AbstractMetric) bridge.createInternalMinMetric("min", "", "", "", ""),
				(AbstractMetric) bridge.createInternalMaxMetric("max", "", "", "", ""),
				(AbstractMetric) bridge.createInternalLatestMetric("latest", "", "", "", "")};
		for (int v : new int[] {3, 5, 10}) {
			((CountMetric) metrics[0]).increment(c, v);
			((SumMetric) metrics[1]).add(c, v);
			((AverageMetric) metrics[2]).update(c, v);
			((MinMetric) metrics[3]).update(c, v);
			((MaxMetric) metrics[4]).update(c, v);
			((LatestMetric) metrics[5]).set(c, v);
		}
		long average = MetricStore.getMetric(2).readLong(1);
		System.out.println(MetricStore.getMetric(0).readLong(0) + " " + MetricStore.getMetric(1).readDouble(0) + " "
				+ Float.intBitsToFloat((int) (average >> 32)) + "/" + (int) average + " " + MetricStore.getMetric(3).readDouble(0)
				+ " " + MetricStore.getMetric(4).readDouble(0) + " " + MetricStore.getMetric(5).readDouble(0));
	}
}
