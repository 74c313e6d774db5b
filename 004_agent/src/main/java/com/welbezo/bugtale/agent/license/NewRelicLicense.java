/*
 * Gets a license key by reflectively walking a chain of service objects, starting from a
 * ServiceFactory class found through the system class loader, and caches the result. Any failure
 * yields an empty string, which is cached like a real key, so later calls do not retry.
 */
package com.welbezo.bugtale.agent.license;

import com.welbezo.bugtale.agent.a.CU;

import java.lang.reflect.Method;

/**
 * License key retrieval from New Relic initialization.
 */
public class NewRelicLicense {

    /**
     * Cached license key, lazily fetched through reflection.
     */
    private static volatile String cachedLicenseKey;

    /**
     * Dynamically fetches the license key through New Relic's ServiceFactory,
     * once, and caches it.
     */
    public static String getLicenseKey() {
        // Double-checked locking: the volatile read skips the lock once a key is set, and the
        // second check stops two threads from both fetching. A null key leaves the field null, so
        // the fetch is repeated on the next call.
        if (cachedLicenseKey == null) {
            synchronized (NewRelicLicense.class) {
                if (cachedLicenseKey == null) {
                    cachedLicenseKey = fetchLicenseKey();
                }
            }
        }
        return cachedLicenseKey;
    }

    private static String fetchLicenseKey() {
        try {
            Class serviceFactoryClass = CU
                    .loadClassNamed("com.newrelic.agent.service.ServiceFactory",
                            ClassLoader.getSystemClassLoader());
            if (serviceFactoryClass == null) {
                return "";
            }
            // getDeclaredMethod finds only methods declared on that exact runtime class, not
            // inherited ones. Any miss throws, and the catch below turns it into "".
            Method m1 = serviceFactoryClass.getDeclaredMethod("getServiceManager");
            Object serviceManager = m1.invoke(null);

            Method m2 = serviceManager.getClass().getDeclaredMethod("getConfigService");
            Object configService = m2.invoke(serviceManager);

            Method m3 = configService.getClass().getDeclaredMethod("getDefaultAgentConfig");
            Object agentConfig = m3.invoke(configService);

            Method m4 = agentConfig.getClass().getDeclaredMethod("getLicenseKey");
            String key = (String) m4.invoke(agentConfig);

            return key;
        }
        catch (Throwable e) {
            return "";
        }
    }

}
