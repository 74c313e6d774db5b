/*
 * Instruments one class in two passes. As a ClassVisitor it first writes the class into its own
 * ClassWriter, wrapping each method that has code so that static calls to CHM4RK3R are noticed and
 * StandardFrame objects are built for traced methods. At visitEnd it runs InstrumentEngine over
 * the written bytes and replays the result through FrameApplyingClassVisitor into the delegate.
 * The wrappedMethods map and hookedMethods set are shared between both passes, so visit must come
 * before any visitMethod, and all methods must be visited before visitEnd.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.ClassVersion;
import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.config.tvm.IC;
import com.welbezo.bugtale.agent.tracing.ClassTransformer;
import com.welbezo.bugtale.agent.a.tvm.f.v2.F;
import com.welbezo.bugtale.agent.tracing.tvm.M;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public final class ClassTransformer2 extends ClassVisitor {

    private final ClassVisitor delegate;
    /**
     * Handed to every DualFrameMethodVisitor created in visitMethod and later to
     * FrameApplyingClassVisitor in visitEnd, so both passes see the same map.
     */
    private final HashMap wrappedMethods;
    private final int runtimeId;
    /**
     * Filled by StaticCallDetector with keys of method name plus descriptor, e.g. "run()V", and
     * read in the second pass.
     */
    private final HashSet hookedMethods;    // Methods containing a static call to CHM4RK3R
    private final ClassVersion classVersion;
    private final boolean verifyOutput;
    private final boolean selectiveMode;
    private final HashSet methodFilter;
    private final boolean matchAllMethods; // true if all methods should be traced
    private final int classFlags;
    private String className;
    private int classAccess;
    private final IC methodResolver;

    public ClassTransformer2  (final ClassVisitor delegate, final int runtimeId,
                              final ClassVersion classVersion,
                              final boolean verifyOutput,
                              final boolean selectiveMode,
                              final String[] traceMethods,
                              final int classFlags) {

        // Output goes to a private ClassWriter rather than the delegate; flag 0 means neither
        // frames nor max sizes are computed here, and the delegate only sees the class once
        // visitEnd re-reads it.
        super(Opcodes.ASM7, new ClassWriter(0));

        this.delegate =     delegate;
        wrappedMethods =    new HashMap();
        this.runtimeId =    runtimeId;
        hookedMethods =     new HashSet();
        this.classVersion = classVersion;
        this.verifyOutput = verifyOutput;
        this.selectiveMode = selectiveMode;

        // Populate method filter
        methodFilter = new HashSet();
        // traceMethods must not be null; entries are bare method names matched without a
        // descriptor, so one entry selects every overload of that name.
        Collections.addAll(methodFilter, traceMethods);

        // "*" uses the method filter to match all methods
        matchAllMethods = (traceMethods.length == 1 && traceMethods[0].equals("*"));

        this.classFlags = classFlags;
        methodResolver = new IC(classVersion);
    }

    //+ -----------------------------------------------------------------------
    // TRANSFORMER
    //+ -----------------------------------------------------------------------
    @Override
    public final void visit (int version, final int access, final String name, final String signature, final String superName, final String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);

        // Store the current class name
        className = name;
        // Both values must be set before any visitMethod call, which uses them in the frame-id key
        // and in each StandardFrame.
        classAccess = access;
    }

    @Override
    public final MethodVisitor visitMethod (final int access, final String name, final String desc, final String signature, final String[] exceptions) {

        // Every path below returns this visitor or a chain of visitors that ends in it.
        final MethodVisitor visitor = super.visitMethod(access, name, desc, signature, exceptions);
        final String methodKey = name + desc;
        StandardFrame flowFrame = null;
        StandardFrame fallbackFrame = null;

        // Check for static calls to CHM4RK3R. Every method containing such call
        // must be reported
        final StaticCallDetector scd = new StaticCallDetector(visitor, hookedMethods, methodKey);

        // Exclude native and abstract methods
        if ((access & (Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT)) != 0) {
            // Native and abstract methods have no code, so they bypass even the detector built
            // above and are never added to hookedMethods.
            return visitor;
        }

        // Get the frame ID
        final long frameId;
        // The lookup key joins class, method and descriptor, e.g. class "a/B", method "run",
        // descriptor "()V" gives "a/B.run()V"; which lookup is called depends on the
        // enableNullCheck setting.
        if (ClassTransformer.CONFIG.enableNullCheck) {
            frameId = F.gFI(runtimeId, className + "." + name + desc);
        } else {
            frameId = M.getFrameIndex(runtimeId, className + "." + name + desc);
        }

        if (ClassTransformer.CONFIG.verboseInfo)
            LoggerUtil.info("V-INST: gFI (rtsup):  frameId = " + frameId + ", method = " + className + ";" + methodKey);

        // We don't have a frame for the method so it is not instrumented
        if (frameId == -1) {
            // Still wrapped in the detector, so a method with no frame can be reported in
            // hookedMethods even though it gets no StandardFrame.
            return scd;
        }

        // Whether the method is explicitly selected by the method filter
        boolean addLambdaFlowId = matchAllMethods || methodFilter.contains(name);

        // Outside selective mode both frames are built, differing only in the eighth argument, and
        // both go to DualFrameMethodVisitor; in selective mode fallbackFrame stays null.
        if (!selectiveMode) {
            flowFrame = new StandardFrame(access, className, name, desc, (int) frameId, classVersion, classAccess, false, false, addLambdaFlowId);
            fallbackFrame = new StandardFrame(access, className, name, desc, (int) frameId, classVersion, classAccess, true, false, addLambdaFlowId);
        }
        else {
            // In selective mode only methods that ClassLoaderExclusions reports as exempt get a
            // frame that is not invalidated, built with the ninth argument true; all others get a
            // frame that is invalidated right after creation.
            if (ClassLoaderExclusions.isExempt(className, name, desc)) {
                flowFrame = new StandardFrame(access, className, name, desc, (int) frameId, classVersion, classAccess, false, true, addLambdaFlowId);
            }
            else {
                flowFrame = new StandardFrame(access, className, name, desc, (int) frameId, classVersion, classAccess, false, false, addLambdaFlowId);
                flowFrame.invalidate();
            }
        }

        // The long frameId was cast to int for each StandardFrame; the result of
        // methodResolver.getMethod for this name and descriptor is passed along as well.
        return new DualFrameMethodVisitor(scd, wrappedMethods, flowFrame, fallbackFrame, null, methodResolver.getMethod(name, desc));
    }

    @Override
    public final void visitEnd () {

        super.visitEnd();

        // Perform the tracing instrumentation on the class
        final byte[] newClass = InstrumentEngine.instrument(((ClassWriter) cv).toByteArray(), ClassTransformer.CONFIG.debugMode, runtimeId, className, classFlags, classVersion);
        // The instrumented class is read again and passed on to the delegate
        final ClassReader cr = new ClassReader(newClass);

        // Frames in the re-read class are skipped only when skipInstrumentedMethods is set and
        // classVersion does not require frames to be generated; otherwise they are read and passed
        // on.
        cr.accept((new FrameApplyingClassVisitor (delegate, wrappedMethods, hookedMethods, verifyOutput, null, methodResolver)),
                (ClassTransformer.CONFIG.skipInstrumentedMethods && !classVersion.shouldGenerateFrames()) ? ClassReader.SKIP_FRAMES : 0);
    }
}
