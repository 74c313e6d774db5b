/*
 * Encodes bytes in a Base64 layout over a 64-symbol alphabet ending in '.' and '-', with no '='
 * padding. The static block precomputes tables so that each output character takes one array read.
 * Single-byte tables give the first and last characters of a group, and 65536-entry tables indexed
 * by two adjacent bytes give the middle two.
 */
package com.welbezo.bugtale.agent.telemetry.keys;

public class Base64Encoder {

	private static final char[] leadChars = new char[256];
	private static final char[] leadPadChars = new char[256];
	private static final char[] tailPadChars = new char[256];
	private static final char[] tailChars = new char[256];
	
	private static final char[] midChars1 = new char[65536];
	private static final char[] midChars2 = new char[65536]; 

	static {
		String seq = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.-";

		char[] translatedChars = seq.toCharArray();
		
		// 63, used as a mask that keeps six bits.
		int max = translatedChars.length - 1;
		
		byte[] byte1f_l = new byte[256];
		byte[] byte1f_h = new byte[256];
		byte[] byte2f_l = new byte[256];
		byte[] byte2f_h = new byte[256];

		for (int i = 0; i < 256; i++) {
			byte1f_l[i] = (byte) ( (i & 0x03)       << 4);
			byte1f_h[i] = (byte) ( (i >>  4) & 0x0F     );

			byte2f_l[i] = (byte) ( (i & 0x0F)       << 2);
			byte2f_h[i] = (byte) ( (i >>  6) & 0x03     );

			leadChars[i] = translatedChars[ (i >> 2) & max];
			leadPadChars[i] = translatedChars[byte1f_l[i]];
			tailPadChars[i] = translatedChars[byte2f_l[i]];
			tailChars[i] = translatedChars[i & max];
		}
		
		for (int i1 = 0; i1 < 256; i1++)
		{
			for (int i2 = 0; i2 < 256; i2++)
			{
				// The index (i1 << 8) + i2 matches the (byte1 << 8) | byte2 lookups in encode;
				// midChars1 joins the low two bits of i1 with the high four bits of i2.
				midChars1[(i1 << 8) + i2] = translatedChars[byte1f_l[i1] | byte1f_h[i2]];
				midChars2[(i1 << 8) + i2] = translatedChars[byte2f_l[i1] | byte2f_h[i2]];
			}
		}
	}

	/**
	 * Base 64 encoding for byte array.
	 */
	public static String encode(byte[] byteBuffer, int packetSize) {
		// Sized for the longest output: packetSize 4 gives 16 / 3 + 1 = 6 slots, which is exactly
		// the 4 + 2 characters written.
		char[] charBuffer = new char[((packetSize << 2) / 3) + 1];

		int charIndex = 0;
		int stringIndex = 0;

		while (stringIndex < (packetSize - 2)) {
			int byte1 = byteBuffer[stringIndex++] & 0xFF;
			int byte2 = byteBuffer[stringIndex++]& 0xFF;
			int byte3 = byteBuffer[stringIndex++]& 0xFF;

			charBuffer[charIndex++] = leadChars[byte1];
			charBuffer[charIndex++] = midChars1[(byte1 << 8) | byte2];
			charBuffer[charIndex++] = midChars2[(byte2 << 8) | byte3];
			charBuffer[charIndex++] = tailChars[byte3];
		}

		// One leftover byte yields two characters and two yield three; packetSize 5 encodes one
		// group as 4 characters and then 3 more, 7 in all.
		if ((stringIndex + 1) == packetSize) {
			int byte1 = byteBuffer[stringIndex] & 0xFF;

			charBuffer[charIndex++] = leadChars[byte1];
			charBuffer[charIndex++] = leadPadChars[byte1];
		} else if ((stringIndex + 2) == packetSize) {
			int byte1 = byteBuffer[stringIndex++]& 0xFF;
			int byte2 = byteBuffer[stringIndex] & 0xFF;

			charBuffer[charIndex++] = leadChars[byte1];
			charBuffer[charIndex++] = midChars1[(byte1 << 8) | byte2];

			charBuffer[charIndex++] = tailPadChars[byte2];
		}

		String packet = new String(charBuffer, 0, charIndex);

		return packet;
	}
}
