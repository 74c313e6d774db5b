/*
 * Base for MD5 checksummers: checksum gets a new MD5 digest, lets the subclass feed it through
 * updateDigest, and returns the digest as hex text via HexUtil. Any exception is logged with the
 * getLabel tag and yields an empty string.
 */
package com.welbezo.bugtale.agent.a.c;

import com.welbezo.bugtale.agent.HexUtil;
import com.welbezo.bugtale.agent.LoggerUtil;

import java.security.MessageDigest;

public abstract class ClassChecksummer
{
    protected ClassChecksummer()
    {
    }
    
    public String checksum(String str, byte[] bytes)
    {
        String s;
        try
        {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            updateDigest(md, bytes);
            final byte[] digest = md.digest();
            s = HexUtil.toHexString(digest);
        }
        catch (final Exception t)
        {
            LoggerUtil.error("Unable to CHK (" + getLabel() + ") for: " + str + " (" + bytes.length + " bytes).", t);
            // Empty is the failure value that Checksums checks for before falling back.
            s = "";
        }
        return s;
    }
    
    protected abstract void updateDigest(final MessageDigest digest, final byte[] bytes);
    
    protected abstract String getLabel();
}
