/*
 * Declares a native method that takes two longs and returns a String, together with its name and
 * descriptor.
 */
package com.welbezo.bugtale.agent.a.h;

public class CRH
{
    public static final String H_METHOD_NAME = "h";
    public static final String H_METHOD_DESC = "(JJ)Ljava/lang/String;";
    
    public static native String h(final long first, final long second);
}
