// Stands in for the method-preparation class that the agent's native host provides at run time
// (no part of this repository has it). Without the host there are no native methods to prepare.
package com.welbezo.bugtale.agent.a.p;

public class MethodPreparer {
    public static void mpc() {
    }
}
