package com.welbezo.bugtale.agent.a.tvm.f.v2;

public abstract class I {
	public abstract void attach(F frame);
	public abstract void mE();
	public abstract void mU();
	public abstract void mL();
}
