/*
 * Tomcat installation configured through a tomcat*.conf file in its conf directory. Attach and
 * detach pass that file to the inherited attachToFile and detachFromFile. Equality needs both the
 * install directory and the conf file to match. The inherited hashCode uses the install directory
 * alone, so equal objects still hash alike.
 */
package app.attach;

import java.io.File;

public final class TomcatConfEnvironment extends TomcatEnvironment {

	private final File confFile;

	public TomcatConfEnvironment(File installDir,
			File confFile) {

		super(installDir);

		this.confFile = confFile;
	}

	@Override
	protected final boolean doAttach() {

		return attachToFile(confFile);
	}

	@Override
	protected final boolean doDetach() {

		return detachFromFile(confFile);
	}

	@Override
	public final boolean equals(Object obj) {

		if (obj == null) {
			return false;
		}

		if (!(obj instanceof TomcatConfEnvironment)) {
			return false;
		}

		TomcatConfEnvironment cmp = (TomcatConfEnvironment) obj;

		// Both File comparisons are path equality, so two objects agree only when the same install
		// directory and conf file paths were given.
		if (this.installDir.equals(cmp.installDir)
				&& this.confFile
						.equals(cmp.confFile)) {

			return true;

		} else {

			return false;
		}
	}

	@Override
	public final int getFoundCode() {

		return 430;
	}

	@Override
	public final int getAttachCode() {

		return 431;
	}

	@Override
	public final int getDetachCode() {

		return 432;
	}

	@Override
	public final int getAttachFailedCode() {

		return 433;
	}

	@Override
	public final int getDetachFailedCode() {

		return 434;
	}

	@Override
	public final String getPath() {

		return installDir.getAbsolutePath();
	}
}
