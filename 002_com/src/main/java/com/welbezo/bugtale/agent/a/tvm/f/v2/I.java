/*
 * Abstract callback type with a frame hook a and three no-argument hooks. INTERNAL_NAME gives its
 * internal class name for generated bytecode.
 */
package com.welbezo.bugtale.agent.a.tvm.f.v2;

import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public abstract class I {
	public static final String INTERNAL_NAME = Type.getInternalName(I.class);

	public abstract void a(F frame);
	public abstract void mE();
	public abstract void mU();
	public abstract void mL();
}
