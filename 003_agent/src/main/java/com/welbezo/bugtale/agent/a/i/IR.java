package com.welbezo.bugtale.agent.a.i;

import java.util.List;

/**
 * The result of one pass of CI.p: the rewritten class and the modules its adapter listed.
 */
public class IR {

  public final byte[] b;

  public final List m;

  public IR(byte[] bytes, List moduleMap) {
    this.b = bytes;
    this.m = moduleMap;
  }
}
