/*
 * Targets LogbackMDCAdapter.put and chooses which ThreadLocal field to guard from the value
 * indexMap.indexOf returns for the adapter.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.LoggerUtil;

import java.util.Map;

public final class LogbackMdcPatch extends AbstractTargetTransformer {
	@Override
	protected final Map buildMap() {
		return singletonMapOf("ch/qos/logback/classic/util/LogbackMDCAdapter", "put(Ljava/lang/String;Ljava/lang/String;)V");
	}

	@Override
	protected final LogCallEmitter findTarget(LocalIndexMap indexMap) {
		if (indexMap == null) {
			return null;
		}

		int index = indexMap.indexOf("ch/qos/logback/classic/util/LogbackMDCAdapter");

		// Each known index selects a field name and descriptor. Any other index, like a null map,
		// yields no emitter, but only the unknown index is logged.
		if (index == 2) {
			return new MdcThreadLocalGuard(this, "copyOnThreadLocal", "Ljava/lang/ThreadLocal;");
		}

		if (index == 1) {
			return new MdcThreadLocalGuard(this, "copyOnInheritThreadLocal", "Ljava/lang/InheritableThreadLocal;");
		}

		LoggerUtil.error("Unrecognized version of Logback detected.");

		return null;
	}
}
