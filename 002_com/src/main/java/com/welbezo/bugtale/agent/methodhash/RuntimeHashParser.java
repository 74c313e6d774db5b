package com.welbezo.bugtale.agent.methodhash;

import com.welbezo.bugtale.agent.IOUtil;
import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.instrument.MethodMatchingVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * RuntimeHashParser - Parses class bytecode to find the original instruction index
 * and the method hashes described by a MethodHashRequest.
 *
 * Uses the class bytes carried by the request; if none are given, the class file
 * is read from the class's resources.
 */
public class RuntimeHashParser {

    public static final int MLPU_INVALID_METHOD_HASH = -1;
    public static final int MLPU_INVALID_INSTRUCTION_INDEX = -1;

    /**
     * Parses the hashes from the method on the given class using the provided parameters.
     *
     * @param request Encapsulated parameters for the parser
     * @return ParseResult containing found hashes and index
     */
    public static ParseResult parseMethodHashes(MethodHashRequest request) {

        ParseResult rr = new ParseResult();

        try {
            if (request.isCollectMethodHashes()) {
                rr.methodsHashes = new ArrayList();
            } else {
                rr.methodsHashes = null;
            }
            rr.originalInsnIndex = MLPU_INVALID_INSTRUCTION_INDEX;

            byte[] classBytes = loadClassBytes(request);
            if (classBytes == null) {
                return rr;
            }

            // Pack parameters into arrays
            request.getPrimaryHash().packParams();
            if (request.getSecondaryHash() != null) {
                request.getSecondaryHash().packParams();
            }
            if (request.getTertiaryHash() != null) {
                request.getTertiaryHash().packParams();
            }

            // Run the parser
            ClassReader cr = new ClassReader(classBytes);

            MethodMatchingVisitor cv = new MethodMatchingVisitor(
                request.getMethodName(),
                request.getDescriptor(),
                request.getPrimaryHash(),
                request.getSecondaryHash(),
                request.getInsnIndex(),
                request.getTertiaryHash(),
                request.isCollectMethodHashes(),
                rr
            );

            cr.accept(cv, 0);

        } catch (Throwable t) {
            LoggerUtil.error("RLC (RT Parser): parsing failed: " + t);
            rr.methodsHashes = new ArrayList();
            rr.originalInsnIndex = MLPU_INVALID_INSTRUCTION_INDEX;
        }

        LoggerUtil.info("RLC (RT Parser): The found original index is: " + rr.originalInsnIndex);
        return rr;
    }

    // --- Helpers ---

    private static byte[] loadClassBytes(MethodHashRequest request) {
        InputStream is = null;
        try {
            // Use the bytes passed with the request when present
            byte[] bytes = request.getClassBytes();
            if (bytes != null && bytes.length > 0) {
                return bytes;
            }

            // Otherwise read the class file from the class's resources
            LoggerUtil.warn("RLC (RT Parser): No class bytes received from agent.");
            Class clazz = request.getClazz();
            String internalName = getInternalClassName(clazz);
            is = clazz.getResourceAsStream("/" + internalName + ".class");
            if (is == null) {
                return null;
            }
            return inputStreamToByteArray(is);

        } catch (Exception e) {
            LoggerUtil.error("RLC (RT Parser): Error getting class bytes: " + e.getMessage());
            return null;
        } finally {
            IOUtil.closeQuietly(is);
        }
    }

    private static String getInternalClassName(Class clazz) {
        if (clazz == null) {
            throw new IllegalArgumentException("Clazz must not be null");
        }
        String className = clazz.getName();
        if (className == null) {
            throw new IllegalArgumentException("Class name must not be null");
        }
        return className.replace('.', '/');
    }

    private static byte[] inputStreamToByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = is.read(buf, 0, buf.length)) != -1) {
            baos.write(buf, 0, n);
        }
        return baos.toByteArray();
    }

}
