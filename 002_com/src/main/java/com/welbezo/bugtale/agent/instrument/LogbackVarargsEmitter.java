package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class LogbackVarargsEmitter extends LogbackEmitterBase {

	private LogbackWeaver owner;

	protected LogbackVarargsEmitter(LogbackWeaver weaver) {
		super(weaver);

		this.owner = weaver;
	}

	@Override
	protected final int emitArgs(MethodVisitor mv, int pos, int slots) {

		pos = LogbackWeaver.boxInt(mv, 0, pos);
		pos = LogbackWeaver.loadLocal(mv, 5, pos);
		pos = LogbackWeaver.pushNull(mv, pos);
		pos = LogbackWeaver.loadLocal(mv, 6, pos);
		pos = owner.pushNulls(mv, 3, pos);

		return pos;
	}

}
