/*
 * Targets findClass(String, boolean, boolean) on the JBoss Modules class loader and hooks it with
 * a JbossAdapterFactory emitter.
 */
package com.welbezo.bugtale.agent.instrument;

import java.util.Map;

public final class JbossModuleTransform extends LoaderMethodTransform {
	@Override
	protected final Map buildMap() {
		return singletonMapOf("org/jboss/modules/ModuleClassLoader", "findClass(Ljava/lang/String;ZZ)Ljava/lang/Class;");
	}

	@Override
	protected final LogCallEmitter createAdapter() {
		return new JbossAdapterFactory(this);
	}
}
