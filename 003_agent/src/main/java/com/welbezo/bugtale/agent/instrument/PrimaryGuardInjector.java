/*
 * Entry emitter that writes the forName guard by calling PrimaryForNameGuard.emitForNameGuard with
 * the incoming stack depth and returning the updated depth.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class PrimaryGuardInjector implements CodeEmitter {
	private PrimaryForNameGuard owner;

	protected PrimaryGuardInjector(PrimaryForNameGuard owner) {
		this.owner = owner;
	}

	@Override
	public final int emitEntry(int maxStack, MethodVisitor mv) {
		return PrimaryForNameGuard.emitForNameGuard(mv, maxStack);
	}
}
