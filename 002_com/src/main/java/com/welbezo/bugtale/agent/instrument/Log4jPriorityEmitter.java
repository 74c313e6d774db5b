package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

final class Log4jPriorityEmitter implements LogCallEmitter {

	private String priorityField;
	private int messageIndex;
	private int throwableIndex;
	private int levelIndex;
	private Log4jCategoryWeaver owner;

	protected Log4jPriorityEmitter(Log4jCategoryWeaver weaver, String priorityField, int messageIndex, int throwableIndex, int levelIndex) {

		this.owner = weaver;
		this.priorityField = priorityField;
		this.messageIndex = messageIndex;
		this.throwableIndex = throwableIndex;
		this.levelIndex = levelIndex;
	}

	@Override
	public final int emitLevelValue(MethodVisitor mv, int pos) {
		pos = loadPriority(mv, pos);
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "org/apache/log4j/Priority", "toInt", "()I", false);
		return ++pos;
	}

	@Override
	public final int emitCall(MethodVisitor mv, int pos) {
		final int startPos = pos;
		pos = emitBoxStart(mv, pos);
		pos = loadThrowable(mv, loadPriority(mv, loadFirst(mv, loadMessage(mv, pos))));

		pos = owner.pushNulls(mv, 12- (pos - startPos - 1), pos);

		return pos;
	}

	private int emitBoxStart(MethodVisitor mv, int pos) {
		return Log4jCategoryWeaver.boxCurrentTime(mv, pos);
	}
	
	private int loadMessage(MethodVisitor mv, int pos) {
		return Log4jCategoryWeaver.loadLocal(mv, messageIndex, pos);
	}

	private int loadFirst(MethodVisitor mv, int pos) {
		return Log4jCategoryWeaver.loadLocal(mv, 0, pos);
	}

	private int loadPriority(MethodVisitor mv, int pos) {

		if (levelIndex != -1) {

			pos = Log4jCategoryWeaver.loadLocal(mv, levelIndex, pos);

		} else {
			mv.visitFieldInsn(Opcodes.GETSTATIC, "org/apache/log4j/Priority", priorityField, "Lorg/apache/log4j/Priority;");

			++pos;
		}

		return pos;
	}

	private int loadThrowable(MethodVisitor mv, int pos) {

		if (throwableIndex != -1) {
			return Log4jCategoryWeaver.loadLocal(mv, throwableIndex, pos);

		} else {
			return Log4jCategoryWeaver.pushNull(mv, pos);
		}
	}

}
