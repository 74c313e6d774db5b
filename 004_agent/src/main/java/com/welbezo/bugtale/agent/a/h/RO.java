/*
 * Looks for META-INF/MANIFEST.MF through the given object's own getResourceAsStream and passes the
 * parsed manifest to JMP.EDN. When that returns non-empty text, it sets dnf and hands the text to
 * native udn. dnwf sets dnf directly. The name and descriptor constants describe dnf, sm and h in
 * JVM form.
 */
package com.welbezo.bugtale.agent.a.h;

import com.welbezo.bugtale.agent.manifest.JMP;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.jar.Manifest;

public class RO {
  public final static String DNF_FIELD_NAME =  "dnf";
  public final static String DNF_FIELD_DESC = "Z";

  public static boolean dnf = false;

  public final static String SM_FIELD_NAME =  "sm";
  public final static String SM_FIELD_DESC =  "Ljava/util/concurrent/ConcurrentMap;";

  public static ConcurrentMap sm = new ConcurrentHashMap<>();
 
  public final static String H_METHOD_NAME =  "h";
  public final static String H_METHOD_DESC =  "(Ljava/lang/Object;)V";
 
  public static void dnwf() {
    dnf = true;
  }

  public static void h(Object sourceContainer) {
    if (sourceContainer == null) {
      return;
    }

    InputStream resourceStream = null;
    try {
      Class<?> containerClass = sourceContainer.getClass();
      // getDeclaredMethod finds only a method declared by that exact class, not an inherited one.
      // If there is none it throws, and the catch below returns quietly.
      Method fetchResource =
          containerClass.getDeclaredMethod("getResourceAsStream", new Class[] {
          String.class});
      if (fetchResource == null) {
        return;
      }

      Object resourceHandle = fetchResource.invoke(sourceContainer, new Object[] {
          "META-INF/MANIFEST.MF"});
      // A null result also fails this test and ends the call.
      if (!(resourceHandle instanceof InputStream)) {
        return;
      }

      resourceStream = (InputStream) resourceHandle;
      Manifest loadedManifest = new Manifest(resourceStream);
      List<Manifest> manifestCollection = Collections.singletonList(loadedManifest);
      String extractedPayload = JMP.EDN(manifestCollection);

      if ((extractedPayload != null) && (!extractedPayload.isEmpty()))
      {
        dnf = true;
        udn(extractedPayload);
      }
    } catch (Throwable t) {
      // On any failure the stream is closed if it was opened, and the method returns without
      // rethrowing.
      try {
        if (resourceStream != null) {
          resourceStream.close();
        }
      } catch (Throwable ignored) {

      }

      return;
    }

    try {
      if (resourceStream != null)
        resourceStream.close();
    }
    catch (Throwable ignored) {
    }
  }

  public static native void udn(String serializedData);
}
