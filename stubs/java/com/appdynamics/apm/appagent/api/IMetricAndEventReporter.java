// Stand-in for the APM agent's metric and event reporter that 004's a/d/AD calls (the APM agent's
// own classes are not served; its DataScope comes from the served agent-api artifact).
package com.appdynamics.apm.appagent.api;

import java.util.Set;

public interface IMetricAndEventReporter {
    void addSnapshotData(String key, String value, Set scopes);
}
