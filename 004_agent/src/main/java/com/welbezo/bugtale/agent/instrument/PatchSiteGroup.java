package com.welbezo.bugtale.agent.instrument;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks all injection sites for a particular callee signature within the method being
 * transformed. One such group is created per unique callee method reference (e.g.
 * "java/io/PrintStream.println(Ljava/lang/String;)V") that has at least one injection
 * site.
 */
final class PatchSiteGroup {
    final Map caseMap;
    int callCount;

    PatchSiteGroup() {
        this.caseMap = new HashMap();
        this.callCount = 0;
    }
}
