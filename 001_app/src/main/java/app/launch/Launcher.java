/*
 * Dispatches on the first argument. smartattach parses its flags into Options, configures logging
 * and reporting, and then attaches or detaches agents for the detected environments.
 * checkconnection and remotelogs pass the full argument array to their own main methods. With no
 * arguments it returns silently, and an unknown command does nothing.
 */
package app.launch;

import app.attach.ConnectionChecker;
import app.attach.LogUploader;
import app.attach.Log;
import app.attach.Options;
import app.attach.ReportClient;
import app.attach.ServerInfo;

/**
 *
 *  A launcher class which parses arguments and dispatches the smartattach,
 *  checkconnection and remotelogs commands.
 * 
 */
public class Launcher {
	public static void main(String[] args) {
		
		if (args.length == 0) {
			return;
		}
		
		// smartattach
		if ("smartattach".equals(args[0])) {
			try {
				if (args.length == 0) {
					Options.printUsageAndExit();
				}

				String action = null;
				String targetServer = "all";
				String targetDir = null;
				String serviceId = null;
				String backendUrl = null;
				int verbosity = Log.LogLevel_Error;

				// Flags start after the command name. -a, -e, -d, -k and -b each consume the next
				// argument, and an unknown flag or a flag missing its value prints usage and
				// exits.
				for (int i = 1; i < args.length; i++) {
					String arg = args[i];

					if ("-v".equals(arg)) {
						verbosity = Log.LogLevel_Info;
					} else if ("-a".equals(arg)) {
						if (i + 1 < args.length) {
							i++;
							action = args[i];
						} else {
							Options.printUsageAndExit();
						}
					} else if ("-e".equals(arg)) {
						if (i + 1 < args.length) {
							i++;
							targetServer = args[i];
						} else {
							Options.printUsageAndExit();
						}
					} else if ("-d".equals(arg)) {
						if (i + 1 < args.length) {
							i++;
							targetDir = args[i];
						} else {
							Options.printUsageAndExit();
						}
					} else if ("-k".equals(arg)) {
						if (i + 1 < args.length) {
							i++;
							serviceId = args[i];
						} else {
							Options.printUsageAndExit();
						}
					} else if ("-b".equals(arg)) {
						if (i + 1 < args.length) {
							i++;
							backendUrl = args[i];
						} else {
							Options.printUsageAndExit();
						}
					} else {
						Options.printUsageAndExit();
					}
				}

				Options options = new Options(action, targetServer, targetDir, backendUrl, serviceId, verbosity);
	
				// Logging and report settings are applied before the first report, because
				// sendReport drops everything while no base URL is set.
				Log.setLevel(options.verbosity);
	
				if (options.backendUrl != null) {
					ReportClient.setReportBaseUrl(options.backendUrl);
				}
				if (options.serviceId != null) {
					ReportClient.setServiceId(options.serviceId);
				}

				String commandLine;
				if (args.length == 0) {
					commandLine = "";
				} else {
					StringBuilder sb = new StringBuilder();
					sb.append(args[0]);
					for (int i = 1; i < args.length; i++) {
						sb.append(' ');
						sb.append(args[i]);
					}
					commandLine = sb.toString();
				}
	
				// Sends the command line rejoined with single spaces, such as "smartattach -a
				// attach -e tomcat".
				ReportClient.sendReport(401, commandLine);
	
				// Any action other than attach or detach, including none, sends only the start and
				// completion reports.
				if ("attach".equals(options.action)) {
					ReportClient.reportStatus(404);
	
					ServerInfo.attachAgents(ServerInfo.findEnvironments(options.targetServer, options.targetDir));
				} else if ("detach".equals(options.action)) {
					ReportClient.reportStatus(405);
	
					ServerInfo.detachAgents(ServerInfo.findEnvironments(options.targetServer, options.targetDir));
				}
			}
			catch (Throwable t) {
				// Errors are logged and reported with code 403, and control then falls through to
				// the completion report. Usage errors exit inside the try, so 402 is not sent for
				// them.
				Log.logError(t.getMessage(), true);
			}
		
			// report smartattach completion
			ReportClient.reportStatus(402);
		}
		
		// checkconnection
		if ("checkconnection".equals(args[0])) {
			// The whole array is passed on, command name included. ConnectionChecker looks up its
			// flags by key, so the leading name does no harm.
			ConnectionChecker.main(args);
		}
		
		// remotelogs
		if ("remotelogs".equals(args[0])) {
			LogUploader.main(args);
		}
		
	}
}
