/*
 * Turns the values of a Log4j 1.x logger call held in LocalSlots into a real LoggingEvent, then
 * reads its time, numeric level, rendered message and logger name back through reflection.
 * readTarget builds the event first and only then, on its first success, caches the LoggingEvent
 * and Priority handles that the other readers invoke on the returned event. The accepted class
 * loader and those handles are fixed by the first logger that gets through, and loggers from any
 * other loader are declined with null. Every Log4j class is loaded through the logger's own class
 * loader.
 */
package com.welbezo.bugtale.agent.instrument;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Builds a Log4j 1.x LoggingEvent from the arguments of a logger call and
 * reads its fields via reflection.
 */
public final class Log4jEventBridge extends CallSiteRecorder {

    /**
     * Loader of the first logger that produced an event; it stays null until the reflective
     * handles below are cached.
     */
    private ClassLoader loader = null;

    private Field timeStampField = null;

    private Method getLevelMethod = null;

    private Method getRenderedMessageMethod = null;

    private Method getLoggerNameMethod = null;

    private Method toIntMethod = null;

    public static CallSiteRecorder create() {
        return new Log4jEventBridge();
    }

    private Log4jEventBridge() {
        super(SecondaryLoggingTransformer.hookIdSecond);
    }

    @Override
    protected final Object readTarget(LocalSlots slots)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        final Object timeStamp = slots.get(0);
        final Object message = slots.get(1);
        final Object logger = slots.get(2);
        final Object priority = slots.get(3);
        final Object throwable = slots.get(4);

        // The logger supplies the class loader, so nothing can be resolved without it.
        if (logger == null) {
            return null;
        }

        final ClassLoader classLoader = logger.getClass().getClassLoader();
        if (loader != null && classLoader != loader) {
            return null;
        }

        final Object event;
        // The event is built before the cache check, so a call that cannot produce an event never
        // sets loader.
        if ((event = createEvent(classLoader, timeStamp, message, logger, priority, throwable)) == null){
            return null;
        }

        // Filled once; loader is assigned last, so if a lookup throws it stays null and the next
        // call tries again.
        if (loader == null) {
            final Class loggingEventClass = Class.forName("org.apache.log4j.spi.LoggingEvent", true, classLoader);
            timeStampField = loggingEventClass.getDeclaredField("timeStamp");
            getLevelMethod = loggingEventClass.getDeclaredMethod("getLevel");
            getRenderedMessageMethod = loggingEventClass.getDeclaredMethod("getRenderedMessage");
            getLoggerNameMethod = loggingEventClass.getDeclaredMethod("getLoggerName");

            toIntMethod = Class.forName("org.apache.log4j.Priority", true, classLoader)
                    .getDeclaredMethod("toInt");

            loader = classLoader;
        }

        return event;
    }

    // LoggingEvent:
    // public LoggingEvent(String fqnOfCategoryClass, Category logger, long timeStamp, Priority level, Object
    // message, Throwable throwable)
    private static Object createEvent(ClassLoader loader, Object timeStamp, Object message, Object logger,
                                      Object priority, Object throwable)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException {
        // Without a time the constructor's long parameter cannot be filled, so the call is
        // declined.
        if (timeStamp == null) {
            return null;
        }

        // These class lookups repeat on every call, because this static method does not read the
        // instance cache.
        final Class loggingEventClass = Class.forName("org.apache.log4j.spi.LoggingEvent", true, loader);
        final Class priorityClass = Class.forName("org.apache.log4j.Priority", true, loader);
        final Class categoryClass = Class.forName("org.apache.log4j.Category", true, loader);

        final Constructor constructor = loggingEventClass.getConstructor(
                new Class[]{String.class, categoryClass, long.class, priorityClass, Object.class, Throwable.class});
        // The Category class name is passed as the caller class name, and reflection unboxes
        // timeStamp into the long parameter, so a value that cannot unbox to long makes
        // newInstance throw IllegalArgumentException.
        return constructor.newInstance(categoryClass.getName(), logger, timeStamp, priority, message, throwable);
    }

    @Override
    protected final long readTime(Object target, LocalSlots slots) throws IllegalAccessException {
        // The time is read from the event's timeStamp field, which the constructor filled from
        // slot 0.
        return (Long)timeStampField.get(target);
    }

    @Override
    protected final int readLine(Object target, LocalSlots slots) throws IllegalAccessException, InvocationTargetException {
        final Object priority = getLevelMethod.invoke(target);
        // An event without a level reports 0 instead of failing on the toInt call.
        if (priority == null) {
            return 0;
        }
        return (Integer)toIntMethod.invoke(priority);
    }

    @Override
    protected final String readName(Object target, LocalSlots slots) throws IllegalAccessException, InvocationTargetException {
        // The event renders its message object to text.
        return (String)getRenderedMessageMethod.invoke(target);
    }

    @Override
    protected final String readDescriptor(Object target, LocalSlots slots) throws IllegalAccessException, InvocationTargetException  {
        return (String)getLoggerNameMethod.invoke(target);
    }
}
