/*
 * Chooses which method visitor receives each method's bytecode while a class is rewritten. It
 * remembers the class and superclass names from visit. For each method it looks up a
 * MethodFrameInfo by MethodFrameInfo.keyOf(name, desc). It then returns one of three visitors: the
 * downstream visitor unchanged, a SkippedMethodVisitor, or a FrameInjectingMethodVisitor wrapping
 * it. The chosen MethodFrameInfo also gets local slots reserved in its LocalTable before
 * injection.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.exceptiontrack.TransformSettings;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.HashMap;
import java.util.HashSet;

public final class FrameComputingClassVisitor extends ClassVisitor {
    private final boolean debug;
    /**
     * Keyed by MethodFrameInfo.keyOf(name, desc); methods without an entry pass through untouched.
     */
    private final HashMap frameInfos;
    /**
     * Holds plain name + desc strings, consulted only when a frame info is neither invalid nor
     * precomputed.
     */
    private final HashSet skippedMethods;
    /**
     * Filled in visit, which ASM calls before any visitMethod, so both names are ready when method
     * visitors are built.
     */
    private String className;
    private String superName;

    public FrameComputingClassVisitor(ClassVisitor visitor, HashMap infos, HashSet methods, boolean debug) {
        super(458752, visitor);
        this.frameInfos = infos;
        this.skippedMethods = methods;
        this.debug = debug;
    }

    @Override
    public final void visit(int ver, int access, String name, String sig, String superName, String[] ifaces) {
        super.visit(ver, access, name, sig, superName, ifaces);
        this.className = name;
        this.superName = superName;
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exceptions) {
        MethodFrameInfo info = (MethodFrameInfo) this.frameInfos.get(MethodFrameInfo.keyOf(name, desc));
        // The downstream visitor is obtained first, so every branch forwards the method
        // declaration.
        MethodVisitor mv = super.visitMethod(access, name, desc, sig, exceptions);
        if (this.debug) {
            LoggerUtil.info(new StringBuilder("LV: Method Frames: (").append(this.className).append(".").append(name).append(desc).append(")").toString());
        }
        if (info == null) {
            return mv;
        }
        // An invalid frame is only logged; control then falls through to the reservation and
        // injection below.
        if (info.invalid) {
            LoggerUtil.info(new StringBuilder("Invalid frame: ").append(this.className).append(".").append(name).append(desc).toString());
        } else if (!info.precomputed) {
            if (this.skippedMethods.contains(name + desc)) {
                return new SkippedMethodVisitor(mv, access, this.className, name, desc, this.superName, this.debug);
            }
            return mv;
        }
        // One slot for the frame object plus one per extra local, the same locals
        // FrameInjectingMethodVisitor's constructor adds.
        info.locals.reserve(info.id, info.extraLocals.size() + 1);
        if (TransformSettings.settings.logMethods) {
            LoggerUtil.info(new StringBuilder("Method: ").append(this.className).append(".").append(name).append(desc).append(" ").append(info).toString());
        }
        FrameInjectingMethodVisitor frameInjectingMethodVisitor = new FrameInjectingMethodVisitor(mv, info, name, this.superName, this.debug);
        return frameInjectingMethodVisitor;
    }
}
