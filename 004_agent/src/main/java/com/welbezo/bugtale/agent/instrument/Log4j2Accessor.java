/*
 * Reads log4j 2 call data from a table of captured local slots. resolveTarget checks the slots
 * and, on first use, looks up log4j 2 classes through the logger's own class loader and caches the
 * reflective handles. The read methods then apply those handles to the raw slots rather than to an
 * event object. Slot 0 holds the sequence value, 1 the logger, 3 the level, 4 the message, 6 the
 * parameter count and 7 onward the parameters.
 */
package com.welbezo.bugtale.agent.instrument;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class Log4j2Accessor extends CallSiteReader {

    public static CallSiteReader create() {
        return new Log4j2Accessor();
    }

    private ClassLoader cachedLoader;
    private Class messageClass;
    private Method getNameMethod;
    private Field messageFactoryField;
    private Method getFormattedMessageMethod;
    private Method intLevelMethod;

    private Log4j2Accessor() {
        super(6);
        this.cachedLoader = null;
        this.messageClass = null;
        this.getNameMethod = null;
        this.messageFactoryField = null;
        this.getFormattedMessageMethod = null;
        this.intLevelMethod = null;
    }

    @Override
    protected final Object resolveTarget(LocalSlotTable ls) throws ClassNotFoundException, NoSuchFieldException, NoSuchMethodException {

        Object
                stamp = ls.slots[0],
                logger = ls.slots[1],
                message = ls.slots[4],
                size = ls.slots[6];

        // Slot 6 must be a boxed Integer because readName unboxes it.
        if (logger == null || stamp == null || message == null || !(size instanceof Integer))
            return null;

        ClassLoader loader = logger.getClass().getClassLoader();
        // The handles are bound to one loader, so a logger from any other loader yields null and
        // its calls are not read.
        if (cachedLoader != null) {
            return (loader == cachedLoader) ? NO_VALUE : null;
        }

        Class<?> abstractLogger = Class.forName("org.apache.logging.log4j.spi.AbstractLogger", true, loader);
        getNameMethod = abstractLogger.getMethod("getName");
        messageFactoryField = abstractLogger.getDeclaredField("messageFactory");
        // messageFactory is a declared, non-public field of AbstractLogger, so it needs
        // setAccessible.
        messageFactoryField.setAccessible(true);

        messageClass = Class.forName("org.apache.logging.log4j.message.Message", true, loader);
        getFormattedMessageMethod = messageClass.getDeclaredMethod("getFormattedMessage");
        intLevelMethod = Class.forName("org.apache.logging.log4j.Level", true, loader).getDeclaredMethod("intLevel");

        // Set last, so a lookup that throws leaves the cache empty and the next call retries.
        cachedLoader  = loader;

        // No event object is built here; NO_VALUE only signals success.
        return NO_VALUE;
    }

    @Override
    protected final long readSequence(Object var, LocalSlotTable ls) {
        return (Long)ls.slots[0];
    }

    @Override
    protected final int readLevel(Object var, LocalSlotTable ls) throws IllegalAccessException, InvocationTargetException {
        return (Integer)intLevelMethod.invoke(ls.slots[3]);
    }

    @Override
    protected final String readName(Object var, LocalSlotTable ls) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Object message = ls.slots[4];
        Object logger = ls.slots[1];
        Object params = ls.slots[6];
        Object args = ls.slots[7];

        Object msg_factory = messageFactoryField.get(logger);
        Object log4jMsg;

        // A count of 2 takes parameters from slots 7 and 8; -1 means slot 7 holds the whole array;
        // 0 means the message is formatted alone.
        int iParams = (Integer)params;

        if (iParams == 0) {
            if (message instanceof String) {
                // newMessage is looked up on the factory's runtime class on every call, because
                // only that runtime class is known at this point.
                Method newMessage = msg_factory.getClass().getMethod("newMessage", String.class);
                log4jMsg = newMessage.invoke(msg_factory, message);
            } else if (messageClass.isAssignableFrom(message.getClass())) {
                // A ready Message object is formatted as it is.
                log4jMsg = message;
            } else {
                Method newMessage = msg_factory.getClass().getMethod("newMessage", Object.class);
                log4jMsg = newMessage.invoke(msg_factory, message);
            }
        } else {
            // When there are parameters, the message must be a format string.
            if (!(message instanceof String))
                return null;

            // -1 means the arguments are passed as one array
            if (iParams == -1) {
                if (!(args instanceof Object[]))
                    return null;
                Method newMessage = msg_factory.getClass().getMethod("newMessage", String.class, Object[].class);
                log4jMsg = newMessage.invoke(msg_factory, message, args);
            } else {
                Method newMessage = msg_factory.getClass().getMethod("newMessage", String.class, Object[].class);
                // copyOfRange copies exactly iParams slots, starting at slot 7.
                log4jMsg = newMessage.invoke(msg_factory, message, Arrays.copyOfRange(ls.slots, 7, iParams +7));
            }
        }

        // This formatted text is what the reader reports as the name.
        return (String)getFormattedMessageMethod.invoke(log4jMsg);
    }

    @Override
    protected final String readMessage(Object var, LocalSlotTable ls) throws IllegalAccessException, InvocationTargetException {
        // The logger's name is reported as the message.
        return (String)getNameMethod.invoke(ls.slots[1]);
    }
}
