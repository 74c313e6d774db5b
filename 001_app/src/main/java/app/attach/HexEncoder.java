/*
 * Encodes bytes as lowercase hexadecimal text, two characters per byte with the high nibble first;
 * an empty array gives an empty string.
 */
package app.attach;

import java.io.UnsupportedEncodingException;

public final class HexEncoder {

	private static final byte[] HEX_DIGITS = {
			(byte) '0', (byte) '1', (byte) '2',
			(byte) '3', (byte) '4', (byte) '5',
			(byte) '6', (byte) '7', (byte) '8',
			(byte) '9', (byte) 'a', (byte) 'b',
			(byte) 'c', (byte) 'd', (byte) 'e',
			(byte) 'f' };

	public static String toHexString(byte[] data) {

		byte[] out = new byte[2 * data.length];

		for (int i = 0; i < data.length; i++) {

			// Masking undoes sign extension, so byte -1 becomes 255 and encodes as "ff" rather
			// than indexing with a negative value.
			int v = data[i] & 0xff;

			out[2 * i] = HEX_DIGITS[v >>> 4];

			out[2 * i + 1] = HEX_DIGITS[v & 0xf];
		}

		try {

			return new String(out, "UTF-8");

		} catch (UnsupportedEncodingException e) {

			throw new IllegalStateException(e);
		}

	}

}
