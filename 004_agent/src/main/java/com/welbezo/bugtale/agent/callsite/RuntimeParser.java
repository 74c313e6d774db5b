/*
 * Resolves the bytes of the class named by a MethodHashSpec and packs the spec's opcode patterns.
 * It then runs MethodMatchingVisitor over the class, and the visitor writes its findings into the
 * ParseResult. Failures are logged instead of thrown, so the caller always gets a result, with
 * index -1 when nothing was found.
 */
package com.welbezo.bugtale.agent.callsite;

import com.welbezo.bugtale.agent.IOUtil;
import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.instrument.MethodMatchingVisitor;
import com.welbezo.bugtale.agent.methodhash.ParseResult;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class RuntimeParser {

	//Value of ParseResult.originalInsnIndex when no instruction was found
	public static final int MLPU_INVALID_INSTRUCTION_INDEX = -1;

	public static final int MLPU_INVALID_METHOD_HASH = -1;

	//Sets an array of hashes to ParseResult.methodsHashes. Can be null if collectHashes==false in the MethodHashSpec
	//Sets one value to ParseResult.originalInsnIndex. Can be MLPU_INVALID_INSTRUCTION_INDEX if something failed.
	public static ParseResult parse(MethodHashSpec spec) {
		ParseResult result = new ParseResult();
		try {
			if (spec.collectHashes) {
				result.methodsHashes = new ArrayList();
			} else {
				result.methodsHashes = null;
			}
			// Preset so that every early return, including the one for missing class bytes,
			// reports -1 unless the visitor later stores a found index.
			result.originalInsnIndex = MLPU_INVALID_INSTRUCTION_INDEX;	// assume the worst
			byte[] classBytes = loadClassBytes(spec);

			if(classBytes == null) {
				// methodsHashes keeps the value set above: an empty list, or null when
				// collectHashes is false.
				return result;
			}

			// Packing must come before the visitor runs, since it reads the array views; unpacked
			// patterns would show empty parameter arrays.
			spec.primaryHash.packParams();
			if (spec.secondaryHash != null) {
				spec.secondaryHash.packParams();
			}

			if (spec.tertiaryHash != null) {
				spec.tertiaryHash.packParams();
			}

			ClassReader reader = new ClassReader(classBytes);

			reader.accept(new MethodMatchingVisitor(spec.methodName, spec.descriptor, spec.primaryHash, spec.secondaryHash,
														spec.targetInsnIndex, spec.tertiaryHash, spec.collectHashes, result), 0);
		}
		catch (Throwable e) {
			LoggerUtil.error("RLC (RT Parser): parsing failed: " + e);
			// After a failure methodsHashes is always an empty list, even when collectHashes was
			// false and it started as null.
			result.methodsHashes = new ArrayList();
			result.originalInsnIndex = MLPU_INVALID_INSTRUCTION_INDEX;
		}

		LoggerUtil.info("RLC (RT Parser): The found original index is: " + result.originalInsnIndex);
		return result;
	}

	private static byte[] loadClassBytes(MethodHashSpec spec) {
		InputStream inputStream = null;
		try {
			// Bytes supplied in the spec win. The .class resource is read only when they are null
			// or empty.
			if (spec.classBytes == null || spec.classBytes.length == 0) {
				LoggerUtil.warn("RLC (RT Parser): No class bytes received from agent.");
				//get it from the class itself
				Class clazz = spec.clazz;
				if (clazz == null) {
					throw new IllegalArgumentException("Clazz must not be null");
				}

				String className = clazz.getName();
				if (className == null) {
					throw new IllegalArgumentException("Class name must not be null");
				}

				// For example, "a.b.C" becomes "/a/b/C.class". The leading slash resolves it from
				// the classpath root, and nested class names keep their '$' as in their class file
				// names.
				String internalClassName = className.replace('.', '/');
				inputStream = clazz.getResourceAsStream("/" + internalClassName + ".class");
				if(inputStream == null) {
					// A missing resource gives null, which parse treats the same as having no
					// bytes.
					return null;
				}
				return inputStreamToByteArray(inputStream);

			}
			return spec.classBytes;
		}
		catch (Exception e) {
			LoggerUtil.error("RLC (RT Parser): Error getting class bytes: " + e.getMessage());
		}
		finally {
			// The stream is closed on every path, including after the bytes have been read and
			// returned.
			IOUtil.closeQuietly(inputStream);
		}

		// Reached only after an exception was caught and logged.
		return null;
	}

	private static byte[] inputStreamToByteArray(InputStream inputStream) throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		byte[] buffer = new byte[16 * 1024];
		int len;
		// Reads until read returns -1. Only len bytes are copied each round, because the last read
		// may fill the buffer only partly.
		while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
			byteArrayOutputStream.write(buffer, 0, len);
		}

		return byteArrayOutputStream.toByteArray();
	}

}
