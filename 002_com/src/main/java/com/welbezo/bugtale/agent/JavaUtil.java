/*
 * Converts class names between dotted and slash-separated forms and derives simple and package
 * names. It also checks a file's first four bytes against a ZIP header, reads a class's own name
 * from its constant pool, and classifies resource names by their lowercase extension.
 */
package com.welbezo.bugtale.agent;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class JavaUtil {
	public static final String CLASS_FILE_EXT = ".class";
	public static final String JAR_FILE_EXT = ".jar";
	public static final String WAR_FILE_EXT = ".war";
	public static final String EAR_FILE_EXT = ".ear";
	public static final String RAR_FILE_EXT = ".rar";

	private static final byte[] ZIP_HEADER = { 0x50, 0x4B, 0x03, 0x04 };
	public static final char DELIM_INTERNAL_CHAR = '/';

	public static String toInternalClassName(String name) {
		return StringUtil.replace(name, ".", "/");
	}

	public static String toQualifiedClassName(String name) {
		return StringUtil.replace(name, "/", ".");
	}

	public static String toSimpleClassName(String name) {
		String qualifiedName = toQualifiedClassName(name);
		// Accepts either form: "com/a/B" and "com.a.B" both give "B". A name without separators is
		// returned unchanged.
		int lastDot = qualifiedName.lastIndexOf(".");

		if (lastDot >= 0) {
			return qualifiedName.substring(lastDot + 1);
		}

		return name;
	}

	public static String toPackageName(String name) {
		String className = name;

		int lastDotLoc = className.lastIndexOf(DELIM_INTERNAL_CHAR);
		// Expects the slash form: "com/a/B" gives "com/a", and a name with no slash gives an empty
		// string.
		lastDotLoc = Math.max(0, lastDotLoc);

		return className.substring(0, lastDotLoc);
	}

	public static boolean hasJarSignature(File file) {
		if (file.isFile() && file.canRead()) {
			// A file shorter than four bytes cannot hold the header, so it is rejected without
			// being opened.
			if (file.length() < 4) {
				return false;
			}

			InputStream inStream = null;

			// Any I/O failure yields false, and the stream is closed in finally on every path.
			try {
				inStream = new FileInputStream(file);

				byte[] buffer = new byte[4];
				int result = IOUtil.read(inStream, buffer);

				if (result != 4) {
					return false;
				}

				for (int i = 0; i < 4; i++) {
					if (buffer[i] != ZIP_HEADER[i]) {
						return false;
					}
				}

				return true;
			} catch (IOException x) {
				return false;
			} finally {
				IOUtil.closeQuietly(inStream);
			}
		}

		return false;
	}

	public static String readClassName(File classFile) {
		String className = null;
		InputStream in = null;

		try {
			in = new FileInputStream(classFile);
			// Returns null when the file cannot be opened or read.
			className = readClassName(in);
		} catch (IOException x) {
			// IGNORE - This method returns null
		} finally {
			IOUtil.closeQuietly(in);
		}

		return className;
	}

	public static String readClassName(InputStream classInStream) {
		try {
			// Walks the class file in order: 8 bytes of magic and versions, the constant pool, the
			// access flags, then the this_class index. The stream is left open for the caller to
			// close.
			DataInputStream dataInStream = new DataInputStream(
					classInStream);

			// magic and version
			dataInStream.readLong();
			int constantPoolCount = dataInStream.readShort() & 0xFFFF;
			// The pool count is one more than the number of entries, and pool indices start at 1.
			// Slot i therefore holds pool entry i+1, which is why the lookups below subtract 1.
			int[] constantClassRefs = new int[constantPoolCount - 1];
			String[] constantStringVals = new String[constantPoolCount - 1];

			for (int i = 0; i < constantStringVals.length; i++) {
				int tag = dataInStream.read();

				// Only Class entries (their name index) and Utf8 entries (their text, which
				// readUTF reads with the same 2-byte length prefix) are kept; other tags are
				// skipped by their fixed size.
				if (tag == 7) {
					int nameIndex = dataInStream.readShort() & 0xFFFF;
					constantClassRefs[i] = nameIndex;
				} else if (tag == 1) {
					constantStringVals[i] = dataInStream.readUTF();
				} else if (tag == 5 || tag == 6) {
					// long/double needs two slots
					dataInStream.readLong();
					i++;
				} else if (tag == 8 || tag == 16) {
					// String/MethodType
					dataInStream.readShort();
				} else if (tag == 15) {
					// MethodHandle
					dataInStream.read();
					dataInStream.readShort();
				} else if (tag == 17 || tag == 18) {
					// Dynamic / InvokeDynamic
					dataInStream.readShort();
					dataInStream.readShort();
				} else if (tag == 19 || tag == 20) {
					// Module/Package
					dataInStream.readShort();
				} else {
					// The remaining tags carry a 4-byte payload: integer, float, field and method
					// references, and name-and-type.
					dataInStream.readInt();
				}
			}

			// access flags
			dataInStream.readShort();
			int thisClassConstant = dataInStream.readShort() & 0xFFFF;
			// Resolves this_class to its Class entry and then to the Utf8 name, giving for example
			// "com/a/B" in slash form.
			int thisClassNameConstant = constantClassRefs[thisClassConstant - 1];

			String className = constantStringVals[thisClassNameConstant - 1];
			return className;
		} catch (IOException x) {
		}

		return null;
	}

	public static boolean isClassResourceName(String resourceName) {
		String ext = extractResourceExtension(resourceName);

		if (ext == null)
			return false;

		return ext.equals(CLASS_FILE_EXT);
	}

	public static boolean isJarResourceName(String resourceName) {
		String ext = extractResourceExtension(resourceName);

		if (ext == null)
			return false;

		if (!ext.equals(JAR_FILE_EXT) && !ext.equals(WAR_FILE_EXT)
				&& !ext.equals(EAR_FILE_EXT) && !ext.equals(RAR_FILE_EXT))
			return false;

		return true;
	}

	public static String extractResourceExtension(String resourceName) {
		int lastDot = resourceName.lastIndexOf('.');

		if (lastDot == -1)
			return null;

		// Keeps the dot and lowercases the result, so "Lib.JAR" gives ".jar"; a name without a dot
		// gives null.
		String ext = resourceName.substring(lastDot).toLowerCase();
		return ext;
	}
}
