package app.attach;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

/**
 * A detector takes the operation system and file system into account when
 * taking a look at the system, and returns 0..n environments which one can then
 * operate upon.
 */
public abstract class EnvironmentDetector {
	
	/**
	 * Returns the name of the detector (for diagnostic purposes)
	 * 
	 * @return the name of the detector
	 */
	protected abstract String getName();
	
	/**
	 * Returns a collection of default environments that are to be defaulted to
	 * when no server directory is given.
	 * 
	 * @return a list of all known servers that can be located
	 */
	protected abstract Collection findDefaults();

	/**
	 * Creates a new {@link Environment} from the given directory
	 * 
	 * @param directory
	 *            to create an environment from
	 * @return a validated environment or null if invalid
	 */
	protected abstract Environment createEnvironment(File directory);

	/**
	 * Attempts to find a set of environments that can be configured/attached
	 * to, based on the environment directory passed.
	 * 
	 * @param environmentDirectory
	 *            to locate the environments in
	 * @return environments, empty if none found.
	 */
	public final Collection detect(String environmentDirectory) {
		Collection result = null;

		Log.debug("Attempting " + getName() + " detection...");

		try {
			if (environmentDirectory == null) {
				result = findDefaults();
			} else {
				Environment e = createEnvironment(new File(environmentDirectory));
				result = (e == null) ? Collections.emptyList() : Collections.singleton(e);
			}
		} catch (Throwable e) {
			Log.logError(e.getMessage(), true);
			result = Collections.emptyList();
		}

		if (result.isEmpty()) {
			Log.debug("Found no " + getName() + " environments");
		} else {
			for (Object environment : result) {
				Environment env = (Environment) environment;
				Log.debug("Found " + env.toString());

				ReportClient.sendReport(env.getFoundCode(), env.getPath());
			}
		}
		return result;
	}
}
