package app.attach;

public final class StatusCodes {
	/*
	 * the registry hive (1-based, as WinOSUtil takes it) holding the Tomcat
	 * service parameters; TomcatLocator passes the same 4 as a literal
	 */
	public static final int codeFour = 4;
}
