/*
 * Encodes bytes into text six bits at a time with a 64-character alphabet and no padding
 * characters, so a short final group gives fewer characters.
 */
package com.welbezo.bugtale.agent.a.tvm.tku;

public class SK64BE
{
    private static final char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.-".toCharArray();

    public static String e(byte[] in, int len)
    {
        StringBuilder sb = new StringBuilder();

        int state = 0;
        int index = 0;

        byte data;
        try
        {
            while (index < len)
            {
                // state cycles from 0 to 3, turning each three input bytes into four characters,
                // and index advances only in states 1 to 3; e.g. bytes 0x4D 0x61 0x6E give
                // alphabet indices 19, 22, 5 and 46.
                switch (state)
                {
                    case 0:
                        state++;
                        data = (byte) (0x3f & (in[index] >> 2));
                        break;
                    case 1:
                        state++;
                        // Bits are taken from the next byte only if it exists, so one trailing
                        // byte yields two characters and two bytes yield three.
                        data = (byte) (0x3f & ((0x03 & in[index]) << 4) | ((index + 1 < len) ? (0xf & (in[index + 1] >> 4)) : 0));
                        index++;
                        break;
                    case 2:
                        state++;
                        data = (byte) (0x3f & ((0x0f & in[index]) << 2) | ((index + 1 < len) ? (0x3 & (in[index + 1] >> 6)) : 0));
                        index++;
                        break;
                    case 3:
                        state = 0;
                        data = (byte) (0x3f & in[index]);
                        index++;
                        break;
                    default:
                        throw new Exception("Invalid encoding state.");
                }
                sb.append(alphabet[data]);
            }
        }
        catch (Exception ignored)
        {
            // Any failure, such as len beyond in.length, yields null instead of a partial string.
            return null;
        }

        return sb.toString();
    }


}
