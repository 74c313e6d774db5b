/*
 * Serializes a field's runtime-visible annotations into a shared DataOutputStream: each annotation
 * descriptor is written with writeUTF, and its values go to an AnnotationDigestWriter on the same
 * stream, so all bytes land in one sequence; visitEnd flushes the stream.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.AnnotationVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.FieldVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.io.DataOutputStream;
import java.io.IOException;

final class FieldAnnotationWriter extends FieldVisitor {

    private final DataOutputStream outputStream;

    public FieldAnnotationWriter(final DataOutputStream output) {
        super(Opcodes.ASM7);

        this.outputStream = output;
    }

    @Override
    public final AnnotationVisitor visitAnnotation(final String desc,
            final boolean visible) {
        // Returning null tells ASM not to visit this annotation's values, so class-retention
        // annotations add no bytes at all.
        if (visible == false)
            return null;

        try {
            if (desc != null)
                outputStream.writeUTF(desc);

            return new AnnotationDigestWriter(outputStream);
        } catch (IOException e) {
            // Visitor methods cannot declare checked exceptions, so stream failures surface
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final void visitEnd() {
        try {
            outputStream.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
