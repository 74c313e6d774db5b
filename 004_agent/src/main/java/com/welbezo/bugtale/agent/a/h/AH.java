/*
 * Calls the native iH with event details and splits its string reply into an AHR at the first
 * "@@@" separator.
 */
package com.welbezo.bugtale.agent.a.h;

public class AH
{
    public static AHR invokeAndSplit(final String eventType, final String callSite, final String stackTrace, final String threadName, final boolean errorFlag, final Object[] javaCallDataArgs) {
        final String dispatchResponse = iH(eventType, callSite, stackTrace, threadName, errorFlag, javaCallDataArgs);
        if (dispatchResponse == null || dispatchResponse.isEmpty()) {
            // A null or empty reply maps to an AHR with both parts null.
            return AHR.empty();
        }
        // Example: "v@@@m@@@x" gives head "v" and tail "m@@@x"; "v" alone gives head "v" and tail
        // null; "@@@m" gives an empty head and tail "m".
        final int valMsgSepIndex = dispatchResponse.indexOf("@@@");
        if (valMsgSepIndex < 0) {
            return AHR.of(dispatchResponse, null);
        }
        final String val = dispatchResponse.substring(0, valMsgSepIndex);
        final String msg = dispatchResponse.substring(valMsgSepIndex + "@@@".length(), dispatchResponse.length());
        return AHR.of(val, msg);
    }
    
    public static native String iH(final String eventType, final String callSite, final String stackTrace, final String threadName, final boolean errorFlag, final Object[] javaCallDataArgs);
}
