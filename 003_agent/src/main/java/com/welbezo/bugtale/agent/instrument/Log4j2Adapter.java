package com.welbezo.bugtale.agent.instrument;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Reporter for Log4j 2.
 *
 */
public final class Log4j2Adapter extends ValueReporter {

  public static ValueReporter create() {
    return new Log4j2Adapter();
  }

  private ClassLoader loader = null;
  private Class messageType = null;
  private Method getNameMethod = null;
  private Field messageFactoryField = null;
  private Method formatMethod = null;
  private Method levelMethod = null;

  private Log4j2Adapter() {
    super((short) 6);
  }

  @Override
  protected final Object resolveTarget(LocalSlots slots) throws ClassNotFoundException, NoSuchFieldException, NoSuchMethodException {
    Object l0 = slots.slots[0];
    Object l1 = slots.slots[1];
    Object l4 = slots.slots[4];
    Object l6 = slots.slots[6];
    if (l1 == null || l0 == null || l4 == null) {
      return null;
    }
    if (!(l6 instanceof Integer)) {
      return null;
    }
    ClassLoader classLoader = l1.getClass().getClassLoader();
    if (this.loader != null) {
      if (classLoader == this.loader) {
        return LOCK;
      }
      return null;
    }
    final Class abstractLogger = Class.forName("org.apache.logging.log4j.spi.AbstractLogger", true, classLoader);
    this.getNameMethod = abstractLogger.getMethod("getName");
    this.messageFactoryField = abstractLogger.getDeclaredField("messageFactory");
    this.messageFactoryField.setAccessible(true);
    this.messageType = Class.forName("org.apache.logging.log4j.message.Message", true, classLoader);
    this.formatMethod = this.messageType.getDeclaredMethod("getFormattedMessage");
    final Class level = Class.forName("org.apache.logging.log4j.Level", true, classLoader);
    this.levelMethod = level.getDeclaredMethod("intLevel");
    this.loader = classLoader;
    return LOCK;
  }

  @Override
  protected final long resolveHandle(Object impl, LocalSlots slots) {
    return (long) slots.slots[0];
  }

  @Override
  protected final int getAccess(Object impl, LocalSlots slots) throws IllegalAccessException, InvocationTargetException {
    Object level = slots.slots[3];
    return (int) this.levelMethod.invoke(level);
  }

  @Override
  protected final String getName(Object impl, LocalSlots slots) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    Object msg = slots.slots[4];
    Object logger = slots.slots[1];
    Object levelObj = slots.slots[6];
    Object params = slots.slots[7];
    Object messageFactory = this.messageFactoryField.get(logger);
    int level = (int) levelObj;
    Object newMessage;
    if (level == 0) {
      if (msg instanceof String) {
        final Method newMessageMethod = messageFactory.getClass().getMethod("newMessage", String.class);
        newMessage = newMessageMethod.invoke(messageFactory, msg);
      } else if (this.messageType.isAssignableFrom(msg.getClass())) {
        newMessage = msg;
      } else {
        final Method newMessageMethod = messageFactory.getClass().getMethod("newMessage", Object.class);
        newMessage = newMessageMethod.invoke(messageFactory, msg);
      }
    } else if (msg instanceof String) {
      if (level == -1) {
        if (params instanceof Object[]) {
          final Method newMessageMethod = messageFactory.getClass().getMethod("newMessage", String.class, Object[].class);
          newMessage = newMessageMethod.invoke(messageFactory, msg, ((Object[]) params));
        } else {
          return null;
        }
      } else {
        final Method newMessageMethod = messageFactory.getClass().getMethod("newMessage", String.class, Object[].class);
        newMessage = newMessageMethod.invoke(messageFactory, msg, Arrays.copyOfRange(slots.slots, 7, 7 + level));
      }
    } else {
      return null;
    }
    return (String) this.formatMethod.invoke(newMessage);
  }

  @Override
  protected final String getDescriptor(Object impl, LocalSlots slots) throws IllegalAccessException, InvocationTargetException {
    Object logger = slots.slots[1];
    return (String) this.getNameMethod.invoke(logger);
  }
}
