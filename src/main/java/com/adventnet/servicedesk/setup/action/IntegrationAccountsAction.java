/*
 * Fills the integration accounts page for SDAdmin users. When a product name is given, it asks
 * AccountUtil for the product's mapped accounts and for the accounts not yet mapped in the current
 * helpdesk; otherwise the page is shown without either list.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The admin page (/IntegrationAccounts.do?product=<name>) that lists, from the product's account
 * mapping file (AccountUtil.getProdAccMappingProps), the accounts the product has mapped
 * (mappedAccounts) and those it has not (unmappedAccounts) in this helpdesk.
 */
public class IntegrationAccountsAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            return mapping.findForward("AuthError");
        }
        String product = request.getParameter("product");
        // A missing or blank product skips both lookups; otherwise the untrimmed value is passed
        // on.
        if (product != null && !product.trim().isEmpty()) {
            request.setAttribute("mappedAccounts", AccountUtil.getInstance().getIntegratedAccounts(product));
            // The helpdesk comes from the thread-local context, so the unmapped list is scoped to
            // the helpdesk this request runs in.
            request.setAttribute("unmappedAccounts", AccountUtil.getInstance().getAllAccounts_Integration(product, MDHThreadLocal.getHelpdesk()));
        }
        return mapping.findForward("integrationAccounts");
    }
}
