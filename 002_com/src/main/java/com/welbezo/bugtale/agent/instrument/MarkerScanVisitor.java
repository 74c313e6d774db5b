package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.tvm.IM;
import com.welbezo.bugtale.agent.a.tvm.f.v2.CHM4RK3R;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.HashSet;

/**
 * {@link MethodVisitor} that scans a method body for static calls into {@link CHM4RK3R}.
 *
 * <p>When at least one such call is found, the method's name and descriptor are added
 * to {@code hitlessMethods} at the end of the method.</p>
 *
 * <p>This visitor does not emit any bytecode of its own.</p>
 */
public final class MarkerScanVisitor extends MethodVisitor {

    private final HashSet hitlessMethods;

    private final String methodKey;

    private boolean markerFound;

    public MarkerScanVisitor(MethodVisitor mv, HashSet hitlessMethods, String methodKey, IM msi) {
        super(Opcodes.ASM9, mv);
        this.hitlessMethods = hitlessMethods;
        this.methodKey = methodKey;
        this.markerFound = false;
    }

    @Override
    public final void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        if (!markerFound && opcode == 0xb8 /*INVOKESTATIC*/
                && isMarkerOwner(owner)) {
            markerFound = true;
        }
        super.visitMethodInsn(opcode, owner, name, desc, itf);
    }

    private static boolean isMarkerOwner(String owner) {
        return owner.compareTo(CHM4RK3R.INTERNAL_NAME) == 0;
    }

    @Override
    public final void visitEnd() {
        super.visitEnd();
        if (markerFound) {
            this.hitlessMethods.add(this.methodKey);
        }
    }
}
