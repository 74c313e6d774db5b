/*
 * Patches the log4j 1 Category methods listed in buildMap. emitSite reads the method name and
 * descriptor to find which locals hold the Priority, message and Throwable. It wraps those locals
 * in a Log4jPriorityEmitter and passes it to emitLogCall; a method that matches no branch gets
 * nothing emitted.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Locale;
import java.util.Map;

public final class Log4jCategoryEmitter extends AbstractLogEmitter implements LogEmitter {

  public Log4jCategoryEmitter(int id) {
    // The base always receives 7, whatever id is passed.
    super(7);
  }

  @Override
  protected final Map buildMap() {
    return mapOf(null, "org/apache/log4j/Category",
      "debug(Ljava/lang/Object;)V",
      "debug(Ljava/lang/Object;Ljava/lang/Throwable;)V",
      "error(Ljava/lang/Object;)V",
      "error(Ljava/lang/Object;Ljava/lang/Throwable;)V",
      "fatal(Ljava/lang/Object;)V",
      "fatal(Ljava/lang/Object;Ljava/lang/Throwable;)V",
      "info(Ljava/lang/Object;)V",
      "info(Ljava/lang/Object;Ljava/lang/Throwable;)V",
      "log(Ljava/lang/String;Lorg/apache/log4j/Priority;Ljava/lang/Object;Ljava/lang/Throwable;)V",
      "log(Lorg/apache/log4j/Priority;Ljava/lang/Object;)V",
      "log(Lorg/apache/log4j/Priority;Ljava/lang/Object;Ljava/lang/Throwable;)V",
      "warn(Ljava/lang/Object;)V",
      "warn(Ljava/lang/Object;Ljava/lang/Throwable;)V");
  }
    
  @Override
  protected final LogEmitter createEmitter() {
    return this;
  }
  
  @Override
  public final int emitSite(int slot, MethodVisitor m, String name, String desc) {
    Log4jPriorityEmitter next = null;
    // Throwable overloads end with this suffix; for example, debug(Object, Throwable) holds the
    // Throwable in local 2.
    final boolean withThrowable = desc.endsWith(";Ljava/lang/Throwable;)V");
    if(name.equals("log")) {
      final int prioritySlot;
      // log(Priority, Object) has the Priority in local 1. log(String, Priority, Object,
      // Throwable) has it in local 2 after the leading String, which puts the message in local 3
      // and the Throwable in local 4.
      if(desc.startsWith("(Lorg/apache/log4j/Priority;")) prioritySlot = 1;
      else                                                prioritySlot = 2;
      final int messageSlot = prioritySlot + 1;
      // prioritySlot is always set on this branch, so loadPriority never reads the "GENERIC" field
      // name.
      next = new Log4jPriorityEmitter(this, "GENERIC", messageSlot, (withThrowable? messageSlot + 1 : -1), prioritySlot);
    } else if(name.equals("debug") || name.equals("error") || name.equals("fatal") || name.equals("info") || name.equals("warn")) {
      // Named-level methods hold the message in local 1 and take no Priority. The -1 makes
      // loadPriority read the static Priority field named by the upper-cased method name, so info
      // reads Priority.INFO.
      next = new Log4jPriorityEmitter(this, name.toUpperCase(Locale.ROOT), 1, (withThrowable? 2 : -1), -1);
    }
    if(next == null)
      return slot;
    return emitLogCall(m, slot, next);
  }

  @Override
  public final int emitFlag(int slot, MethodVisitor m, boolean isTrue) {
    return emitLoadLogger(m, slot);
  }
}
