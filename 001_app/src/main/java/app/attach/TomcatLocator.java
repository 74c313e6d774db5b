/*
 * Finds Tomcat installations in three ways and turns each into an environment through
 * detectEnvironment. It scans fixed platform directories for subfolders whose name contains
 * tomcat, reads the Tomcat home from running process command lines that reference
 * bin/bootstrap.jar, and on Windows checks the Tomcat7 service settings through SystemUtils.
 * detectEnvironment accepts a directory only if it holds catalina.jar. It then prefers a shell
 * environment when the platform catalina script exists, else a conf environment for a tomcat*.conf
 * file. Results gather in a HashSet, so equal environments found by several routes are kept once.
 */
package app.attach;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TomcatLocator extends EnvironmentDetector {

	private static final Pattern unixBootstrapPattern;
	private static final Pattern windowsBootstrapPattern;
	private static final Pattern tomcatConfPattern;

	static {
		// Group 1 is the non-space text before bin/bootstrap.jar: "-classpath
		// /opt/tomcat/bin/bootstrap.jar:/opt/tomcat/bin/tomcat-juli.jar" yields "/opt/tomcat/".
		unixBootstrapPattern = Pattern
				.compile("(?i)([^\\s]+)bin/bootstrap\\.jar");

		// After -cp or -classpath, group 2 lazily spans from a drive-letter path up to
		// bin\bootstrap.jar: -classpath "C:\tomcat\bin\bootstrap.jar" yields C:\tomcat\; the (?i)
		// flag applies from its position onward.
		windowsBootstrapPattern = Pattern
				.compile("\"?(?i)(-cp|-classpath).*?([A-Za-z]\\:\\\\.*?)bin\\\\bootstrap\\.jar");

		// Must match the whole file name: tomcat7.conf and Tomcat.conf qualify, server.xml and
		// mytomcat.conf do not.
		tomcatConfPattern = Pattern
				.compile("(?i)^tomcat.*\\.conf$");
	}

	@Override
	protected final String getName() {

		return "tomcat";
	}

	@Override
	protected final Collection findDefaults() {

		Collection tomcatInstances = new HashSet();

		Log.debug("Start looking for tomcat in default dirs");

		Collection t = new ArrayList();

		// Only direct children of these roots are examined, so /opt/tomcat8 is found but
		// /opt/apps/tomcat8 is not.
		if (SystemUtils.isWindows()) {

			t.addAll(TomcatLocator
					.findInDirectory("C:\\"));

			t.addAll(TomcatLocator
					.findInDirectory("C:\\Dev\\"));

		} else if (SystemUtils.isMac()) {

			t.addAll(TomcatLocator
					.findInDirectory("/usr/local"));

			t.addAll(TomcatLocator
					.findInDirectory("/Library"));

		} else {

			t.addAll(TomcatLocator
					.findInDirectory("/usr/share"));

			t.addAll(TomcatLocator
					.findInDirectory("/opt"));
		}

		tomcatInstances.addAll(t);

		Collection processEnvironments = TomcatLocator
				.findProcessEnvironments();

		tomcatInstances.addAll(processEnvironments);

		if (SystemUtils.isWindows()) {

			/*
			 * on windows tomcat7 may also run
			 * as a service configured in the registry
			 */
			Collection windowsServiceEnvironments = TomcatLocator
					.findServiceEnvironments();

			tomcatInstances
					.addAll(windowsServiceEnvironments);
		}

		return tomcatInstances;
	}

	@Override
	protected final Environment createEnvironment(File path) {

		return TomcatLocator
				.detectEnvironment(path);
	}

	/**
	 * Windows uses a separate listing call, and each platform has its own bootstrap pattern. Every
	 * command line is cut down to a candidate home directory and kept only if detectEnvironment
	 * accepts it.
	 */
	private static Collection findProcessEnvironments() {

		Collection processes;

		if (SystemUtils.isWindows()) {

			processes = SystemUtils
					.listWindowsProcesses(new TomcatProcessMatcher());

		} else {

			processes = SystemUtils
					.listProcesses(new TomcatProcessMatcher());
		}

		if (processes.isEmpty()) {

			Log.debug("No tomcat process found");

			return Collections.emptyList();
		}

		Collection instances = new ArrayList();

		Iterator i = processes.iterator();

		while (i.hasNext()) {
			String process = (String) i.next();

			Log.debug("Found tomcat process - "
					+ process);

			Matcher matcher;

			if (SystemUtils.isWindows()) {

				matcher = TomcatLocator.windowsBootstrapPattern
						.matcher(process);

			} else {

				matcher = TomcatLocator.unixBootstrapPattern
						.matcher(process);
			}

			if (!matcher.find()) {

				Log.debug("Didn't find bootstap.jar in the process");

				continue;
			}

			String match;

			// The Windows pattern's group 1 captures the -cp flag, so the directory sits in group
			// 2 there and in group 1 for the Unix pattern.
			if (SystemUtils.isWindows()) {

				match = matcher.group(2);

			} else {

				match = matcher.group(1);
			}

			File instance = new File(match);

			Environment environment = TomcatLocator
					.detectEnvironment(instance);

			if (environment != null) {
				instances.add(environment);
			}
		}

		return instances;
	}

	/**
	 * Returns environments for the immediate subdirectories whose name contains tomcat in any case
	 * and passes detectEnvironment; a missing root gives an empty list.
	 */
	private static Collection findInDirectory(String directoryPath) {

		File directory = new File(directoryPath);

		if (SystemUtils
				.isExistingDirectory(directory)) {

			Collection instances = new ArrayList();

			File[] files = directory.listFiles();

			for (File checkTomcat : files) {

				if (!checkTomcat.isDirectory()) {
					continue;
				}

				if (!checkTomcat.getName()
						.toLowerCase()
						.contains("tomcat")) {

					continue;
				}

				Log.debug("Found "
						+ checkTomcat
								.getAbsolutePath()
						+ ". Checking for validity");

				Environment environment = TomcatLocator
						.detectEnvironment(checkTomcat);

				if (environment != null) {
					instances.add(environment);
				}
			}

			return instances;

		} else {

			Log.debug(directory
					+ " doesn't exist");

			return Collections.emptyList();
		}
	}

	/**
	 * Asks SystemUtils.isProcessMatch, with 4, the Tomcat7 ProcRun Java parameters key and each of
	 * five value names, whether the value is there. It counts the hits and treats the service as
	 * present when enough are found. Any exception is logged and yields an empty result.
	 */
	private static Collection findServiceEnvironments() {

		Log.debug("Start looking for tomcat service");

		int counter = 0;

		List names = new ArrayList();
		names.add("Classpath");
		names.add("Jvm");
		names.add("JvmMs");
		names.add("JvmMx");
		names.add("Options");

		try {
			Iterator i = names.iterator();

			while (i.hasNext()) {

				String name = (String) i.next();

				boolean hasName = SystemUtils
						.isProcessMatch(
								4,
								"SOFTWARE\\Wow6432Node\\Apache Software Foundation\\ProcRun 2.0\\Tomcat7\\Parameters\\Java",
								name);

				if (hasName) {

					counter += 1;
				}
			}

			// Integer division makes the threshold 5 / 2 = 2, so any two of the five names are
			// enough: with Jvm and Options present, counter is 2 and the service is accepted.
			if (counter >= names.size() / 2) {

				Log.info("Found tomcat service (registry) environmemt");

				// The environment always points at a fixed Program Files directory; nothing is
				// read from the service settings to locate it.
				return Collections
						.singleton(new TomcatServiceEnvironment(
								new File(
										"C:\\Program Files\\Apache Software Foundation")));

			} else {

				return Collections.emptyList();
			}

		} catch (Exception e) {

			Log.error("Detecting tomcat service environment failed");

			return Collections.emptyList();
		}
	}

	/**
	 * Returns null unless the directory exists and holds catalina.jar under server/lib or lib.
	 */
	private static Environment detectEnvironment(File check) {

		if (!SystemUtils.isExistingDirectory(check)) {
			return null;
		}

		File catalina = new File(check,
				"server/lib/catalina.jar");

		File catalinaLegacy = new File(check,
				"lib/catalina.jar");

		boolean validEnvironment = SystemUtils
				.isRegularFile(catalina)
				|| SystemUtils
						.isRegularFile(catalinaLegacy);

		if (!validEnvironment) {
			return null;
		}

		String scriptRelPath;

		if (SystemUtils.isWindows()) {

			scriptRelPath = "bin\\catalina.bat";

		} else {

			scriptRelPath = "bin/catalina.sh";
		}

		File script = new File(check, scriptRelPath);

		// The shell environment wins even when conf also holds a tomcat*.conf file; the conf scan
		// runs only when the catalina script is absent.
		if (SystemUtils.isRegularFile(script)) {

			Log.info("Found tomcat shell environmemt at "
					+ check.getAbsolutePath());

			return new TomcatShellEnvironment(
					SystemUtils
							.canonicalOrSelf(check));
		}

		File confDir = new File(check, "conf");

		if (SystemUtils
				.isExistingDirectory(confDir)) {

			File[] confFiles = confDir
					.listFiles();

			// The first matching name in listFiles order is used, and that order is unspecified,
			// so with several tomcat*.conf files the pick depends on the file system.
			for (File confFile : confFiles) {

				Matcher matcher = TomcatLocator.tomcatConfPattern
						.matcher(confFile
								.getName());

				if (matcher.matches()) {

					Log.info("Found tomcat conf environmemt at "
							+ confFile
									.getAbsolutePath());

					return new TomcatConfEnvironment(
							SystemUtils
									.canonicalOrSelf(check),
							SystemUtils
									.canonicalOrSelf(confFile));
				}
			}
		}

		return null;
	}

}
