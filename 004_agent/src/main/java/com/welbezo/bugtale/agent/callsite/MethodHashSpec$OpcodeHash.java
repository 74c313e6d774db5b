/*
 * Holds one opcode pattern: an occurrence count, an opcode, an instruction size, and lists of
 * string and long parameters. Parameters are appended to the lists and copied into arrays by
 * packParams. Until packParams runs, the array getters return empty arrays, and additions made
 * after packing are not visible in the arrays until it runs again.
 */
package com.welbezo.bugtale.agent.callsite;

import java.util.ArrayList;
import java.util.List;

public class MethodHashSpec$OpcodeHash {

	private final int occurrences;
	private final int opcodeValue;
	private final int sizeValue;
	private final List stringParamList;
	/**
	 * Must hold only Long values, because packParams casts every element to Long and anything else
	 * throws ClassCastException.
	 */
	private final List primitiveParamList;
	private String[] packedStrings;
	private long[] packedPrimitives;

	public MethodHashSpec$OpcodeHash(int numOccur, int opcode, int insnSize) {
		this.occurrences = numOccur;
		this.opcodeValue = opcode;
		this.sizeValue = insnSize;
		this.stringParamList = new ArrayList();
		this.primitiveParamList = new ArrayList();
		this.packedStrings = new String[0]; // default to 0 length packed string array for case where caller does not call packParams
		this.packedPrimitives = new long[0]; // default to 0 length packed primitive array for case where caller does not call packParams
	}

	public int numOccurrences() {
		return this.occurrences;
	}

	public int opcode() {
		return this.opcodeValue;
	}

	public int size() {
		return this.sizeValue;
	}

	public List stringParams() {
		return this.stringParamList;
	}

	public List primitiveParams() {
		return this.primitiveParamList;
	}

	public String[] stringParamsArray() {
		return this.packedStrings;
	}

	public long[] primitiveParamsArray() {
		return this.packedPrimitives;
	}

	//Packs the parameters from their respective collections into arrays.
	public void packParams() {
		// Fresh arrays are allocated on every call, so repacking reflects the lists' current
		// contents while arrays returned earlier keep their old values.
		this.packedStrings = new String[this.stringParamList.size()];
		this.stringParamList.toArray(this.packedStrings);

		this.packedPrimitives = new long[this.primitiveParamList.size()];
		int i = 0;
		for (Object p : this.primitiveParamList) {
			this.packedPrimitives[i] = ((Long) p).longValue();
			i++;
		}
	}

}
