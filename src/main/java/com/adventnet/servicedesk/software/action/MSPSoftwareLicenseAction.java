/*
 * Adds request attributes for editing a license that belongs to an organization rather than a
 * site. The account comes from the thread-local entry "1". When that entry is "0", it comes from
 * the license's account mapping instead. The method then sets the organization name and, for
 * licenses tracked by user, the account's active users.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.software.form.SoftwareLicenseForm;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @see SoftwareLicenseAction for method Description.
 * Sets the organization details for organization based licenses in edit mode.
 */
public class MSPSoftwareLicenseAction extends SoftwareLicenseAction{
	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception{
		// The parent action runs first, and its forward is returned unchanged after the attributes
		// are added.
		ActionForward forward = super.execute(mapping, form, req, res);
		SoftwareLicenseForm f = (SoftwareLicenseForm) (Object) form;
		if("edit".equals(f.getOperation())){
			Long licenseId = f.getLicenseID();
			Long siteId = f.getSite();
			// A site value of -1 marks an organization-based license; other sites get no extra
			// attributes.
			if(siteId != null && siteId.longValue() == -1){
				// organization based license
				Hashtable licenseHt = SoftwareUtil.getInstance().getLicenseInformation(licenseId, true);
				String accountID = (String) MSPThreadLocal.get().get("1");
				long accountId =-1;
				// An account entry of "0" means no specific account, so ACCOUNTID is read from the
				// mapping row whose RESOURCEID is this license.
				if("0".equals(accountID)){
					accountId = (Long) DBUtilities.getInstance().getResultObject("SWLicenseAccountMapping", 
							new Criteria(Column.getColumn("SWLicenseAccountMapping", "RESOURCEID"), licenseId, QueryConstants.EQUAL ), "ACCOUNTID");
				}else{
					// Any other entry is parsed as a decimal number, so "12" becomes 12.
					accountId = Long.parseLong(accountID);
				}
				// The active user list is loaded only when the license's TRACKBY value is "User".
				if("User".equals((String) licenseHt.get("TRACKBY"))){
					req.setAttribute("allusers",MSPDeskUtil.getInstance().getAccountActiveUsers(accountId));
				}
				String accountName = AccountUtil.getInstance().getAccountName(accountId);
				req.setAttribute("organizationName", accountName);
			}
		}
		
		return forward;
	}
}
