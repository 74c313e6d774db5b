package app.attach;

public final class TaggedPayload {
	public TaggedPayload(int tagValue, byte[] inputPayload) {
	}
}
