package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

final class Log4jLevelEmitter implements LogCallEmitter {

	private final boolean useArgsArray;
	private final boolean varArgs;
	private final int argCount;
	private Log4j2Weaver helper;

	protected Log4jLevelEmitter(Log4j2Weaver weaver, boolean useArgsArray, boolean varArgs, int argCount) {

		this.helper = weaver;
		this.useArgsArray = useArgsArray;
		this.varArgs = varArgs;
		this.argCount = argCount;
	}
	
	@Override
	public final int emitLevelValue(MethodVisitor mv, int pos) {
		
		mv.visitVarInsn(Opcodes.ALOAD, 2);
		pos++;
		
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "org/apache/logging/log4j/Level", "intLevel", "()I", false);
		pos++;
		
		return pos;
	}
	
	@Override
	public final int emitCall(MethodVisitor mv, int pos) {
		
		pos = emitArgs(mv, pos = loadFlagArg(mv, pos = loadLocal4(mv, pos = loadLocal2(mv, pos = loadLocal3(mv, pos = loadLocal0(mv, pos = emitBoxStart(mv, pos)))))), 6);
		
		return pos;
	}
	
	private int emitBoxStart(MethodVisitor mv, int pos) {
		return Log4j2Weaver.boxCurrentTime(mv, pos);
	}
	
	private int loadLocal0(MethodVisitor mv, int pos) {
		return Log4j2Weaver.loadLocal(mv, 0, pos);
	}
	
	private int loadLocal3(MethodVisitor mv, int pos) {
		return Log4j2Weaver.loadLocal(mv, 3, pos);
	}
	
	private int loadLocal2(MethodVisitor mv, int pos) {
		return Log4j2Weaver.loadLocal(mv, 2, pos);
	}
	
	private int loadLocal4(MethodVisitor mv, int pos) {
		return Log4j2Weaver.loadLocal(mv, 4, pos);
	}
	
	private int loadFlagArg(MethodVisitor mv, int pos) {
		return helper.emitBoolArg(mv, 5, useArgsArray, pos);
	}
	
	private int emitArgs(MethodVisitor mv, int pos, int slots) {
		
		int usedArgs = 6;

		if (varArgs) {
			pos = Log4j2Weaver.boxInt(mv, -1, pos);
			++usedArgs;

			pos = Log4j2Weaver.loadLocal(mv, 5, pos);
			++usedArgs;

		} else {

			final int usedActualArgs = Math.min(argCount, 5);
			pos = Log4j2Weaver.boxInt(mv, usedActualArgs, pos);
			++usedArgs;

			int i = 0;

			while (i < usedActualArgs) {
				pos = Log4j2Weaver.loadLocal(mv, 5 + i, pos);

				++i;
				++usedArgs;
			}
		}

		pos = helper.pushNulls(mv, 12- usedArgs, pos);

		return pos;
	}

}
