/*
 * Probe and exit hooks for dispatch, each a thin forward to the injector's server-match and
 * server-check emitters.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class DispatchHookEmitter implements CodeEmitter
{
	private DispatchCommitInjector provider;
	
	protected DispatchHookEmitter(final DispatchCommitInjector provider)
	{
		this.provider = provider;
	}
	
	@Override
	public final int emitProbe(final int maxStack,
							   final MethodVisitor visitor,
							   final String owner,
							   final String methodName)
	{
		return provider.emitServerMatch(visitor, maxStack, provider);
	}
	
	@Override
	public final int emitExit(final int maxStack,
								final MethodVisitor visitor,
								final boolean flag)
	{
		// Passes false as the fourth argument and the caller's flag unchanged as the fifth.
		return this.provider.emitServerCheck(visitor, maxStack, provider, false, flag);
	}
}
