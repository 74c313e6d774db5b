/*
 * Appends a 64-bit key to the data, lowest byte first, and encodes the result with Base64Encoder.
 */
package com.welbezo.bugtale.agent.telemetry.keys;

import java.util.Arrays;

public class TokenEncoder {
	
	public static String encodeKey(byte[] data, long key) {		
		// Zero-padded 29-byte copy of which only the first data.length + 8 bytes are encoded; 21
		// data bytes give 29 bytes and 39 characters.
		byte[] temp = Arrays.copyOf(data, 29);
		
		int index = data.length;
		
		int rightShift = 0;
		
		// append the key after the data, lowest byte first
		for (int i = 0; i < 8; i++) {
			byte current = (byte)(key >>> rightShift);
			temp[index++] = current;
			rightShift += 8;
		}
				
		String token = Base64Encoder.encode(temp, index);
					
		return token;
	}
}
