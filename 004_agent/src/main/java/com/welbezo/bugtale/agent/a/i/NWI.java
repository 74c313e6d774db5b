package com.welbezo.bugtale.agent.a.i;

/**
 * The object handed to the native-wrapping transform: gives the prefix under which each native
 * method is kept while a non-native trampoline takes its original name.
 */
public interface NWI {
    String gNWP();
}
