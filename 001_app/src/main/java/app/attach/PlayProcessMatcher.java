/*
 * Accepts a process command line that contains com.typesafe.play in any letter case; a null
 * command never matches.
 */
package app.attach;

public final class PlayProcessMatcher extends ProcessMatcher {

	protected PlayProcessMatcher() {

	}

	@Override
	public final boolean matches(Object command) {

		String string = (String) command;

		return (string != null) ? (string
				.toLowerCase().contains("com.typesafe.play"))
				: false;
	}

}
