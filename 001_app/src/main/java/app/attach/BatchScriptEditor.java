/*
 * Script editor for Windows batch files, where a comment becomes a line starting with a double
 * colon.
 */
package app.attach;

public final class BatchScriptEditor extends
		ScriptEditor {

	public BatchScriptEditor(String text) {

		super(text);
	}

	@Override
	public final String formatComment(
			String comment) {

		return ":: " + comment;
	}

}
