package com.welbezo.bugtale.agent.a.i;

/**
 * The object handed to the Parallax transform (ParallaxClassTransform): gives the prefix under
 * which the class's native methods were kept by the native-wrapping pass.
 */
public interface NPI {
    String gNWP();
}
