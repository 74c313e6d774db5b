/*
 * Declares two static native methods, cpf and h, with name and descriptor constants that match
 * their Java signatures, so both can be referenced in JVM form.
 */
package com.welbezo.bugtale.agent.a.h;

public class XH {

  public final static String H_METHOD_NAME =  "h";
  public final static String H_METHOD_DESC =  "(Ljava/lang/Object;ILjava/lang/Object;)Ljava/lang/String;";

  public final static String CPF_METHOD_NAME =  "cpf";
  public final static String CPF_METHOD_DESC =  "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V";

  public static native void cpf(String className, Object opcodes, String data, String otherData);
  public static native String h(Object message, int severity, Object captures);
  public static native byte[] i(byte[] bytes, int lineNumber, String fileName, int flags);
}
