/*
 * Runs MethodMatchVisitor over the class bytes and copies its set of matches into an int array;
 * it returns null when the bytes are null or empty.
 */
package com.welbezo.bugtale.agent.callsite;

import com.welbezo.bugtale.agent.instrument.MethodMatchVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;

import java.util.Set;

public class LineNumberFinder {

	public static int[] collectLineNumbers(byte[] classBytes, String methodName, String methodDesc, boolean matchDesc) {
		if (classBytes != null && classBytes.length != 0) {
			ClassReader reader = new ClassReader(classBytes);
			MethodMatchVisitor v = new MethodMatchVisitor(methodName, methodDesc, matchDesc);
			reader.accept(v, 0);
			// The array follows the set's iteration order, and each element is unboxed, so a null
			// element would throw NullPointerException.
			int[] vals = new int[v.matches.size()];
			int i = 0;
			Set lineNumbers = v.matches;
			Integer val;
			for (Object object : lineNumbers) {
				val = (Integer) object;
				vals[i++] = val;
			}
			return vals;
		}
		return null;
	}
}
