/*
 * Raises a method's declared maximum stack depth by the amount methodInfo.getMaxStackAddition
 * returns, and leaves maxLocals as computed.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.tvm.IM;
import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.log.TakipiAgentLogger;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class MaxStackMethodVisitor extends MethodVisitor {
	private final IM methodInfo;
	private final String key;
	private static TakipiAgentLogger logger = new TakipiAgentLogger();

	public MaxStackMethodVisitor(MethodVisitor mv, IM methodInfo, String key) {
		super(589824, mv);
		this.key = key;
		this.methodInfo = methodInfo;
	}

	@Override
	public final void visitMaxs(int maxStack, int maxLocals) {
		if (TT.c.lDL) {
			TakipiAgentLogger.diagLog("Calculated Maxes: " + this.key + ": (" + maxStack + " + " + this.methodInfo.getMaxStackAddition() + ", " + maxLocals + ")");
		}

		// Example: a computed maxStack of 4 with an addition of 3 is written as 7; when TT.c.lDL
		// is set, the log above shows both parts.
		super.visitMaxs(maxStack + this.methodInfo.getMaxStackAddition(), maxLocals);
	}
}
