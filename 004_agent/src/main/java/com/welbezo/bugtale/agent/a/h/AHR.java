/*
 * Immutable head and tail string pair. Only code in its package can build one, and empty() sets
 * both parts to null.
 */
package com.welbezo.bugtale.agent.a.h;

public class AHR
{
    public final String head;
    public final String tail;
    
    private AHR(final String head, final String tail) {
        this.head = head;
        this.tail = tail;
    }
    
    static AHR empty() {
        return new AHR(null, null);
    }
    
    static AHR of(final String head, final String tail) {
        return new AHR(head, tail);
    }
}
