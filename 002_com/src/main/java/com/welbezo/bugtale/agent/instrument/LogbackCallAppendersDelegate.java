package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class LogbackCallAppendersDelegate implements LogCallEmitter {

	private LogbackCallAppendersWeaver weaver;

	protected LogbackCallAppendersDelegate(final LogbackCallAppendersWeaver logbackCallAppendersWeaver) {
		this.weaver = logbackCallAppendersWeaver;
	}

	@Override
	public final int emitForSignature(final int i, final MethodVisitor visitor, final String str, final String str2) {
		return weaver.weaveCallSite(visitor, i, weaver);
	}

	@Override
	public final int emitForFlag(final int i, final MethodVisitor visitor, final boolean flag) {
		return LogbackCallAppendersWeaver.loadCallsCount(visitor, i);
	}

}
