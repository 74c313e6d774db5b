/*
 * Singleton checksummer that parses the class bytes with ASM and lets a ClassDigestVisitor feed
 * the digest while it visits, so the result depends on what that visitor hashes rather than on the
 * raw bytes.
 */
package com.welbezo.bugtale.agent.a.c;

import com.welbezo.bugtale.agent.instrument.ClassDigestVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;

import java.security.MessageDigest;

class LogicalChecksummer extends ClassChecksummer
{
    public static final ClassChecksummer instance;
    
    private LogicalChecksummer()
    {
    }
    
    @Override
    protected final void updateDigest(final MessageDigest md, final byte[] bytes)
    {
        final ClassReader reader = new ClassReader(bytes);
        reader.accept(new ClassDigestVisitor(md), 0);
    }
    
    @Override
    protected final String getLabel() {
        return "LOG";
    }
    
    static {
        instance = new LogicalChecksummer();
    }
}
