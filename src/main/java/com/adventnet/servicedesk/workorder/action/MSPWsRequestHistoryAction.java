/*
 * Checks that the current user may see the account owning the workstation named by "wsId", and
 * only then delegates to the inherited history action, which builds the forward.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.asset.util.MSPAssetUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPWsRequestHistoryAction extends WsRequestHistoryAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ActionForward af = new ActionForward();
        String wsIdStr = request.getParameter("wsId");
        if(wsIdStr != null)
        {
            // A non-numeric wsId makes Long.valueOf throw NumberFormatException. A workstation
            // with no account, like an absent wsId, skips the check.
            Long ciAccId = MSPAssetUtil.getInstance().getResourceAccount(Long.valueOf(wsIdStr));
            if(ciAccId != null && AccountUtil.getInstance().isUserAuthorizedForAccount(String.valueOf(ciAccId)) == false)
            {
                return mapping.findForward("AuthError");
            }
        }
        af = super.execute(mapping, form, request, response);
        return af;
    }
}
