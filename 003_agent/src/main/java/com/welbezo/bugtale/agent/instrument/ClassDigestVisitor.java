/*
 * Feeds a MessageDigest with a class's structure, so that reordering fields, methods, interfaces
 * or thrown exceptions yields the same digest. The header and class-level visible annotations go
 * straight into the digest stream as they are visited. Each field and method is serialized into
 * its own buffer by FieldDigestVisitor or MethodDigestVisitor. visitEnd then writes those buffers
 * in sorted key order, so no member data reaches the digest until it is called.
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
import java.util.Iterator;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public final class ClassDigestVisitor extends ClassVisitor {
	/**
	 * Wraps the digest through DigestSink, and everything written here is hashed in write order.
	 */
	private final DataOutputStream digestStream;
	// Field and method data keyed by kind, name and descriptor, so the digest does not depend on member order.
	private final SortedMap entries;

	public ClassDigestVisitor(MessageDigest digest) {
		super(458752);
		this.digestStream = new DataOutputStream(new DigestSink(digest));
		this.entries = new TreeMap();
	}

	@Override
	public final void visit(int version, int access, String name, String signature, String superName,
			String[] interfaces) {
		try {
			this.digestStream.writeInt(version);
			// Keeps only the low 16 bits, which hold the class-file access flags, and drops any
			// higher bits ASM adds.
			this.digestStream.writeInt(access & '\uffff');
			this.digestStream.writeUTF(name);
			// An absent signature or superclass writes nothing, not a placeholder.
			if (signature != null) {
				this.digestStream.writeUTF(signature);
			}

			if (superName != null) {
				this.digestStream.writeUTF(superName);
			}

			if (interfaces != null) {
				// Sorting makes interface order irrelevant: declared as B, A or as A, B, both
				// write A then B.
				SortedSet ifaces = new TreeSet();
				String[] names = interfaces;
				int count = interfaces.length;

				for (int index = 0; index < count; ++index) {
					String iface = names[index];
					ifaces.add(iface);
				}

				Iterator iterator = ifaces.iterator();

				while (iterator.hasNext()) {
					String aface = (String) iterator.next();
					this.digestStream.writeUTF(aface);
				}
			}

		} catch (IOException ex) {
			// writeUTF fails on strings over 65535 encoded bytes, and any IOException is rethrown
			// as an unchecked IllegalStateException.
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public final AnnotationVisitor visitAnnotation(String desc, boolean visible) {
		// Returning null makes ASM skip an invisible annotation's contents. A visible one writes
		// its descriptor, then AnnotationWriter writes its values.
		if (!visible) {
			return null;
		} else {
			try {
				if (desc != null) {
					this.digestStream.writeUTF(desc);
				}

				return new AnnotationWriter(this.digestStream);
			} catch (IOException ex) {
				throw new IllegalStateException(ex);
			}
		}
	}

	@Override
	public final FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
		try {
			ByteArrayOutputStream e = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(e);
			dos.writeInt(access & '\uffff');
			dos.writeUTF(name);
			dos.writeUTF(descriptor);
			if (signature != null) {
				dos.writeUTF(signature);
			}

			// The prefix keeps fields and methods apart, and since F sorts before M, every field
			// buffer is written ahead of every method buffer. A second put with the same key
			// replaces the earlier buffer.
			this.entries.put("F_" + name + descriptor, e);
			return new FieldDigestVisitor(dos);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public final MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
			String[] exceptions) {
		try {
			ByteArrayOutputStream e = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(e);
			dos.writeInt(access & '\uffff');
			dos.writeUTF(name);
			dos.writeUTF(descriptor);
			if (signature != null) {
				dos.writeUTF(signature);
			}

			if (exceptions != null) {
				// Declared exceptions are sorted the same way as interfaces before being written.
				SortedSet iterator = new TreeSet();
				String[] names = exceptions;
				int count = exceptions.length;

				for (int index = 0; index < count; ++index) {
					String aface = names[index];
					iterator.add(aface);
				}

				Iterator iterator1 = iterator.iterator();

				while (iterator1.hasNext()) {
					String aface1 = (String) iterator1.next();
					dos.writeUTF(aface1);
				}
			}

			this.entries.put("M_" + name + descriptor, e);
			return new MethodDigestVisitor(dos);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public final void visitEnd() {
		try {
			Iterator e = this.entries.values().iterator();

			// Values come out in TreeMap key order, for example F_countI, then M_<init>()V, then
			// M_run()V.
			while (e.hasNext()) {
				ByteArrayOutputStream baos = (ByteArrayOutputStream) e.next();
				baos.flush();
				baos.close();
				byte[] b = baos.toByteArray();
				this.digestStream.write(b);
			}

			// Flushing pushes any bytes still held by the wrapper into the digest.
			this.digestStream.flush();
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
