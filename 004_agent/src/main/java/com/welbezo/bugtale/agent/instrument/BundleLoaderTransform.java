/*
 * Targets only loadClass(String, boolean) on one bundle class loader class, and supplies a
 * BundleLoaderEmitter so that the shared agent class guard runs at that method's entry.
 */
package com.welbezo.bugtale.agent.instrument;

import java.util.Map;

public final class BundleLoaderTransform extends ClassLoaderMethodTransform {

    @Override
    protected final Map buildMap() {
        return singletonMapOf("org/apache/felix/framework/BundleWiringImpl$BundleClassLoader",
                "loadClass(Ljava/lang/String;Z)Ljava/lang/Class;");
    }

    @Override
    protected final LogCallEmitter createInserter() {
        return new BundleLoaderEmitter(this);
    }
}
