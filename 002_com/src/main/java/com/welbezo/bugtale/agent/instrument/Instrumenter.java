package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.ClassVersion;
import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.a.h.XH;
import com.welbezo.bugtale.agent.bridge.ThreadHook;
import com.welbezo.bugtale.agent.core.context.CRI;
import com.welbezo.bugtale.agent.config.AODI;
import com.welbezo.bugtale.agent.config.tvm.IC;
import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

public final class Instrumenter {

    private static LogCallEmitter defaultTransform = new NoOpTransform();
    private static int[] instrumentSteps = {
        IndexConstants.FIRST,
        7,
        9,
        10,
        18,
    };

    public static LogCallEmitter getDefaultTransform() {
        return defaultTransform;
    }

    public static LogCallEmitter forLevel(int s) {
        return new ConfiguredTransform(s);
    }

    public static byte[] transform(byte[] originalClassData, boolean shouldLog, int underlyingConst_JavaVersion, String className, int Instr_Mask, ClassVersion classVersion, IC classInfo) {
        byte[] cl = originalClassData;

        if (Instr_Mask == 0)
            return cl;

        int mask = Instr_Mask;
        for (int m = 0; m < instrumentSteps.length; m++) {
            if ((mask & 1) != 0) {
                // Steps rewritten directly from the original class bytes
                if (instrumentSteps[m] == 18
                    || instrumentSteps[m] == 7
                    || instrumentSteps[m] == 9) {
                    cl = com.welbezo.bugtale.agent.a.b.NativeBridge.i(originalClassData, underlyingConst_JavaVersion, className, instrumentSteps[m]);
                    if (cl == null) {
                        LoggerUtil.warn("AODI: OBI failed to instrument: " + className + ", " + m);
                        return originalClassData;
                    }
                } else if (instrumentSteps[m] == IndexConstants.FIRST) {
                    cl = XH.i(
                        cl,
                        underlyingConst_JavaVersion,
                        className,
                        instrumentSteps[m]
                    );

                    if (cl == null) {
                        LoggerUtil.warn("AODI: OBI failed to instrument: " + className + ", " + m);
                        return originalClassData;
                    }
                } else if (instrumentSteps[m] == 10) {
                    cl = ThreadHook.i(cl, underlyingConst_JavaVersion, className, instrumentSteps[m]);
                    if (cl == null) {
                        LoggerUtil.warn("AODI: OBI failed to instrument: " + className + ", " + m);
                        return originalClassData;
                    }
                } else {
                    // Other steps run through an ASM adapter
                    boolean skipFrames = !classVersion.shouldGenerateFrames();
                    int adapterFlags = skipFrames ? ClassReader.SKIP_FRAMES : 0;

                    ClassWriter classWriter;
                    ClassReader classReader = new ClassReader(cl);
                    int writerFlags = ClassWriter.COMPUTE_MAXS | (skipFrames ? 0 : ClassWriter.COMPUTE_FRAMES);
                    classWriter = new ClassWriter(writerFlags);
                    InstrumentationTask adapter = createAdapter(classReader, classWriter, shouldLog, IndexConstants.getValue(m), underlyingConst_JavaVersion, adapterFlags, classInfo);

                    if (adapter == null) {
                        LoggerUtil.warn("AODI: failed to get InstrumentationAdapter: " + className + ", " + m);
                        return originalClassData;
                    }

                    if (!adapter.run()) {
                        LoggerUtil.warn("AODI: failed to Instrument: " + className + ", " + m);
                        return originalClassData;
                    }

                    cl = classWriter.toByteArray();
                }

            }
            mask >>= 1;
        }

        return cl;
    }

    private static InstrumentationTask createAdapter(ClassReader classReader, ClassWriter classWriter, boolean shouldLog, int specialIndex, int underlyingConst_JavaVersion, int adapterFlags, IC classInfo) {
        switch (TypeIndexMap.indexMap[specialIndex - 1]) {
            case 1:
                return new SecondaryTransformer(classReader, classWriter, null, null, shouldLog, underlyingConst_JavaVersion, adapterFlags, classInfo);
            case 2:
                CRI loggerConfig = new CRI(TT.c.cMC, TT.c.cMLL);
                return new SecondaryLoggingTransformer(classReader, classWriter, null, loggerConfig, shouldLog, underlyingConst_JavaVersion, adapterFlags, classInfo);
        }
        return null;
    }

    public static int computeProbeId(int underlyingConst_JavaVersion, String className, int methodId) {
        int probeId = AODI.gII(underlyingConst_JavaVersion, className, methodId);

        int g = probeId / 1000;
        if (!BranchEmitter.shouldInstrument(g))
            return -1;

        return probeId;
    }

}
