/*
 * Rebuilds a logback LoggingEvent from captured local slots and reads its time stamp, level,
 * formatted message and logger name by reflection. resolveTarget rejects loggers from a loader
 * other than the cached one and asks createEvent for a new event. Only on the first success does
 * it look up and cache the ILoggingEvent and Level methods that the read methods depend on. Slots:
 * 0 time stamp, 1 level, 2 message, 3 logger, 4 marker, 5 argument mode, 6 and 7 arguments, 8
 * throwable.
 */
package com.welbezo.bugtale.agent.instrument;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class LogbackAccessor extends CallSiteReader {

    public static CallSiteReader create() {
        return new LogbackAccessor();
    }

    private ClassLoader cachedLoader;
    private Method getTimeStampMethod;
    private Method getLevelMethod;
    private Method getFormattedMessageMethod;
    private Method getLoggerNameMethod;
    private Method toIntMethod;

    private LogbackAccessor() {
        super(8);
        cachedLoader = null;
        getTimeStampMethod = null;
        getLevelMethod = null;
        getFormattedMessageMethod = null;
        getLoggerNameMethod = null;
        toIntMethod = null;
    }

    @Override
    protected final Object resolveTarget(LocalSlotTable ls) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {

        Object log,
                stamp = ls.slots[0],
                level = ls.slots[1],
                message = ls.slots[2],
                logger = ls.slots[3],
                marker = ls.slots[4],
                argSize = ls.slots[5],
                arg0 = ls.slots[6],
                arg1 = ls.slots[7],
                throwable = ls.slots[8];

        if (logger == null) {
            return null;
        }

        ClassLoader loader = logger.getClass().getClassLoader();
        // Handles bound to another loader's classes would not fit this logger.
        if (cachedLoader != null && loader != cachedLoader) {
            return null;
        }
        if ((log = createEvent(loader, stamp, level, message, logger, marker, argSize, arg0, arg1, throwable)) == null) {
            return null;
        }

        // The cache was filled on an earlier call.
        if (cachedLoader != null) {
            return log;
        }

        final Class<?> eventClass = Class.forName("ch.qos.logback.classic.spi.ILoggingEvent", true, loader);
        getTimeStampMethod = eventClass.getDeclaredMethod("getTimeStamp");
        getLevelMethod = eventClass.getDeclaredMethod("getLevel");
        getFormattedMessageMethod = eventClass.getDeclaredMethod("getFormattedMessage");
        getLoggerNameMethod = eventClass.getDeclaredMethod("getLoggerName");
        toIntMethod = Class.forName("ch.qos.logback.classic.Level", true, loader).getDeclaredMethod("toInt");

        // Set after all lookups succeed; if one throws, the field stays null and the next event
        // retries.
        cachedLoader = loader;
        return log;
    }

    /**
     * Returns null in any of these cases: the time stamp is missing; the argument mode is not an
     * Integer from 0 to 2; slot 6 holds a non-array in mode 0; or setting the time stamp fails.
     */
    private static Object createEvent(final ClassLoader loader, Object stamp, Object level, Object message, Object logger, Object marker, Object argSize, Object arg0, Object arg1, Object throwable) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {

        final Object log;
        if (stamp == null) {
            return null;
        }
        if (argSize == null || !(argSize instanceof Integer)) {
            return null;
        }

        final Class<?> eventClass = Class.forName("ch.qos.logback.classic.spi.LoggingEvent", true, loader);
        final Class<?> loggerClass = Class.forName("ch.qos.logback.classic.Logger", true, loader);
        final Class<?> levelClass = Class.forName("ch.qos.logback.classic.Level", true, loader);
        Object[] args;

        // 0: arguments already in an array, 1 and 2: single arguments
        final int argSizeI = (Integer)argSize;
        // For example, mode 2 with slots "a" and 3 gives {"a", 3}, and mode 0 with a null slot 6
        // passes a null array.
        switch (argSizeI) {
            case 0: {
                if (arg0 != null && !(arg0 instanceof Object[])) {
                    return null;
                }
                args = (Object[])arg0;
                break;
            }
            case 1: {
                args = new Object[]{arg0};
                break;
            }
            case 2: {
                args = new Object[]{arg0, arg1};
                break;
            }
            default: {
                return null;
            }
        }

        final Constructor constructor = eventClass.getConstructor(String.class, loggerClass, levelClass, String.class, Throwable.class, Object[].class);
        // The constructor takes no time stamp, so the captured one is applied next; if that fails
        // the event is dropped, since readSequence reads the stamp from it.
        log = constructor.newInstance(null, logger, level, message, throwable, args);
        try {
            final Method setTimeStampMethod = log.getClass().getMethod("setTimeStamp", long.class);
            setTimeStampMethod.invoke(log, stamp);
        }
        catch (Exception e) {
            return null;
        }
        try {
            // The marker is optional: if org.slf4j.Marker is not visible from this loader or
            // setMarker is missing, the event is kept without a marker.
            final Class<?> markerType = loader.loadClass("org.slf4j.Marker");
            final Method setMarkerMethod = log.getClass().getMethod("setMarker", markerType);
            setMarkerMethod.invoke(log, marker);
        }
        catch (Exception ex) {}

        return log;
    }

    @Override
    protected final long readSequence(Object log, LocalSlotTable ls) throws IllegalAccessException, InvocationTargetException {
        return (Long)getTimeStampMethod.invoke(log);
    }

    @Override
    protected final int readLevel(Object log, LocalSlotTable ls) throws IllegalAccessException, InvocationTargetException {
        Object level = getLevelMethod.invoke(log);
        // A null level reads as 0.
        return (level == null) ? 0 : (Integer)toIntMethod.invoke(level);
    }

    @Override
    protected final String readName(Object log, LocalSlotTable ls) throws IllegalAccessException, InvocationTargetException {
        // The formatted message is reported as the name, and the logger name as the message.
        return (String)getFormattedMessageMethod.invoke(log);
    }

    @Override
    protected final String readMessage(Object log, LocalSlotTable ls) throws IllegalAccessException, InvocationTargetException {
        return (String)getLoggerNameMethod.invoke(log);
    }
}
