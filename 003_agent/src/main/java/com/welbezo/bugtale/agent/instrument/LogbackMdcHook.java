/*
 * Targets the put(String,String) method of Logback's MDC adapter and picks a code emitter from the
 * adapter's recorded version. Version 2 gets an emitter for the copyOnThreadLocal field typed
 * ThreadLocal, and version 1 one for the copyOnInheritThreadLocal field typed
 * InheritableThreadLocal.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.LoggerUtil;

import java.util.Map;

public final class LogbackMdcHook extends AbstractClassTransformer {

    @Override
    protected final Map createMethods() {
        return methodMap("ch/qos/logback/classic/util/LogbackMDCAdapter", "put(Ljava/lang/String;Ljava/lang/String;)V");
    }

    @Override
    protected final CodeEmitter findTransformer(final ClassMetadata metadata) {
        if (metadata == null) {
            return null;
        }

        final String className = "ch/qos/logback/classic/util/LogbackMDCAdapter";
        final Integer knownVersion = className.isEmpty() ? null : (Integer) metadata.versions.get(className);
        // A missing version becomes -1, which, like any value other than 1 or 2, logs an error and
        // returns null.
        final int version = knownVersion == null ? -1 : knownVersion;

        if (version == 2) {
            return new MdcThreadLocalEmitter(this, "copyOnThreadLocal", "Ljava/lang/ThreadLocal;");

        } else if (version == 1) {
            return new MdcThreadLocalEmitter(this, "copyOnInheritThreadLocal", "Ljava/lang/InheritableThreadLocal;");
        }

        LoggerUtil.error("Unrecognized version of Logback detected.");
        return null;
    }
}
