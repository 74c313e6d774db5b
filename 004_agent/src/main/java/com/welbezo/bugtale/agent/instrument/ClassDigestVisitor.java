/*
 * Feeds a class's structure into a stream built around the given MessageDigest, so that equal
 * class shapes give equal digests. The header and visible class annotations go straight to that
 * stream. Each field and method is serialised into its own buffer keyed by kind, name and
 * descriptor, and visitEnd appends the buffers in key order. The members are therefore covered
 * only after visitEnd, and their declaration order does not affect the result.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.AnnotationVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.FieldVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public final class ClassDigestVisitor extends ClassVisitor
{
    private final DataOutputStream out;
    // member sections keyed by name so they are digested in a stable order
    private final SortedMap<String, ByteArrayOutputStream> sections;

    public ClassDigestVisitor(final MessageDigest sha1) {
        super(458752);
        out = new DataOutputStream(new DigestOutputStream(sha1));
        sections = new TreeMap<String, ByteArrayOutputStream>();
    }

    @Override
    public final void visit(final int version, final int access, final String name, final String signature, final String superName, final String[] interfaces) {
        try {
            out.writeInt(version);
            // Only the low 16 bits of the access flags are kept, so flag bits above them do not
            // change the digest.
            out.writeInt(access & 0xFFFF);
            out.writeUTF(name);
            if (signature != null) {
                out.writeUTF(signature);
            }
            if (superName != null) {
                out.writeUTF(superName);
            }
            if (interfaces != null) {
                // Sorting the interfaces makes their declared order irrelevant.
                final SortedSet<String> set = new TreeSet<String>();
                for (final String s : interfaces) {
                    set.add(s);
                }
                for (final String s : set) {
                    out.writeUTF(s);
                }
            }
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final AnnotationVisitor visitAnnotation(final String desc, final boolean visible) {
        // Annotations that are not visible at run time are left out of the digest.
        if (!visible) {
            return null;
        }
        try {
            if (desc != null) {
                out.writeUTF(desc);
            }
            // The annotation's values follow its descriptor directly on the main stream, in visit
            // order.
            return new AnnotationDigestWriter(out);
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final FieldVisitor visitField(final int access, final String name, final String desc, final String signature, final Object value) {
        try {
            final ByteArrayOutputStream bout = new ByteArrayOutputStream();
            final DataOutputStream dout = new DataOutputStream(bout);
            dout.writeInt(access & 0xFFFF);
            dout.writeUTF(name);
            dout.writeUTF(desc);
            if (signature != null) {
                dout.writeUTF(signature);
            }
            // The F_ prefix keeps fields apart from methods with the same name and descriptor; a
            // second field with the same key replaces the first buffer.
            sections.put("F_" + name + desc, bout);
            // Field annotations are written into this field's buffer, not the main stream.
            return new FieldAnnotationWriter(dout);
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature, final String[] exceptions) {
        try {
            final ByteArrayOutputStream bout = new ByteArrayOutputStream();
            final DataOutputStream dout = new DataOutputStream(bout);
            dout.writeInt(access & 0xFFFF);
            dout.writeUTF(name);
            dout.writeUTF(desc);
            if (signature != null) {
                dout.writeUTF(signature);
            }
            if (exceptions != null) {
                // Sorted like the interfaces, so the order of the throws clause does not matter.
                final SortedSet<String> set = new TreeSet<String>();
                for (final String s : exceptions) {
                    set.add(s);
                }
                for (final String s : set) {
                    dout.writeUTF(s);
                }
            }
            // Methods visited as b()V then a()V get the keys M_a()V and M_b()V, so a is digested
            // first; every F_ key sorts before every M_ key.
            sections.put("M_" + name + desc, bout);
            // The returned writer gets this method's buffer stream, so whatever it writes is
            // digested together with this method's header.
            return new MethodDataWriter(dout);
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Must run last; members visited after it never reach the digest.
     */
    @Override
    public final void visitEnd() {
        try {
            for (final ByteArrayOutputStream bout : sections.values()) {
                bout.flush();
                bout.close();
                final byte[] data = bout.toByteArray();
                out.write(data);
            }
            // Flushing pushes any bytes still held by the DataOutputStream layers through to the
            // digest stream.
            out.flush();
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
