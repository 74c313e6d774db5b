package app.attach;

public final class Pair {
	public final Object first;
	public final Object second;

	private Pair(Object first, Object second) {
		this.first = first;
		this.second = second;
	}

	public static Pair of(Object first, Object second) {
		return new Pair(first, second);
	}
}
