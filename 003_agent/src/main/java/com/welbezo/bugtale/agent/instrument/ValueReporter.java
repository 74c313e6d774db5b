package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.XLLC;

import java.lang.reflect.InvocationTargetException;

public abstract class ValueReporter {
    protected static final Object LOCK = new Object();
    private final int version;

    protected ValueReporter(int version) {
        this.version = version;
    }

    public final int collect(int analyticCode, LocalSlots slots, RecordStore store) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        Object target = this.resolveTarget(slots);
        if (target == null) {
            return Status.MISSING;
        } else {
            String function_name = this.getName(target, slots);
            if (function_name == null) {
                return Status.MISSING;
            } else {

                long id = this.resolveHandle(target, slots);
                if (id == 0L) {
                    return Status.MISSING;
                } else {
                    int value = XLLC.c(this.version, this.getAccess(target, slots));
                    store.store(analyticCode, id, value, function_name, this.getDescriptor(target, slots));
                    return Status.RECORDED;
                }
            }
        }
    }

    protected abstract Object resolveTarget(LocalSlots slots) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException;

    protected abstract long resolveHandle(Object target, LocalSlots slots) throws IllegalAccessException, InvocationTargetException;

    protected abstract int getAccess(Object target, LocalSlots slots) throws IllegalAccessException, InvocationTargetException;

    protected abstract String getName(Object target, LocalSlots slots) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException;

    protected abstract String getDescriptor(Object target, LocalSlots slots) throws IllegalAccessException, InvocationTargetException;
}
