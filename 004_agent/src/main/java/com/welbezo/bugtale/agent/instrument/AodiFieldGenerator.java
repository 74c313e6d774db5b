package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.tvm.TT;

/**
 * Settings for generated AODI$N classes holding up to 1000 boolean
 * fields named _$$_OO_Inst{n}.
 */
public final class AodiFieldGenerator extends ClassGenerator {

	@Override
	public final String getClassPrefix() {
		return TT.config.parentPath + "/f/AODI$";
	}

	@Override
	public final String getFieldPrefix() {
		return "_$$_OO_Inst";
	}

	@Override
	public final String getFieldDescriptor() {
		return "Z";
	}

	@Override
	public final int getFieldCount() {
		return 1000;
	}
}
