package com.welbezo.bugtale.agent.instrument;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reporter for Logback.
 *
 */
public final class LogbackAdapter extends ValueReporter {

  public static ValueReporter create() {
    return new LogbackAdapter();
  }

  private ClassLoader loader = null;
  private Method timeStampMethod = null;
  private Method levelMethod = null;
  private Method formattedMessageMethod = null;
  private Method loggerNameMethod = null;
  private Method levelToIntMethod = null;

  private LogbackAdapter() {
    super((short) 8);
  }

  @Override
  protected final Object resolveTarget(LocalSlots slots) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
    Object timestamp = slots.slots[0];
    Object level = slots.slots[1];
    Object message = slots.slots[2];
    Object logger = slots.slots[3];
    Object marker = slots.slots[4];
    Object length = slots.slots[5];
    Object args0 = slots.slots[6];
    Object args1 = slots.slots[7];
    Object throwable = slots.slots[8];
    if (logger == null) {
      return null;
    }
    Object event;
    // Only handle loggers from the class loader that was resolved first.
    final ClassLoader classLoader = logger.getClass().getClassLoader();
    if (this.loader != null && classLoader != this.loader) {
      return null;
    }

    if ((event = buildEvent(classLoader, timestamp, level, message, logger,
            marker, length, args0, args1, throwable)) == null) {
      return null;
    }

    if (this.loader != null) {
      return event;
    }
    final Class loggingEvent = Class.forName("ch.qos.logback.classic.spi.ILoggingEvent", true, classLoader);
    this.timeStampMethod = loggingEvent.getDeclaredMethod("getTimeStamp");
    this.levelMethod = loggingEvent.getDeclaredMethod("getLevel");
    this.formattedMessageMethod = loggingEvent.getDeclaredMethod("getFormattedMessage");
    this.loggerNameMethod = loggingEvent.getDeclaredMethod("getLoggerName");
    final Class levelClass = Class.forName("ch.qos.logback.classic.Level", true, classLoader);
    this.levelToIntMethod = levelClass.getDeclaredMethod("toInt");
    this.loader = classLoader;
    return event;
  }

  private static Object buildEvent(ClassLoader loader, Object timestamp, Object level, Object message, Object logger, Object marker, Object length, Object args0, Object args1, Object throwable) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
    if (timestamp == null || length == null || (!(length instanceof Integer))) {
      return null;
    }
    // Construct a logging event from the captured values.
    final Class loggingEvent = Class.forName("ch.qos.logback.classic.spi.LoggingEvent", true, loader);
    final Class loggerClass = Class.forName("ch.qos.logback.classic.Logger", true, loader);
    final Class levelClass = Class.forName("ch.qos.logback.classic.Level", true, loader);
    final Object[] args;
    switch (((Integer) length).intValue()) {
      case 0:
        if (args0 == null || (args0 instanceof Object[])) {
          args = (Object[]) args0;
          break;
        } else {
          return null;
        }
      case 1:
        args = new Object[]{args0};
        break;
      case 2:
        args = new Object[]{args0, args1};
        break;
      default:
        return null;
    }
    final Constructor loggingEventConstructor = loggingEvent.getConstructor(String.class, loggerClass, levelClass, String.class, Throwable.class, Object[].class);
    Object event = loggingEventConstructor.newInstance(null, logger, level, message, throwable, args);
    // Attempt to populate timestamp.
    try {
      final Class longClass = Long.TYPE;
      final Method setTimeStamp = event.getClass().getMethod("setTimeStamp", longClass);
      setTimeStamp.invoke(event, timestamp);
    } catch (Exception e) {
      return null;
    }
    // Attempt to populate marker.
    try {
      final Class markerType = loader.loadClass("org.slf4j.Marker");
      final Method setMarker = event.getClass().getMethod("setMarker", markerType);
      setMarker.invoke(event, marker);
    } catch (Exception e) {
      // The marker is optional; ignore failures to set it.
    }
    return event;
  }

  @Override
  protected final long resolveHandle(Object impl, LocalSlots slots) throws IllegalAccessException, InvocationTargetException {
    return (long) this.timeStampMethod.invoke(impl);
  }

  @Override
  protected final int getAccess(Object impl, LocalSlots slots) throws IllegalAccessException, InvocationTargetException {
    Object level = this.levelMethod.invoke(impl);
    if (level == null) {
      return 0;
    }
    return (int) this.levelToIntMethod.invoke(level);
  }

  @Override
  protected final String getName(Object impl, LocalSlots slots) throws IllegalAccessException, InvocationTargetException {
    return (String) this.formattedMessageMethod.invoke(impl);
  }

  @Override
  protected final String getDescriptor(Object impl, LocalSlots slots) throws IllegalAccessException, InvocationTargetException {
    return (String) this.loggerNameMethod.invoke(impl);
  }
}
