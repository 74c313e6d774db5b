/*
 * Turns a method's visible annotations, annotation default and instruction stream into bytes on a
 * DataOutputStream, one write per ASM visit, in the order the class reader delivers them. Opcodes
 * and integer operands are written as four-byte ints, and names, descriptors and constants as
 * modified-UTF strings. Labels and jump or switch targets are never written, so only the shape of
 * the instructions reaches the output. Visits not overridden here, such as line numbers, frames,
 * locals and try/catch blocks, fall to the base MethodVisitor, which has no delegate, and so write
 * nothing.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.AnnotationVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.io.DataOutputStream;
import java.io.IOException;

final class MethodDataWriter extends MethodVisitor {

    private final DataOutputStream outputStream;

    public MethodDataWriter(final DataOutputStream output) {
        super(Opcodes.ASM7);

        this.outputStream = output;
    }

    @Override
    public final AnnotationVisitor visitAnnotationDefault() {
        // No marker precedes the default value, so its bytes follow directly after whatever was
        // written before.
        return new AnnotationDigestWriter(outputStream);
    }

    @Override
    public final AnnotationVisitor visitAnnotation(final String desc,
            final boolean visible) {
        if (visible == false)
            return null;

        try {
            if (desc != null)
                outputStream.writeUTF(desc);

            return new AnnotationDigestWriter(outputStream);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final AnnotationVisitor visitParameterAnnotation(
            final int parameter, final String desc, final boolean visible) {
        if (visible == false)
            return null;

        try {
            // The parameter index comes first, so the same annotation on parameter 0 and on
            // parameter 1 gives different bytes.
            outputStream.writeInt(parameter);

            if (desc != null)
                outputStream.writeUTF(desc);

            return new AnnotationDigestWriter(outputStream);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final void visitInsn(final int opcode) {
        // Opcode 0 is NOP, so NOP padding leaves the output unchanged.
        if (opcode == 0)
            return;

        try {
            outputStream.writeInt(opcode);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final void visitIntInsn(final int opcode, final int operand) {
        try {
            outputStream.writeInt(opcode);
            outputStream.writeInt(operand);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final void visitVarInsn(final int opcode, final int var) {
        try {
            outputStream.writeInt(opcode);
            outputStream.writeInt(var);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final void visitTypeInsn(final int opcode, final String type) {
        try {
            outputStream.writeInt(opcode);
            // writeUTF throws UTFDataFormatException, rethrown here as IllegalStateException, if a
            // string encodes to more than 65535 bytes.
            outputStream.writeUTF(type);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final void visitFieldInsn(final int opcode, final String owner,
            final String name, final String desc) {
        try {
            outputStream.writeInt(opcode);
            outputStream.writeUTF(owner);
            outputStream.writeUTF(name);
            outputStream.writeUTF(desc);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final void visitMethodInsn(final int opcode, final String owner,
            final String name, final String desc, final boolean itf) {
        try {
            // The itf flag is not written, so an interface call and a class call with the same
            // owner, name and descriptor give the same bytes.
            outputStream.writeInt(opcode);
            outputStream.writeUTF(owner);
            outputStream.writeUTF(name);
            outputStream.writeUTF(desc);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final void visitJumpInsn(final int opcode, final Label label) {
        try {
            // Only the opcode is written and the target label is dropped, so moving a jump target
            // does not change the bytes.
            outputStream.writeInt(opcode);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final void visitLdcInsn(final Object cst) {
        try {
            // Neither an opcode nor a type tag is written, only the constant's toString text; for
            // an ASM Type constant that text is its descriptor.
            outputStream.writeUTF(cst.toString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final void visitIincInsn(final int var, final int increment) {
        try {
            // IINC writes no opcode, only the slot and the increment: for example, adding 2 to
            // slot 3 writes 3 and then 2.
            outputStream.writeInt(var);
            outputStream.writeInt(increment);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final void visitTableSwitchInsn(final int min, final int max,
            final Label dflt, final Label... labels) {
        try {
            // Only the key range is written; the default label and the case labels are dropped.
            outputStream.writeInt(min);
            outputStream.writeInt(max);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final void visitLookupSwitchInsn(final Label dflt, final int[] keys,
            final Label[] labels) {
        try {
            // Each key is written as an int, with no opcode or count before it, so keys 1, 5 and 9
            // give twelve bytes.
            for (int key : keys) {
                outputStream.writeInt(key);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final void visitMultiANewArrayInsn(final String desc,
            final int numDimensions) {
        try {
            outputStream.writeUTF(desc);
            outputStream.writeInt(numDimensions);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final void visitEnd() {
        try {
            // Flushing at method end pushes this method's bytes to the underlying stream once the
            // whole method has been visited.
            outputStream.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
