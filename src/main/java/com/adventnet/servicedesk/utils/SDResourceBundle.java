/*
 * Wraps one ResourceBundle, loaded through ResourcesUtil, together with the locale it was made
 * for. Lookups never throw for a missing key, and the locale is reused to format placeholder
 * arguments.
 */
package com.adventnet.servicedesk.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * The message bundle (ServiceDeskResources.properties) in a locale: the locale given, the locale the
 * browser asks for, or a user's locale. A key the bundle lacks reads as the key itself. Arguments
 * fill the {0}, {1} ... placeholders (java.text.MessageFormat).
 */
public class SDResourceBundle {

	private final ResourceBundle bundle;

	private final Locale locale;

	public SDResourceBundle(Locale locale) {
		// The resolved locale is kept because MessageFormat uses it to format numbers and dates in
		// the arguments.
		this.locale = locale == null ? Locale.getDefault() : locale;
		this.bundle = ResourcesUtil.getInstance().getResourceBundle(this.locale);
	}

	public SDResourceBundle(HttpServletRequest request) {
		this(request == null ? null : request.getLocale());
	}

	/** The bundle in the user's locale. */
	public SDResourceBundle(Long userId) {
		this(ResourcesUtil.getInstance().getLocale(userId));
	}

	/** The bundle in the server's default locale. */
	public static SDResourceBundle getDefaultLocaleResourceBundle() {
		return new SDResourceBundle(Locale.getDefault());
	}

	public String getString(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			// A missing key comes back as the key, for example "x.y" gives "x.y". Pages then show
			// the key instead of failing.
			return key;
		}
	}

	public String getString(String key, Object[] args) {
		String pattern = getString(key);
		// Without arguments the pattern is returned unformatted, so quotes and "{0}" stay as
		// written. With arguments, "Request {0} closed" and {"12"} give "Request 12 closed".
		if (args == null || args.length == 0) {
			return pattern;
		}
		return new MessageFormat(pattern, locale).format(args);
	}
}
