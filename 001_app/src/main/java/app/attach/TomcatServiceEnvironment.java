/*
 * Tomcat running as a Windows service, whose JVM options live in a stored Options list under the
 * Tomcat7 ProcRun Java parameters key. Attach reads that list through
 * SystemUtils.listProcessMatches and appends each of this environment's option lines that it
 * lacks. It writes the list back with isProcessMatchIn only when something changed. Detach removes
 * the lines that are present in the same way. A null list means the read failed, and both
 * operations then return false. An unchanged list counts as success.
 */
package app.attach;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public final class TomcatServiceEnvironment extends
		TomcatEnvironment {

	/**
	 * First argument passed, together with the key path, to every SystemUtils call in this class.
	 */
	private static final int registryHive = StatusCodes.codeFour;

	public TomcatServiceEnvironment(File installDir) {

		super(installDir);
	}

	@Override
	protected final boolean doAttach() {

		List options = SystemUtils.listProcessMatches(
				TomcatServiceEnvironment.registryHive,
				"SOFTWARE\\Wow6432Node\\Apache Software Foundation\\ProcRun 2.0\\Tomcat7\\Parameters\\Java",
				"Options");

		if (options != null) {

			boolean modified = false;

			List optionLines = getOptionLines();

			Iterator i = optionLines.iterator();

			while (i.hasNext()) {

				String optionLine = (String) i
						.next();

				// List.contains uses exact string equality, so an option already stored with
				// different spacing or a different value is added as a separate entry.
				if (!options.contains(optionLine)) {

					options.add(optionLine);

					modified = true;
				}
			}

			// The list is written back only when it changed, so an already attached service is
			// left untouched; a failed write makes attach return false.
			if (modified) {

				if (!SystemUtils
						.isProcessMatchIn(
								TomcatServiceEnvironment.registryHive,
								"SOFTWARE\\Wow6432Node\\Apache Software Foundation\\ProcRun 2.0\\Tomcat7\\Parameters\\Java",
								"Options", options)) {

					return false;
				}

			} else {

				Log.info("Acmetrace already attached to tomcat service (registry).");
			}

			return true;

		} else {

			Log.info("Getting tomcat java options value failed, can't attach acmetrace.");

			return false;
		}
	}

	@Override
	protected final boolean doDetach() {

		List options = SystemUtils.listProcessMatches(
				TomcatServiceEnvironment.registryHive,
				"SOFTWARE\\Wow6432Node\\Apache Software Foundation\\ProcRun 2.0\\Tomcat7\\Parameters\\Java",
				"Options");

		if (options != null) {

			boolean modified = false;

			List optionLines = getOptionLines();

			Iterator i = optionLines.iterator();

			while (i.hasNext()) {

				String optionLine = (String) i
						.next();

				// remove(Object) drops only the first equal entry, so a line stored twice leaves
				// one copy behind.
				if (options.contains(optionLine)) {

					options.remove(optionLine);

					modified = true;
				}
			}

			// As in attach, nothing is written when no line was found, and only a failed write
			// reports false.
			if (modified) {

				if (!SystemUtils
						.isProcessMatchIn(
								TomcatServiceEnvironment.registryHive,
								"SOFTWARE\\Wow6432Node\\Apache Software Foundation\\ProcRun 2.0\\Tomcat7\\Parameters\\Java",
								"Options", options)) {

					return false;
				}

			} else {

				Log.info("Acmetrace already detached from tomcat service (registry).");
			}

			return true;

		} else {

			Log.info("Getting tomcat java options value failed, can't detach acmetrace.");

			return false;
		}
	}

	@Override
	public final int getFoundCode() {

		return 435;
	}

	@Override
	public final int getAttachCode() {

		return 436;
	}

	@Override
	public final int getDetachCode() {

		return 437;
	}

	@Override
	public final int getAttachFailedCode() {

		return 438;
	}

	@Override
	public final int getDetachFailedCode() {

		return 439;
	}

	/**
	 * Returns a fixed label, not installDir, in both getPath and toString.
	 */
	@Override
	public final String getPath() {

		return "TomcatServiceEnvironment (registry)";
	}

	@Override
	public final String toString() {

		return "TomcatServiceEnvironment (registry)";
	}

}
