/*
 * Lookup table from CyderConstants ordinals to the numbers 1 to 4 for four Parallax constants;
 * every other entry keeps Java's default 0.
 */
package com.welbezo.bugtale.agent.instrument;

public final class ContextFieldSwitchMap {

    /**
     * Sized from values() so every constant's ordinal is a valid index.
     */
    public static final int[] $SwitchMap$com$welbezo$bugtale$agent$instrument$CyderConstants = new int[CyderConstants.values().length];

    static {
        // Each NoSuchFieldError is caught per entry, so a constant absent from the loaded enum
        // leaves its slot 0 instead of failing class setup.
        try {
            $SwitchMap$com$welbezo$bugtale$agent$instrument$CyderConstants[CyderConstants.ParallaxDepthCounter.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$welbezo$bugtale$agent$instrument$CyderConstants[CyderConstants.ParallaxThreshold.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$welbezo$bugtale$agent$instrument$CyderConstants[CyderConstants.ParallaxStartTime.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$welbezo$bugtale$agent$instrument$CyderConstants[CyderConstants.ParallaxId.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
    }
}
