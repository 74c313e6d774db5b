package com.welbezo.bugtale.agent.encoding;

/**
 * Base64Encoder
 * <p>
 * A simple base 64 encoder using '.' and '-' as the last two digits, without padding.
 *
 */
public class Base64Encoder {

    static final private char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.-".toCharArray();

    static public String encode(byte[] message, int length) {
        StringBuilder stringBuilder = new StringBuilder();
        int i = 0;
        int state = 0, bytes;
        try {
            while (i < length) {
                switch (state) {
                    case 0:
                        bytes = (message[i] >> 2) & 63;
                        break;
                    case 1:
                        bytes = ((message[i] & 3) << 4);
                        if (i + 1 < length)
                            bytes |= (message[i + 1] >> 4) & 15;
                        i += 1;
                        break;
                    case 2:
                        bytes = (message[i] & 15) << 2;
                        if (i + 1 < length)
                            bytes |= (message[i + 1] >> 6) & 3;
                        i += 1;
                        break;
                    case 3:
                        bytes = message[i] & 63;
                        i += 1;
                        break;
                    default:
                        throw new Exception("Invalid encoding state.");
                }
                stringBuilder.append(alphabet[bytes]);
                state = (state + 1) % 4;
            }
        } catch (Exception e) {
            return null;
        }
        return stringBuilder.toString();
    }

}
