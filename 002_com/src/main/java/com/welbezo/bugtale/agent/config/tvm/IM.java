/*
 * Keeps one method's largest requested stack addition, starting at zero; ensureStackAddition never
 * lowers it.
 */
package com.welbezo.bugtale.agent.config.tvm;

public class IM {
    private int maxStackAddition = 0;

    public void ensureStackAddition(int newMaxStackAddition) {
        maxStackAddition = Math.max(maxStackAddition, newMaxStackAddition);
    }

    public int getMaxStackAddition() {
        return maxStackAddition;
    }
}
