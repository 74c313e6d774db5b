/*
 * Small string helpers for joining, replacing every occurrence of a substring, and converting
 * between null and empty strings.
 */
package com.welbezo.bugtale.agent;

public class StringUtil {
	public static final String EMPTY = "";

	public static String join(CharSequence cs, String[] strings) {
		// An empty array gives ""; null elements are appended as "null".
		if (strings.length == 0) {
			return EMPTY;
		}

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < strings.length; i++) {
			if (i != 0) {
				sb.append(cs);
			}

			sb.append(strings[i]);
		}

		return sb.toString();
	}

	public static String replace(String src, String from, String to) {
		String result = src;

		while (true) {
			int loc = result.indexOf(from);

			if (loc == -1)
				break;

			// Rescans from the start after each replacement, so "a.b.c" with "." replaced by "/"
			// becomes "a/b/c".
			result = result.substring(0, loc) + to + result.substring(loc + from.length());
		}

		return result;
	}

	public static String safeString(String value) {
		return value != null ? value : EMPTY;
	}

	public static String emptyAsNull(String value) {
		return value == null || value.isEmpty() ? null : value;
	}

	public static boolean endsWith(String value, char ch) {
		// Requires a non-empty value; an empty one makes charAt throw.
		if (value.charAt(value.length() - 1) == ch) {
			return true;
		}

		return false;
	}
}
