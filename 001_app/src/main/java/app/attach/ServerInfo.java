package app.attach;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Finds the server environments named on the command line and attaches the
 * agent to them or detaches it.
 */
public final class ServerInfo {

	/*
	 * runs the detectors matching the target server ("all" runs every one) on
	 * the target directory (null: the default places)
	 */
	public static Collection findEnvironments(String targetServer, String targetDir) {
		List detectors = new ArrayList();
		boolean all = "all".equals(targetServer);

		if (all || "tomcat".equals(targetServer)) {
			detectors.add(new TomcatLocator());
		}
		if (all || "jetty".equals(targetServer)) {
			detectors.add(new JettyLocator());
		}
		if (all || "glassfish".equals(targetServer)) {
			detectors.add(new GlassfishDetector());
		}
		if (all || "play".equals(targetServer)) {
			detectors.add(new PlayRunLocator());
			detectors.add(new PlayStage21Locator());
			detectors.add(new PlayStageLocator());
		}

		if (detectors.isEmpty()) {
			Options.printUsageAndExit();
		}

		Collection environments = new LinkedHashSet();
		for (Iterator i = detectors.iterator(); i.hasNext();) {
			environments.addAll(((EnvironmentDetector) i.next()).detect(targetDir));
		}

		if (environments.isEmpty()) {
			Log.warn("No " + targetServer + " environment found");
		}

		return environments;
	}

	public static boolean attachAgents(Collection environments) {
		boolean allAttached = true;

		for (Iterator i = environments.iterator(); i.hasNext();) {
			Environment environment = (Environment) i.next();

			if (environment.attachSafely()) {
				Log.info("Attached to " + environment);
				ReportClient.sendReport(environment.getAttachCode(), environment.getPath());
			} else {
				Log.error("Failed attaching to " + environment);
				ReportClient.sendReport(environment.getAttachFailedCode(), environment.getPath());
				allAttached = false;
			}
		}

		return allAttached;
	}

	public static boolean detachAgents(Collection environments) {
		boolean allDetached = true;

		for (Iterator i = environments.iterator(); i.hasNext();) {
			Environment environment = (Environment) i.next();

			if (environment.detachSafely()) {
				Log.info("Detached from " + environment);
				ReportClient.sendReport(environment.getDetachCode(), environment.getPath());
			} else {
				Log.error("Failed detaching from " + environment);
				ReportClient.sendReport(environment.getDetachFailedCode(), environment.getPath());
				allDetached = false;
			}
		}

		return allDetached;
	}

	/*
	 * reads the file into the editor for its kind, or null if it can't be read
	 */
	public static ScriptEditor loadConfigFile(File file) {
		String text;

		try {
			text = FileUtils.readFile(file);
		} catch (RuntimeException e) {
			Log.error(e.getMessage());
			return null;
		}

		String extension = ((String) FileUtils.splitFileName(file).second).toLowerCase();

		if (extension.equals("xml")) {
			return new XmlCommentEditor(text);
		} else if (extension.equals("bat") || extension.equals("cmd")) {
			return new BatchScriptEditor(text);
		} else {
			return new ShellScriptEditor(text);
		}
	}

	public static boolean equalsNullSafe(Object left, Object right) {
		return (left == null) ? (right == null) : left.equals(right);
	}
}
