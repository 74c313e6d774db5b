/*
 * Wraps one method during the first pass and, if the method declares any try/catch block, adds its
 * name-plus-descriptor key to the set shared with the owning class visitor.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.HashSet;

public final class TryCatchMarkerVisitor extends MethodVisitor {

    private final String methodKey;
    private final HashSet tryCatchMethods;
    private boolean hasTryCatch;

    public TryCatchMarkerVisitor(MethodVisitor mv, HashSet methods, String key) {
        super(458752, mv);
        this.tryCatchMethods = methods;
        this.methodKey = key;
        this.hasTryCatch = false;
    }

    @Override
    public final void visitTryCatchBlock(Label start, Label end, Label handler, String name) {
        super.visitTryCatchBlock(start, end, handler, name);
        this.hasTryCatch = true;
    }

    @Override
    public final void visitMaxs(int maxStack, int maxLocals) {
       // visitMaxs arrives after all of the method's try/catch blocks, so the flag is final here;
       // a method that never reaches visitMaxs is never recorded.
       if(this.hasTryCatch) this.tryCatchMethods.add(this.methodKey);
       super.visitMaxs(maxStack,maxLocals);
    }
}
