/*
 * Holds a type's descriptor text and its TypeSort number, as produced by MethodSignature's parser.
 */
package com.welbezo.bugtale.agent.instrument;

public final class TypeDescriptor {
  public final String descriptor;

  public final int sort;

  TypeDescriptor(String descriptor, String className, int sort) {
    this.descriptor = descriptor;

    this.sort = sort;
  }
}
