/*
 * Rebuilds the formatted text, numeric level and logger name of a Log4j 2 logger call from the
 * values held in LocalSlots, and resolves every Log4j 2 class and member reflectively through the
 * logger's own class loader. readTarget checks the slots and, on its first success, looks up and
 * caches the reflective handles that readLine, readName and readDescriptor later invoke, so those
 * readers depend on readTarget having succeeded once. The cache is tied to the first accepted
 * loader, and loggers from any other loader are declined with null. readName turns slot 4 into a
 * Message through the logger's messageFactory, choosing the factory overload from the count code
 * in slot 6.
 */
package com.welbezo.bugtale.agent.instrument;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Rebuilds a Log4j 2 message from the arguments of a logger call and reads
 * its level and logger name via reflection.
 */
public final class Log4j2EventBridge extends CallSiteRecorder {

    /**
     * Class loader of the first logger accepted by readTarget; it stays null until then, and every
     * cached handle below belongs to it.
     */
    private ClassLoader loader = null;

    /**
     * Log4j 2 Message type, used by readName to tell whether slot 4 already holds a message.
     */
    private Class messageClass = null;

    private Method loggerNameMethod = null;

    /**
     * Made accessible once, because readName reads the factory from each logger instance.
     */
    private Field messageFactoryField = null;

    private Method formattedMessageMethod = null;

    private Method intLevelMethod = null;

    public static CallSiteRecorder create() {
        return new Log4j2EventBridge();
    }

    private Log4j2EventBridge() {
        super(SecondaryLoggingTransformer.hookIdFirst);
    }

    @Override
    protected final Object readTarget(LocalSlots slots)
            throws ClassNotFoundException, NoSuchFieldException, NoSuchMethodException {
        final Object fqcn = slots.get(0);
        final Object logger = slots.get(1);
        final Object message = slots.get(4);
        final Object level = slots.get(6);

        // Slot 6 must be an Integer because readName later unboxes it as the count code; any null
        // or mistyped value declines the call before any reflection runs.
        if (logger == null || fqcn == null || message == null || !(level instanceof Integer)) {
            return null;
        }

        final ClassLoader classLoader = logger.getClass().getClassLoader();
        // A logger from a second loader would not match the cached handles, so it is skipped
        // instead of being cached again.
        if (loader != null && classLoader != loader) {
            return null;
        }

        // loader is assigned last, so if any lookup throws, loader stays null and the next call
        // retries all lookups.
        if (loader == null) {
            final Class loggerClass = Class.forName("org.apache.logging.log4j.spi.AbstractLogger", true, classLoader);
            loggerNameMethod = loggerClass.getMethod("getName");
            messageFactoryField = loggerClass.getDeclaredField("messageFactory");
            messageFactoryField.setAccessible(true);

            messageClass = Class.forName("org.apache.logging.log4j.message.Message", true, classLoader);
            formattedMessageMethod = messageClass.getDeclaredMethod("getFormattedMessage");
            intLevelMethod = Class.forName("org.apache.logging.log4j.Level", true, classLoader)
                    .getDeclaredMethod("intLevel");

            loader = classLoader;
        }

        // The inherited marker is returned instead of an event object, because the other readers
        // take everything straight from the slots.
        return marker;
    }

    @Override
    protected final long readTime(Object target, LocalSlots slots) {
        // Slot 0 is unboxed as a Long; any other type makes the cast throw ClassCastException.
        return (Long)slots.get(0);
    }

    @Override
    protected final int readLine(Object target, LocalSlots slots) throws IllegalAccessException, InvocationTargetException {
        final Object level = slots.get(3);
        // Slot 3 is the receiver of Level.intLevel, so it must be a Level loaded by the cached
        // loader.
        return (Integer)intLevelMethod.invoke(level);
    }

    @Override
    protected final String readName(Object target, LocalSlots slots)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        final Object format = slots.get(4);
        final Object logger = slots.get(1);
        final Object intLevel = slots.get(6);
        final Object rest = slots.get(7);

        // The factory is read from this logger each time, so each logger's own factory builds the
        // message.
        final Object factory = messageFactoryField.get(logger);

        final Object message;
        // n is a count code: 0 means slot 4 is the whole message, -1 means slot 7 already holds an
        // Object[] of parameters, and any other value is passed to argument to gather the
        // parameters from slot 7 onward.
        final int n = (Integer)intLevel;
        if (n == 0) {
            if (format instanceof String) {
                // Overloads are looked up on the runtime factory class on every call, since
                // loggers may carry factories of different classes.
                final Method newMessageString
                        = factory.getClass().getMethod("newMessage", String.class);
                message = newMessageString.invoke(factory, format);
            } else if (messageClass.isAssignableFrom(format.getClass())) {
                message = format;
            } else {
                final Method newMessageObject
                        = factory.getClass().getMethod("newMessage", Object.class);
                message = newMessageObject.invoke(factory, format);
            }
        } else {
            // Parameterised forms need a String pattern; for example, n = 2 with a Message in slot
            // 4 returns null.
            if (!(format instanceof String)) {
                return null;
            }
            if (n == -1) {
                if (!(rest instanceof Object[])) {
                    return null;
                }
                final Method newMessage = factory.getClass().getMethod(
                        "newMessage", String.class, Object[].class);
                message = newMessage.invoke(factory, format, rest);
            } else {
                final Method newMessage = factory.getClass().getMethod(
                        "newMessage", String.class, Object[].class);
                message = newMessage.invoke(factory, format, argument(n, slots));
            }
        }

        return (String)formattedMessageMethod.invoke(message);
    }

    @Override
    protected final String readDescriptor(Object target, LocalSlots slots) throws IllegalAccessException, InvocationTargetException  {
        final Object logger = slots.get(1);
        // Reads the name through AbstractLogger.getName, so slot 1 must be an AbstractLogger from
        // the cached loader.
        return (String)loggerNameMethod.invoke(logger);
    }

    private static Object argument(int n, LocalSlots slots) {
        // Passes start slot 7 and n to copyRange, and the result becomes the Object[] argument of
        // newMessage.
        return slots.copyRange(7, n);
    }

}
