/*
 * Adapts a MessageDigest to an OutputStream: every byte written is passed to digest.update and
 * nothing is stored, so whatever writes to it builds a hash as it goes.
 */
package com.welbezo.bugtale.agent.instrument;

import java.io.OutputStream;
import java.security.MessageDigest;

final class DigestOutputStream extends OutputStream {

    private final MessageDigest digest;

    public DigestOutputStream(final MessageDigest digest) {
        this.digest = digest;
    }

    @Override
    public final void write(int b) {
        digest.update((byte) b);
    }
}
