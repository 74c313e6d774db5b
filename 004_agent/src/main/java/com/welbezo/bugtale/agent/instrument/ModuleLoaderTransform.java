/*
 * Targets only findClass(String, boolean, boolean) on one module class loader class, with a
 * ModuleLoaderEmitter inserting the shared agent class guard at entry.
 */
package com.welbezo.bugtale.agent.instrument;

import java.util.Map;

public final class ModuleLoaderTransform extends ClassLoaderMethodTransform {

    @Override
    protected final Map buildMap() {
        return singletonMapOf("org/jboss/modules/ModuleClassLoader",
                "findClass(Ljava/lang/String;ZZ)Ljava/lang/Class;");
    }

    @Override
    protected final LogCallEmitter createInserter() {
        return new ModuleLoaderEmitter(this);
    }
}
