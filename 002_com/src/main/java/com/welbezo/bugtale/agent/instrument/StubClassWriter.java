/*
 * Generates a public class of class-file version 49 that extends superName and carries numbered
 * public fields of five types, then writes it to a file. writeClass first lets the subclass add
 * members through addMembers. It then adds a no-argument constructor that calls the superclass's,
 * a protected resetLocals method and the fields, and writes the bytes to outFolder. Any failure
 * while opening or writing the file is logged rather than thrown.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.FileUtil;
import com.welbezo.bugtale.agent.IOUtil;
import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.FieldVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.io.FileOutputStream;

public abstract class StubClassWriter {
	protected final String name;
	protected final String superName;

	StubClassWriter(String name, String superName) {
		this.name = name;
		this.superName = superName;
	}

	public final void writeClass(String outFolder, int objectCount, int intCount, int longCount, int floatCount,
			int doubleCount) {
		// Flag 2 is ASM's COMPUTE_FRAMES, which also recomputes the stack and local sizes passed
		// to visitMaxs.
		ClassWriter visitor = new ClassWriter(2);

		visitor.visit(49, 1, this.name, null, this.superName, null);

		addMembers(visitor);

		addConstructor(visitor, this.superName);

		addResetLocals(visitor, objectCount);

		addFields(visitor, objectCount, intCount, longCount, floatCount, doubleCount);

		visitor.visitEnd();

		byte[] bytes = visitor.toByteArray();
		FileOutputStream fos = null;
		try {
			fos = FileUtil.openClassFileForWrite(outFolder, this.name);

			fos.write(bytes);
		} catch (Throwable t) {
			LoggerUtil.error("Failed to generate class: " + this.name, t);
		} finally {
			IOUtil.closeQuietly(fos);
		}
	}

	private void addFields(ClassVisitor classVisitor, int objectCount, int intCount, int longCount, int floatCount,
			int doubleCount) {
		// Each field name is the prefix plus an index, so objectCount 2 and intCount 1 give o0, o1
		// and i0; resetLocals relies on the same "o" names.
		addFieldGroup(classVisitor, objectCount, "o", "Ljava/lang/Object;");
		addFieldGroup(classVisitor, intCount, "i", "I");
		addFieldGroup(classVisitor, longCount, "l", "J");
		addFieldGroup(classVisitor, floatCount, "f", "F");
		addFieldGroup(classVisitor, doubleCount, "d", "D");
	}

	private static void addFieldGroup(ClassVisitor classVisitor, int count, String fieldPrefix, String fieldDesc) {
		for (int i = 0; i < count; i++) {
			FieldVisitor fieldVisitor = classVisitor.visitField(1, fieldPrefix + i, fieldDesc, null, null);

			fieldVisitor.visitEnd();
		}
	}

	private static void addConstructor(ClassVisitor classVisitor, String superName) {
		MethodVisitor mv = classVisitor.visitMethod(1, "<init>", "()V", null, null);

		mv.visitVarInsn(25, 0);
		mv.visitMethodInsn(183, superName, "<init>", "()V", false);
		mv.visitInsn(177);
		mv.visitMaxs(1, 1);
		mv.visitEnd();
	}

	private void addResetLocals(ClassVisitor classVisitor, int objectCount) {
		MethodVisitor mv = classVisitor.visitMethod(4, "resetLocals", "()V", null, null);
		for (int i = 0; i < objectCount; i++) {
			// Each iteration pushes this and null, then stores null into o<i>, which is why two
			// stack slots and one local are enough.
			mv.visitVarInsn(25, 0);
			mv.visitInsn(1);
			mv.visitFieldInsn(181, this.name, "o" + i, "Ljava/lang/Object;");
		}

		mv.visitInsn(177);
		mv.visitMaxs(2, 1);
		mv.visitEnd();
	}

	protected abstract void addMembers(ClassVisitor classVisitor);
}
