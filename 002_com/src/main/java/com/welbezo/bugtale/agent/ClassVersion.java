/*
 * Packs a class file's major and minor version into one int, with the major in the high 16 bits
 * and the minor in the low 16, and answers questions about that value; -1 marks bytes that lack
 * the class-file magic.
 */
package com.welbezo.bugtale.agent;

public class ClassVersion {
	private int version;

	public ClassVersion(int version) {
		this.version = version;
	}

	public ClassVersion(byte[] classBytes) {
		version = parseVersion(classBytes);
	}

	public int getVersion() {
		return version;
	}

	public int getMajorVersion() {
		return version >> 16;
	}

	public String getReadableVersion() {
		// For major 52 and minor 0, the packed value is 3407872 and this returns "52.0".
		return (version >> 16) + "." + (version & (1 << 16) - 1);
	}
	
	// Class files of major version 50 (Java 6) and newer
	public boolean shouldGenerateFrames() {
		return version >= (50 << 16);
	}
	
	public boolean shouldDiscardLocals() {
		// Exact complement of shouldGenerateFrames: true only below major 50.
		return version < (50 << 16);
	}

	private static int parseVersion(byte[] classBytes) {
		int magic = readInt(classBytes, 0);
		// Bytes 4-5 hold the minor version and bytes 6-7 the major version, both big-endian.
		short minorVersion = readShort(classBytes, 4);
		short majorVersion = readShort(classBytes, 6);
		
		if (magic != 0xCAFEBABE) {
			// Invalid class magic
			return -1;
		}
		else if (majorVersion < 57 || minorVersion != -1) {
			return (majorVersion << 16 | minorVersion);
		}
		else {
			// Minor version 0xFFFF on major 57 and above: keep only the major version
			return (majorVersion << 16);
		}
	}

	private static short readShort(byte[] bytes, int index) {
		return (short) (((bytes[index] & 0xFF) << 8) | (bytes[index + 1] & 0xFF));
	}

	private static int readInt(byte[] bytes, int index) {
		return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
	}
}
