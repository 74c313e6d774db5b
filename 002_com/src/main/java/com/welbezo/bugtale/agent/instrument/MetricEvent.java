/*
 * An event bound to a bridge's namespace, id and handle, plus its own name. Firing passes
 * namespace, id, name, the message, the flag and the arguments to AH.resolve, and wraps the head
 * field of the result as the snapshot id.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.core.bridge.AH;
import com.welbezo.bugtale.agent.core.bridge.AH$AHR;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.events.TakipiInternalP1Event;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.events.TakipiInternalP1EventResult;

public class MetricEvent extends NamedInstrumentHandle implements TakipiInternalP1Event {
  public MetricEvent(String namespace, String id, long handle, String name) {
    super(namespace, id, handle, name);
  }
  
  @Override
  public TakipiInternalP1EventResult fire(String message, boolean flag, Object[] arguments) {
    AH$AHR result = AH.resolve(getNamespace(), getId2(), getName(), message, flag, arguments);
    
    String snapshotId = result.head;
    
    return new EventSnapshotResult(snapshotId);
  }
  
  @Override
  public String toString() {
    return "Event: " + super.toString();
  }
}
