/*
 * Class pass that sets instrumented once any method shows the feature selected by type, as
 * detected by InstrumentFilterMethodVisitor; read the flag after the class has been visited.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public final class InstrumentFilterVisitor extends ClassVisitor
{
    private final int				type;
    public boolean	instrumented;
    
    public InstrumentFilterVisitor(final int type)
    {
        super(Opcodes.ASM7);

        this.type = type;
        this.instrumented = false;
    }

    @Override
    public final MethodVisitor visitMethod(	final int access,
										final String paramString1,
										final String paramString2,
										final String paramString3,
										final String[] paramArrayOfString)
    {
        // Once the flag is set, the base visitor with no delegate returns null, so later methods
        // are skipped.
        if (instrumented)
        {
            return super.visitMethod(access, paramString1, paramString2, paramString3, paramArrayOfString);
        }
        return new InstrumentFilterMethodVisitor(this, type);
    }
}
