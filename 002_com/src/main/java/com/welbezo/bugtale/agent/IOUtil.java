/*
 * Reads until a buffer range is full or the stream ends, and closes resources while ignoring
 * errors.
 */
package com.welbezo.bugtale.agent;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class IOUtil {
	public static int read(InputStream inStream, byte[] buf) throws IOException {
		return read(inStream, buf, 0, buf.length);
	}

	public static int read(InputStream inStream, byte[] buf, int offset, int length)
			throws IOException {
		int remaining = length;

		// A single read may return fewer bytes than asked. For length 4 read as 3 bytes and then
		// 1, the method returns 4; if the stream ends first, it returns the short count.
		while (remaining > 0) {
			int location = length - remaining;
			int result = inStream.read(buf, offset + location, remaining);

			if (result == -1)
				break;

			remaining -= result;
		}

		return length - remaining;
	}
	
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			}
			catch (Exception ignored) {
			}
		}
	}
}
