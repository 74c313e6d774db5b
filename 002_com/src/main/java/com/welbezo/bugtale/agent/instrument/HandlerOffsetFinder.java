/*
 * Runs a HandlerOffsetCollector over the one method that matches the given name and descriptor,
 * and exposes the positions it collects. The TreeSet is shared with the collector, so getOffsets
 * returns ascending values with no duplicates. It reflects the class only after the class has been
 * visited.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public final class HandlerOffsetFinder extends ClassVisitor {
	private final String methodName;
	private final String descriptor;
	private final boolean useStartOffset;
	private Set offsets;

	public HandlerOffsetFinder(String methodName, String descriptor, boolean useStartOffset) {
		super(589824);
		this.methodName = methodName;
		this.descriptor = descriptor;
		this.useStartOffset = useStartOffset;
		this.offsets = new TreeSet();
	}

	@Override
	public final MethodVisitor visitMethod(int access, String name, String desc, String signature,
			String[] exceptions) {
		if ((name.equals(this.methodName)) && (desc.equals(this.descriptor))) {
			return new HandlerOffsetCollector(this.offsets, this.useStartOffset);
		}

		// Returning null makes ASM skip the code of every other method.
		return null;
	}

	public final int[] getOffsets() {
		int[] result = new int[this.offsets.size()];

		int index = 0;
		for (Iterator localIterator = this.offsets.iterator(); localIterator.hasNext();) {
			int offset = ((Integer) localIterator.next()).intValue();
			result[(index++)] = offset;
		}

		return result;
	}
}
