/*
 * GET and POST give the same JSON reply; a POST saves first, so its reply already shows the saved
 * choice.
 */
package com.adventnet.mspdesk.setup.action;

import com.adventnet.mspdesk.setup.util.JobSheetUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The chooser of the fields a job sheet variable prints, answered as JSON (JobSheetUtil
 * getTemplateFields): the fields of variable "variable" of job sheet "id" (only the selected ones
 * with isselected=true). A POST first saves the choice (addOrUpdateTemplateFields):
 * "selectedFields" and "unSelectedFields", JSON arrays of field names in their order.
 */
public class JobSheetTemplateFieldsAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// A missing or non-numeric id makes Long.valueOf throw before anything is saved or
		// written.
		Long id = Long.valueOf(request.getParameter("id"));
		String variable = request.getParameter("variable");
		JobSheetUtil jobSheetUtil = JobSheetUtil.getInstance();
		if ("POST".equalsIgnoreCase(request.getMethod())) {
			jobSheetUtil.addOrUpdateTemplateFields(id, variable, request.getParameter("selectedFields"), request.getParameter("unSelectedFields"));
		}
		response.setContentType("application/json;charset=UTF-8");
		// A missing isselected parses as false, so all fields of the variable are returned.
		response.getWriter().print(jobSheetUtil.getTemplateFields(id, variable, Boolean.parseBoolean(request.getParameter("isselected"))));
		// No forward, because the JSON has already been written to the response.
		return null;
	}
}
