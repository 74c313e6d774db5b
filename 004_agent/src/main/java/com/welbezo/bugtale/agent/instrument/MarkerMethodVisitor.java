/*
 * Passes every method call through and, after each call to RuntimeHooks.fs, calls onMarkerCall so
 * a subclass can emit code right after that marker. Matching checks owner and name only, ignoring
 * descriptor and opcode.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.license.RuntimeHooks;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public abstract class MarkerMethodVisitor extends MethodVisitor
{
	public MarkerMethodVisitor(MethodVisitor mv)
	{
		super(Opcodes.ASM7, mv);
	}

	@Override
	public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf)
	{
		super.visitMethodInsn(opcode, owner, name, desc, itf);

		if ((owner.equals(RuntimeHooks.TYPE)) && (name.equals("fs")))
		{
			onMarkerCall();
		}
	}

	public abstract void onMarkerCall();
}
