package com.welbezo.bugtale.agent.instrument;

public final class EmitState {

	private boolean failed = false;

	public final void reset() {
		failed = false;
	}

	public final void markFailed() {
		failed = true;
	}

	public final boolean hasFailed() {
		return failed;
	}
}
