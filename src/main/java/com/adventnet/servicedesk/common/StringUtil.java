/*
 * Text helpers behind one shared instance with no state beyond precompiled patterns. getCleanHTML
 * runs three passes in order: whole elements, then event attributes, then attributes whose value,
 * decoded by isScriptUrl, starts with a script scheme.
 */
package com.adventnet.servicedesk.common;

import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Text helpers: splitting lists, cleaning user-written HTML, safe file names. */
public class StringUtil {

	private static final StringUtil INSTANCE = new StringUtil();

	/**
	 * Runs from the opening tag to its matching closing tag through the backreference, or to the
	 * end of the text when the element is never closed.
	 */
	private static final Pattern SCRIPT_ELEMENTS = Pattern.compile("(?is)<(script|style|iframe|object|embed)\\b.*?(</\\1\\s*>|$)");
	/**
	 * The lookbehind demands a space, slash or quote before "on", so only attribute names match.
	 */
	private static final Pattern EVENT_ATTRIBUTES = Pattern.compile("(?i)(?<=[\\s/\"'])on[a-z]+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)");
	private static final Pattern SCRIPT_URLS = Pattern.compile("(?i)(?<=[\\s/\"'])([a-z][a-z0-9:_-]*)\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)");
	private static final Pattern CHARACTER_REFERENCES = Pattern.compile("(?i)&#(x[0-9a-f]+|[0-9]+);?");
	private static final Pattern FILE_NAME_SPECIALS = Pattern.compile("[\\\\/:*?\"<>|\\r\\n\\t]");

	private StringUtil() {
	}

	public static StringUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The tokens of the text split at any of the delimiter characters, trimmed, empty ones left out.
	 * A null text gives an empty Vector.
	 */
	public Vector makeVector(String text, String delimiters) {
		// StringTokenizer skips runs of delimiters and the isEmpty check drops blank tokens, so
		// "a,,b, ,c" with "," gives a, b, c.
		Vector tokens = new Vector();
		if (text == null) {
			return tokens;
		}
		StringTokenizer tokenizer = new StringTokenizer(text, delimiters);
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken().trim();
			if (!token.isEmpty()) {
				tokens.add(token);
			}
		}
		return tokens;
	}

	/**
	 * The HTML without script, style, iframe, object and embed elements, event handler attributes
	 * (on...) and javascript: and vbscript: links.
	 */
	public String getCleanHTML(String html) {
		if (html == null) {
			return null;
		}
		String clean = SCRIPT_ELEMENTS.matcher(html).replaceAll("");
		clean = EVENT_ATTRIBUTES.matcher(clean).replaceAll("");
		Matcher matcher = SCRIPT_URLS.matcher(clean);
		StringBuffer buffer = new StringBuffer();
		while (matcher.find()) {
			// A script value keeps its attribute name and becomes "#", e.g. href='javascript:x'
			// turns into href="#"; quoteReplacement stops $ and \ acting as group references.
			String replacement = isScriptUrl(matcher.group(2)) ? matcher.group(1) + "=\"#\"" : matcher.group();
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(buffer);
		clean = buffer.toString();
		return clean;
	}

	private static boolean isScriptUrl(String value) {
		Matcher references = CHARACTER_REFERENCES.matcher(value);
		StringBuffer decoded = new StringBuffer();
		while (references.find()) {
			String number = references.group(1);
			int code;
			try {
				// A leading x or X marks hex; a number too large for int becomes 0, and the char
				// cast keeps only the low 16 bits.
				code = (number.charAt(0) == 'x' || number.charAt(0) == 'X') ? Integer.parseInt(number.substring(1), 16) : Integer.parseInt(number);
			} catch (NumberFormatException e) {
				code = 0;
			}
			references.appendReplacement(decoded, Matcher.quoteReplacement(String.valueOf((char) code)));
		}
		references.appendTail(decoded);
		// Whitespace, control characters and quotes are stripped after decoding, so " Java
		// Script:" still reads as javascript:.
		String scheme = decoded.toString().replaceAll("(?i)&colon;", ":").replaceAll("(?i)&(tab|newline);", "")
				.replaceAll("[\\s\\x00-\\x20\"']", "").toLowerCase(Locale.ENGLISH);
		return scheme.startsWith("javascript:") || scheme.startsWith("vbscript:");
	}

	/** The name with each character that file systems refuse (\ / : * ? " < > | and line breaks) turned into "_". */
	public String replaceSpecialCharactersInFileName(String fileName) {
		if (fileName == null) {
			return null;
		}
		return FILE_NAME_SPECIALS.matcher(fileName).replaceAll("_");
	}
}
