/*
 * Builds short text tokens from a long value. A header byte, a 2-byte TKM.sUK value and the
 * payload are packed little-endian, and trailing zero bytes are dropped. Every byte after the
 * header is XORed with a key taken from the current second, and SK64BE encodes the result.
 */
package com.welbezo.bugtale.agent.a.tvm.tku;

import com.welbezo.bugtale.agent.a.tvm.TKM;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SKE
{
    public static String eHTK(long info)
    {
        long seconds = System.currentTimeMillis() / 1000;
        // mask is the low 4 bits of the current second; e.g. mask 3 gives xorKey 0xC3, with the
        // inverted mask in the high nibble and the mask in the low nibble.
        byte mask = (byte) (seconds & 0xf);
        byte xorKey = (byte) (~mask << 4 | mask);

        ByteBuffer buffer = ByteBuffer.allocate(11);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // The header carries the mask with the high bit set and lies before start, so it is never
        // XORed.
        buffer.put((byte) (0x80 | mask));

        int start = buffer.position();
        buffer.putShort((short) TKM.sUK);
        buffer.putLong(info);
        int end = buffer.position();

        byte[] raw = buffer.array();
        // Trim trailing zero bytes.
        int dataLen = end;
        // Stopping at i != 0 keeps the header; because the layout is little-endian, the trimmed
        // zeros are the high-order zero bytes of the last value written.
        for (int i = end - 1; i != 0 && raw[i] == 0; --i)
        {
            dataLen = i;
        }

        for (int i = start; i < dataLen; i++)
        {
            raw[i] ^= xorKey;
        }

        return SK64BE.e(raw, dataLen);
    }

    public static String eMTK(long info, int size)
    {
        if (size < 0)
        {
            return null;
        }

        byte sizeInfo;
        int skipBytes;

        // sizeInfo records in header bits 4 and 5 how many low bytes of size are kept: 1, 2 or 3.
        if (size < 256)
        {
            skipBytes = 3;
            sizeInfo = 0x10;
        }
        else if (size < 65536)
        {
            skipBytes = 2;
            sizeInfo = 0x20;
        }
        else if (size < 16777216)
        {
            skipBytes = 1;
            sizeInfo = 0x30;
        }
        else
        {
            // too large for encoding
            return null;
        }

        long seconds = System.currentTimeMillis() / 1000;
        byte mask = (byte) (seconds & 0xf);
        byte xorKey = (byte) (~mask << 4 | mask);

        ByteBuffer buffer = ByteBuffer.allocate(14);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.put((byte)(0x80 | sizeInfo | mask));

        int start = buffer.position();
        buffer.putShort((short) TKM.sUK);
        buffer.putInt(size);

        // Stepping back skipBytes lets info overwrite the high-order bytes of size; e.g. size 300
        // keeps bytes 2C 01 and drops two. The 14-byte buffer fits the widest case, 1+2+3+8.
        buffer.position(buffer.position() - skipBytes);
        buffer.putLong(info);

        int end = buffer.position();

        byte[] raw = buffer.array();
        // Trim trailing zero bytes.
        int dataLen = end;
        for (int i = end - 1; i != 0 && raw[i] == 0; --i)
        {
            dataLen = i;
        }

        for (int i = start; i < dataLen; i++)
        {
            raw[i] ^= xorKey;
        }

        return SK64BE.e(raw, dataLen);
    }
}
