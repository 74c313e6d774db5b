/*
 * Immutable holder for the parsed installer arguments, plus a usage printer that ends the process.
 */
package app.attach;

public final class Options {
	public final String action;
	public final String targetServer;
	public final String targetDir;
	public final String backendUrl;
	public final String serviceId;
	public final int verbosity;
	
	public Options(String action, String targetServer, String targetDir, String backendUrl, String serviceId, int verbosity) {
		this.action = action;
		this.targetServer = targetServer;
		this.targetDir = targetDir;
		this.backendUrl = backendUrl;
		this.serviceId = serviceId;
		this.verbosity = verbosity;
	}
		
	public static void printUsageAndExit() {
		System.out.println("Usage: smartattach [-v] [-a action] [-e target server] [-d target directory] [-k serviceId]");
		System.out.println("       action            attach | detach");
		System.out.println("       target server     tomcat | jetty | play | glassfish | all");
	
		// Reports code 407 and then exits with status 1, so callers never regain control.
		ReportClient.reportStatus(407);
	
		System.exit(1);
	}
	
}
