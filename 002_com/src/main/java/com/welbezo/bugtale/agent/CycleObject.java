/*
 * Gives an object a single byte cycle value that callers can read and replace.
 */
package com.welbezo.bugtale.agent;

public interface CycleObject {
	public byte getCycle();

	public void setCycle(byte cycle);
}
