/*
 * Declares three static native methods, cc, cm and cctx, with no Java body; every call is carried
 * out by native code bound to this class.
 */
package com.welbezo.bugtale.agent.a.h;

public class MH {

  public static native long cc(String displayName, String signature, boolean immutable);

  public static native long cm(long ctxId, String methodName, String methodDesc, String descForClass,
      String config, String csStartedMethodName, Object[] interceptionData, int asyncFlag, int deferredApply,
      int causalityCount, int jspEnabled, long io);

  public static native int cctx(long p, String display, int start);
}
