/*
 * Rewrites one class in two passes. The first pass copies the class into a private ClassWriter,
 * and each method's TryCatchMarkerVisitor records in the shared tryCatchMethods set which methods
 * declare try/catch blocks. At visitEnd the buffered bytes go through
 * ClassInstrumenter.instrumentClass. The result is then read again through FrameRewriteVisitor
 * into next, which relies on the set being complete by then.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.tvm.IC;
import com.welbezo.bugtale.agent.a.tvm.TT;
import com.welbezo.bugtale.agent.ClassVersion;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.HashSet;

public final class FrameRecomputeVisitor extends ClassVisitor {

    private final ClassVisitor next;
    private final HashSet tryCatchMethods;
    private final int computeFlags;
    private String className;
    private final boolean logEnabled;
    private final int frameMode;
    private final ClassVersion classVersion;

    public FrameRecomputeVisitor(ClassVisitor next, int computeFlags, boolean logEnabled, int frameMode, ClassVersion classVersion) {
        // The delegate is a ClassWriter with no compute flags, so nothing reaches next during the
        // first pass; next sees only the instrumented class.
        super(458752, new ClassWriter(0));
        this.tryCatchMethods=new HashSet();
        this.computeFlags = computeFlags;
        this.next = next;
        this.logEnabled = logEnabled;
        this.frameMode = frameMode;
        this.classVersion = classVersion;
    }

    @Override
    public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces){
        super.visit(version,access,name,signature,superName,interfaces);
        this.className=name;
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions){
        MethodVisitor mv;
        if((mv=super.visitMethod(access,name,descriptor,signature,exceptions))==null) return null;
        String methodId=name+descriptor;
        return new TryCatchMarkerVisitor( mv, this.tryCatchMethods, methodId);
    }

    @Override
    public final void visitEnd(){
        super.visitEnd();
        final byte[] bytes=((ClassWriter)this.cv).toByteArray();
        byte[] modified=Instrumenter.transform(bytes, TT.config.debugMode, this.computeFlags, this.className, this.frameMode, this.classVersion, new IC(this.classVersion));
        // Frames are skipped while reading (ClassReader flag 4) only when the sISM setting is on
        // and the class version does not require generated frames.
        new ClassReader(modified).accept(new FrameRewriteVisitor(this.next, this.tryCatchMethods, this.logEnabled), (TT.config.skipInstrumentedMethods && !this.classVersion.shouldGenerateFrames())?4:0);
    }
}
