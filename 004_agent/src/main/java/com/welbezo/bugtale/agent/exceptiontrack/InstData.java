/*
 * Holds one frame's line number and key, later given its locals slot table.
 */
package com.welbezo.bugtale.agent.exceptiontrack;

public class InstData {
    int lineNumber;
    String key;
    int[] slotIndices;
    String[] names;
    int maxLocals;

    public InstData(int lineNumber, String key) {
        this.lineNumber = lineNumber;
        this.key = key;
    }
}
