/*
 * Second-pass class visitor that forwards everything to its delegate. It wraps in a
 * SentinelFrameAdapter only the methods whose name-plus-descriptor key was recorded as having
 * try/catch blocks, and passes all other methods through untouched. The class and superclass names
 * captured in visit are handed to each adapter, so visit must come before visitMethod.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.HashSet;

public final class FrameRewriteVisitor extends ClassVisitor {

    private final HashSet tryCatchMethods;
    private String className;
    private String superName;
    private final boolean logEnabled;

    public FrameRewriteVisitor(ClassVisitor cv, HashSet methods, boolean logEnabled) {
        super(458752, cv);
        this.tryCatchMethods = methods;
        this.logEnabled = logEnabled;
    }

    @Override
    public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces){
        super.visit(version,access,name,signature,superName,interfaces);
        this.className = name;
        this.superName = superName;
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions){
        MethodVisitor mv;
        if((mv=super.visitMethod(access,name,descriptor,signature,exceptions))==null) return null;
        String methodId=name+descriptor;
        // The key is built exactly as TryCatchMarkerVisitor builds it, the name directly followed
        // by the descriptor, so both sides must stay in step.
        if(tryCatchMethods.contains(methodId)){
            if(logEnabled) LoggerUtil.info(new StringBuilder("SF: Method Frames: (").append(className).append(".").append(name).append(descriptor).append(")").toString());
            return new SentinelFrameAdapter(mv, access, this.className, name, descriptor, this.superName, logEnabled);
        } else return mv;
    }

}
