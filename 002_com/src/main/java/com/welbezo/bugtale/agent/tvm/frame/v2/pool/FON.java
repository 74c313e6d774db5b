package com.welbezo.bugtale.agent.tvm.frame.v2.pool;

//the object to be allocated
public abstract class FON {
    public FON n;
}
