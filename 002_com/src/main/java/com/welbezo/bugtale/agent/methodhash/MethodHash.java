/*
 * Holds a method's name, descriptor and hash value in public fields that are set directly.
 */
package com.welbezo.bugtale.agent.methodhash;

public class MethodHash {
    public String name;
    public String descriptor;
    public int hashValue;
}
