package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.config.tvm.IC;
import com.welbezo.bugtale.agent.config.tvm.IM;
import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Second-pass {@link ClassVisitor} that instruments each frame-tracked method.
 *
 * <p>This visitor operates on the bytes produced by the first pass ({@code FrameClassAdapter}).
 * For every method it looks up the {@link StackSlotState} in {@link #frameMap}:</p>
 * <ul>
 *   <li>If there is no frame, or the frame is invalid, the method is wrapped in a
 *       {@link FrameSwapMethodVisitor} when it is in {@link #hitlessMethods},
 *       and passed through unchanged otherwise.</li>
 *   <li>Otherwise the frame's locals table is registered and a
 *       {@link FrameEmittingMethodVisitor} instruments the method.</li>
 * </ul>
 *
 * @see FrameEmittingMethodVisitor
 * @see FrameSwapMethodVisitor
 */
public final class FrameApplyingClassVisitor extends ClassVisitor {

    private final boolean verbose;

    private final HashMap frameMap;

    private final HashSet hitlessMethods;

    private final HashMap messageLog;

    private final IC methodResolver;

    private String className;

    private String superName;

    public FrameApplyingClassVisitor(ClassVisitor cv, HashMap frameMap, HashSet hitlessMethods,
                                     boolean verbose, HashMap messageLog, IC methodResolver) {
        super(Opcodes.ASM9, cv);
        this.frameMap = frameMap;
        this.hitlessMethods = hitlessMethods;
        this.verbose = verbose;
        this.messageLog = messageLog;
        this.methodResolver = methodResolver;
    }

    @Override
    public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        this.className = name;
        this.superName = superName;
    }

    /**
     * For each visited method, looks up the {@link StackSlotState} in the frame map.
     * Methods without a frame entry are noted in the message log, if any.
     *
     * @param access     method access flags
     * @param name       method name
     * @param desc       method descriptor
     * @param signature  generic signature (may be {@code null})
     * @param exceptions thrown checked exceptions (may be {@code null})
     * @return the method visitor to use for rewriting the method body
     */
    @Override
    public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        String string = StackSlotState.keyOf(name, desc);
        StackSlotState stackSlotState = (StackSlotState) this.frameMap.get(string);
        MethodVisitor methodVisitor = super.visitMethod(access, name, desc, signature, exceptions);
        IM msi = this.methodResolver.getMethod(name, desc);
        if (this.verbose) {
            LoggerUtil.info("LV: Method Frames: (" + this.className + "." + name + desc + ")");
        }
        if (stackSlotState == null) {
            if (messageLog != null) {
                String methodKey = StackSlotState.keyOf(name, desc);
                String log = (String) messageLog.get(methodKey);
                if (log == null) {
                    log = "";
                }
                log += "in-filter but w/o frame ";
                messageLog.put(methodKey, log);
            }

            String methodKey = name + desc;
            if (hitlessMethods.contains(methodKey)) {
                return new FrameSwapMethodVisitor(methodVisitor, access, this.className, name, desc, this.superName,
                        this.verbose, msi);
            }
            return methodVisitor;
        }
        if (!stackSlotState.isValid()) {

            String methodKey = name + desc;
            if (hitlessMethods.contains(methodKey)) {
                return new FrameSwapMethodVisitor(methodVisitor, access, this.className, name, desc, this.superName,
                        this.verbose, msi);
            }
            return methodVisitor;
        }
        stackSlotState.getTracker().registerTable(stackSlotState.getId(), stackSlotState.getSize(), stackSlotState.getDiscardOffset());

        if (TT.c.lAS) {
            LoggerUtil.info("Method: " + this.className + "." + name + desc + " " + stackSlotState);
        }

        FrameEmittingMethodVisitor fmv = new FrameEmittingMethodVisitor(methodVisitor, stackSlotState,
                name, this.superName, this.verbose, this.messageLog, msi);
        return fmv;

    }

}
