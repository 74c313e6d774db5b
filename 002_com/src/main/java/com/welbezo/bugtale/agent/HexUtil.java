/*
 * Converts bytes to lowercase hex text, two characters per byte, high nibble first.
 */
package com.welbezo.bugtale.agent;

import java.io.UnsupportedEncodingException;

public class HexUtil {
	private final static byte[] HEX_DIGITS =
	{
		'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
	};

	public static String toHexString(byte[] bytes) {
		byte[] hexChars = new byte[bytes.length * 2];

		for (int i = 0; i < bytes.length; i++) {
			// Masking prevents a negative index for bytes above 0x7F; the byte 0x3F gives '3' and
			// then 'f'.
			int v = bytes[i] & 0xFF;
			hexChars[2 * i] = HEX_DIGITS[v >>> 4];
			hexChars[2 * i + 1] = HEX_DIGITS[v & 0x0F];
		}
		
		try {
			return new String(hexChars, "UTF-8");
		} catch (UnsupportedEncodingException x) {
			throw new IllegalStateException(x);
		}
	}
}
