package com.welbezo.bugtale.agent.instrument;

final class LabelPosition {

    /**
     * The offset for an instruction which label precedes, starting at 0.
     */
    protected final int offset;
    protected int resolvedOffset;

    public LabelPosition(int offset, int resolvedOffset) {
        this.offset = offset;
        this.resolvedOffset = -1; // To be corrected later
    }

}
