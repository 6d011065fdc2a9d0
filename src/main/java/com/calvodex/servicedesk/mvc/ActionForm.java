package com.calvodex.servicedesk.mvc;

import javax.servlet.http.HttpServletRequest;

/** Base of the form beans that the dispatcher fills from the request parameters. */
public class ActionForm {

	/** Called before the request parameters are bound; subclasses put their defaults back. */
	public void reset(ActionMapping mapping, HttpServletRequest request) {
	}
}
