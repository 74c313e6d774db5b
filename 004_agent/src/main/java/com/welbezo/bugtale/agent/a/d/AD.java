/*
 * Lazily obtains a metric and event reporter from AgentDelegate and forwards snapshot data to it,
 * tagged with both the analytics and snapshots scopes. init uses double-checked locking on the
 * class, and its outcome is fixed after the first call whether it succeeded or failed. If no
 * reporter was obtained, aSD does nothing for the life of the class.
 */
package com.welbezo.bugtale.agent.a.d;

import com.appdynamics.apm.appagent.api.AgentDelegate;
import com.appdynamics.apm.appagent.api.DataScope;
import com.appdynamics.apm.appagent.api.IMetricAndEventReporter;
import com.welbezo.bugtale.agent.LoggerUtil;

import java.util.HashSet;
import java.util.Set;

public class AD
{
    private static volatile boolean initialized;
    private static volatile boolean reporterReady;
    private static IMetricAndEventReporter reporter;
    private static Set dataScopes;
    
    private static boolean init()
    {
        if (!AD.initialized) {
            synchronized (AD.class) {
                if (!AD.initialized) {
                    try {
                        (AD.dataScopes = new HashSet()).add(DataScope.ANALYTICS);
                        AD.dataScopes.add(DataScope.SNAPSHOTS);
                        AD.reporter = AgentDelegate.getMetricAndEventPublisher();
                    }
                    catch (final Throwable ex) {
                        LoggerUtil.error("ADC: init failure.", ex);
                    }
                    if (AD.reporter == null) {
                        LoggerUtil.warn("ADC: no reporter.");
                    }
                    // Set before initialized, so any thread that sees initialized as true also
                    // sees the final readiness.
                    AD.reporterReady = (AD.reporter != null);
                    AD.initialized = true;
                }
            }
        }
        return AD.reporterReady;
    }
    
    public static void aSD(final String summary, final String snapshotGuid) {
        if (!init()) {
            return;
        }
        try {
            // Errors from the reporter are logged and swallowed, so no exception leaves aSD.
            AD.reporter.addSnapshotData(summary, snapshotGuid, AD.dataScopes);
        }
        catch (final Throwable ex) {
            LoggerUtil.error("AD: aSD failure.", ex);
        }
    }
}
