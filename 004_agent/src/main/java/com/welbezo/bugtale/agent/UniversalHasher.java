/*
 * Hashes a string through a native method, returning INVALID_HASH (0) when the native library
 * isn't linked or the call throws an Exception.
 */
package com.welbezo.bugtale.agent;

public class UniversalHasher
{
	public static final long INVALID_HASH = 0L;

	public static long hash(String url)
	{
		try
		{
			long result = jniHash(url);

			return result;
		}
		catch (UnsatisfiedLinkError e)
		{
		}
		catch (Exception ignored)
		{
		}

		return INVALID_HASH;
	}

	private static native long jniHash(String paramString);
}
