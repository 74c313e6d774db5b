/*
 * Targets only findClass(String, boolean, boolean) on one module class loader class, with a
 * ModuleLoaderEmitter inserting the shared agent class guard at entry.
 */
package com.welbezo.bugtale.agent.instrument;

import java.util.Map;

public final class ModuleLoaderTransform extends ClassLoaderMethodTransform {

    @Override
    protected final Map createClassMethods() {
        return singletonEntry("org/jboss/modules/ModuleClassLoader",
                "findClass(Ljava/lang/String;ZZ)Ljava/lang/Class;");
    }

    @Override
    protected final LogEmitter createInserter() {
        return new ModuleLoaderEmitter(this);
    }
}
