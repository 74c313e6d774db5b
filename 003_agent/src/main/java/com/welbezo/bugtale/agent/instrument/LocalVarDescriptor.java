/*
 * Holds a local variable's names, type strings and flags, plus max, the number of indexes
 * LocalVarRange.nextIndex hands out before it returns -1.
 */
package com.welbezo.bugtale.agent.instrument;

public final class LocalVarDescriptor {

    public final String name;
    final String descriptor;
    public final String signature;
    public final String secondaryName;
    final String userString;
    final int flags;
    int max;

    public LocalVarDescriptor(String name, String descriptor, String signature, String secondaryName, String userString, int flags, int maxCount) {
        this.name = name;
        this.descriptor = descriptor;
        this.signature = signature;
        this.secondaryName = secondaryName;
        this.userString = userString;
        this.flags = flags;
        this.max = maxCount;
    }
}
