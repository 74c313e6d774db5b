package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class Log4jForcedLogDelegate implements LogCallEmitter {

	private Log4jForcedLogWeaver weaver;

	protected Log4jForcedLogDelegate(final Log4jForcedLogWeaver log4jForcedLogWeaver) {
		this.weaver = log4jForcedLogWeaver;
	}

	@Override
	public final int emitForSignature(final int i, final MethodVisitor visitor, final String str, final String str2) {
		return weaver.weaveCallSite(visitor, i, weaver);
	}

	@Override
	public final int emitForFlag(final int i, final MethodVisitor visitor, final boolean flag) {
		return Log4jForcedLogWeaver.loadCallsCount(visitor, i);
	}

}
