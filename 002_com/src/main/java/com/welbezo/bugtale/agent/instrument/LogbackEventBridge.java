/*
 * Rebuilds a Logback LoggingEvent from the values of a logger call held in LocalSlots, sets its
 * time and, when possible, its SLF4J marker, then reads the time, numeric level, formatted message
 * and logger name back through reflection. readTarget creates the event first and only on its
 * first success caches handles from the ILoggingEvent interface and from Level, which the other
 * readers invoke on the returned event. The cache belongs to the class loader of the first
 * accepted logger, and loggers from any other loader are declined with null. Slot 5 tells
 * createEvent how the message arguments are laid out in slots 6 and 7.
 */
package com.welbezo.bugtale.agent.instrument;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Builds a Logback LoggingEvent from the arguments of a logger call and
 * reads its fields via reflection.
 */
public final class LogbackEventBridge extends CallSiteRecorder {

    /**
     * Loader of the first logger that produced an event; it stays null until the handles below are
     * cached for it.
     */
    private ClassLoader loader = null;

    private Method getTimeStampMethod = null;

    private Method getLevelMethod = null;

    private Method getFormattedMessageMethod = null;

    private Method getLoggerNameMethod = null;

    private Method toIntMethod = null;

    public static CallSiteRecorder create() {
        return new LogbackEventBridge();
    }

    private LogbackEventBridge() {
        super(SecondaryLoggingTransformer.hookIdThird);
    }

    @Override
    protected final Object readTarget(LocalSlots slots)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        final Object timeStamp = slots.get(0);
        final Object level = slots.get(1);
        final Object message = slots.get(2);
        final Object logger = slots.get(3);
        final Object logMarker = slots.get(4);
        final Object argCount = slots.get(5);
        final Object firstArg = slots.get(6);
        final Object secondArg = slots.get(7);
        final Object throwable = slots.get(8);

        if (logger == null) {
            return null;
        }

        // A logger from another loader is declined, because the cached handles belong to the first
        // loader's classes.
        final ClassLoader classLoader = logger.getClass().getClassLoader();
        if (loader != null && classLoader != loader) {
            return null;
        }

        final Object event;
        // Building the event before caching means a call that yields no event leaves the cache
        // untouched.
        if ((event = createEvent(classLoader, timeStamp, level, message, logger, logMarker, argCount, firstArg, secondArg, throwable)) == null) {
            return null;
        }

        // Handles come from the ILoggingEvent interface, so invoking them on the concrete
        // LoggingEvent dispatches to its implementation; loader is assigned last, so a failed
        // lookup leaves it null and the next call retries.
        if (loader == null) {
            final Class loggingEventClass =
                    Class.forName("ch.qos.logback.classic.spi.ILoggingEvent", true, classLoader);
            getTimeStampMethod = loggingEventClass.getDeclaredMethod("getTimeStamp");
            getLevelMethod = loggingEventClass.getDeclaredMethod("getLevel");
            getFormattedMessageMethod = loggingEventClass.getDeclaredMethod("getFormattedMessage");
            getLoggerNameMethod = loggingEventClass.getDeclaredMethod("getLoggerName");

            toIntMethod = Class.forName("ch.qos.logback.classic.Level", true, classLoader)
                    .getDeclaredMethod("toInt");

            loader = classLoader;
        }

        return event;
    }

    // LoggingEvent:
    // public LoggingEvent(String fqcn, ch.qos.logback.classic.Logger logger,
    // Level level, String message, Throwable throwable, Object[] args)
    private static Object createEvent(ClassLoader loader, Object timeStamp, Object level, Object message,
                                      Object logger, Object logMarker, Object argCount, Object firstArg, Object secondArg, Object throwable)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // argCount must be an Integer because the switch below unboxes it.
        if (timeStamp == null || argCount == null || !(argCount instanceof Integer)) {
            return null;
        }

        final Class loggingEventClass =
                Class.forName("ch.qos.logback.classic.spi.LoggingEvent", true, loader);
        final Class loggerClass =
                Class.forName("ch.qos.logback.classic.Logger", true, loader);
        final Class levelClass =
                Class.forName("ch.qos.logback.classic.Level", true, loader);

        final Object[] args;
        // For example, argCount 2 with "x" in slot 6 and 5 in slot 7 gives {"x", 5}; argCount 0
        // passes slot 6 through when it is an Object[] or null, and any count above 2 or below 0
        // declines the call.
        switch ((Integer)argCount) {
            case 0: // the first slot holds the whole argument array
                if (firstArg == null || firstArg instanceof Object[]) {
                    args = (Object[]) firstArg;
                } else {
                    return null;
                }
                break;
            case 1: // firstArg
                args = new Object[]{firstArg};
                break;
            case 2: // firstArg, secondArg
                args = new Object[]{firstArg, secondArg};
                break;
            default:
                return null;
        }

        // This constructor takes no time, which is why the time is set separately after
        // construction.
        final Constructor constructor = loggingEventClass.getConstructor(new Class[]{String.class, loggerClass, levelClass,
                String.class, Throwable.class, Object[].class});
        // Null is passed as the caller class name.
        final Object event = constructor.newInstance(null, logger, level, message, throwable, args);
        try {
            // Reflection unboxes timeStamp into the long parameter, and any failure here drops the
            // whole event.
            final Method setTimeStampMethod = event.getClass().getMethod("setTimeStamp", long.class);
            setTimeStampMethod.invoke(event, timeStamp);
        } catch (Exception e) {
            return null;
        }

        try {
            // The marker type is loaded through the same loader; if Marker or setMarker is
            // missing, or the value is not a Marker, the event is still returned without one.
            final Class markerClass = loader.loadClass("org.slf4j.Marker");
            final Method setMarkerMethod = event.getClass().getMethod("setMarker", markerClass);
            setMarkerMethod.invoke(event, logMarker);
        } catch (Exception e) {
            // setting the marker is optional
        }

        return event;
    }

    @Override
    protected final long readTime(Object target, LocalSlots slots) throws IllegalAccessException, InvocationTargetException {
        // Returns the time set by createEvent, unboxed from the Long that the reflective call
        // returns.
        return (Long)getTimeStampMethod.invoke(target);
    }

    @Override
    protected final int readLine(Object target, LocalSlots slots) throws IllegalAccessException, InvocationTargetException {
        final Object level = getLevelMethod.invoke(target);
        // An event without a level reports 0 instead of failing on the toInt call.
        if (level == null) {
            return 0;
        }
        return (Integer)toIntMethod.invoke(level);
    }

    @Override
    protected final String readName(Object target, LocalSlots slots) throws IllegalAccessException, InvocationTargetException {
        // The formatted message is the pattern with the args array from createEvent filled in.
        return (String)getFormattedMessageMethod.invoke(target);
    }

    @Override
    protected final String readDescriptor(Object target, LocalSlots slots) throws IllegalAccessException, InvocationTargetException  {
        // The name comes from the logger passed to the constructor in createEvent.
        return (String)getLoggerNameMethod.invoke(target);
    }
}
