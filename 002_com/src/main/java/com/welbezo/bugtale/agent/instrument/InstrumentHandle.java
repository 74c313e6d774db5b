/*
 * Holds a namespace, an id and a numeric handle, the values MetricBridge hands to each context and
 * event it creates; toString joins namespace and id with one space.
 */
package com.welbezo.bugtale.agent.instrument;

public abstract class InstrumentHandle {
  private final String namespace;
  private final String id;
  private final long handle;
  
  protected InstrumentHandle(String namespace, String id, long handle)
  {
    this.namespace = namespace;
    this.id = id;
    this.handle = handle;
  }
  
  public final String getNamespace() {
    return this.namespace;
  }
  
  public final String getId2() {
    return this.id;
  }
  
  public final long getHandle() {
    return this.handle;
  }
  
  @Override
  public String toString() {
    return this.namespace + " " + this.id;
  }
}
