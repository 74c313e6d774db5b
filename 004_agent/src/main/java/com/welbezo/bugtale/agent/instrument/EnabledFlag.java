/*
 * Mutable holder for one boolean that is false until set; the field is not volatile.
 */
package com.welbezo.bugtale.agent.instrument;

public final class EnabledFlag {

  public boolean enabled = false;
}
