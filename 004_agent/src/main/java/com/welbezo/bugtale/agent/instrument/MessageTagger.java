/*
 * Wraps either a String or an object with a public String field named message or msg, and appends
 * a bracketed tag to that text. A String can't be changed in place, so in string mode the tagged
 * text is kept here and read back through getMessage. In field mode the tag is written into the
 * target's field by reflection, and getMessage returns null. A null target, an object without such
 * a field, or a null field value leaves message null, so appendTag does nothing.
 */
package com.welbezo.bugtale.agent.instrument;

import java.lang.reflect.Field;

public final class MessageTagger {

    private final Object target;
    private int mode;
    private String message;
    private Field messageField;

    private MessageTagger(Object target) {
        this.target = target;

        if (target != null) {
            init();
        }
    }

    private void init() {
        if (target instanceof String) {
            mode = Mode.STRING_MODE;
            message = (String) target;
        } else {
            // look for a public String field named "message" or "msg"
            try {
                Class<?> targetClass = target.getClass();
                for (Field field : targetClass.getFields()) {
                    String fieldName = field.getName();
                    if ((fieldName.equals("message") || fieldName.equals("msg")) &&
                        field.getType().equals(String.class)) {
                        message = (String)field.get(target);
                        messageField = field;
                        mode = Mode.FIELD_MODE;
                        break;
                    }
                }
            } catch (Throwable e) {}
        }
    }

    public final String getMessage() {
        return mode == Mode.STRING_MODE? message : null;
    }

    public final MessageTagger appendTag(String tag) {
        if ((message == null) || (tag == null) || tag.isEmpty()) {
            return this;
        }

        // For example, message "timeout" with tag "db" becomes "timeout [ db ]".
        String tagged = (message + " [ " + tag + " ]");
        if (mode == Mode.STRING_MODE) {
            message = tagged;
        } else if (mode == Mode.FIELD_MODE) {
            try {
                messageField.set(target, tagged);
            } catch (Throwable e) {}
        }

        return this;
    }

    public static MessageTagger wrap(Object target) {
        return new MessageTagger(target);
    }
}
