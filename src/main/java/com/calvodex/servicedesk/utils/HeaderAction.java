/*
 * Answers the header request by writing HeaderUtil's JSON directly into the response body.
 */
package com.calvodex.servicedesk.utils;

import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The pages' shared header loads its data here: the header JSON of the signed-in user (HeaderUtil.getInstance()). */
public class HeaderAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(HeaderUtil.getInstance().getHeaderJSON(request).toString());
		// No forward is returned because the response body is already complete.
		return null;
	}
}
