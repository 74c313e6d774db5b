/*
 * Reads one log event's fields through subclass hooks and stores them as a CallSiteTable row.
 * readInto calls resolveTarget, readName, readSequence and readLevel in that order. It returns
 * STATUS_SKIPPED, with nothing stored, when the target or name is null or the sequence is 0.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.XLLC;

import java.lang.reflect.InvocationTargetException;

public abstract class CallSiteReader {

  protected static final Object NO_VALUE = new Object();
  private final int siteId;

  protected CallSiteReader(int id) {
    this.siteId = id;
  }

  /**
   * id picks the table row, while the field siteId is joined with the level by XLLC.c. readMessage
   * is evaluated last, inside the store call.
   */
  public final int readInto(int id, LocalSlotTable table, CallSiteTable timestamps) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
    final Object event;
    if((event = resolveTarget(table)) ==                null) return EmitStatus.STATUS_SKIPPED;
    final String name;
    if((name = readName(event, table)) ==               null) return EmitStatus.STATUS_SKIPPED;

    final long ts;
    if((ts = readSequence(event, table)) ==               0) return EmitStatus.STATUS_SKIPPED;
    final int level = readLevel(event, table);

    timestamps.store(id, ts, XLLC.c(siteId, level), name, readMessage(event, table));
    return EmitStatus.STATUS_OK;
  }

  protected abstract Object resolveTarget(LocalSlotTable table) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException;

  protected abstract long readSequence(Object event, LocalSlotTable table) throws IllegalAccessException, InvocationTargetException;

  protected abstract int readLevel(Object event, LocalSlotTable table) throws IllegalAccessException, InvocationTargetException;

  protected abstract String readName(Object event, LocalSlotTable table) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException;

  protected abstract String readMessage(Object event, LocalSlotTable table) throws IllegalAccessException, InvocationTargetException;
}
