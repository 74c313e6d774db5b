/*
 * Computes MD5 digests of strings, encoded as UTF-8, and of byte arrays, using one MessageDigest
 * shared by the whole class. Both methods are synchronized on the class because that digest holds
 * state between update and digest. reset clears any leftover input before each use.
 */
package app.attach;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Hasher {

	private static final MessageDigest digest = Md5Hasher
			.createDigest();

	private static MessageDigest createDigest() {

		try {

			return MessageDigest
					.getInstance("MD5");

		} catch (NoSuchAlgorithmException e) {

			throw new IllegalStateException(e);
		}
	}

	public static synchronized byte[] hashString(
			String string) {

		try {

			return hashBytes(string
					.getBytes("UTF-8"));

		} catch (UnsupportedEncodingException e) {

			throw new IllegalStateException(e);
		}
	}

	public static synchronized byte[] hashBytes(
			byte[] bytes) {

		digest.reset();

		digest.update(bytes);

		return digest.digest();
	}
}
