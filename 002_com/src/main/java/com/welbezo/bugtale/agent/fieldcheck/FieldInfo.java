/*
 * Describes one field of a loaded class by name, type descriptor, static flag and memory offset,
 * and orders such records by offset so two field sets can be walked side by side.
 */
package com.welbezo.bugtale.agent.fieldcheck;

public class FieldInfo implements Comparable {
	private final String name;
	private final String descriptor;
	private final boolean isStatic;
	private final long offset;

	public FieldInfo(String name, String descriptor, boolean isStatic, long offset) {
		this.name = name;
		this.descriptor = descriptor;
		this.isStatic = isStatic;
		this.offset = offset;
	}

	/**
	 * Compares offsets only, ignoring name and descriptor; for offsets 12 and 16 it returns -4.
	 */
	public int order(FieldInfo o) {
		return (int) (offset - o.offset);
	}

	/**
	 * Offset ties are broken by name, then by descriptor; isStatic is not consulted here, though
	 * equals checks it.
	 */
	public int compareTo(FieldInfo o) {
		int diff = (int) (offset - o.offset);

		if (diff != 0) {
			return diff;
		}

		diff = name.compareTo(o.name);

		if (diff != 0) {
			return diff;
		}

		return descriptor.compareTo(o.descriptor);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if ((o == null) || !(o instanceof FieldInfo)) {
			return false;
		}

		FieldInfo oi = (FieldInfo) o;

		return (offset == oi.offset) && (isStatic == oi.isStatic) && (name.equals(oi.name)) && (descriptor.equals(oi.descriptor));
	}

	@Override
	public int hashCode() {
		return (int) offset;
	}

	@Override
	public int compareTo(Object o) {
		return compareTo((FieldInfo) o);
	}
}
