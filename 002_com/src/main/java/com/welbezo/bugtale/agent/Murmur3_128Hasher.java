/*
 * Computes the 128-bit MurmurHash3 x64 hash and exposes only the first 64-bit half through hash.
 * An instance holds the running state h1 and h2, the processed length, and a small buffer. absorb
 * feeds bytes in, processBlock mixes each 16-byte block, and finish hashes the leftover tail and
 * finalizes in digest. Each instance is created, fed once and finished within hash.
 */
package com.welbezo.bugtale.agent;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Murmur3_128Hasher {
	public static final int NATIVE_SEED = 21122112;

	public static long hash(int seed, String data) {
		byte[] bytes;

		try {
			// getBytes encodes characters outside US-ASCII as '?', so such strings can hash alike.
			bytes = data.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			// This should not happen
			return 0;
		}

		Murmur3_128Hasher result = new Murmur3_128Hasher(seed).absorb(bytes);
		long hash = result.finish()[0];
		return hash;
	}

	/**
	 * Holds one 16-byte block plus up to 7 more bytes. Between calls its position stays at 15 or
	 * less.
	 */
	private final ByteBuffer buffer = ByteBuffer.allocate(23).order(ByteOrder.LITTLE_ENDIAN);
	private long h1;
	private long h2;
	private int length;

	private Murmur3_128Hasher(int hashSeed) {
		h1 = hashSeed;
		h2 = hashSeed;
		length = 0;
	}

	private Murmur3_128Hasher absorb(byte[] bytes) {
		ByteBuffer input = ByteBuffer.wrap(bytes, 0, bytes.length).order(ByteOrder.LITTLE_ENDIAN);

		// Everything fits into the buffer.
		if (input.remaining() <= buffer.remaining()) {
			buffer.put(input);
			flushIfLow();
			return this;
		}

		// Fill up the block and process it.
		int paddingNeeded = 16 - buffer.position();
		for (int i = 0; i < paddingNeeded; i++) {
			buffer.put(input.get());
		}
		drainBuffer();
		// Process the rest of the blocks.
		while (input.remaining() >= 16) {
			processBlock(input);
		}

		// Add the remaining stuff to the buffer.
		buffer.put(input);
		return this;
	}

	private long[] finish() {
		// Process any complete blocks left in the buffer.
		drainBuffer();

		// Hash the remaining tail bytes.
		buffer.flip();
		if (buffer.remaining() > 0) {
			processTail(buffer);
			buffer.position(buffer.limit());
		}

		// Finalize into the two 64-bit halves.
		return digest();
	}

	private void processBlock(ByteBuffer input) {
		// Reads two little-endian longs from the current position, which advances by 16 bytes.
		long k1 = input.getLong();
		long k2 = input.getLong();
		mix(k1, k2);
		length += 16;
	}

	/**
	 * Masking stops sign extension when a byte of 0x80 or more is shifted into a long.
	 */
	private static int toUnsigned(byte i) {
		return i & 0xFF;
	}

	private void mix(long k1, long k2) {
		h1 ^= mixK1(k1);
		h1 = Long.rotateLeft(h1, 27); // ROTL64(h1,27);
		h1 += h2; // h1 = h1 + h2;
		h1 = (h1 * 5) + 0x52dce729; // h1 = h1*5+0x52dce729;

		h2 ^= mixK2(k2); // h2 ^= mixK2(k2)
		h2 = Long.rotateLeft(h2, 31); // ROTL64(h2,31);
		h2 += h1; // h2 = h2 + h1;
		h2 = (h2 * 5) + 0x38495ab5; // h2 = h2*5+0x38495ab5;
	}

	private void processTail(ByteBuffer buffer) {
		long k1 = 0;
		long k2 = 0;

		length += buffer.remaining();

		// The cases fall through on purpose to gather every tail byte. Bytes 8-14 go into k2 and
		// bytes 0-7 into k1; when eight or more remain, bytes 0-7 are read as one little-endian
		// long.
		switch (buffer.remaining()) {
			case 15:
				k2 ^= (long) toUnsigned(buffer.get(14)) << 48;
			case 14:
				k2 ^= (long) toUnsigned(buffer.get(13)) << 40;
			case 13:
				k2 ^= (long) toUnsigned(buffer.get(12)) << 32;
			case 12:
				k2 ^= (long) toUnsigned(buffer.get(11)) << 24;
			case 11:
				k2 ^= (long) toUnsigned(buffer.get(10)) << 16;
			case 10:
				k2 ^= (long) toUnsigned(buffer.get(9)) << 8;
			case 9:
				k2 ^= (long) toUnsigned(buffer.get(8));
			case 8:
				k1 ^= buffer.getLong();
				break;
			case 7:
				k1 ^= (long) toUnsigned(buffer.get(6)) << 48;
			case 6:
				k1 ^= (long) toUnsigned(buffer.get(5)) << 40;
			case 5:
				k1 ^= (long) toUnsigned(buffer.get(4)) << 32;
			case 4:
				k1 ^= (long) toUnsigned(buffer.get(3)) << 24;
			case 3:
				k1 ^= (long) toUnsigned(buffer.get(2)) << 16;
			case 2:
				k1 ^= (long) toUnsigned(buffer.get(1)) << 8;
			case 1:
				k1 ^= toUnsigned(buffer.get(0));
				break;
			default:
				throw new AssertionError("Should never get here.");
		}

		h1 ^= mixK1(k1);
		h2 ^= mixK2(k2);
	}

	private long[] digest() {
		// Mixing in the total byte count keeps inputs that differ only by trailing zero bytes
		// apart.
		h1 ^= length;
		h2 ^= length;

		h1 += h2;
		h2 += h1;

		h1 = fmix64(h1);
		h2 = fmix64(h2);

		h1 += h2;
		h2 += h1;

		return new long[] { h1, h2 };
	}

	// Finalization mix - force all bits of a hash block to avalanche
	private static long fmix64(long k) {
		k ^= k >>> 33;
		k *= 0xff51afd7ed558ccdL;
		k ^= k >>> 33;
		k *= 0xc4ceb9fe1a85ec53L;
		k ^= k >>> 33;
		return k;
	}

	private static long mixK1(long k1) {
		k1 *= 0x87c37b91114253d5L;
		k1 = Long.rotateLeft(k1, 31);
		k1 *= 0x4cf5ad432745937fL;
		return k1;
	}

	private static long mixK2(long k2) {
		k2 *= 0x4cf5ad432745937fL;
		k2 = Long.rotateLeft(k2, 33);
		k2 *= 0x87c37b91114253d5L;
		return k2;
	}

	private void drainBuffer() {
		// Switches to read mode and mixes every whole block; compact then moves the leftover bytes
		// to the front and returns the buffer to write mode.
		buffer.flip();
		while (buffer.remaining() >= 16) {
			processBlock(buffer);
		}
		buffer.compact();
	}

	private void flushIfLow() {
		// Fewer than 8 free bytes means at least 16 are buffered, so at least one whole block can
		// be drained.
		if (buffer.remaining() < 8) {
			drainBuffer();
		}
	}
}
