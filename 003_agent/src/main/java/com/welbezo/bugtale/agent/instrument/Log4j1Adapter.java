package com.welbezo.bugtale.agent.instrument;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reporter for Log4j 1.x.
 *
 */
public final class Log4j1Adapter extends ValueReporter {

  public static ValueReporter create() {
    return new Log4j1Adapter();
  }

  private ClassLoader loader = null;
  private Field timeStampField = null;
  private Method levelMethod = null;
  private Method renderedMessageMethod = null;
  private Method loggerNameMethod = null;
  private Method priorityToIntMethod = null;

  private Log4j1Adapter() {
    super((short) 7);
  }

  @Override
  protected final Object resolveTarget(LocalSlots slots) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
    Object timestamp = slots.slots[0];
    Object renderedMessage = slots.slots[1];
    Object loggerName = slots.slots[2];
    Object level = slots.slots[3];
    Object throwable = slots.slots[4];
    Object event;
    if (loggerName == null) {
      return null;
    }
    final ClassLoader classLoader = loggerName.getClass().getClassLoader();
    if (this.loader != null && classLoader != this.loader) {
      return null;
    }
    if (timestamp == null) {
      event = null;
    } else {
      // Construct a logging event from the captured values.
      final Class loggingEvent = Class.forName("org.apache.log4j.spi.LoggingEvent", true, classLoader);
      final Class priorityType = Class.forName("org.apache.log4j.Priority", true, classLoader);
      final Class categoryType = Class.forName("org.apache.log4j.Category", true, classLoader);
      final Constructor loggingEventConstructor = loggingEvent.getConstructor(String.class, categoryType, long.class, priorityType, Object.class, Throwable.class);
      event = loggingEventConstructor.newInstance(categoryType.getName(), loggerName, timestamp, level, renderedMessage, throwable);
    }
    if (event == null) {
      return null;
    }
    if (this.loader != null) {
      return event;
    }
    final Class loggingEvent = Class.forName("org.apache.log4j.spi.LoggingEvent", true, classLoader);
    this.timeStampField = loggingEvent.getDeclaredField("timeStamp");
    this.levelMethod = loggingEvent.getDeclaredMethod("getLevel");
    this.renderedMessageMethod = loggingEvent.getDeclaredMethod("getRenderedMessage");
    this.loggerNameMethod = loggingEvent.getDeclaredMethod("getLoggerName");
    final Class priorityClass = Class.forName("org.apache.log4j.Priority", true, classLoader);
    this.priorityToIntMethod = priorityClass.getDeclaredMethod("toInt");
    this.loader = classLoader;
    return event;
  }

  @Override
  protected final long resolveHandle(Object impl, LocalSlots slots) throws IllegalAccessException {
    return (long) this.timeStampField.get(impl);
  }

  @Override
  protected final int getAccess(Object impl, LocalSlots slots) throws IllegalAccessException, InvocationTargetException {
    Object level = this.levelMethod.invoke(impl);
    if (level == null) {
      return 0;
    }
    return (int) this.priorityToIntMethod.invoke(level);
  }

  @Override
  protected final String getName(Object impl, LocalSlots slots) throws IllegalAccessException, InvocationTargetException {
    return (String) this.renderedMessageMethod.invoke(impl);
  }

  @Override
  protected final String getDescriptor(Object impl, LocalSlots slots) throws IllegalAccessException, InvocationTargetException {
    return (String) this.loggerNameMethod.invoke(impl);
  }
}
