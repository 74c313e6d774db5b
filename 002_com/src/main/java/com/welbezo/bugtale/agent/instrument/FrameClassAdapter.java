/*
 * Writes each class into a private writer in a first pass and fills two shared collections along
 * the way. Every concrete method is wrapped in a MarkerScanVisitor, which adds it to
 * hitlessMethods if it contains a marker call. A method that also has a frame id gets a
 * DualFrameMethodVisitor, which fills frameMap. visitEnd then transforms the written bytes and
 * reads them again through a FrameApplyingClassVisitor into the delegate. That second pass reads
 * frameMap and hitlessMethods, so it runs only after every method has been visited.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.ClassVersion;
import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.config.tvm.IC;
import com.welbezo.bugtale.agent.config.tvm.IM;
import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

/**
 * First-pass {@link ClassVisitor} that writes the class into a private {@link ClassWriter}
 * and attaches a {@link DualFrameMethodVisitor} to each method that has a frame id.
 *
 * <p>In {@link #visitEnd()} the written bytes are post-processed by
 * {@link Instrumenter#transform} and replayed through a {@link FrameApplyingClassVisitor}
 * into the delegate.</p>
 *
 * <p>Abstract and native methods are passed through untouched.
 * Methods whose name is in the filter list (or every method for {@code "*"}) get hitless frames.</p>
 *
 * @see DualFrameMethodVisitor
 * @see FrameApplyingClassVisitor
 */
public final class FrameClassAdapter extends ClassVisitor {

    private final HashSet filterNames;

    private final boolean filterAll;

    private final ClassVisitor delegate;

    private final HashMap frameMap;

    private final ClassVersion classVersion;

    private final boolean verbose;

    private final boolean validateFrames;

    private final int sessionId;

    private final HashSet hitlessMethods;

    private final int classFlags;

    private final HashMap messageLog;

    private final IC methodResolver;

    private String className;

    private int classAccess;

    public FrameClassAdapter(ClassVisitor delegate, int sessionId, ClassVersion classVersion,
                             boolean verbose, boolean validateFrames, String[] names,
                             int classFlags, HashMap messageLog, IC methodResolver) {
        // Flag 0 makes the writer compute neither max values nor frames, so the bytes keep what
        // the wrapped visitors write; visitEnd casts cv back to this writer.
        super(Opcodes.ASM9, new ClassWriter(0));

        this.delegate = delegate;
        this.frameMap = new HashMap();
        this.sessionId = sessionId;
        this.hitlessMethods = new HashSet();
        this.classVersion = classVersion;
        this.verbose = verbose;
        this.validateFrames = validateFrames;
        this.filterNames = new HashSet();
        // Because names is used directly here and below, a null array fails at construction.
        Collections.addAll(this.filterNames, names);
        // filterAll holds only for exactly one name equal to "*"; a "*" among other names is
        // matched literally against method names.
        this.filterAll = names.length == 1 && names[0].equals("*");
        this.classFlags = classFlags;
        this.messageLog = messageLog;
        this.methodResolver = methodResolver;
    }

    @Override
    public final void visit(int version, int access, String className, String str2, String str3, String[] arrstring) {
        super.visit(version, access, className, str2, str3, arrstring);
        this.className = className;
        this.classAccess = access;
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        StandardFrame standardFrame2;
        StackSlotState standardFrame;
        // The writer's visitor is taken first, so every method, abstract and native ones included,
        // reaches the first-pass bytes.
        MethodVisitor methodVisitor = super.visitMethod(access, name, desc, signature, exceptions);
        String string = name + desc;
        IM msi = this.methodResolver.getMethod(name, desc);
        // The key is name plus descriptor with no separator, the same form
        // FrameApplyingClassVisitor looks up in hitlessMethods.
        MethodVisitor methodVisitor2 = new MarkerScanVisitor(methodVisitor, this.hitlessMethods, string, msi);
        // Abstract and native methods get the bare writer visitor, so they are never scanned or
        // added to hitlessMethods.
        if ((access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) {
            return methodVisitor;
        }
        long l = this.frameIdOf(name, desc);
        if (TT.c.vI) {
            LoggerUtil.info("V-INST: gFI (rtsup):  frameId = " + l + ", method = " + this.className + ";" + string);
        }
        // A method without a frame id is still scanned, so the second pass can wrap it in
        // FrameSwapMethodVisitor if a marker was found.
        if (l == -1L) {
            return methodVisitor2;
        }
        //check for hitless methods and mark them
        boolean bl =  this.filterAll || this.filterNames.contains(name);
        if (TT.c.vI && bl) {
            LoggerUtil.info("Marking frame as hitless: frameId = " + l + ", method = " + this.className + ";" + string);
        }
        // Four outcomes: with TT.c.lM set, one LiteFrame; without validation, a pair of
        // StandardFrames differing only in the eighth argument; with validation, a loader method
        // gets one frame with the ninth argument true and is logged; otherwise one frame that is
        // invalidated at once. In the first and last two cases the second frame is null. The frame
        // id is narrowed to int.
        if (TT.c.lM) {
            standardFrame = new LiteFrame(access, this.className, name, desc, (int) l, this.classVersion, this.classAccess);
            standardFrame2 = null;
        } else if (!this.validateFrames) {
            standardFrame = new StandardFrame(
                    access, this.className, name, desc, (int) l, this.classVersion, this.classAccess, false, false, bl);
            standardFrame2 = new StandardFrame(
                    access, this.className, name, desc, (int) l, this.classVersion, this.classAccess, true, false, bl);
        } else if (LoaderSignatures.isLoaderMethod(this.className, name, desc)) {
            standardFrame = new StandardFrame(
                    access, this.className, name, desc, (int) l, this.classVersion, this.classAccess, false, true, bl);
            standardFrame2 = null;
            LoggerUtil.info("Invalid frame: " + this.className + "." + name + desc);
        } else {
            standardFrame = new StandardFrame(
                    access, this.className, name, desc, (int) l, this.classVersion, this.classAccess, false, false, bl);
            standardFrame.invalidate();
            standardFrame2 = null;
        }
        return new DualFrameMethodVisitor(methodVisitor2, this.frameMap, standardFrame, standardFrame2,
                this.messageLog, msi);
    }

    /**
     * Look up the frame ID for the given method; -1 means the method has none.
     */
    private long frameIdOf(String methodName, String descriptor) {
        // The lookup key joins class and method with a dot but puts no separator before the
        // descriptor, e.g. a/B.run()V.
        return TT.tvmOperations.getFrameId(this.sessionId, this.className + "." + methodName + descriptor);
    }

    @Override
    public final void visitEnd() {
        // super.visitEnd must run first so the writer has ended the class before its bytes are
        // taken.
        super.visitEnd();
        ClassWriter classWriter = (ClassWriter) this.cv;
        byte[] byArray = classWriter.toByteArray();
        byArray = Instrumenter.transform(byArray, TT.c.dbgM, this.sessionId, this.className, this.classFlags, this.classVersion, this.methodResolver);
        // Read flag 4 is ClassReader.SKIP_FRAMES: when the class version should not get frames,
        // existing frames are dropped on reading; otherwise flag 0 keeps them.
        new ClassReader(byArray).accept(new FrameApplyingClassVisitor(this.delegate, this.frameMap, this.hitlessMethods, this.verbose, this.messageLog, this.methodResolver), (!this.classVersion.shouldGenerateFrames() ? 4 : 0));
    }
}
