/*
 * Accepts any process command line containing tomcat in any letter case; a null command never
 * matches.
 */
package app.attach;

public final class TomcatProcessMatcher extends ProcessMatcher {

	protected TomcatProcessMatcher() {

	}

	@Override
	public final boolean matches(Object command) {

		String string = (String) command;

		return (string != null) ? (string
				.toLowerCase().contains("tomcat"))
				: false;
	}

}
