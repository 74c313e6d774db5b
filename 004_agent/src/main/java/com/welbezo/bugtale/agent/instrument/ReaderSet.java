/*
 * Holds three nullable CallSiteReader references, each null until assigned.
 */
package com.welbezo.bugtale.agent.instrument;

public final class ReaderSet {

  public CallSiteReader idReader = null, levelReader = null, nameReader = null;
}
