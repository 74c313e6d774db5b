/*
 * Targets Log4j's MDC.put0 and always supplies a Log4jMdcEmitter, ignoring the index map.
 */
package com.welbezo.bugtale.agent.instrument;

import java.util.Map;

public final class Log4jMdcPatch extends AbstractTargetTransformer {
	@Override
	protected final Map buildMap() {
		return singletonMapOf("org/apache/log4j/MDC", "put0(Ljava/lang/String;Ljava/lang/Object;)V");
	}

	@Override
	protected final LogCallEmitter findTarget(LocalIndexMap indexMap) {
		LogCallEmitter result = new Log4jMdcEmitter(this);

		return result;
	}
}
