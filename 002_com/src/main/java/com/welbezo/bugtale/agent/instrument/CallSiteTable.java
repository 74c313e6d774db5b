package com.welbezo.bugtale.agent.instrument;

public final class CallSiteTable {

	private final byte[] flags;
	private final long[] values;
	private final int[] lines;
	private final String[] names;
	private final String[] descriptors;

	public static CallSiteTable create(byte[] flags, long[] values, int[] lines, String[] names,
			String[] descriptors) {
		return new CallSiteTable(flags, values, lines, names, descriptors);
	}

	private CallSiteTable(byte[] flags, long[] values, int[] lines, String[] names, String[] descriptors) {

		this.flags = flags;
		this.values = values;
		this.lines = lines;
		this.names = names;
		this.descriptors = descriptors;
	}

	public CallSiteTable(long[] values, int[] lines, String[] names, String[] descriptors) {
		this(null, values, lines, names, descriptors);
	}

	public final void store(int i, long value, int line, String name, String descriptor) {

		this.values[i] = value;
		this.lines[i] = line;
		this.names[i] = name;
		this.descriptors[i] = descriptor;
	}

	public final void clear(int i) {
		set(i, (byte) 0, 0, 0, null, null);
	}

	public final void set(int i, byte flag, long value, int line, String name, String descriptor) {

		this.flags[i] = flag;
		this.values[i] = value;
		this.lines[i] = line;
		this.names[i] = name;
		this.descriptors[i] = descriptor;
	}
}
