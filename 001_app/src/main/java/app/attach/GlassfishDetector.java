/*
 * Finds Glassfish installations on non-Windows hosts. findDefaults merges results from a recursive
 * scan of the user's home directory with results from the command lines of running Glassfish
 * processes. createEnvironment checks a given directory or its glassfish-prefixed children. Every
 * path ends in tryCreateEnvironment, which accepts a directory only if it holds bin/asadmin and at
 * least one domains/<name>/config/domain.xml. On Windows each entry point logs a warning and finds
 * nothing.
 */
package app.attach;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A detector which locates Glassfish installations in directories whose name
 * contains 'glassfish' and in running Glassfish processes
 */
public final class GlassfishDetector extends EnvironmentDetector {

	@Override
	protected final String getName() {
		return "glassfish";
	}

	@Override
	protected final Collection findDefaults() {
		// A HashSet, so candidates that compare equal under Environment's equals are kept once.
		Collection environments = new HashSet();

		// find in the user's home directory
		Collection installationEnvironment = Collections.emptyList();

		if (SystemUtils.isWindows()) {
			String warn = "Locating default glassfish dir for windows not supported";
			Log.warn(warn);
		} else {
			File userHomes = new File(System.getProperty("user.home"));
			installationEnvironment = findInDirectory(userHomes);
		}

		environments.addAll(installationEnvironment);

		// find in process list
		Collection processEnvironments = Collections.emptyList();

		if (SystemUtils.isWindows()) {
			String warn = "Locating glassfish process for windows not supported";
			Log.warn(warn);
		} else {
			processEnvironments = findProcesses();
		}

		environments.addAll(processEnvironments);

		return environments;
	}

	@Override
	protected final Environment createEnvironment(File directory) {
		Environment result = null;

		if (SystemUtils.isWindows()) {
			String warn = "Validating glassfish directory not supported in windows";
			Log.warn(warn);
		} else {
			// if 'directory' is in itself a valid Glassfish dir, then create
			// a 'GlassfishEnvironment' out of it, otherwise search its
			// subdirectories whose name starts with 'glassfish'

			if ((result = tryCreateEnvironment(directory)) == null && SystemUtils.isExistingDirectory(directory)) {
				// Reached only when the directory itself is not valid. The first child whose
				// lower-cased name starts with "glassfish" and validates wins, and deeper levels
				// are not searched.
				for (File curDir : directory.listFiles()) {
					if (curDir.getName().toLowerCase().startsWith("glassfish")) {
						result = tryCreateEnvironment(curDir);
						if (result != null) {
							break;
						}
					}
				}
			}
		}

		return (result);
	}

	private static Collection findInDirectory(File directory) {
		// Recursion stops at missing or non-directory paths.
		if (!SystemUtils.isExistingDirectory(directory)) {
			return Collections.emptyList();
		}

		Collection result = new ArrayList();

		for (File curFile : directory.listFiles()) {
			if (!curFile.isDirectory()) {
				continue;
			}

			// Only directories whose lower-cased name contains "glassfish" are examined or
			// descended into.
			if (!curFile.getName().toLowerCase().contains("glassfish")) {
				continue;
			}

			Log.debug("Found " + curFile.getAbsolutePath() + ". Checking for validity");

			// if it is, then just create env from it

			Environment environment = tryCreateEnvironment(curFile);
			// A valid directory is taken and not searched further, and an invalid one is searched
			// recursively. For ~/glassfish4 without bin/asadmin, the scan descends into it and
			// accepts ~/glassfish4/glassfish if that child validates.
			if (environment != null) {
				result.add(environment);
			} else {
				// if it is not, the glassfish dir may be in a deeper
				// directory, so search it recursively
				Collection deeperEnvs = findInDirectory(curFile);
				result.addAll(deeperEnvs);
			}
		}

		return (result);
	}

	private static Collection findProcesses() {
		Collection processes = SystemUtils.listProcesses(new GlassfishProcessFilter());

		if (processes.isEmpty()) {
			String warn = "No glassfish process found";
			Log.debug(warn);
			return Collections.emptyList();
		}

		Collection result = new ArrayList();
		for (Iterator it = processes.iterator(); it.hasNext();) {
			String curProcess = (String) it.next();
			Log.debug("Found glassfish process - " + curProcess);
			// find takes only the first match in each command line, and a process without
			// modules/glassfish.jar is skipped.
			Matcher matcher = GLASSFISH_JAR_PATTERN.matcher(curProcess);
			if (!matcher.find()) {
				String warn = "Didn't find glassfish.jar in the process";
				Log.debug(warn);
				continue;
			}

			// Group 1 is the non-blank run before modules/glassfish.jar, so "-cp
			// /opt/gf/glassfish/modules/glassfish.jar" yields "/opt/gf/glassfish/".
			String installDir = matcher.group(1);
			File installDirFile = new File(installDir);
			Environment curEnvironment = tryCreateEnvironment(installDirFile);
			if (curEnvironment != null) {
				result.add(curEnvironment);
			}
		}

		return (result);
	}

	private static Environment tryCreateEnvironment(File environmentDir) {
		if (!SystemUtils.isExistingDirectory(environmentDir)) {
			return null;
		}

		// Points at the asadmin file itself, which must be a regular file.
		File binDir = new File(environmentDir, "bin/asadmin");
		if (!SystemUtils.isRegularFile(binDir)) {
			return null;
		}

		File domainsDir = new File(environmentDir, "domains");
		if (!SystemUtils.isExistingDirectory(domainsDir)) {
			return null;
		}

		Collection domainConfigs = new ArrayList();
		// Each direct subdirectory of domains counts as a domain if it has config/domain.xml.
		// Loose files are ignored.
		for (File f : domainsDir.listFiles()) {
			if(!f.isDirectory()) {
				continue;
			}
			
			File domainXml = new File(f, "config/domain.xml");
			if (SystemUtils.isRegularFile(domainXml)) {
				domainConfigs.add(domainXml);
			}
		}

		if (domainConfigs.isEmpty()) {
			String info = "No domains found for glassfish at " + environmentDir.getAbsolutePath();
			Log.info(info);

			// Reports code 465 with the path, so a directory with asadmin but no domains is still
			// reported before being rejected.
			ReportClient.sendReport(465, environmentDir.getAbsolutePath());
			
			return null;
		}

		String infoStr = "Found glassfish environmemt at " + environmentDir.getAbsolutePath();
		Log.info(infoStr);

		Environment result = new GlassfishEnvironment(environmentDir, domainConfigs);
		return result;
	}

	/*
	 * captures the install directory preceding modules/glassfish.jar in a
	 * process command line
	 */
	private final static Pattern GLASSFISH_JAR_PATTERN = Pattern.compile("(?i)([^\\s]+)modules/glassfish\\.jar");
}
