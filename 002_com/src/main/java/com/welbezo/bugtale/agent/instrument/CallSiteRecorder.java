package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.core.XLLC;

import java.lang.reflect.InvocationTargetException;

public abstract class CallSiteRecorder {

	protected static final Object marker = new Object();

	private final byte kind;

	protected CallSiteRecorder(byte kind) {
		this.kind = kind;
	}
	
	public final int recordSite(int slot, LocalSlots locals, CallSiteTable table) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {

		Object bridge;
		
		if ((bridge = readTarget(locals)) == null) {
			return ResultCodes.MISSING_DATA;
		}

		String cerebroName;
		
		if ((cerebroName = readName(bridge, locals)) == null) {
			return ResultCodes.MISSING_DATA;
		}

		long tag;
		
		if ((tag = readTime(bridge, locals)) == 0) {
			return ResultCodes.MISSING_DATA;
		}
		
		final int lineNo = readLine(bridge, locals);
		final int levelByte = XLLC.c(kind, lineNo);
		final String desc = readDescriptor(bridge, locals);
		
		table.set(slot, kind, tag, levelByte, cerebroName, desc);
		
		return ResultCodes.SUCCESS;
	}

	protected abstract Object readTarget(LocalSlots locals) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException;
	protected abstract long readTime(Object bridge, LocalSlots locals) throws IllegalAccessException, InvocationTargetException;
	protected abstract int readLine(Object bridge, LocalSlots locals) throws IllegalAccessException, InvocationTargetException;
	protected abstract String readName(Object bridge, LocalSlots locals) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException;
	protected abstract String readDescriptor(Object bridge, LocalSlots locals) throws IllegalAccessException, InvocationTargetException;
}
