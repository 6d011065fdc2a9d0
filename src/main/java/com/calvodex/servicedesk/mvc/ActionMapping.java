/*
 * One parsed mapping entry, built by the dispatcher at start-up and only read afterwards. Its
 * getters are package-private, for the dispatcher's own use.
 */
package com.calvodex.servicedesk.mvc;

import java.util.Map;

/** One entry of the mapping file: the action, its form and its named forwards. */
public class ActionMapping {

	private final String path;
	private final String actionClass;
	private final String formClass;
	private final Map<String, ActionForward> forwards;

	ActionMapping(String path, String actionClass, String formClass, Map<String, ActionForward> forwards) {
		this.path = path;
		this.actionClass = actionClass;
		this.formClass = formClass;
		this.forwards = forwards;
	}

	/** The forward of that name, from this action's own forwards or the global ones; null when none. */
	public ActionForward findForward(String name) {
		// The map already merges the global and the action's forwards, with the action's replacing
		// globals of the same name, so a plain lookup is enough.
		return forwards.get(name);
	}

	String getPath() {
		return path;
	}

	String getActionClass() {
		return actionClass;
	}

	String getFormClass() {
		return formClass;
	}
}
