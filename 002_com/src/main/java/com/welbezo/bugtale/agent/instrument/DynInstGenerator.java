/*
 * Generates small classes under the DynInst$ prefix, one per index, each with one static method
 * that increments a ReqInvStats counter. ensureDynInst skips names already in the shared
 * generatedClasses map. Otherwise it writes the class straight to its final name through the
 * inherited generateClassFile, which calls the addFields override here for the members.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class DynInstGenerator extends RecordingClassGenerator
{
    /**
     * Despite its name, fieldCount reaches addCounterMethod as the counter number.
     */
    public final boolean ensureDynInst(final int clsIdx, final int fieldCount) {
        final String classFileName = this.getNamePrefix() + clsIdx;
        if (RecordingClassGenerator.generatedClasses.containsKey(classFileName)) {
            return true;
        }
        return this.generateClassFile(TT.c.bC, classFileName, "", fieldCount);
    }
    
    @Override
    protected final void addFields(final ClassVisitor classWriter, final int fieldCount) {
        addConstructor(classWriter);
        addCounterMethod(classWriter, fieldCount);
    }
    
    @Override
    public final String getNamePrefix() {
        return TT.c.pP + "/f/DynInst$";
    }
    
    /**
     * The field getters return null and zero because the overridden addFields never asks for them.
     */
    @Override
    public final String getFieldName() {
        return null;
    }
    
    @Override
    public final String getFieldDesc() {
        return null;
    }
    
    @Override
    public final int getFieldCount() {
        return 0;
    }
    
    private static void addConstructor(final ClassVisitor classWriter) {
        // Access 4098 is private and synthetic; maxs are given by hand because generation uses
        // ClassWriter(0).
        final MethodVisitor mv = classWriter.visitMethod(4098, "<init>", "()V", null, null);
        mv.visitCode();
        mv.visitVarInsn(25, 0);
        mv.visitMethodInsn(183, "java/lang/Object", "<init>", "()V", false);
        mv.visitInsn(177);
        mv.visitMaxs(1, 1);
        mv.visitEnd();
    }
    
    // Emits a static method that increments the matching ReqInvStats counter
    private static void addCounterMethod(final ClassVisitor classWriter, final int invCount) {
        // 4105 makes mE public, static and synthetic. Example: invCount 7 gives GETSTATIC rSC7,
        // ICONST_1, IADD, PUTSTATIC rSC7, so the stack depth is two and there are no locals.
        final MethodVisitor mv = classWriter.visitMethod(4105, "mE", "()V", null, null);
        mv.visitCode();
        final String fieldName = new StringBuilder().append("rSC").append(invCount).toString();
        mv.visitFieldInsn(178, "com/welbezo/bugtale/agent/stats/ReqInvStats", fieldName, "I");
        mv.visitInsn(4);
        mv.visitInsn(96);
        mv.visitFieldInsn(179, "com/welbezo/bugtale/agent/stats/ReqInvStats", fieldName, "I");
        mv.visitInsn(177);
        mv.visitMaxs(2, 0);
        mv.visitEnd();
    }
}
