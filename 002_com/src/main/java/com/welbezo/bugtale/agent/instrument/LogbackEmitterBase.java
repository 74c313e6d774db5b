package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

abstract class LogbackEmitterBase implements LogCallEmitter {

	private LogbackWeaver owner;

	protected LogbackEmitterBase(LogbackWeaver weaver) {
		this.owner = weaver;
	}
	
	@Override
	public final int emitCall(MethodVisitor mv, int pos) {
		return emitArgs(mv, pos = loadMarker(mv, pos = loadThis(mv, pos = loadFirstArg(mv, pos = loadLevelTarget(mv, pos = boxStart(mv, pos))))), 5);
	}
	
	private int boxStart(MethodVisitor mv, int pos) {
		return LogbackWeaver.boxCurrentTime(mv, pos);
	}
	
	@Override
	public final int emitLevelValue(MethodVisitor mv, int pos) {
		
		pos = loadLevelTarget(mv, pos);
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "ch/qos/logback/classic/Level", "toInt", "()I", false);

		return ++pos;
	}
	
	private static int loadLevelTarget(MethodVisitor mv, int pos) {
		
		mv.visitVarInsn(Opcodes.ALOAD, 3);
		pos++;
		
		return pos;
	}
	
	private static int loadFirstArg(MethodVisitor mv, int pos) {
		
		mv.visitVarInsn(Opcodes.ALOAD, 4);
		pos++;
		
		return pos;
	}

	private static int loadThis(MethodVisitor mv, int pos) {
		
		mv.visitVarInsn(Opcodes.ALOAD, 0);
		pos++;
		
		return pos;
	}
	
	private static int loadMarker(MethodVisitor mv, int pos) {
		
		mv.visitVarInsn(Opcodes.ALOAD, 2);
		pos++;
		
		return pos;
	}
	
	protected abstract int emitArgs(MethodVisitor mv, int pos, int slots);
	
}
