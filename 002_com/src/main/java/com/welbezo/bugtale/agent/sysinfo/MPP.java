package com.welbezo.bugtale.agent.sysinfo;

/**
 * Method preparation done by the native host when the agent is initialised.
 */
public class MPP {
    public static native void mpc();
}
