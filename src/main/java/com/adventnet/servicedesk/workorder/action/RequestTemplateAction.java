/*
 * Dispatches a template request on its "mode" parameter to one WOTemplateUtil call, wraps the
 * result in a JSONObject and prints that object as the response body. An unknown or missing mode,
 * or copyRules sent by any method other than POST, goes to the "AuthError" forward and writes
 * nothing. Every successful branch returns null once the body is written.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JSON of the request form's template, through WOTemplateUtil.getInstance(). Parameter mode:
 * <ul>
 * <li>"templateRules": the rules of template templateId (getTemplateRulesAction; module, woID,
 * ruleAccount or ruleSite, rulesRequired);</li>
 * <li>"fieldJson": the form fields of template templateId (getFieldJsonAction; module, woID,
 * ruleAccount or ruleSite: the sites offered are the account's);</li>
 * <li>"bulkEditFields": the fields changed on several requests at once, with their choices for the
 * session's account (getWOBulkEditFields): {"fields": [{"name", "allowed_values"}]};</li>
 * <li>"copyRules" (POST): copies the rules "rules" (JSON [{"RULEID", "RULENAME"}]) of template
 * oldTemplateId to newTemplateId (copySelectedRulesToTemplate; module, toModule): {"rules": [...],
 * "copyRuleAccs": {rule name: the rule's accounts that the new template is open to, comma separated}}.</li>
 * </ul>
 */
public class RequestTemplateAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String mode = request.getParameter("mode");
		WOTemplateUtil templateUtil = WOTemplateUtil.getInstance();
		JSONObject result;
		if ("templateRules".equals(mode)) {
			result = templateUtil.getTemplateRulesAction(request);
		} else if ("fieldJson".equals(mode)) {
			result = templateUtil.getFieldJsonAction(request);
		} else if ("bulkEditFields".equals(mode)) {
			JSONArray fields = new JSONArray();
			// Each element is cast to FieldDetail, and only its name and allowed values reach the
			// output, in the order the utility returns them.
			for (Object field : templateUtil.getWOBulkEditFields(request)) {
				fields.put(new JSONObject().put("name", ((FieldDetail) field).getName()).put("allowed_values", ((FieldDetail) field).getAllowedValues()));
			}
			result = new JSONObject().put("fields", fields);
		} else if ("copyRules".equals(mode) && "POST".equalsIgnoreCase(request.getMethod())) {
			// A missing or non-numeric template id makes Long.valueOf throw, and malformed "rules"
			// makes the JSONArray constructor throw; either exception leaves execute. The
			// "copyRuleAccs" attribute is read only after the copy call returns, so whatever that
			// call stores on the request is included.
			result = new JSONObject().put("rules", templateUtil.copySelectedRulesToTemplate(new JSONArray(request.getParameter("rules")),
					Long.valueOf(request.getParameter("oldTemplateId")), Long.valueOf(request.getParameter("newTemplateId")), request.getParameter("module"),
					request.getParameter("toModule"))).put("copyRuleAccs", request.getAttribute("copyRuleAccs"));
		} else {
			return mapping.findForward("AuthError");
		}
		// The content type is set before getWriter() so that the writer encodes the body as UTF-8.
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().print(result);
		return null;
	}
}
