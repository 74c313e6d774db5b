/*
 * Holds up to three InstObject instrumenters for one method call and passes the enter, leave and
 * unwind events to them in insertion order. Leave and unwind also null each slot, release this
 * holder to the INST_OBJECTS pool and unlink it from the given ContextFrame.
 */
package com.welbezo.bugtale.agent.frames.v2;

import com.welbezo.bugtale.agent.tvm.frame.v2.pool.FON;
import com.welbezo.bugtale.agent.instrument.ThreadFrameAllocator;

public class MethodInstrumentation extends FON {
	
	public final InstObject[] instrumenters = new InstObject[3];
	public int count = 0;
	
	public boolean addInstrumenter(InstObject instrumenter) {
		// A fourth add is refused with false and the instrumenter is not stored.
		if (count == instrumenters.length) {
			return false;
		}
		instrumenters[count++] = instrumenter;
		return true;
	}

	public void methodEnter() {
		for (int i = 0; i < count; i++) {
			instrumenters[i].methodEnter();
		}
	}

	public void methodLeave(ContextFrame contextFrame) {
		for (int i = 0; i < count; i++) {
			instrumenters[i].methodLeave();
			instrumenters[i] = null;
		}
		ThreadFrameAllocator.release(FrameType.INST_OBJECTS, this);
		contextFrame.instObjects = null;
	}

	public void methodUnwind(ContextFrame contextFrame) {
		for (int i = 0; i < count; i++) {
			instrumenters[i].methodUnwind();
			instrumenters[i] = null;
		}
		ThreadFrameAllocator.release(FrameType.INST_OBJECTS, this);
		contextFrame.instObjects = null;
	}
	
}
