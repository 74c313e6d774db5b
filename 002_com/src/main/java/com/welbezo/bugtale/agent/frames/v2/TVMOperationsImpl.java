/*
 * Forwards frame registration, frame-list fixing and popping to static methods of the v2 frame
 * classes, and supplies per-type factories and ValueType constants. Loading the class registers
 * one instance with TT, and FCN reaches newInstance through TT.tvmOperations to fill its pools.
 * The two stack hashes are computed here by walking the thread's frame chain from thread.f$ along
 * each frame's n link.
 */
package com.welbezo.bugtale.agent.frames.v2;

import com.welbezo.bugtale.agent.a.tvm.FC;
import com.welbezo.bugtale.agent.a.tvm.f.v2.*;
import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.config.TVMOperations;
import com.welbezo.bugtale.agent.tvm.frame.v2.pool.FON;
import com.welbezo.bugtale.agent.instrument.ValueType;

public class TVMOperationsImpl extends TVMOperations {

    static {
        // Runs once, at class initialization, so no instance is registered until this class has
        // been loaded.
        TT.registerTVMOperations(new TVMOperationsImpl());
    }

    @Override
    public void initializeNativeMethods() {
        // Calls each of the four delegated statics once, passing only -1, null or zero arguments.
        F.fFL2(-1, 0L);
        F.gFI(-1, null);
        F.rLT(-1, null, null, -1, 0);
        F.sCHIC(-1, null);
    }

    @Override
    public long getFrameId(int classId, String methodName) {
        return F.gFI(classId, methodName);
    }

    @Override
    public void registerLocalsTable(int instClassId, int[] instTable, String[] nameTable, int staticClassId, int numVars) {
        F.rLT(instClassId, instTable, nameTable, staticClassId, numVars);
    }

    @Override
    public void setClassHasInvokeCalls(int classId, String threadName) {
        F.sCHIC(classId, threadName);
    }

    @Override
    public void fixFramesList(int checksum, long frameIdWithChecksum) {
        F.fFL2(checksum, frameIdWithChecksum);
    }

    @Override
    public void fixFramesList(int checksum, Thread thread) {
        F.fFL(checksum, thread);
    }

    @Override
    public void popToMe(FON frame) {
        ((F) frame).pTM();
    }

    @Override
    public void popToMe(long frameId) {
        AF.pTM(frameId);
    }

    @Override
    public void popAll() {
        AF.pA();
    }

    @Override
    public long getHashStackFromFrame(Thread thread) {
        F frame;
        // Reads the thread's top frame; a thread whose f$ is null throws NullPointerException on
        // the field reads below. iI is shifted to both bit 48 and bit 32, and ctxValue is ORed in
        // last.
        frame = (F) thread.f$;
        return (long) frame.iI << 48 | (long) frame.iI << 32 | frame.ctxValue;
    }

    @Override
    public long hashStack(Thread thread, int stackCount) {
        int maxLevels, frameNum;
        long hash;
        F f;
        // A positive configured dSD overrides the caller's stackCount; zero or negative falls back
        // to it, and a maxLevels of zero or less leaves the hash at 0.
        maxLevels = TT.c.dSD > 0 ? TT.c.dSD : stackCount;
        hash = 0L;
        frameNum = 0;
        f = (F) thread.f$;
        while (f != null && frameNum < maxLevels) {
            // Shifts the running hash left 7 and XORs in its top bits, then mixes in the frame:
            // ctxValue from bit 32 up and iI's low 32 bits below, all shifted left 6, with
            // frameNum ORed into the low bits so equal frames at different depths differ. Example:
            // first frame, hash 0, ctxValue 1, iI 2, frameNum 0 gives (2^32+2)<<6 = 0x4000000080.
            hash = ((hash << 7) ^ (hash >> 57)) ^ ((((long) f.ctxValue) << 32 | (((long) f.iI) & 0xFFFFFFFFL)) << 6 | frameNum);
            f = (F) f.n;
            frameNum++;
        }
        return hash;
    }

    @Override
    public boolean isHitless(Object f) {
        return ((F) f).isHitless();
    }

    @Override
    public FON newInstance(AT ft) {
        // FRAME and LEAFFRAME come from the FC factory statics and the other listed tags are
        // constructed fresh; any unlisted tag returns null, so FCN must only be given the listed
        // tags.
        switch (ft) {
            case FRAME:
                return frameInstance();
            case LEAFFRAME:
                return leafFrameInstance();
            case INVALID_FRAME:
                return new IF();
            case INT_LOCALS:
                return new IL();
            case FLOAT_LOCALS:
                return new FL();
            case LONG_LOCALS:
                return new LL();
            case DOUBLE_LOCALS:
                return new DL();
            case OBJECT_LOCALS:
                return new OL();
            case INST_OBJECTS:
                return new IO();
            default:
                return null;
        }
    }

    public static F frameInstance() {
        return FC.instance();
    }

    public static LF leafFrameInstance() {
        return FC.leafInstance();
    }

    /**
     * Every accessor from here through olType returns a static ValueType constant as is, keeping
     * no state of its own.
     */
    @Override
    public ValueType fIntType() {
        return F.INT_TYPE;
    }

    @Override
    public ValueType fObjectType() {
        return F.OBJECT_TYPE;
    }

    @Override
    public ValueType fLongType() {
        return F.LONG_TYPE;
    }

    @Override
    public ValueType fFloatType() {
        return F.FLOAT_TYPE;
    }

    @Override
    public ValueType fDoubleType() {
        return F.DOUBLE_TYPE;
    }

    @Override
    public ValueType lfIntType() {
        return LF.INT_TYPE;
    }

    @Override
    public ValueType lfObjectType() {
        return LF.OBJECT_TYPE;
    }

    @Override
    public ValueType lfLongType() {
        return LF.LONG_TYPE;
    }

    @Override
    public ValueType lfFloatType() {
        return LF.FLOAT_TYPE;
    }

    @Override
    public ValueType lfDoubleType() {
        return LF.DOUBLE_TYPE;
    }

    @Override
    public ValueType ilType() {
        return IL.TYPE;
    }

    @Override
    public ValueType flType() {
        return FL.TYPE;
    }

    @Override
    public ValueType llType() {
        return LL.TYPE;
    }

    @Override
    public ValueType dlType() {
        return DL.TYPE;
    }

    @Override
    public ValueType olType() {
        return OL.TYPE;
    }

    @Override
    public int getMaxArg(int first, int second) {
        // Returns first unchanged; second is never read.
        return first;
    }
}
