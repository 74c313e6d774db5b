/*
 * Immutable value holding an exception hash, a tiny link length and prefix, and a throwable flag.
 * Each is set once in the constructor and exposed through a getter.
 */
package com.welbezo.bugtale.agent.core.link;

/**
 * Base information needed to add a link to a throwable exception.
 *
 */
public class ETL {

    private final long exceptionHash;
    private final int tinyLinkLength;
    private final String tinyLinkPrefix;
    private final boolean throwable;

    /**
     * No validation is done; a null prefix is stored as given.
     */
    public ETL(long exceptionHash, int tinyLinkLength,
                             String tinyLinkPrefix, boolean throwable) {
        this.exceptionHash = exceptionHash;
        this.tinyLinkLength = tinyLinkLength;
        this.tinyLinkPrefix = tinyLinkPrefix;
        this.throwable = throwable;
    }

    public long getExceptionHash() {
        return exceptionHash;
    }

    public int getTinyLinkLength() {
        return tinyLinkLength;
    }

    public String getTinyLinkPrefix() {
        return tinyLinkPrefix;
    }

    public boolean isThrowable() {
        return throwable;
    }
}
