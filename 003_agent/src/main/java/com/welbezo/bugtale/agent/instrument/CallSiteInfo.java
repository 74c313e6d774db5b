package com.welbezo.bugtale.agent.instrument;

import java.util.HashMap;
import java.util.Map;

final class CallSiteInfo {
   final Map argsByIndex = new HashMap();
   int callCount = 0;
}
