/*
 * Appends a field's visible annotations to that field's own digest buffer and flushes the buffer
 * when the field visit ends.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.AnnotationVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.FieldVisitor;

import java.io.DataOutputStream;
import java.io.IOException;

final class FieldDigestVisitor extends FieldVisitor {
	private final DataOutputStream stream;

	public FieldDigestVisitor(DataOutputStream stream) {
		super(458752);
		this.stream = stream;
	}

	@Override
	public final AnnotationVisitor visitAnnotation(String desc, boolean visible) {
		// Invisible annotations are skipped by returning null. A visible one writes its
		// descriptor, and AnnotationWriter then writes its values into the same buffer.
		if (!visible) {
			return null;
		} else {
			try {
				if (desc != null) {
					this.stream.writeUTF(desc);
				}

				return new AnnotationWriter(this.stream);
			} catch (IOException ex) {
				throw new IllegalStateException(ex);
			}
		}
	}

	@Override
	public final void visitEnd() {
		try {
			this.stream.flush();
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
