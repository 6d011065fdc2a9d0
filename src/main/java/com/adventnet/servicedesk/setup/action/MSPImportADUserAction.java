/*
 * Adds account (organization) selection to the Active Directory user import. Before delegating to
 * the parent action it stores the current MSPThreadLocal map in the session and treats domain "-1"
 * as no domain. On an initial view request it also loads the organization list and, for msp=true
 * or an accId parameter, that account's domains. When the parent returns no forward and an
 * organization is set, it loads the domain details and shows GetActiveDirDetails. handleSave turns
 * a ServiceDeskException from the parent into a "not supported" failure message.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.setup.form.ImportADUserForm;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.MSPScanUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class MSPImportADUserAction extends ImportADUserAction {
    

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception  {
        
        ImportADUserForm adUserForm = (ImportADUserForm) (Object) form;        
        String selectOUs = adUserForm.getSelectOUs();
        String importUser = adUserForm.getImportUser();
        String selectedDomain = adUserForm.getDomainName();
        HttpSession session = request.getSession();
        HashMap mspThreadLocalMap = MSPThreadLocal.get();
        session.setAttribute("mspThreadLocalMap", mspThreadLocalMap);
        // "-1" means no domain chosen; it is cleared on the form too, so the parent and the check
        // below both see null.
        if("-1".equals(selectedDomain)){
        	selectedDomain = null;
        	adUserForm.setDomainName(null);
        }
        // An initial view needs no domain, OU or import selection and an operation of "view", read
        // from either the parameter or a request attribute.
        if(selectedDomain == null && selectOUs == null && importUser == null && ("view".equals(request.getParameter("operation")) || "view".equals(request.getAttribute("operation")))){
            request.setAttribute("orgList",UserAdminUtil.getInstance().populateSite(null));
            String accId = request.getParameter("accId");
        	// With msp=true, the available organization is preselected and its domains are loaded
        	// before the parent runs.
        	if(request.getParameter("msp") != null && request.getParameter("msp").equals("true")){
        		adUserForm.setOrganization(ServiceDeskUtil.getInstance().getAvailableOrganization()+"");
        		loadDomainDetails(adUserForm,request);
        	}
        	request.setAttribute("attributeDetailsList", new ArrayList<HashMap<String, String>>());
            ActionForward forward = super.execute(mapping, form, request, response);
            // Applied after the parent returns, so accId overrides any organization set earlier; a
            // non-numeric accId throws NumberFormatException from the Long constructor.
            if(accId != null){
            	adUserForm.setOrganization(accId);
            	request.setAttribute("selectOrg", accId);
            	request.getSession().setAttribute("persistentAccountId",accId);
            	request.setAttribute("domainList",MSPScanUtil.getInstance().getAccountDomains(new Long(accId)));                	
            }  
            return forward;   
        	
        }
        ActionForward forward = super.execute(mapping, form, request, response);
        // A null forward from the parent with an organization chosen means the details page should
        // be shown for that account.
        if(forward == null && adUserForm.getOrganization() != null){
        	request.setAttribute("attributeDetailsList", new ArrayList<HashMap<String, String>>());
        	loadDomainDetails(adUserForm,request);
        	return mapping.findForward("GetActiveDirDetails");
        } 
        return forward;
    }
    
    /**
     * The form's organization must be numeric, since it is parsed as the account id. It is also
     * kept in the session as persistentAccountId alongside the request attributes for the page.
     */
    protected void loadDomainDetails(ImportADUserForm adUserForm, HttpServletRequest request) throws Exception{
    	request.setAttribute("orgList",UserAdminUtil.getInstance().populateSite(null));
		request.setAttribute("selectOrg", adUserForm.getOrganization());
		request.setAttribute("domainList",MSPScanUtil.getInstance().getAccountDomains(new Long(adUserForm.getOrganization())));
		request.getSession().setAttribute("persistentAccountId", adUserForm.getOrganization());
		request.setAttribute("selectDomain", adUserForm.getDomainName());    
    }
    
    /**
     * Only ServiceDeskException is turned into a message and swallowed; any other exception from
     * the parent still propagates.
     */
    protected void handleSave(ImportADUserForm adUserForm,HttpServletRequest request) throws Exception{
    	try{
    		super.handleSave(adUserForm,request);
    	}catch (ServiceDeskException sde){
    		ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.setup.ad.notsupported"), false);
    	}
    }
}
