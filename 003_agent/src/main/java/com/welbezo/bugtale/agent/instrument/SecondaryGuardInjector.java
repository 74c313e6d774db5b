/*
 * Entry emitter that writes the forName guard by calling SecondaryForNameGuard.emitForNameGuard
 * with the incoming stack depth and returning the updated depth.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class SecondaryGuardInjector implements CodeEmitter {
	private SecondaryForNameGuard owner;

	protected SecondaryGuardInjector(SecondaryForNameGuard owner) {
		this.owner = owner;
	}

	@Override
	public final int emitEntry(int maxStack, MethodVisitor mv) {
		return SecondaryForNameGuard.emitForNameGuard(mv, maxStack);
	}
}
