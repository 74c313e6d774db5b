/*
 * Forwards h(Thread, Throwable) to HS.checkHit with fixed arguments 1 and 0L.
 */
package com.welbezo.bugtale.agent.a.tvm;

public class XMH {

	public static final String H_METHOD_NAME = "h";
	public static final String H_METHOD_DESC = "(Ljava/lang/Thread;Ljava/lang/Throwable;)Z";

	public static boolean h(Thread t, Throwable err) {

		return HS.checkHit(t, 1, 0L, err);

	}

}
