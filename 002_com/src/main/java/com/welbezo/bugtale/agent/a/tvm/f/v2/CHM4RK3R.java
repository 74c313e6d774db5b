/*
 * Static method p always returns null. Its name and descriptor, and the class's internal name, are
 * kept as constants for bytecode generation.
 */
package com.welbezo.bugtale.agent.a.tvm.f.v2;

import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public class CHM4RK3R {
	public static final String INTERNAL_NAME = Type.getInternalName(CHM4RK3R.class);
	public static final String PATCH_NAME = "p";
	public static final String PATCH_DESC = "()Ljava/lang/Object;";

	public static Object p() {
		return null;
	}
}
