/*
 * Holds per-class state: a class version that decides whether frames are generated, and a map from
 * method name plus descriptor to that method's IM.
 */
package com.welbezo.bugtale.agent.config.tvm;

import com.welbezo.bugtale.agent.ClassVersion;
import com.welbezo.bugtale.agent.instrument.StackSlotState;

import java.util.HashMap;

public class IC {

    private static final IC INVALID_INSTANCE = new IC();

    private final HashMap methods;
    private final ClassVersion classVersion;

    public IC(ClassVersion classVersion) {
        methods = new HashMap();
        this.classVersion = classVersion;
    }

    /**
     * Backs invalid(); its method map is null, so getMethod works only on instances built with a
     * ClassVersion.
     */
    private IC() {
        methods = null;
        classVersion = new ClassVersion(49);
    }

    public static IC invalid() {
        return INVALID_INSTANCE;
    }


    public boolean shouldGenerateFrame() { return classVersion.shouldGenerateFrames(); }

    /**
     * Creates the IM on first lookup, so later calls with the same name and descriptor share one
     * object.
     */
    public IM getMethod(String name, String desc) {
        IM methodStackInfo = (IM) methods.get(StackSlotState.keyOf(name, desc));
        if (methodStackInfo == null) {
            methodStackInfo = new IM();
            methods.put(StackSlotState.keyOf(name, desc), methodStackInfo);
        }
        return methodStackInfo;
    }
}
