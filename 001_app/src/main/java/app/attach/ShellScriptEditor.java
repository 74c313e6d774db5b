/*
 * Script editor for shell files, where a comment becomes a line starting with a hash and a space.
 */
package app.attach;

public final class ShellScriptEditor extends
		ScriptEditor {

	public ShellScriptEditor(String text) {

		super(text);
	}

	@Override
	public final String formatComment(
			String comment) {

		return "# " + comment;
	}

}
