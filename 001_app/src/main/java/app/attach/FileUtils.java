/*
 * Static file helpers used by the editors and locators: splitting a file name at its last dot,
 * writing a whole string to a file, and reading a whole text file back. Writing reports failure by
 * returning false. Reading throws IllegalArgumentException when the path is not an existing
 * regular file, and IllegalStateException wrapping any error during the read.
 */
package app.attach;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public final class FileUtils {

	/**
	 * readFile appends this after every line it reads, so line endings in the returned text always
	 * follow the running platform, whatever the file used.
	 */
	public final static String LINE_SEPARATOR = System
			.getProperty("line.separator");

	/**
	 * Splits at the last dot only: "app.tar.gz" gives ("app.tar", "gz"), "setenv" gives ("setenv",
	 * ""), and ".conf" gives ("", "conf").
	 */
	public static Pair splitFileName(File file) {

		String checkString = file.getName();

		int extensionPos = checkString
				.lastIndexOf('.');

		if (extensionPos == -1) {

			return Pair.of(checkString, "");

		} else {

			return Pair.of(checkString
					.substring(0, extensionPos),
					checkString
							.substring(extensionPos + 1));
		}
	}

	public static boolean writeFile(
			String content, File file) {

		BufferedWriter writer = null;

		try {

			writer = new BufferedWriter(
					new FileWriter(file));

			writer.write(content);

			return true;

		} catch (Exception e) {

			return false;

		} finally {

			if (writer != null) {

				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static String readFile(File file) {

		if (file.exists() && file.isFile()) {

			StringBuilder sb = new StringBuilder();

			BufferedReader reader = null;

			try {

				reader = new BufferedReader(
						new FileReader(file));

				String line = null;

				// readLine strips each terminator, including a bare last line's missing one, so
				// every line including the last gains exactly one LINE_SEPARATOR.
				while ((line = reader.readLine()) != null) {

					sb.append(line);

					sb.append(FileUtils.LINE_SEPARATOR);
				}

			} catch (Exception e) {

				throw new IllegalStateException(
						"Failed to read file "
								+ file.getAbsolutePath(),
						e);

			} finally {

				if (reader != null) {

					try {
						reader.close();
					} catch (IOException e) {
					}
				}
			}

			return sb.toString();

		} else {

			throw new IllegalArgumentException(
					"File not found - "
							+ file.getAbsolutePath());
		}
	}

}
