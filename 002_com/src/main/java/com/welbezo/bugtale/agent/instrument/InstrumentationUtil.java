package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Supporting utility class. Provides method (static) to instrument a java Class.
 *
 */
public final class InstrumentationUtil {
	public static ConcurrentHashMap registry = new ConcurrentHashMap();
	private static RecordingClassGenerator provider;
	
	static {
		new ConcurrentHashMap<>();
		provider = new DispatchStubGenerator();
	}
	
	private static final int bucketOf(int id) {
		return id/4096;
	}
	
	public static final int slotOf(int id) {
		return id%4096;
	}
	
	public static final int pack(int bucket, int slot) {
		return (bucket<<12) + slot;
	}
	
	public static final String implClassName(int id) {
		final int bucket = bucketOf(id);
		final String instName = TT.c.lM? "LmInst$" : "Inst2$";
		final String className = TT.c.pP + '/' + "f" + '/' + instName + bucket;
		if (provider.ensureRecordingClass(bucket)) {
			return className;
		}
		return null;
	}
	
	// Append field to class, used as a boolean flag used to determine if instrumentation should occur (in generated methods)
	public static void addInstrumentedField(ClassVisitor cv) {
		cv.visitField(Opcodes.ACC_PRIVATE + Opcodes.ACC_STATIC + Opcodes.ACC_SYNTHETIC, "$$_OO_instrumented", "Z", null, 0);
	}
	
	public static final void emitInstrumentedCall(MethodVisitor mv, int index, String owner, String implClass) {
        Label originalBranch = new Label();

		// if ($$_OO_instrumented) { f.aI(implClass.instance()); }
		mv.visitFieldInsn(Opcodes.GETSTATIC, owner, "$$_OO_instrumented", "Z");
		mv.visitJumpInsn(Opcodes.IFEQ, originalBranch);
		mv.visitVarInsn(Opcodes.ALOAD, index);
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, implClass, "instance", "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/I;", false); 
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/welbezo/bugtale/agent/a/tvm/f/v2/F", "aI", "(Lcom/welbezo/bugtale/agent/a/tvm/f/v2/I;)V", false);
		mv.visitLabel(originalBranch);
	}
}
