/*
 * Lets an administrator choose which account fields the request form shows. The choice is saved on
 * a POST, and afterwards the choices and the current choice are always listed, so the page
 * reflects what was just saved.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.HashMap;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The admin page (/AccountFieldsForRequest.do) that chooses which account fields the request form
 * shows: a POST with saveButton saves the chosen "fields" (their display keys) through
 * AccountUtil.saveAccFieldsForRequest; every call lists the fields to choose from (accountFields:
 * Default, CIAddntlFields, Additional) and the saved choice (configuredFields, display keys).
 */
public class AccountFieldsForRequestAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            return mapping.findForward("AuthError");
        }
        AccountUtil accountUtil = AccountUtil.getInstance();
        // Saving needs both saveButton and a POST method. When no fields are checked, an empty
        // array is saved rather than the save being skipped.
        if (request.getParameter("saveButton") != null && "post".equalsIgnoreCase(request.getMethod())) {
            String[] fields = request.getParameterValues("fields");
            accountUtil.saveAccFieldsForRequest(fields != null ? fields : new String[0]);
            ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.requestfields.success"));
        }
        HashMap accountFields = accountUtil.getAccountFieldsForRequest();
        // A copy is taken so that adding CIAddntlFields does not change the Additional set inside
        // accountFields, which the page also receives. The configured display names are looked up
        // against this union.
        HashSet additionalFields = new HashSet((HashSet) accountFields.get("Additional"));
        additionalFields.addAll((HashSet) accountFields.get("CIAddntlFields"));
        request.setAttribute("accountFields", accountFields);
        request.setAttribute("configuredFields", accountUtil.getConfAccFldsDispNameForRequest(additionalFields));
        return mapping.findForward("accountFieldsForRequest");
    }
}
