/*
 * Writes a method's annotations and instruction stream into that method's digest buffer. Most
 * instructions contribute their opcode and operands. Jump targets, switch targets and the opcodes
 * of LDC, IINC and MULTIANEWARRAY are not written. Calls not overridden here fall to the base
 * MethodVisitor, which has no delegate and adds nothing; these include labels, line numbers, local
 * variable tables, try-catch blocks and invokedynamic. The digest therefore follows instruction
 * content, not debug data or code positions.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.AnnotationVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.io.DataOutputStream;
import java.io.IOException;

final class MethodDigestVisitor extends MethodVisitor {
	private final DataOutputStream stream;

	public MethodDigestVisitor(DataOutputStream stream) {
		super(458752);
		this.stream = stream;
	}

	@Override
	public final AnnotationVisitor visitAnnotationDefault() {
		return new AnnotationWriter(this.stream);
	}

	@Override
	public final AnnotationVisitor visitAnnotation(String desc, boolean visible) {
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
	public final AnnotationVisitor visitParameterAnnotation(int parameter, String desc, boolean visible) {
		if (!visible) {
			return null;
		} else {
			try {
				// The parameter index goes first, so the same annotation on parameter 0 and on
				// parameter 1 produces different bytes.
				this.stream.writeInt(parameter);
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
	public final void visitInsn(int opcode) {
		// NOP instructions do not contribute to the digest
		if (opcode != 0) {
			try {
				this.stream.writeInt(opcode);
			} catch (IOException ex) {
				throw new IllegalStateException(ex);
			}
		}
	}

	@Override
	public final void visitIntInsn(int opcode, int operand) {
		try {
			this.stream.writeInt(opcode);
			this.stream.writeInt(operand);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public final void visitVarInsn(int opcode, int var) {
		try {
			this.stream.writeInt(opcode);
			this.stream.writeInt(var);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public final void visitTypeInsn(int opcode, String type) {
		try {
			this.stream.writeInt(opcode);
			this.stream.writeUTF(type);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public final void visitFieldInsn(int opcode, String owner, String name, String desc) {
		try {
			this.stream.writeInt(opcode);
			this.stream.writeUTF(owner);
			this.stream.writeUTF(name);
			this.stream.writeUTF(desc);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public final void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
		try {
			// The interface flag is not written; owner, name and descriptor identify the call.
			this.stream.writeInt(opcode);
			this.stream.writeUTF(owner);
			this.stream.writeUTF(name);
			this.stream.writeUTF(desc);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public final void visitJumpInsn(int opcode, Label label) {
		try {
			// Only the opcode is hashed, so where the jump lands does not affect the digest.
			this.stream.writeInt(opcode);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public final void visitLdcInsn(Object value) {
		try {
			// Only the constant's text is written, with no opcode or type tag: an Integer 42
			// writes the text 42.
			this.stream.writeUTF(value.toString());
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public final void visitIincInsn(int var, int increment) {
		try {
			// Only the slot and increment are written, so i++ on slot 3 writes 3 then 1.
			this.stream.writeInt(var);
			this.stream.writeInt(increment);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public final void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
		try {
			// Only the key range is written; with min 0 and max 3, none of the four case targets
			// reach the digest.
			this.stream.writeInt(min);
			this.stream.writeInt(max);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public final void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
		try {
			int[] keyArray = keys;
			int count = keys.length;

			// Each match key is written in order, while the targets and the default label are not.
			for (int index = 0; index < count; ++index) {
				int key = keyArray[index];
				this.stream.writeInt(key);
			}

		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public final void visitMultiANewArrayInsn(String desc, int dims) {
		try {
			this.stream.writeUTF(desc);
			this.stream.writeInt(dims);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public final void visitEnd() {
		try {
			// This flushes the method's buffer, which ClassDigestVisitor.visitEnd later copies
			// into the digest.
			this.stream.flush();
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
