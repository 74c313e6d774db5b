/*
 * Editor for XML files, where a comment is text wrapped in XML comment delimiters with a space
 * inside each.
 */
package app.attach;

public final class XmlCommentEditor extends
		ScriptEditor {

	public XmlCommentEditor(String text) {

		super(text);
	}

	@Override
	public final String formatComment(
			String comment) {

		return "<!-- " + comment + " -->";
	}

}
