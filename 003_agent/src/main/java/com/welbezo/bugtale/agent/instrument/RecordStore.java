package com.welbezo.bugtale.agent.instrument;

public final class RecordStore {
    private final long[] timestamps;
    private final int[] codes;
    private final String[] names;
    private final String[] descriptors;

    public RecordStore(long[] timestamps, int[] codes, String[] names, String[] descriptors) {
        this.timestamps = timestamps;
        this.codes = codes;
        this.names = names;
        this.descriptors = descriptors;
    }

    /**
     * Stores one record.
     * @param offset the position to write to
     * @param timestamp the value stored for the record
     * @param function_analytic_code the encoded code of the record
     * @param function_name the name of the function
     * @param function_description the description of the function. For example "()V" for no arguments and void returned.
     */
    public final void store(int offset, long timestamp, int function_analytic_code, String function_name, String function_description) {
        this.timestamps[offset] = timestamp;
        this.codes[offset] = function_analytic_code;
        this.names[offset] = function_name;
        this.descriptors[offset] = function_description;
    }
}
