/*
 * Wraps the trampolines of renamed native methods in a ParallaxMethodInjector. A native method
 * whose name starts with the NPI prefix records its unprefixed name and descriptor, and a later
 * method with exactly that name and descriptor gets wrapped. The prefixed native declaration must
 * be visited before the method it marks.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.i.NPI;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.HashSet;
import java.util.Set;

public final class ParallaxMethodCollector extends ClassVisitor
{
	private final String prefix;
	/**
	 * Holds pending name-plus-descriptor keys; remove consumes each key, so a key wraps at most
	 * one method.
	 */
	private final Set<String> seenMethods = new HashSet<>();

	public ParallaxMethodCollector(ClassVisitor visitor, NPI aOsElem)
	{
		super(Opcodes.ASM7, visitor);
		this.prefix = aOsElem.gNWP();
	}

	@Override
	public final void visit(int aVersionInfo, int aAccess, String aClassName, String aSignature, String aSuperClassName, String[] aInterfaceClassNames)
	{
		super.visit(aVersionInfo, aAccess, aClassName, aSignature, aSuperClassName, aInterfaceClassNames);
	}

	@Override
	public final MethodVisitor visitMethod(int aAccess, String aName, String aDescriptor, String aSignature, String[] aExceptionClassNames)
	{
		MethodVisitor impl = super.visitMethod(aAccess, aName, aDescriptor, aSignature, aExceptionClassNames);

		// A null from the next visitor means the method is dropped, so there is nothing to wrap.
		if (impl == null)
		{
			return null;
		}

		// A prefixed native method marks the trampoline with the unprefixed name for injection
		if (((aAccess & Opcodes.ACC_NATIVE) != 0) && (aName.startsWith(this.prefix)))
		{
			String entryPointName = aName.substring(this.prefix.length());

			this.seenMethods.add(entryPointName + aDescriptor);

			return impl;
		}

		String signature = aName + aDescriptor;

		if (!this.seenMethods.remove(signature))
		{
			return impl;
		}

		return new ParallaxMethodInjector(impl);
	}
}
