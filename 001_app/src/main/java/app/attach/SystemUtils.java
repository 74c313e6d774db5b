package app.attach;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import com.welbezo.bugtale.foundation.util.WinOSUtil;

/**
 * Static OS, file and process helpers for the environments and locators.
 * The Windows-only calls are handed on to {@link WinOSUtil}.
 */
public final class SystemUtils {

	private static final String osName = System.getProperty("os.name", "").toLowerCase();

	public static boolean isWindows() {
		return osName.startsWith("windows");
	}

	public static boolean isMac() {
		return osName.startsWith("mac");
	}

	public static boolean isRegularFile(File file) {
		return (file != null) && file.isFile();
	}

	public static boolean isExistingDirectory(File directory) {
		return (directory != null) && directory.isDirectory();
	}

	public static File canonicalOrSelf(File file) {
		try {
			return file.getCanonicalFile();
		} catch (Exception e) {
			return file;
		}
	}

	/*
	 * the name of a script on this platform: name.bat on Windows, otherwise
	 * name.sh or the bare name
	 */
	public static String platformScriptName(String name, boolean shExtension) {
		if (isWindows()) {
			return name + ".bat";
		}

		return shExtension ? name + ".sh" : name;
	}

	public static String shellScriptName(String name) {
		return platformScriptName(name, true);
	}

	/*
	 * lists the running processes as ps-style lines of user, pid and full
	 * command, keeping the lines the matcher accepts
	 */
	public static Collection listProcesses(ProcessMatcher matcher) {
		Collection result = new ArrayList();

		try {
			Process ps = new ProcessBuilder("ps", "-A", "-ww", "-o", "user=,pid=,args=").redirectErrorStream(true).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(ps.getInputStream()));

			String line;
			while ((line = reader.readLine()) != null) {
				if (matcher.matches(line)) {
					result.add(line);
				}
			}

			reader.close();
			ps.waitFor();
		} catch (Exception e) {
			Log.error("Listing processes failed - " + e.getMessage());
		}

		return result;
	}

	/*
	 * the command lines of the running JVMs (Windows) that the matcher accepts
	 */
	public static Collection listWindowsProcesses(ProcessMatcher matcher) {
		Collection result = new ArrayList();
		List commandLines = WinOSUtil.getVmCommandLines();

		if (commandLines != null) {
			for (Iterator i = commandLines.iterator(); i.hasNext();) {
				Object commandLine = i.next();
				if (matcher.matches(commandLine)) {
					result.add(commandLine);
				}
			}
		}

		return result;
	}

	/*
	 * 'which -a' for a command: every executable of that name on the PATH
	 */
	public static Collection findCommandPaths(String command) {
		Collection result = new ArrayList();
		String path = System.getenv("PATH");

		if (path == null) {
			return result;
		}

		String[] dirs = path.split(File.pathSeparator);
		for (int i = 0; i < dirs.length; i++) {
			File candidate = new File(dirs[i].isEmpty() ? "." : dirs[i], command);
			if (isRegularFile(candidate) && candidate.canExecute()) {
				result.add(candidate.getPath());
			}
		}

		return result;
	}

	/*
	 * the working directory of a process, or null if it can't be read
	 */
	public static File findProcessCwd(int pid) {
		File procCwd = new File("/proc/" + pid + "/cwd");

		try {
			if (procCwd.exists()) {
				return procCwd.getCanonicalFile();
			}

			Process lsof = new ProcessBuilder("lsof", "-a", "-p", Integer.toString(pid), "-d", "cwd", "-Fn").start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(lsof.getInputStream()));

			File cwd = null;
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("n")) {
					cwd = new File(line.substring(1));
				}
			}

			reader.close();
			lsof.waitFor();

			return cwd;
		} catch (Exception e) {
			Log.debug("Failed finding the working directory of process " + pid);
			return null;
		}
	}

	/*
	 * Windows registry: does the value exist under hive/subKey
	 */
	public static boolean isProcessMatch(int hive, String subKey, String valueName) {
		return WinOSUtil.registryKeyExists(hive, subKey, valueName);
	}

	/*
	 * Windows registry: the (multi-string) value under hive/subKey, or null
	 */
	public static List listProcessMatches(int hive, String subKey, String valueName) {
		return WinOSUtil.getRegistryKeyValues(hive, subKey, valueName);
	}

	/*
	 * Windows registry: sets the (multi-string) value under hive/subKey
	 */
	public static boolean isProcessMatchIn(int hive, String subKey, String valueName, List values) {
		return WinOSUtil.setRegistryKeyValues(hive, subKey, valueName, values);
	}
}
