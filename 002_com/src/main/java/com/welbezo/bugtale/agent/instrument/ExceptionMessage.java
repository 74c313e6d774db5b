package com.welbezo.bugtale.agent.instrument;

import java.lang.reflect.Field;

public final class ExceptionMessage {

    private final Object target;
    private int mode;
    private String message;
    private Field messageField;

    private ExceptionMessage(Object target) {
        this.target = target;
        if (target != null) {
            init();
        }
    }

    private void init() {
        if (target instanceof String) {
            mode = MessageMode.STRING_MODE;
            message = (String) target;
            return;
        }
        Field field;
        String name;
        Class cls;
        Field[] fields;
        int i;
        int length;
        try {
            length = (fields = (cls = target.getClass()).getFields()).length;
            i = 0;
        } catch (Throwable ex) {
            return;
        }
        for (; i < length; i++) {
            try {
                if (!((name = (field = fields[i]).getName()).equals("message") || name.equals("msg")) || !field.getType().equals(String.class)) continue;
                message = (String) field.get(target);
                messageField = field;
                mode = MessageMode.FIELD_MODE;
                return;
            } catch (Throwable ex) {
                return;
            }
        }
    }

    public final String getMessage() {
        if (mode == MessageMode.STRING_MODE) {
            return message;
        }
        return null;
    }

    public final ExceptionMessage appendSuffix(String suffix) {
        if (message == null || suffix == null || suffix.isEmpty()) {
            return this;
        }
        String combined = message + " [ " + suffix + " ]";
        if (mode == MessageMode.STRING_MODE) {
            message = combined;
        } else if (mode == MessageMode.FIELD_MODE) {
            try {
                messageField.set(target, combined);
            } catch (Throwable ex) {
            }
        }
        return this;
    }

    public static ExceptionMessage wrap(Object target) {
        return new ExceptionMessage(target);
    }
}
