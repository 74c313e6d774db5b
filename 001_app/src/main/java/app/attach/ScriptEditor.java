/*
 * Keeps a script or config file's text in memory and edits it around regex-located anchors. It can
 * insert a section before or after the first match of a pattern, insert at an offset, or cut the
 * text between two matches. Every phrase is compiled as a regular expression with MULTILINE, so ^
 * and $ anchor at line boundaries. Each edit replaces the public text field, which toString
 * returns; subclasses only decide how a comment line is written.
 */
package app.attach;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ScriptEditor {

	public String text;

	public ScriptEditor(String text) {

		this(text, "");
	}

	private ScriptEditor(String text, String name) {

		this.text = text;
	}

	public final boolean contains(String phrase) {

		return search(phrase, true).valid();
	}

	/**
	 * Returns the full text of the first match or null; with a pattern spanning ^ to $ this yields
	 * the whole matching line.
	 */
	public final String findMatch(String pattern) {

		Pattern regex = Pattern.compile(pattern,
				Pattern.MULTILINE);

		Matcher matcher = regex.matcher(this.text);

		if (matcher.find()) {

			return matcher.group();

		} else {

			return null;
		}

	}

	private MatchResult search(String phrase,
			boolean multiline) {

		int flags = 0;

		if (multiline) {
			flags |= Pattern.MULTILINE;
		}

		Pattern regex = Pattern.compile(phrase,
				flags);

		Matcher matcher = regex.matcher(this.text);

		if (matcher.find()) {

			return new MatchResult(
					matcher.start(), matcher.end());

		} else {

			return MatchResult.NO_MATCH;
		}
	}

	/**
	 * Puts section plus a line separator at the match start: on a \n platform, "a\nb" with pattern
	 * ^b and section X becomes "a\nX\nb".
	 */
	public final boolean insertBefore(String line,
			String section) {

		boolean multiline = true;

		MatchResult matchResult = search(line,
				multiline);

		if (matchResult.valid()) {

			insertAt(section
					+ FileUtils.LINE_SEPARATOR,
					matchResult.start);

			return true;

		} else {

			return false;
		}
	}

	/**
	 * Puts a separator plus the section at the match end: "a\nb" with pattern ^a$ and section X
	 * becomes "a\nX\nb".
	 */
	public final boolean insertAfter(String line,
			String section) {

		boolean multiline = true;

		MatchResult matchResult = search(line,
				multiline);

		if (matchResult.valid()) {

			insertAt(FileUtils.LINE_SEPARATOR
					+ section, matchResult.end);

			return true;

		} else {

			return false;
		}
	}

	/**
	 * pos must lie between 0 and text.length(), or substring throws
	 * StringIndexOutOfBoundsException; text.length() appends the section at the end.
	 */
	public void insertAt(String section, int pos) {

		StringBuilder sbNew = new StringBuilder();

		sbNew.append(text.substring(0, pos));

		sbNew.append(section);

		sbNew.append(text.substring(pos,
				this.text.length()));

		this.text = sbNew.toString();
	}

	/**
	 * Each pattern is searched from the text start on its own. With replaceFrom both anchor
	 * matches are removed along with the text between them; otherwise only the text between them
	 * goes, so "A\nx\nB" with ^A$ and ^B$ becomes "AB".
	 */
	public final boolean replaceBetween(
			String fromLine, String toLine,
			boolean replaceFrom,
			boolean replaceTo) {

		boolean multiline = true;

		MatchResult start = search(fromLine,
				multiline);

		MatchResult end = search(toLine,
				multiline);

		if (start.valid() && end.valid()) {

			if (replaceFrom) {

				removeRange(start.start, end.end);

			} else {

				removeRange(start.end, end.start);
			}

			return true;

		} else {

			return false;
		}

	}

	private void removeRange(int start, int end) {

		StringBuilder sbNew = new StringBuilder();

		sbNew.append(this.text.substring(0, start));

		sbNew.append(this.text.substring(end,
				this.text.length()));

		this.text = sbNew.toString();
	}

	public abstract String formatComment(
			String comment);

	public String toString() {

		return text;
	}

}
