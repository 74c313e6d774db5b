/*
 * Reads the start of class-file bytes and, if the first four bytes, read big-endian, equal a fixed
 * header constant, packs the major version into the high 16 bits and the minor into the low 16.
 * shouldGenerateFrames is true from major 50 up, and shouldDiscardLocals is its negation.
 */
package com.welbezo.bugtale.agent;

public class ClassVersion
{
	private int version;
	
	public ClassVersion(byte[] classBytes)
	{
		int header = ((classBytes[0] & 255) << 24) | ((classBytes[1] & 255) << 16) | ((classBytes[2] & 255) << 8) | (classBytes[3] & 255);
		int minor = readUnsignedShort(classBytes, 4);
		int major = readUnsignedShort(classBytes, 6);
		
		// Major 52, minor 0 packs to 3407872; an unmatched header stores -1, which
		// getReadableVersion shows as "-1.65535".
		this.version = (header == -889275714) ? (major << 16) | minor : -1;
	}
	
	public int getVersion()
	{
		return this.version;
	}
	
	public String getReadableVersion()
	{
		int major = this.version >> 16;
		int minor = this.version & 65535;
		String version = major + "." + minor;
		return version;
	}
	
	public boolean shouldGenerateFrames()
	{
		// From Java 6 and above
		return this.version >= 50 << 16;
	}
	
	public boolean shouldDiscardLocals()
	{
		return !shouldGenerateFrames();
	}
	
	private static int readUnsignedShort(byte[] array, int i)
	{
        return ((array[i] & 255) << 8) | (array[(i + 1)] & 255);
    }

}
