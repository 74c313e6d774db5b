/*
 * Singleton checksummer that feeds the raw class bytes straight into MD5, so any byte difference
 * changes the result; its label in failure logs is PHY.
 */
package com.welbezo.bugtale.agent.a.c;

import java.security.MessageDigest;

class PhysicalChecksummer extends ClassChecksummer
{
    public static final ClassChecksummer instance;
    
    private PhysicalChecksummer()
    {
    }
    
    @Override
    protected final void updateDigest(final MessageDigest md, final byte[] bytes) {
        md.update(bytes);
    }
    
    @Override
    protected final String getLabel() {
        return "PHY";
    }
    
    static {
        instance = new PhysicalChecksummer();
    }
}
