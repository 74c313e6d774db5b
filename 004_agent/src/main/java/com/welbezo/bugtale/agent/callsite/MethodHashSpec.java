/*
 * Describes a method to find inside a class and up to three opcode patterns for locating an
 * instruction in it. RuntimeParser reads these package-private fields and hands them to
 * MethodMatchingVisitor. The primary pattern always exists. The secondary and tertiary patterns
 * may be null, in which case their add methods drop the parameter without any error. All
 * parameters must be added before parsing, because parse packs each pattern's lists into arrays at
 * its start.
 */
package com.welbezo.bugtale.agent.callsite;

import com.welbezo.bugtale.agent.methodhash.OpcodeHash;

public class MethodHashSpec {

	final Class clazz;
	final byte[] classBytes;
	final String methodName;
	final String descriptor;
	final OpcodeHash primaryHash;
	final OpcodeHash secondaryHash;
	final OpcodeHash tertiaryHash;
	final int targetInsnIndex;
	final boolean collectHashes;

	public MethodHashSpec(Class clazz, String methodName,
                          String descriptor,
                          int numOccur1, int opcode1, int insnSize1,
                          int numOccur2, int opcode2, int insnSize2,
                          int targetInsnIndex,
                          boolean hasThird,
                          int opcode3, int insnSize3,
                          boolean collectHashes, byte[] classBytes) {
		this.clazz = clazz;
		this.methodName = methodName;
		this.descriptor = descriptor;
		this.primaryHash = new OpcodeHash(numOccur1, opcode1, insnSize1);
		// A secondary pattern is created only when numOccur2 is positive. With 0 or a negative
		// count, opcode2 and insnSize2 are ignored and secondaryHash stays null.
		if (numOccur2 > 0) {
			this.secondaryHash = new OpcodeHash(numOccur2, opcode2, insnSize2);
		} else {
			this.secondaryHash = null;
		}
		if(hasThird) {
			// The tertiary pattern always gets an occurrence count of 1, whatever the caller's
			// other counts are.
			this.tertiaryHash = new OpcodeHash(1, opcode3, insnSize3);
		} else {
			this.tertiaryHash = null;
		}
		this.targetInsnIndex = targetInsnIndex;
		this.collectHashes = collectHashes;
		// May be null or empty, in which case RuntimeParser loads the class file through clazz
		// instead.
		this.classBytes = classBytes;
	}

	public void addStringParam(String p) {
		// The long overloads below autobox into the list, and packParams later unboxes each
		// element back to long.
		this.primaryHash.stringParams().add(p);
	}
	public void addSecondStringParam(String p) {
		// Must have param in secondary hash otherwise, don't add!
		if (this.secondaryHash != null) {
			this.secondaryHash.stringParams().add(p);
		}
	}

	public void addThirdStringParam(String p) {
		if(this.tertiaryHash != null) {
			this.tertiaryHash.stringParams().add(p);
		}
	}

	public void addPrimitiveParam(long p) {
		this.primaryHash.primitiveParams().add(p);
	}
	public void addSecondPrimitiveParam(long p) {
		if (this.secondaryHash != null) {
			this.secondaryHash.primitiveParams().add(p);
		}
	}
	public void addThirdPrimitiveParam(long p) {
		if (this.tertiaryHash != null) {
			this.tertiaryHash.primitiveParams().add(p);
		}
	}
}
