/*
 * gSD always yields null, so HS.stackDepthOf falls back to getStackTrace.
 */
package com.welbezo.bugtale.agent.config.tvm;

public class SDU {
    public static Object gSD(Throwable throwable) {return null;}
}
