/*
 * Targets loadClass(String, boolean) on the Felix bundle class loader and hooks it with a
 * FelixAdapterFactory emitter.
 */
package com.welbezo.bugtale.agent.instrument;

import java.util.Map;

public final class FelixBundleTransform extends LoaderMethodTransform {
	@Override
	protected final Map buildMap() {
		return singletonMapOf("org/apache/felix/framework/BundleWiringImpl$BundleClassLoader", "loadClass(Ljava/lang/String;Z)Ljava/lang/Class;");
	}

	@Override
	protected final LogCallEmitter createAdapter() {
		return new FelixAdapterFactory(this);
	}
}
