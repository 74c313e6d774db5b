/*
 * Replaces each native method with a renamed native plus a plain method under the original name
 * that wraps the call. The wrapper calls RuntimeHooks.ts, forwards the arguments to the prefixed
 * native, calls RuntimeHooks.fs and returns the result; a catch-all handler calls fs before
 * rethrowing. Non-native methods pass through untouched, and the prefix comes from the NWI given
 * at construction.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.i.NWI;
import com.welbezo.bugtale.agent.license.RuntimeHooks;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public final class TrampolineClassVisitor extends ClassVisitor
{
	private final String prefix;
	/**
	 * Set in visit, which ASM calls before any visitMethod, so each trampoline can name its owner.
	 */
	private String className;

	public TrampolineClassVisitor(ClassVisitor visitor, NWI osElem)
	{
		super(Opcodes.ASM7, visitor);

		this.prefix = osElem.gNWP();
	}

	@Override
	public final void visit(int versionInfo, int access, String className, String ext0, String superClassName, String[] interfaceClassNames)
	{
		super.visit(versionInfo, access, className, ext0, superClassName, interfaceClassNames);

		this.className = className;
	}

	@Override
	public final MethodVisitor visitMethod(int access, String name, String descriptor, String ext0, String[] exceptionClassNames)
	{
		MethodVisitor impl;

		if ((access & Opcodes.ACC_NATIVE) == 0)
		{
			return impl = super.visitMethod(access, name, descriptor, ext0, exceptionClassNames);
		}

		// The native method moves to a prefixed name; a non-native trampoline under the original name calls it
		String barrierName = this.prefix + name;

		// The native declaration continues through the returned visitor under the prefixed name.
		MethodVisitor ctBarrierVisitor = super.visitMethod(access, barrierName, descriptor, ext0, exceptionClassNames);

		// The trampoline is written straight to the next visitor with ACC_NATIVE cleared and every
		// other access flag kept, and its whole body is emitted here.
		MethodVisitor trampolineVisitor = this.cv.visitMethod(access & ~Opcodes.ACC_NATIVE, name, descriptor, ext0, exceptionClassNames);

		MethodInfo info = new MethodInfo(access, name, this.className, descriptor);

		trampolineVisitor.visitCode();

		Label tryLabel = new Label();
		Label tryEndLabel = new Label();
		Label finallyLabel = new Label();

		// A null type makes the handler catch every Throwable across tryLabel to tryEndLabel, a
		// range that includes the return.
		trampolineVisitor.visitTryCatchBlock(tryLabel, tryEndLabel, finallyLabel, null);

		trampolineVisitor.visitLabel(tryLabel);

		trampolineVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeHooks.TYPE, "ts", "()V", false);

		int argsSize = info.emitLoadArgs(trampolineVisitor);

		if ((info.access & Opcodes.ACC_STATIC) != 0)
		{
			trampolineVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, this.className, this.prefix + info.name, info.descriptor, false);
		}
		else
		{
			trampolineVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, this.className, this.prefix + info.name, info.descriptor, false);
		}

		emitFsCall(trampolineVisitor);

		int returnSize;

		// The TypeIndexMap2 value picks the return opcode, and returnSize records the returned
		// value's stack slots: 2 for LRETURN and DRETURN, 1 for IRETURN, FRETURN and ARETURN, and
		// 0 for RETURN.
		switch (TypeIndexMap2.typeIndexes[info.argFrame.sort - 1])
		{
			case 1:
				trampolineVisitor.visitInsn(Opcodes.LRETURN);
				returnSize = 2;
				break;

			case 2:
				trampolineVisitor.visitInsn(Opcodes.DRETURN);
				returnSize = 2;
				break;

			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				trampolineVisitor.visitInsn(Opcodes.IRETURN);
				returnSize = 1;
				break;

			case 8:
				trampolineVisitor.visitInsn(Opcodes.FRETURN);
				returnSize = 1;
				break;

			case 9:
				trampolineVisitor.visitInsn(Opcodes.ARETURN);
				returnSize = 1;
				break;

			case 10:
				trampolineVisitor.visitInsn(Opcodes.RETURN);
				returnSize = 0;
				break;

			default:
				returnSize = 1;
				break;
		}

		// Max stack becomes the larger of the two plus one: for example, 3 argument slots and a
		// long return give max stack 4 and max locals 3.
		FrameSize maxSize = new FrameSize(argsSize, returnSize);

		trampolineVisitor.visitLabel(tryEndLabel);

		trampolineVisitor.visitLabel(finallyLabel);

		Object[] frameLocals = new Object[info.argTypes.size()];

		info.fillLocalTypes(frameLocals, true);

		// The handler needs a full frame holding the argument locals and the single Throwable the
		// JVM pushes on entering a handler.
		trampolineVisitor.visitFrame(Opcodes.F_FULL, frameLocals.length, frameLocals, 1, new Object[] {"java/lang/Throwable"});

		// fs also runs when the native call throws, before the exception is rethrown.
		emitFsCall(trampolineVisitor);

		trampolineVisitor.visitInsn(Opcodes.ATHROW);

		trampolineVisitor.visitMaxs(Math.max(maxSize.maxStack, maxSize.maxLocals) + 1, maxSize.maxLocals);

		trampolineVisitor.visitEnd();

		// Returning the barrier visitor lets the caller finish the renamed native's annotations
		// and attributes.
		return ctBarrierVisitor;
	}

	private static void emitFsCall(MethodVisitor mv)
	{
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeHooks.TYPE, "fs", "()V", false);
	}
}
