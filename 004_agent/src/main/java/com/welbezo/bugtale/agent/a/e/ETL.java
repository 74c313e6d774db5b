/*
 * Immutable holder that bundles an exception hash, a tiny-link length and prefix, and a throwable
 * flag. Values are fixed at construction, exposed only through getters, and none of them is
 * validated.
 */
package com.welbezo.bugtale.agent.a.e;

public class ETL
{
    private final long exceptionHash;
    private final int tinyLinkLength;
    private final String tinyLinkPrefix;
    private final boolean throwable;
    
    public ETL(final long exceptionHash, final int tinyLinkLength, final String tinyLinkPrefix, final boolean throwable) {
        this.exceptionHash = exceptionHash;
        this.tinyLinkLength = tinyLinkLength;
        this.tinyLinkPrefix = tinyLinkPrefix;
        this.throwable = throwable;
    }
    
    public long getExceptionHash() {
        return this.exceptionHash;
    }
    
    public int getTinyLinkLength() {
        return this.tinyLinkLength;
    }
    
    public String getTinyLinkPrefix() {
        return this.tinyLinkPrefix;
    }
    
    public boolean isThrowable() {
        return this.throwable;
    }
}
