/*
 * Serialises annotation values into a shared DataOutputStream as a stable sequence of strings for
 * a class digest. Each element name is written when present. Plain values then add their runtime
 * class name and a text form. Nested annotations and arrays get a new writer on the same stream,
 * so their contents land inline right after their header, in visit order. Any IOException surfaces
 * as IllegalStateException.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.AnnotationVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

final class AnnotationDigestWriter extends AnnotationVisitor {

    private final DataOutputStream out;

    public AnnotationDigestWriter(DataOutputStream out) {
        super(458752);
        this.out = out;
    }

    @Override
    public final void visit(final String name, final Object value) {
        try {
            if (name != null) {
                out.writeUTF(name);
            }
            // A null value contributes only its name.
            if (value == null) {
                return;
            }
            // The class name goes first, so equal text from different types, such as Integer 1 and
            // Long 1, still digests differently.
            out.writeUTF(value.getClass().getName());
            if (value instanceof Byte || value instanceof Boolean || value instanceof Character || value instanceof Short || value instanceof Integer || value instanceof Long || value instanceof Float || value instanceof Double || value instanceof String) {
                out.writeUTF(value.toString());
            } else if (value instanceof byte[]) {
                out.writeUTF(Arrays.toString((byte[])value));
            } else if (value instanceof boolean[]) {
                out.writeUTF(Arrays.toString((boolean[])value));
            } else if (value instanceof char[]) {
                out.writeUTF(Arrays.toString((char[])value));
            } else if (value instanceof short[]) {
                out.writeUTF(Arrays.toString((short[])value));
            } else if (value instanceof int[]) {
                out.writeUTF(Arrays.toString((int[])value));
            } else if (value instanceof long[]) {
                out.writeUTF(Arrays.toString((long[])value));
            } else if (value instanceof float[]) {
                out.writeUTF(Arrays.toString((float[])value));
            } else if (value instanceof double[]) {
                out.writeUTF(Arrays.toString((double[])value));
            } else if (value instanceof Type) {
                out.writeUTF(((Type)value).getDescriptor());
            }
        }
        catch (IOException e) {
            // writeUTF also lands here, through UTFDataFormatException, when a string's encoded
            // form exceeds 65535 bytes.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final void visitEnum(final String name, final String enumType, final String value) {
        try {
            if (name != null) {
                out.writeUTF(name);
            }
            if (enumType != null) {
                out.writeUTF(enumType);
            }
            if (value != null) {
                out.writeUTF(value);
            }
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final AnnotationVisitor visitAnnotation(final String name, final String type) {
        try {
            if (name != null) {
                out.writeUTF(name);
            }
            if (type != null) {
                out.writeUTF(type);
            }
            // The child writes into the same stream directly after this header.
            return new AnnotationDigestWriter(out);
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final AnnotationVisitor visitArray(final String name) {
        try {
            if (name != null) {
                out.writeUTF(name);
            }
            return new AnnotationDigestWriter(out);
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
