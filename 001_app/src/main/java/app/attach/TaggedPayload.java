/*
 * Immutable pairing of an int tag with a byte array, kept by reference rather than copied.
 */
package app.attach;

public final class TaggedPayload {
	private final int tag;
	private final byte[] payload;

	public TaggedPayload(int tagValue, byte[] inputPayload) {
		this.tag = tagValue;
		this.payload = inputPayload;
	}

	public int getTag() {
		return tag;
	}

	public byte[] getPayload() {
		return payload;
	}
}
