/*
 * Carries a method's max locals and max stack slot counts together.
 */
package com.welbezo.bugtale.agent.instrument;

final class FrameSize
{
	final int maxLocals;
	final int maxStack;

	FrameSize(int maxLocals, int maxStack)
	{
		this.maxLocals = maxLocals;
		this.maxStack = maxStack;
	}
}
