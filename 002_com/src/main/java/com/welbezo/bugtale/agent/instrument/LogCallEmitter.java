package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public interface LogCallEmitter {

	int emitCall(MethodVisitor mv, int pos);
	int emitLevelValue(MethodVisitor mv, int pos);
	int emitForSignature(int pos, MethodVisitor mv, String name, String desc);
	int emitForFlag(int pos, MethodVisitor mv, boolean isNativeBridge);
	int emitPlain(int pos, MethodVisitor mv);
	void configure(int value, String method, boolean isNativeBridge);
	int bindSink(MethodContext context);
	int emitBranch(MethodVisitor mv, int pos, Label label);
	int emitPriority(MethodVisitor mv, int pos);
	int emitThrowable(MethodVisitor mv, int pos);
	int emitMarker(MethodVisitor mv, int pos);
}
