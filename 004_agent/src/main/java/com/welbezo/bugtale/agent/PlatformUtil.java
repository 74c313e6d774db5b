/*
 * Reports facts about the running platform: whether the OS is Windows, the host name, the working
 * directory and the JRE version. The OS flag and the host name are computed once when the class
 * initializes. The other values are read from system properties on each call.
 */
package com.welbezo.bugtale.agent;

import java.io.File;
import java.net.InetAddress;

public class PlatformUtil
{
	private static final boolean isWindows;
	private static final String hostName;

	static
	{
		// Any os.name containing "win" in any case counts as Windows.
		isWindows = (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0);

		hostName = StringUtil.safeString(resolveHostName());
	}

	public static String toCanonicalOSLocation(String path)
	{
		if (isWindows)
		{
			// On Windows the path is lowercased, so paths differing only in case compare equal.
			return path.toLowerCase();
		}

		return path;
	}

	public static String getWorkingDirectory()
	{
		String workingDir = System.getProperty("user.dir");

		File dir = new File(workingDir);

		try
		{
			String workingPath = dir.getCanonicalPath();
			workingPath = toCanonicalOSLocation(workingPath);

			return workingPath;
		}
		catch (Exception e)
		{
			// Failure is logged to the service and null is returned.
			LoggerUtil.logToService("PlatformUtil: Unable to retrieve working directory", new Object[] { e });
		}

		return null;
	}

	public static String getHostName()
	{
		return hostName;
	}

	private static String resolveHostName()
	{
		try
		{
			InetAddress addr = InetAddress.getLocalHost();

			String result =  addr.getHostName();
			
			return result;
		}
		catch (Exception e)
		{
			LoggerUtil.logToService("PlatformUtil: unable to initialize hostname", new Object[] { e });
		}

		return null;
	}

	public static String getJREVersion()
	{
		return System.getProperty("java.version");
	}

	public static int getJREMajorVersion()
	{
		String javaVersion = System.getProperty("java.version");

		// The number between the first and second dot is used: "1.8.0_292" gives 8. Fewer than two
		// dots or a non-numeric part gives -1.
		int firstDotIndex = javaVersion.indexOf('.');
		int secondDotIndex = javaVersion.indexOf('.', firstDotIndex + 1);

		if ((firstDotIndex < 0) || (secondDotIndex < 0))
		{
			return -1;
		}

		String secVersion = javaVersion.substring(firstDotIndex + 1, secondDotIndex);

		try
		{
			int result = Integer.parseInt(secVersion);

			return result;
		}
		catch (Exception ignored)
		{
		}

		return -1;
	}
}
