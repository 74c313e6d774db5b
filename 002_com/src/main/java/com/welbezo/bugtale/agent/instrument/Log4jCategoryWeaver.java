package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Locale;
import java.util.Map;

public final class Log4jCategoryWeaver extends LogCallInjector
	implements LogCallEmitter{

	public Log4jCategoryWeaver(int levelIndex) {
		super(levelIndex);
	}

	@Override
	protected final Map buildMap() {
		return mapOf(
				null,
				"org/apache/log4j/Category",
				"debug(Ljava/lang/Object;)V",
				"debug(Ljava/lang/Object;Ljava/lang/Throwable;)V",
				"error(Ljava/lang/Object;)V",
				"error(Ljava/lang/Object;Ljava/lang/Throwable;)V",
				"fatal(Ljava/lang/Object;)V",
				"fatal(Ljava/lang/Object;Ljava/lang/Throwable;)V",
				"info(Ljava/lang/Object;)V",
				"info(Ljava/lang/Object;Ljava/lang/Throwable;)V",
				"log(Ljava/lang/String;Lorg/apache/log4j/Priority;Ljava/lang/Object;Ljava/lang/Throwable;)V",
				"log(Lorg/apache/log4j/Priority;Ljava/lang/Object;)V",
				"log(Lorg/apache/log4j/Priority;Ljava/lang/Object;Ljava/lang/Throwable;)V",
				"warn(Ljava/lang/Object;)V",
				"warn(Ljava/lang/Object;Ljava/lang/Throwable;)V"

		);
	}

	@Override
	protected final LogCallEmitter createEmitter() {
		return this;
	}
	@Override
	public final int emitForSignature(int pos, MethodVisitor mv, String runtimeName, String desc) {
		Log4jPriorityEmitter emitter = null;
		int messageLocal;
		int throwableLocal = -1;
		int priorityLocal = -1;

		final boolean hasThrowable = desc.endsWith(";Ljava/lang/Throwable;)V");

		if (runtimeName.equals("log")) {

			priorityLocal = desc.startsWith("(Lorg/apache/log4j/Priority;") ? 1 : 2;

			messageLocal = priorityLocal + 1;

			if (hasThrowable) {

				throwableLocal = messageLocal + 1;
			}

			emitter = new Log4jPriorityEmitter(this, "GENERIC", messageLocal, throwableLocal, priorityLocal);

		} else if (runtimeName.equals("debug") || runtimeName.equals("error") || runtimeName.equals("fatal")
				|| runtimeName.equals("info") || runtimeName.equals("warn")) {

			if (hasThrowable) {

				throwableLocal = 2;
			}

			emitter = new Log4jPriorityEmitter(this, runtimeName.toUpperCase(Locale.ROOT), 1, throwableLocal, priorityLocal);
		}

		if (emitter == null) {
			return pos;
		}

		return emitLogCall(mv, pos, emitter);
	}

	@Override
	public final int emitForFlag(int pos, MethodVisitor mv, boolean isNativeBridge) {
		return pushCallsCount(mv, pos);
	}
}
