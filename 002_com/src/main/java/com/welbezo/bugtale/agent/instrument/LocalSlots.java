package com.welbezo.bugtale.agent.instrument;

import java.util.Arrays;

public final class LocalSlots {

	public final Object[] slots = new Object[12];

	public final void put(int local, Object value) {
		slots[local] = value;
	}

	public final Object get(int local) {
		return slots[local];
	}

	public final void reset() {

		for (int i = 0; i < 12; ++i) {
			slots[i] = null;
		}
	}

	public final Object[] copyRange(int from, int to) {
		return Arrays.copyOfRange(slots, 7, to+7);
	}
}
