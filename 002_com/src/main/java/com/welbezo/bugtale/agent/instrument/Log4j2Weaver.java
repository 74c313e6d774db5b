package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Map;

/**
 * Log4j 2 call weaver: AbstractLogger.logIfEnabled(fqcn, level, marker, message, ...) with a throwable,
 * a varargs array or up to ten single parameters.
 */
public final class Log4j2Weaver extends LogCallInjector implements LogCallEmitter {
	private static final String PREFIX = "(Ljava/lang/String;Lorg/apache/logging/log4j/Level;Lorg/apache/logging/log4j/Marker;Ljava/lang/String;";

	public Log4j2Weaver(int levelIndex) {
		super(levelIndex);
	}

	@Override
	protected final Map buildMap() {
		String[] methods = new String[13];
		methods[0] = "logIfEnabled" + PREFIX + "Ljava/lang/Throwable;)V";
		methods[1] = "logIfEnabled" + PREFIX + "[Ljava/lang/Object;)V";
		String params = "";
		for (int i = 0; i <= 10; i++) {
			methods[2 + i] = "logIfEnabled" + PREFIX + params + ")V";
			params += "Ljava/lang/Object;";
		}
		return mapOf(null, "org/apache/logging/log4j/spi/AbstractLogger", methods);
	}

	@Override
	protected final LogCallEmitter createEmitter() {
		return this;
	}

	@Override
	public final int emitForSignature(int pos, MethodVisitor mv, String runtimeName, String desc) {
		String rest = desc.substring(PREFIX.length(), desc.length() - 2);
		LogCallEmitter emitter;
		if (rest.equals("Ljava/lang/Throwable;")) {
			emitter = new Log4jLevelEmitter(this, true, false, 0);
		} else if (rest.equals("[Ljava/lang/Object;")) {
			emitter = new Log4jLevelEmitter(this, false, true, 0);
		} else {
			emitter = new Log4jLevelEmitter(this, false, false, rest.length() / "Ljava/lang/Object;".length());
		}
		return emitLogCall(mv, pos, emitter);
	}

	@Override
	public final int emitForFlag(int pos, MethodVisitor mv, boolean isNativeBridge) {
		return pushCallsCount(mv, pos);
	}
}
