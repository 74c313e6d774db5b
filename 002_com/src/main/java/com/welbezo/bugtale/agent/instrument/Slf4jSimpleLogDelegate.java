package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class Slf4jSimpleLogDelegate implements LogCallEmitter {

	private Slf4jSimpleLogWeaver weaver;

	protected Slf4jSimpleLogDelegate(final Slf4jSimpleLogWeaver slf4jSimpleLogWeaver) {
		this.weaver = slf4jSimpleLogWeaver;
	}

	@Override
	public final int emitForSignature(final int i, final MethodVisitor visitor, final String str, final String str2) {
		return weaver.weaveCallSite(visitor, i, weaver);
	}

	@Override
	public final int emitForFlag(final int i, final MethodVisitor visitor, final boolean flag) {
		return Slf4jSimpleLogWeaver.loadCallsCount(visitor, i);
	}

}
