/*
 * Prints leveled messages to standard output, and errors to standard error, using one shared
 * threshold. A message prints when the threshold is at or below its level, and by default only
 * errors show.
 */
package app.attach;

public final class Log {
	public static void setLevel(int level) {
		// Clamps the level into 0..3, so setLevel(7) gives error-only and setLevel(-1) enables
		// debug.
		Log.level = Math.min(LogLevel_Error, Math.max(0, level));
	}

	public static void debug(String message) {
		if (level <= LogLevel_Debug)
			System.out.println("DEBUG:\t" + message);
	}

	public static void info(String message) {
		if (level <= LogLevel_Info)
			System.out.println("INFO: \t" + message);
	}

	public static void warn(String message) {
		if (level <= LogLevel_Warn)
			System.out.println("WARN: \t" + message);
	}
	
	public static void error(String message) {
		logError(message, false);
	}
	
	public static void logError(String message, boolean withTelemetry) {
		if (level <= LogLevel_Error)
			System.err.println("ERROR:\t" + message);
		
		// With telemetry, the message is also sent as report code 403, even when the level
		// suppresses printing.
		if (withTelemetry)
			ReportClient.sendReport(403, message);
	}
	
	private static int level = Log.LogLevel_Default;

	public final static int LogLevel_Debug = 0;

	public final static int LogLevel_Info = 1;
	
	public final static int LogLevel_Warn = 2;

	public final static int LogLevel_Error = 3;

	public final static int LogLevel_Default = LogLevel_Error;

}
