/*
 * Base for Tomcat installations identified by their install directory. insertBlock appends a block
 * at the end of the editor text. That block wraps a CATALINA_OPTS assignment extended with
 * getJvmOptions(), in batch syntax on Windows and shell syntax elsewhere. buildBlock adds a
 * trailing line separator to the parent's block. hashCode uses only installDir, matching the
 * installDir comparison in the shown equals overrides.
 */
package app.attach;

import java.io.File;
import java.util.List;

public abstract class TomcatEnvironment extends Environment {

	protected final File installDir;

	public TomcatEnvironment(File installDir) {

		this.installDir = installDir;
	}

	@Override
	public final String buildBlock(ScriptEditor editor,
			String section) {

		return super.buildBlock(editor, section)
				+ FileUtils.LINE_SEPARATOR;
	}

	@Override
	protected final boolean insertBlock(ScriptEditor text) {

		boolean windows = SystemUtils.isWindows();

		String setEnv;

		if (windows) {

			// Batch form extends the existing variable unquoted; the shell form below wraps the
			// combined value in double quotes so its spaces stay in one assignment.
			setEnv = "set CATALINA_OPTS=%CATALINA_OPTS% "
					+ getJvmOptions();

		} else {

			setEnv = "CATALINA_OPTS=\"$CATALINA_OPTS "
					+ getJvmOptions() + "\"";
		}

		String section = buildBlock(text, setEnv);

		// Starting with a separator keeps the block off the file's last line when that line has no
		// trailing newline; the method always reports success.
		text.insertAt(FileUtils.LINE_SEPARATOR + section,
				text.text.length());

		return true;
	}

	protected final List getOptionLines() {

		return getJvmOptionList();
	}

	@Override
	public int hashCode() {

		return this.installDir.hashCode();
	}

	public String toString() {

		StringBuilder sb = new StringBuilder();

		sb.append("TomcatEnvironment (");
		sb.append(installDir.getAbsolutePath());
		sb.append(")");

		return sb.toString();
	}
}
