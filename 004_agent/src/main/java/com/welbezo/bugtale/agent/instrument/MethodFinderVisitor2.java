/*
 * Finds one method by exact name and descriptor and runs a StackSlotAnalyzer over its code, which
 * adds its results to the shared matches set; read matches after ClassReader.accept returns.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.Set;
import java.util.TreeSet;

public final class MethodFinderVisitor2 extends ClassVisitor
{
	private final String methodName;
	private final String descriptor;
	private final boolean keepAll;
	/**
	 * A TreeSet, so matches stay sorted and free of duplicates.
	 */
	public Set<Integer> matches;

	public MethodFinderVisitor2(String methodName, String descriptor, boolean keepAll)
	{
		super(Opcodes.ASM7);
		this.methodName = methodName;
		this.descriptor = descriptor;
		this.keepAll = keepAll;
		this.matches = new TreeSet<>();
	}

	@Override
	public final MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions)
	{
		if (name.equals(this.methodName) && descriptor.equals(this.descriptor))
		{
			return new StackSlotAnalyzer(this.matches, this.keepAll);
		}

		// Returning null makes ASM skip the bodies of all other methods.
		return null;
	}
}
