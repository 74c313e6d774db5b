/*
 * Entry hook for the commit method: it emits nothing of its own and delegates the whole entry
 * sequence to the injector's emitServerResponse.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class CommitHookEmitter implements CodeEmitter
{

	private DispatchCommitInjector provider;
	
	protected CommitHookEmitter(final DispatchCommitInjector provider)
	{
		this.provider = provider;
	}
	
	@Override
	public final int emitEntry(final int maxStack, final MethodVisitor visitor)
	{
		return provider.emitServerResponse(visitor, provider, maxStack);
	}

}
