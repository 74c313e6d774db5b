/*
 * Builds file paths under a root folder and creates any missing parent directories, so that a
 * later write to the file can succeed.
 */
package com.welbezo.bugtale.agent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class FileUtil {
	public static FileOutputStream openClassFileForWrite(String rootFolder, String internalClassName)
			throws FileNotFoundException {
		// An internal name "a/b/C" under root "/out" becomes /out/a/b/C.class.
		return openFileForWrite(rootFolder, new File(rootFolder, internalClassName + JavaUtil.CLASS_FILE_EXT));
	}

	public static FileOutputStream openFileForWrite(String rootFolder, File file) throws FileNotFoundException {
		File parentDir = file.getParentFile();

		// FileOutputStream fails with FileNotFoundException when the directory is missing, and a
		// failed mkdirs surfaces the same way.
		if (!parentDir.exists()) {
			parentDir.mkdirs();
		}

		return new FileOutputStream(file);
	}

	public static File ensureExistingPathToClass(String rootFolder, String internalClassName) {
		File file = new File(rootFolder, internalClassName + JavaUtil.CLASS_FILE_EXT);
		File parentDir = file.getParentFile();

		if (!parentDir.exists()) {
			parentDir.mkdirs();
		}

		return file;
	}
}
