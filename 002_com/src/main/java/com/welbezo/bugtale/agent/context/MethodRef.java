package com.welbezo.bugtale.agent.context;

/**
 * The method a static context is created for.
 */
public class MethodRef {
    public final String className;
    public final String methodName;
    public final String methodDesc;

    public MethodRef(String className, String methodName, String methodDesc) {
        this.className = className;
        this.methodName = methodName;
        this.methodDesc = methodDesc;
    }
}
