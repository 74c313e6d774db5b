/*
 * Applies up to seven bytecode transformers to a class, one for each set bit of flags, and hands
 * out the LogEmitter objects that resolve frame ids. Each selected pass reads the previous pass's
 * output, so rewrites happen in bit order from bit 0 upward. Frame ids come from AODI, and
 * getFrameId also makes sure that the holder class for the id's group exists.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.ClassVersion;
import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.exceptiontrack.AODI;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

public final class ClassInstrumenter {
    /**
     * Returned by defaultResolver; it yields -1 for every method.
     */
    private static LogEmitter resolver = new DisabledFrameResolver();
    // one entry per flag bit handled by instrumentClass
    private static int[] adapters = new int[]{2, 7, 9, 10, 13, 18, 19};

    public static LogEmitter defaultResolver() {
        return resolver;
    }

    public static LogEmitter createResolver(int flags) {
        return new EnabledFrameResolver(flags);
    }

    public static byte[] instrumentClass(byte[] originalCode, boolean debugLog, int classId, String context, int flags, ClassVersion majorVer) {
        // With no bits set, the same input array is returned.
        if (flags == 0) {
            return originalCode;
        } else {
            byte[] workingCode = originalCode;
            int currentFlags = flags;

            // Bit i selects kind AdapterKind.kindAt(i), and bits from the eighth upward are never
            // read. For flags 0b101, passes run for i=0 (kind 1, case 1, KindOneTransformer) and
            // i=2 (kind 3, case 4, KindThreeTransformer).
            for(int i = 0; i < adapters.length; ++i) {
                if ((currentFlags & 1) != 0) {
                    int options = 0;
                    // Transformers get option 4 when the class version needs no generated frames.
                    if (!majorVer.shouldGenerateFrames()) {
                        options = 4;
                    }

                    ClassReader reader = new ClassReader(workingCode);
                    // 1 is COMPUTE_MAXS; 2 adds COMPUTE_FRAMES when the version needs stack map
                    // frames.
                    int writerOptions = 1;
                    if (majorVer.shouldGenerateFrames()) {
                        writerOptions |= 2;
                    }

                    ClassWriter writer = new ClassWriter(writerOptions);
                    int adapterKind = AdapterKind.kindAt(i);
                    AbstractClassTransformer adapter = null;
                    switch (AdapterKindSwitchMap.ordinalMap[adapterKind - 1]) {
                        case 1:
                            adapter = new KindOneTransformer(reader, writer, null, null, debugLog, classId, options);
                            break;
                        case 2:
                            adapter = new MdcTransformer(reader, writer, null, null, debugLog, classId, options);
                            break;
                        case 3:
                            adapter = new ServletTransformer(reader, writer, null, null, debugLog, classId, options);
                            break;
                        case 4:
                            adapter = new KindThreeTransformer(reader, writer, null, null, debugLog, classId, options);
                            break;
                        case 5:
                            adapter = new KindFourTransformer(reader, writer, null, null, debugLog, classId, options);
                            break;
                        case 6:
                            adapter = new KindSixTransformer(reader, writer, null, null, debugLog, classId, options);
                            break;
                        case 7:
                            adapter = new KindSevenTransformer(reader, writer, null, null, debugLog, classId, options);
                    }

                    if (adapter == null) {
                        LoggerUtil.warn("AODI: failed to get InstrumentationAdapter: " + context + ", " + i);
                        // Any failing pass drops the output of the earlier passes as well.
                        return originalCode;
                    }

                    if (!adapter.instrument()) {
                        LoggerUtil.warn("AODI: failed to Instrument: " + context + ", " + i);
                        return originalCode;
                    }

                    workingCode = writer.toByteArray();
                }

                currentFlags >>= 1;
            }

            return workingCode;
        }
    }

    public static int getFrameId(int classId, String context, int flags) {
        int frameIndex = AODI.gII(classId, context, flags);
        // The result is ignored; the call makes sure that the holder class for group frameIndex /
        // 1000 exists, e.g. group 2 for 2345.
        ProbeSupport.isEnabled(frameIndex / 1000);
        return frameIndex;
    }
}
