/*
 * Holds a name, a path and a redirect flag that the dispatcher reads after an action returns. It
 * has no setters, so a forward never changes once built.
 */
package com.calvodex.servicedesk.mvc;

/** Where the dispatcher goes after an action: a view or path to forward to, or a path to redirect to. */
public class ActionForward {

	private String name;
	private String path;
	private boolean redirect;

	public ActionForward() {
	}

	public ActionForward(String path) {
		this(path, false);
	}

	public ActionForward(String path, boolean redirect) {
		this.path = path;
		this.redirect = redirect;
	}

	/**
	 * Package-private, so forwards made through the public constructors always have a null name.
	 */
	ActionForward(String name, String path, boolean redirect) {
		this(path, redirect);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public boolean getRedirect() {
		return redirect;
	}
}
