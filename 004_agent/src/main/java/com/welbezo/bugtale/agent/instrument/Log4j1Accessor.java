/*
 * Rebuilds a log4j 1 LoggingEvent from captured local slots and reads its time stamp, level,
 * rendered message and logger name by reflection. resolveTarget constructs a new event on every
 * call. The first time an event is built, it also caches the reflective members and the logger's
 * class loader. The read methods assume that cache is filled and work on the event that
 * resolveTarget returned. Slots: 0 time stamp, 1 message, 2 logger, 3 priority, 4 throwable.
 */
package com.welbezo.bugtale.agent.instrument;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Log4j1Accessor extends CallSiteReader {

    public static CallSiteReader create() {
        return new Log4j1Accessor();
    }

    private ClassLoader cachedLoader;

    private Field timeStampField;
    private Method getLevelMethod;
    private Method getRenderedMessageMethod;
    private Method getLoggerNameMethod;
    private Method toIntMethod;

    private Log4j1Accessor() {
        super(7);
        this.cachedLoader = null;
        this.timeStampField = null;
        this.getLevelMethod = null;
        this.getRenderedMessageMethod = null;
        this.getLoggerNameMethod = null;
        this.toIntMethod = null;
    }

    @Override
    protected final Object resolveTarget(LocalSlotTable ls) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {

        Object
                stamp = ls.slots[0],
                message = ls.slots[1],
                logger = ls.slots[2],
                priority = ls.slots[3],
                throwable = ls.slots[4],
                event = null;

        if (logger == null) {
            return null;
        }

        ClassLoader loader = logger.getClass().getClassLoader();
        // Once the cache is set, loggers from any other loader are skipped.
        if (cachedLoader != null && loader != cachedLoader) {
            return null;
        }

        // Without a time stamp no event is made, so nothing is read.
        if (stamp != null) {
            Class<?> eventClass = Class.forName("org.apache.log4j.spi.LoggingEvent", true, loader);
            Class<?> priorityClass = Class.forName("org.apache.log4j.Priority", true, loader);
            Class<?> categoryClass = Class.forName("org.apache.log4j.Category", true, loader);
            final Constructor constructor = eventClass.getConstructor(String.class, categoryClass, long.class, priorityClass, Object.class, Throwable.class);
            // The constructor's long parameter unboxes the stamp; its first argument is Category's
            // own class name.
            event = constructor.newInstance(categoryClass.getName(), logger, stamp, priority, message, throwable);
        }

        if (event == null) {
            return null;
        }
        
        // The handles were cached on an earlier call, so the event is returned directly.
        if (cachedLoader != null) {
            return event;
        }

        Class<?> eventClass = Class.forName("org.apache.log4j.spi.LoggingEvent", true, loader);
        timeStampField = eventClass.getDeclaredField("timeStamp");
        getLevelMethod = eventClass.getDeclaredMethod("getLevel");
        getRenderedMessageMethod = eventClass.getDeclaredMethod("getRenderedMessage");
        getLoggerNameMethod = eventClass.getDeclaredMethod("getLoggerName");
        toIntMethod = Class.forName("org.apache.log4j.Priority", true, loader).getDeclaredMethod("toInt");

        // Set only after every lookup has succeeded, so a failure leaves the next call to retry.
        cachedLoader  = loader;
        return event;
    }

    @Override
    protected final long readSequence(Object log, LocalSlotTable ls) throws IllegalAccessException {
        return (Long)timeStampField.get(log);
    }

    @Override
    protected final int readLevel(Object log, LocalSlotTable ls) throws IllegalAccessException, InvocationTargetException {
        Object level = getLevelMethod.invoke(log);
        // A null level reads as 0.
        if (level == null) {
            return 0;
        }
        return (Integer)toIntMethod.invoke(level);
    }

    @Override
    protected final String readName(Object log, LocalSlotTable ls) throws IllegalAccessException, InvocationTargetException {
        // The rendered message is reported as the name, and below it the logger name is reported
        // as the message.
        return (String)getRenderedMessageMethod.invoke(log);
    }

    @Override
    protected final String readMessage(Object log, LocalSlotTable ls) throws IllegalAccessException, InvocationTargetException {
        return (String)getLoggerNameMethod.invoke(log);
    }
}
