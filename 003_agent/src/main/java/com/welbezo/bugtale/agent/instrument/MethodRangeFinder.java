/*
 * Class pass that locates one method by exact name and descriptor and runs FinallyRangeVisitor
 * over it. The method's catch-all handler ranges are collected in the public ranges list. Read
 * ranges after the class has been visited; it stays empty if no method matches.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.ArrayList;

public final class MethodRangeFinder extends ClassVisitor
{
    private final String		methodName;
    private final String		descriptor;
    private final boolean		trackOffsets;
    public final ArrayList<Integer>	ranges;

    public MethodRangeFinder(final String methodName,
    						 final String descriptor,
    						 final boolean trackOffsets)
    {
        super(Opcodes.ASM7);
        
        this.methodName = methodName;
        this.descriptor = descriptor;
        this.ranges = new ArrayList<Integer>();
        this.trackOffsets = trackOffsets;
    }

    @Override
    public final MethodVisitor visitMethod(final int paramInt,
    								 final String paramString1,
    								 final String paramString2,
    								 final String paramString3,
    								 final String[] paramArrayOfString)
    {
        if (paramString1.equals(this.methodName) && paramString2.equals(this.descriptor))
        {
            return new FinallyRangeVisitor(this.ranges, this.trackOffsets);
        }
        // Returning null makes ASM skip the code of every other method.
        return null;
    }
}
