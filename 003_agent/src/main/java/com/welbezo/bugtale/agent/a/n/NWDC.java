package com.welbezo.bugtale.agent.a.n;

import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

/**
 * Called by the wrappers that NativeMethodWrapper writes around native methods: ts before the
 * native call, fs after it returns or throws. Implemented by the native host.
 */
public class NWDC {

    public static final String TYPE = Type.getInternalName(NWDC.class);

    public static native void ts();

    public static native void fs();
}
