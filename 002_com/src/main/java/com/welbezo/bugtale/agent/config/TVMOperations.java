/*
 * Abstract set of frame, stack-hash and ValueType operations; TT holds one registered instance in
 * tvmOperations and calls only initializeNativeMethods, from initNativeMethods during TT.c.
 */
package com.welbezo.bugtale.agent.config;

import com.welbezo.bugtale.agent.a.tvm.f.v2.AT;
import com.welbezo.bugtale.agent.tvm.frame.v2.pool.FON;
import com.welbezo.bugtale.agent.instrument.ValueType;

public abstract class TVMOperations {
    public abstract void initializeNativeMethods();

    public abstract long getFrameId(int frameType, String info);

    public abstract void registerLocalsTable(int classId, int[] memberIds, String[] sigs, int maxArg, int popOn);

    public abstract void setClassHasInvokeCalls(int classId, String hash);

    public abstract void fixFramesList(int popTo, long hit);

    public abstract void fixFramesList(int popTo, Thread thread);

    public abstract void popToMe(FON me);

    public abstract void popToMe(long pop);

    public abstract void popAll();

    public abstract long getHashStackFromFrame(Thread thread);

    public abstract long hashStack(Thread endAtThread, int popOn);

    public abstract boolean isHitless(Object obj);

    public abstract FON newInstance(AT frameType);

    /**
     * Fifteen no-argument getters each return a ValueType, in three groups of five; the first two
     * groups are named for int, Object, long, float and double.
     */
    public abstract ValueType fIntType();

    public abstract ValueType fObjectType();

    public abstract ValueType fLongType();

    public abstract ValueType fFloatType();

    public abstract ValueType fDoubleType();

    public abstract ValueType lfIntType();

    public abstract ValueType lfObjectType();

    public abstract ValueType lfLongType();

    public abstract ValueType lfFloatType();

    public abstract ValueType lfDoubleType();

    public abstract ValueType ilType();

    public abstract ValueType flType();

    public abstract ValueType llType();

    public abstract ValueType dlType();

    public abstract ValueType olType();

    public abstract int getMaxArg(int first, int last);
}
