package com.adventnet.servicedesk.common;

import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

/** Text helpers: splitting lists, cleaning user-written HTML, safe file names. */
public class StringUtil {

	private static final StringUtil INSTANCE = new StringUtil();

	private static final Pattern SCRIPT_ELEMENTS = Pattern.compile("(?is)<(script|style|iframe|object|embed)\\b.*?(</\\1\\s*>|$)");
	private static final Pattern EVENT_ATTRIBUTES = Pattern.compile("(?i)\\s+on[a-z]+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)");
	private static final Pattern SCRIPT_URLS = Pattern.compile("(?i)(href|src)\\s*=\\s*([\"']?)\\s*javascript:[^\"'>\\s]*\\2");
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
	 * (on...) and javascript: links.
	 */
	public String getCleanHTML(String html) {
		if (html == null) {
			return null;
		}
		String clean = SCRIPT_ELEMENTS.matcher(html).replaceAll("");
		clean = EVENT_ATTRIBUTES.matcher(clean).replaceAll("");
		clean = SCRIPT_URLS.matcher(clean).replaceAll("$1=\"#\"");
		return clean;
	}

	/** The name with each character that file systems refuse (\ / : * ? " < > | and line breaks) turned into "_". */
	public String replaceSpecialCharactersInFileName(String fileName) {
		if (fileName == null) {
			return null;
		}
		return FILE_NAME_SPECIALS.matcher(fileName).replaceAll("_");
	}
}
