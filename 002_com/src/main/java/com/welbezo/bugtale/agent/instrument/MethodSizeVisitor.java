/*
 * Counts a method's instructions and records its code length while forwarding every event. At the
 * end it appends a size line to the report stored under its key.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.HashMap;

public final class MethodSizeVisitor extends MethodVisitor {
	private final HashMap results;
	private final String key;
	private int instructionCount;
	private int codeSize;
	private String report;

	public MethodSizeVisitor(MethodVisitor mv, HashMap results, String key, String header) {
		super(589824, mv);
		this.results = results;
		this.key = key;
		this.instructionCount = 0;
		this.codeSize = 0;

		// Reports build up over runs. An earlier entry for the key is kept, and the header plus a
		// line such as "bytecode size: 120, number of instructions: 45" are added after it.
		this.report = ((String) results.get(key));

		if (this.report == null) {
			this.report = "";
		}

		this.report += header;
	}

	@Override
	public final void visitPreInsn(int opcode, int count) {
		super.visitPreInsn(opcode, count);

		this.instructionCount += 1;
	}

	@Override
	public final void visitCodeLength(int length) {
		super.visitCodeLength(length);

		// codeSize stays 0 if visitCodeLength is never called.
		this.codeSize = length;
	}

	@Override
	public final void visitEnd() {
		super.visitEnd();

		this.report += "bytecode size: " + this.codeSize + ", number of instructions: " + this.instructionCount;

		this.results.put(this.key, this.report);
	}
}
