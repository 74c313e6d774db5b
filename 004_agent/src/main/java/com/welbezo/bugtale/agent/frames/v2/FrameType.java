/*
 * Lists the kinds of pooled node. newInstance builds a fresh, empty instance of the class for each
 * kind, and MAX is the number of kinds.
 */
package com.welbezo.bugtale.agent.frames.v2;

import com.welbezo.bugtale.agent.frames.v2.pool.FrameNode;

public enum FrameType {
    FRAME,
    LEAFFRAME,
    INVALID_FRAME,
    INT_LOCALS,
    FLOAT_LOCALS,
    LONG_LOCALS,
    DOUBLE_LOCALS,
    OBJECT_LOCALS,
    INST_OBJECTS;

    /**
     * Equals the number of constants (9 here), so adding a constant changes it.
     */
    public static final int MAX = FrameType.values().length;

    /**
     * Returns null only for a kind the switch does not handle; a new constant needs a case here.
     */
    public static FrameNode newInstance(FrameType type) {
        switch (type) {
        case FRAME: return new F();
        case LEAFFRAME: return new LeafFrame();
        case INVALID_FRAME: return new IF();
        case INT_LOCALS: return new IL();
        case FLOAT_LOCALS: return new FL();
        case LONG_LOCALS: return new LL();
        case DOUBLE_LOCALS: return new DL();
        case OBJECT_LOCALS: return new OL();
        case INST_OBJECTS: return new InstObjects();
        default: return null;
        }
    }
}
