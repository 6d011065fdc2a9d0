/*
 * Fills the admin home page. It asks the admin util for the module list, passing an empty list
 * that getModules fills as a side effect. It then stores both lists and the left navigation rows
 * as request attributes before forwarding.
 */
package com.adventnet.servicedesk.admin.action;

import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The admin home page of the signed-in user, through the registered admin util: "modules" (the
 * configuration pages he may open, for the session's "wizardName"), "siteAdminPermitted" (those of
 * them a site admin may open) and "leftNav" (the left navigation rows {label, type, target}).
 * Forward: adminHome.
 */
public class AdminHomeAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		AdminUtil adminUtil = AdminUtil.getInstance();
		// Starts empty and is filled inside getModules, so it must be created before that call and
		// stored only after it.
		ArrayList siteAdminPermitted = new ArrayList();
		request.setAttribute("modules", adminUtil.getModules((String) request.getSession().getAttribute("wizardName"), siteAdminPermitted));
		request.setAttribute("siteAdminPermitted", siteAdminPermitted);
		// getLeftNavDetails calls getModules again with its own throwaway list, so the roles are
		// read twice per page.
		request.setAttribute("leftNav", adminUtil.getLeftNavDetails(request));
		return mapping.findForward("adminHome");
	}
}
