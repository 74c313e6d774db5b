/*
 * Emitter for the Felix loader method; it emits the shared agent-package load check through
 * FelixBundleTransform.emitLoadCheck and returns the advanced depth.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class FelixAdapterFactory implements LogCallEmitter {
	private FelixBundleTransform transform;

	protected FelixAdapterFactory(FelixBundleTransform transform) {
		this.transform = transform;
	}

	@Override
	public final int emitPlain(int depth, MethodVisitor mv) {
		return FelixBundleTransform.emitLoadCheck(mv, depth);
	}
}
