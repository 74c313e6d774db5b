/*
 * Emitter for the JBoss Modules loader method; it emits the shared load check through
 * JbossModuleTransform.emitLoadCheck and returns the advanced depth.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class JbossAdapterFactory implements LogCallEmitter {
	private JbossModuleTransform transform;

	protected JbossAdapterFactory(JbossModuleTransform transform) {
		this.transform = transform;
	}

	@Override
	public final int emitPlain(int depth, MethodVisitor mv) {
		return JbossModuleTransform.emitLoadCheck(mv, depth);
	}
}
