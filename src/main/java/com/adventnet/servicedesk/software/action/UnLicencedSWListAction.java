/*
 * Renders the unlicensed-installations list view into the request and forwards to the shared list
 * page. The query comes from UnLicencedSWListViewController, which reads the request parameters
 * itself, so no form data is used here.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.client.view.web.ListView;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The unlicensed-installations page beside the license page: the list view "unLicencedSWList"
 * (its controller makes the query, for the license of the parameter "licenseId") of the
 * installations' workstations and sites, in the request attribute "listView"; forward "listView".
 */
public class UnLicencedSWListAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The list is rendered before forwarding, so the page only prints the attribute.
		request.setAttribute("listView", ListView.render(request, "unLicencedSWList", null, "RESOURCENAME", "SITEID"));
		return mapping.findForward("listView");
	}
}
