/*
 * Entry hook for getWriter: it emits the injector's server-response sequence, then a call to
 * ServerHeaderInjector.emitCycleOff guarded by the current thread's CyderCycle field.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public final class WriterHeaderBranch implements CodeEmitter
{
	private WriterHeaderInjector provider;
	
	
	protected WriterHeaderBranch(final WriterHeaderInjector provider)
	{
		this.provider = provider;
	}
		
	// The tail is only emitted when the thread's cycle counter is positive.
	@Override
	public final int emitEntry(final int maxStack, final MethodVisitor visitor)
	{
		int ms = provider.emitServerResponse(visitor, provider, maxStack);
		
		final Label skipTail = new Label();
		
		ms += InsnHelper.emitCurrentThread(visitor);
		
		ms += InsnHelper.emitGetField(visitor, RuntimeField.CyderCycle);
		
		visitor.visitInsn(Opcodes.LCONST_0);
		ms++;
		// LCMP of the counter against 0 yields -1, 0 or 1. A counter of 3 gives 1 and falls
		// through to emitCycleOff; a counter of 0 gives 0 and jumps past it.
		visitor.visitInsn(Opcodes.LCMP);
		ms++;
		visitor.visitJumpInsn(Opcodes.IFLE, skipTail);
		ms++;
		
		ms = ServerHeaderInjector.emitCycleOff(ms, visitor);
		
		visitor.visitLabel(skipTail);
		
		return ms;
	}

}
