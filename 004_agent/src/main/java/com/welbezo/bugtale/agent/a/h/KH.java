/*
 * Turns values held in native code into Java strings. gsuk fetches an int key from native code
 * once and caches its decimal text. she reads a native block whose address is on the current
 * thread, joins its longs with semicolons and frees it. h hands a string to native code.
 */
package com.welbezo.bugtale.agent.a.h;

import sun.misc.Unsafe;

public class KH {

  public final static long CYDER_MODE_ON = -1L;

  public final static long CYDER_MODE_OFF = 0L;

  public final static String CYDER_CLASS_NAME = "com/welbezo/bugtale/agent/a/h/KH";

  public final static String CYDER_HTTP_HEADER_KEY = "X-Takipi-SN";
  public final static String SERVER_HANDLER_END_NAME = "she";
  public final static String SERVER_HANDLER_END_DESC =  "()Ljava/lang/String;";

  public final static String H_METHOD_NAME = "h";
  public final static String H_METHOD_DESC = "(Ljava/lang/String;)V";

  public final static String GET_SERVICE_UNIQUE_KEY_NAME = "gsuk";
  public final static String GET_SERVICE_UNIQUE_KEY_DESC = "()Ljava/lang/String;";

  private volatile static String serviceKey;

  public static String gsuk() {
    if (serviceKey == null) {
      synchronized (KH.class)  {
        if (serviceKey == null) {
          int serviceKeyInt = gsuk0(); 
          // A -1 gives an empty string without caching, so a later call asks native code again.
          if (serviceKeyInt == -1) {
            return "";
          }
          serviceKey = Integer.toString(serviceKeyInt);
        }
      }
    }
    return serviceKey;
  }

  private static native int gsuk0();

  public static native void h(String s);

  public static String she() {
    try {
      // Native block: one header byte, a count byte, then that many longs; freed once read.
      StringBuilder bld = new StringBuilder();
      long ptr = Thread.currentThread().snf$;
  
      // A zero or negative address means there is no block, so nothing is read or freed.
      if (ptr<=0) return "";
  
      long start = ptr;
      ptr += 1;
      byte size = Unsafe.getUnsafe().getByte(ptr++);
  
      for (int i=0; i<size; i++) {
        long scid = Unsafe.getUnsafe().getLong(ptr);
        bld.append(scid);
        // For example, a count of 2 with longs 5 and 7 gives "5;7".
        if (i<size-1) bld.append(";");
        ptr+=8;
      }
      Unsafe.getUnsafe().freeMemory(start);
      return bld.toString();
    } catch (Throwable e) {
      // Any failure while reading gives an empty string.
      return "";
    }
  }
}
