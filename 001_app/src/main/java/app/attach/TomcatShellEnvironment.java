/*
 * Tomcat installation edited through its bin/setenv script, with the platform file name taken from
 * SystemUtils.shellScriptName. Attach creates the file when it is missing, sends report 421 with
 * the install path first, and then appends options through the inherited attachToFile. Detach
 * edits the file only if it exists; otherwise it sends report 426 and still returns true. Equality
 * and hashing both use only installDir.
 */
package app.attach;

import java.io.File;
import java.io.IOException;

public final class TomcatShellEnvironment extends
		TomcatEnvironment {

	private final File setenvFile;

	public TomcatShellEnvironment(File installDir) {

		super(installDir);

		String setenvBasename = SystemUtils
				.shellScriptName("bin/setenv");

		this.setenvFile = new File(installDir,
				setenvBasename);
	}

	@Override
	protected final boolean doAttach()
			throws IOException {

		if (!SystemUtils
				.isRegularFile(setenvFile)) {

			Log.info(setenvFile.getName()
					+ " doesn't exist, creating");

			ReportClient
					.sendReport(
							421,
							installDir.getAbsolutePath());

			// An IOException from creating the file propagates out of doAttach, so attachToFile is
			// never reached in that case.
			setenvFile.createNewFile();
		}

		return attachToFile(setenvFile);
	}

	@Override
	protected final boolean doDetach() {

		if (SystemUtils
				.isRegularFile(setenvFile)) {

			return detachFromFile(setenvFile);

		} else {

			Log.info(setenvFile.getName()
					+ " not found");

			ReportClient
					.sendReport(
							426,
							installDir.getAbsolutePath());

			// A missing setenv file counts as a successful detach, since there are no options to
			// remove.
			return true;
		}
	}

	@Override
	public final boolean equals(Object obj) {

		if (obj == null) {
			return false;
		}

		if (!(obj instanceof TomcatShellEnvironment)) {
			return false;
		}

		TomcatShellEnvironment cmp = (TomcatShellEnvironment) obj;

		return this.installDir
				.equals(cmp.installDir);
	}

	@Override
	public final int getFoundCode() {

		return 420;
	}

	@Override
	public final int getAttachCode() {

		return 422;
	}

	@Override
	public final int getDetachCode() {

		return 423;
	}

	@Override
	public final int getAttachFailedCode() {

		return 424;
	}

	@Override
	public final int getDetachFailedCode() {

		return 425;
	}

	@Override
	public final String getPath() {

		return installDir.getAbsolutePath();
	}
}
