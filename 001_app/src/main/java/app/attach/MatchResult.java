/*
 * Start and end offsets of one regex match; NO_MATCH carries -1 for both and is the only case
 * where valid() is false.
 */
package app.attach;

public final class MatchResult {

	protected final static MatchResult NO_MATCH = new MatchResult(
			-1, -1);

	protected final int start;
	protected final int end;

	protected MatchResult(int start, int end) {

		this.start = start;

		this.end = end;
	}

	protected final boolean valid() {

		return (start != -1) && (end != -1);
	}
}
