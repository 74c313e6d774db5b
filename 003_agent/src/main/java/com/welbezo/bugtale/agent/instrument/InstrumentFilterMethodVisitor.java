/*
 * Per-method scanner that marks the owning InstrumentFilterVisitor when a method shows the feature
 * chosen by type: 0 for a parameter annotation, 1 for an invokedynamic instruction. It only ever
 * sets the flag, so one hit marks the whole class.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.AnnotationVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Handle;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public final class InstrumentFilterMethodVisitor extends MethodVisitor
{
    private final InstrumentFilterVisitor	ihcv;
    private final int						type;

    public InstrumentFilterMethodVisitor(final InstrumentFilterVisitor ihcv, final int type)
    {
        super(Opcodes.ASM7);
        this.ihcv = ihcv;
        this.type = type;
    }

    @Override
    public final AnnotationVisitor visitParameterAnnotation(final int paramInt_,
    												  final String paramString,
    												  final boolean paramBoolean)
    {
        if (this.type == 0)
        {
            this.ihcv.instrumented = true;
        }
        // With no delegate visitor, super returns null, so the annotation's contents are not
        // visited.
        return super.visitParameterAnnotation(paramInt_, paramString, paramBoolean);
    }

    @Override
    public final void visitInvokeDynamicInsn(final String paramString,
    								   final String paramString1,
    								   final Handle paramHandle,
    								   final Object... paramArgs)
    {
        if (type == 1)
        {
            ihcv.instrumented = true;
        }
        super.visitInvokeDynamicInsn(paramString, paramString1, paramHandle, paramArgs);
    }

}
