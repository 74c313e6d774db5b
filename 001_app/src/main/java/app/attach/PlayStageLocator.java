/*
 * Detects staged Play applications: a directory holding conf/application.conf, a lib folder with a
 * Play jar whose major and minor version numbers are both at least 2, and a bin start script that
 * passes the checks in findPlayStartScript. Each accepted directory becomes a
 * PlayStage22Environment. Candidates come from running processes whose command line names a
 * com.typesafe.play jar, with the -Duser.dir value taken as the stage directory. Both discovery
 * and explicit paths go through createStage. On Windows no processes are scanned, and explicit
 * paths are rejected with a warning.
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

public final class PlayStageLocator extends EnvironmentDetector {

	private static final Pattern javaProcessPattern;
	private static final Pattern jarVersionPattern;
	private static final Pattern jarVersionSearchPattern;

	static {
		// Matches a java command carrying -Duser.dir=<dir>, then -cp and a classpath with a
		// com.typesafe.play...jar entry; group 1 is the directory value up to the next whitespace.
		javaProcessPattern = Pattern.compile("(?i)^.*\\s*java.*\\s+-Duser\\.dir\\=([^\\s]*)\\s+-cp\\s+.*com\\.typesafe\\.play[^\\s^/]+\\.jar.*$");
		// Anchored to a whole lib file name; the greedy .* leaves the last three dotted numbers to
		// the groups, so com.typesafe.play.play_2.10-2.2.1.jar yields 2, 2, 1.
		jarVersionPattern = Pattern.compile("(?i)^com\\.typesafe\\.play\\..*(\\d+)\\.(\\d+)\\.(\\d+)\\.jar$");
		// Unanchored form for searching inside a script line: the lazy part cannot cross spaces,
		// colons, slashes or quotes, so a match stays within one jar name.
		jarVersionSearchPattern = Pattern.compile("(?i)com\\.typesafe\\.play\\.[^\\s:/\"]*?(\\d+)\\.(\\d+)\\.(\\d+)\\.jar");
	}

	@Override
	protected final String getName() {

		return "play 2.2+ stage";
	}

	/**
	 * Equal environments found through several processes are kept once, because results are
	 * collected into a HashSet.
	 */
	@Override
	protected final Collection findDefaults() {

		Collection processes = new HashSet();

		Collection playProcesses;

		if (SystemUtils.isWindows()) {
			/*
			 * windows collect process not supported
			 */
			Log.warn("Locating play 2.2+ stage process for windows not supported");

			playProcesses = Collections.emptyList();
		} else {
			playProcesses = PlayStageLocator
					.findPlayProcessDirs();
		}

		processes.addAll(playProcesses);

		return processes;
	}

	/**
	 * Checks a directory the caller supplies; returns null on Windows or whenever createStage
	 * rejects the directory.
	 */
	@Override
	protected final Environment createEnvironment(File path) {

		if (SystemUtils.isWindows()) {

			/*
			 * windows validate not supported
			 */
			Log.warn("Validating play 2.2+ stage directory not supported in windows");

			return null;

		} else {

			return PlayStageLocator
					.createStage(path);
		}
	}

	/**
	 * Lists processes through SystemUtils with a PlayProcessMatcher and keeps each one whose
	 * -Duser.dir directory passes createStage. A process without that pattern is only logged, and
	 * no processes gives an empty list.
	 */
	private static Collection findPlayProcessDirs() {

		Collection processes = SystemUtils
				.listProcesses(new PlayProcessMatcher());

		if (processes.isEmpty()) {

			Log.debug("No play stage process found");

			return Collections.emptyList();
		}

		Collection instances = new ArrayList();

		Iterator i = processes.iterator();

		while (i.hasNext()) {
			String process = (String) i.next();
			Log.debug("Found play stage process - " + process);
			Matcher matcher = javaProcessPattern.matcher(process);

			if (!matcher.find()) {
				Log.debug("Didn't find -Duser.dir in the process");
				continue;
			}

			String match = matcher.group(1);

			File instance = new File(match);

			Environment environment = PlayStageLocator
					.createStage(instance);

			if (environment != null) {
				instances.add(environment);
			}
		}

		return instances;
	}

	/**
	 * exact picks the anchored file-name pattern; otherwise the text is searched. Only major and
	 * minor are tested, each against 2 on its own: 2.2.1 and 2.3.0 pass, while 2.1.5 fails.
	 */
	private static boolean isPlayJarVersion(String fileName,
			boolean exact) {

		Pattern pattern = exact ? 
				jarVersionPattern : jarVersionSearchPattern;

		Matcher matcher = pattern.matcher(fileName);

		if (!matcher.find()) {
			return false;
		}

		int major = Integer.valueOf(matcher.group(1));
		int minor = Integer.valueOf(matcher.group(2));

		return (major >= 2) && (minor >= 2);
	}

	/**
	 * True as soon as one regular file directly inside libDir has a name accepted by the exact
	 * version check; a missing directory is rejected before listFiles is called.
	 */
	private static boolean hasPlayLibs(File libDir) {

		if (!SystemUtils.isExistingDirectory(libDir)) {
			return false;
		}

		File[] files = libDir.listFiles();

		for (File file : files) {
			if (SystemUtils.isRegularFile(file)) {
				if (isPlayJarVersion(file.getName(), true)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Looks for a start script in binDir. Only files with no extension or a bat extension are
	 * considered, and a base name is examined only once both variants exist. On Windows nothing is
	 * returned. Elsewhere the script must declare the NettyServer main class and have a classpath
	 * line naming a Play jar at an accepted version.
	 */
	private static File findPlayStartScript(File binDir) {

		if (!SystemUtils.isExistingDirectory(binDir)) {
			return null;
		}

		Collection possibleNames = new HashSet();

		File[] files = binDir.listFiles();

		for (File file : files) {

			if (SystemUtils.isRegularFile(file)) {

				Pair fileNameToExtension = FileUtils
						.splitFileName(file);

				if (((String) fileNameToExtension.second)
						.isEmpty()
						|| ((String) fileNameToExtension.second)
								.equals("bat")) {

					// The second file with an already recorded base name (app after app.bat, or
					// the reverse) triggers the check; the first one only records the name in the
					// else branch, so listing order does not matter.
					if (possibleNames.contains(fileNameToExtension.first)) {

						String scriptName = SystemUtils
								.platformScriptName(
										(String) fileNameToExtension.first,
										false);

						File script = new File(binDir,
								scriptName);

						if (SystemUtils
								.isRegularFile(script)) {

							// Every candidate is skipped here on Windows, so the method ends with
							// null on that platform.
							if (SystemUtils
									.isWindows()) {

								continue;
							}

							ScriptEditor scriptEditor = ServerInfo
									.loadConfigFile(script);

							if (scriptEditor == null) {

								continue;
							}

							// contains compiles the phrase as a regex; the unescaped dots are
							// wildcards, which still match the literal dots in the declaration.
							if (!scriptEditor
									.contains("declare -r app_mainclass=\"play.core.server.NettyServer\"")) {

								continue;
							}

							// MULTILINE anchors make this return the whole classpath declaration
							// line, which is then searched for a Play jar version.
							String version = scriptEditor
									.findMatch("^\\s*declare -r app_classpath=\".*\"\\s*$");

							if (version == null) {

								continue;
							}

							if (isPlayJarVersion(
									version,
									false)) {

								return script;
							}
						}

					} else {

						possibleNames.add(fileNameToExtension.first);
					}
				}
			}
		}

		return null;
	}

	/**
	 * Returns null unless the directory exists and its conf file, lib jars and bin start script
	 * all pass.
	 */
	private static Environment createStage(File playStageDir) {

		if (!SystemUtils
				.isExistingDirectory(playStageDir)) {

			return null;
		}

		File playConfDir = new File(
				playStageDir, "conf");

		File mainConfFile = new File(
				playConfDir, "application.conf");

		File playLibDir = new File(
				playStageDir, "lib");

		File playBinDir;
		File startScript;

		// The && chain short-circuits, so bin is scanned only after the conf file and lib jars
		// pass; playBinDir and startScript are assigned inside the condition.
		if (SystemUtils
				.isRegularFile(mainConfFile)
				&& PlayStageLocator
						.hasPlayLibs(playLibDir)
				&& (startScript = PlayStageLocator
						.findPlayStartScript(playBinDir = new File(
								playStageDir, "bin"))) != null) {

			Log.info("Found play2.2 stage environmemt at "
					+ playStageDir.getAbsolutePath());

			return new PlayStage22Environment(
					SystemUtils.canonicalOrSelf(playStageDir),
					SystemUtils.canonicalOrSelf(startScript));

		} else {

			return null;
		}
	}

}
