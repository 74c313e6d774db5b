package app.attach;

/**
 * A process matcher which detects glassfish JVM processes
 *
 */
public final class GlassfishProcessFilter extends ProcessMatcher {

	protected GlassfishProcessFilter() {
	}

	@Override
	public final boolean matches(Object arg) {
		String process = (String) arg;

		if (process != null) {
			String processLower = process.toLowerCase();
			return processLower.contains("glassfish");
		}

		return false;
	}

}
