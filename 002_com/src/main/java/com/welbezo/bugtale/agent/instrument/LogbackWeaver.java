package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Map;

public final class LogbackWeaver extends LogCallInjector implements LogCallEmitter {

	private final LogCallEmitter singleVarargs = new LogbackVarargsEmitter(this);
	private final LogCallEmitter singleArg = new LogbackSingleArgEmitter(this);
	private final LogCallEmitter doubleArg = new LogbackDoubleArgEmitter(this);

	public LogbackWeaver(int levelIndex) {
		super(levelIndex);
	}

	@Override
	protected final Map buildMap() {
		return mapOf(
				null,
				"ch/qos/logback/classic/Logger",
				"filterAndLog_0_Or3Plus(Ljava/lang/String;Lorg/slf4j/Marker;Lch/qos/logback/classic/Level;Ljava/lang/String;[Ljava/lang/Object;Ljava/lang/Throwable;)V",
				"filterAndLog_1(Ljava/lang/String;Lorg/slf4j/Marker;Lch/qos/logback/classic/Level;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Throwable;)V",
				"filterAndLog_2(Ljava/lang/String;Lorg/slf4j/Marker;Lch/qos/logback/classic/Level;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V"

		);
	}

	@Override
	protected final LogCallEmitter createEmitter() {
		return this;
	}
	@Override
	public final int emitForSignature(int pos, MethodVisitor mv, String runtimeName, String desc) {
		LogCallEmitter emitter;

		if ("filterAndLog_0_Or3Plus".equals(runtimeName)) {
			emitter = singleVarargs;

		} else if ("filterAndLog_1".equals(runtimeName)) {
			emitter = singleArg;

		} else if ("filterAndLog_2".equals(runtimeName)) {
			emitter = doubleArg;

		} else {
			return pos;
		}

		pos = emitLogCall(mv, pos, emitter);

		return pos;
	}

	@Override
	public final int emitForFlag(int pos, MethodVisitor mv, boolean isNativeBridge) {
		return pushCallsCount(mv, pos);
	}
}
