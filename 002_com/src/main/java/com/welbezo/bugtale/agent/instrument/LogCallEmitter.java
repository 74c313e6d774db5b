package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public interface LogCallEmitter {

	default int emitCall(MethodVisitor mv, int pos) {
		throw new UnsupportedOperationException();
	}
	default int emitLevelValue(MethodVisitor mv, int pos) {
		throw new UnsupportedOperationException();
	}
	default int emitForSignature(int pos, MethodVisitor mv, String name, String desc) {
		throw new UnsupportedOperationException();
	}
	default int emitForFlag(int pos, MethodVisitor mv, boolean isNativeBridge) {
		throw new UnsupportedOperationException();
	}
	default int emitPlain(int pos, MethodVisitor mv) {
		throw new UnsupportedOperationException();
	}
	default void configure(int value, String method, boolean isNativeBridge) {
		throw new UnsupportedOperationException();
	}
	default int bindSink(MethodContext context) {
		throw new UnsupportedOperationException();
	}
	default int emitBranch(MethodVisitor mv, int pos, Label label) {
		throw new UnsupportedOperationException();
	}
	default int emitPriority(MethodVisitor mv, int pos) {
		throw new UnsupportedOperationException();
	}
	default int emitThrowable(MethodVisitor mv, int pos) {
		throw new UnsupportedOperationException();
	}
	default int emitMarker(MethodVisitor mv, int pos) {
		throw new UnsupportedOperationException();
	}
}
