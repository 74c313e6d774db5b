// Stand-in for the APM agent's AgentDelegate that 004's a/d/AD calls: it hands out one reporter
// that prints each piece of snapshot data it is given to standard error.
package com.appdynamics.apm.appagent.api;

public class AgentDelegate {
    private static final IMetricAndEventReporter REPORTER = (key, value, scopes) ->
            System.err.println("snapshot data " + key + " = " + value + " " + scopes);

    public static IMetricAndEventReporter getMetricAndEventPublisher() {
        return REPORTER;
    }
}
