/*
 * Decides whether the current user may view, change or delete site definitions, and hands
 * permitted requests to the parent action. When none of the four add or update buttons is set, a
 * request that carries a mode and a site id or checked ids is checked against the user's sites. A
 * submitted form is first checked for create or update rights and for a duplicate name within the
 * current account; on a duplicate, the form page is rebuilt here instead of saving. Deletion goes
 * per site through checkSiteDeletableForMSP, which signals refusal with exception messages that
 * handleDeletionFailure turns into user-facing messages.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.form.SiteDefForm;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.site.MSPSiteValidationUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPSiteDefAction extends SiteDefAction{
private static final Logger LOGGER = Logger.getLogger(MSPSiteDefAction.class.getName());
public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		ActionForward af=null;
		SiteDefForm f = (SiteDefForm) form;
		String updateButton=(String)f.getUpdateButton();
	    String updateAndAddNew=(String)f.getUpdateAndAddNew();
	    String addButton=(String)f.getAddButton();
        String addAndAddNew = f.getAddAndAddNew();
        String fromAccTab = request.getParameter("fromAccTab");
        // All four button values being null means no add or update was submitted, so this branch
        // covers page views and list actions that carry an id or checked ids.
        if((updateButton==null)&&(updateAndAddNew==null)&&(addButton==null)&&(addAndAddNew==null)){

			//Authenticate check when the user is trying to access the Site Page by from similar link in SDMSPAdmin 
		    	String siteID = request.getParameter("id");
				String mode = request.getParameter("mode");
				String[] siteIds = request.getParameterValues("checkbox");
		    	  if((siteID!=null)||(siteIds!=null)){
		    	  	// Permission checks run only when a mode parameter is present; without one the
		    	  	// request goes straight to the parent action.
		    	  	if (mode != null) {					 				
						// The literal string "null" counts as no id, so such a request falls
						// through to the checked-ids test, and with no checked ids it is not
						// checked at all.
						if(siteID!=null && !"null".equals(siteID)){
							if(!ServiceDeskUtil.getInstance().isUserPermittedForSite(siteID,"SITEDEF"))
								return (mapping.findForward("AuthError"));
						}else if(siteIds!=null){
								//check for permission for 1 or up to all sites 
			    	  			ArrayList techSites= new ArrayList(MSPDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId()).keySet());
			    	  			Long[] requestSites= new Long[siteIds.length];
			    	  			for(int i=0; i < siteIds.length;i++){
			    	  				// A non-numeric checked value makes new Long throw
			    	  				// NumberFormatException, which propagates out of execute.
			    	  				requestSites[i]= new Long(siteIds[i]);
			    	  			}
			    	  			//filter - grayed out sites 
			    	  			ArrayList grayedOutSites = AccountUtil.getInstance().getGrayedOutSites();
			    	  			
			    	  			// The containment test runs on the result of getArrayMinus applied
			    	  			// to the requested ids and the grayed-out sites list.
			    	  			ArrayList sitesListToBeCheckedForPermission= MSPDeskUtil.getInstance().getArrayMinus(new ArrayList(Arrays.asList(requestSites)),grayedOutSites);
			    	  			// One id that is not among the user's sites rejects the whole
			    	  			// request.
			    	  			if(!techSites.containsAll(sitesListToBeCheckedForPermission)){
			    	  				return (mapping.findForward("AuthError"));
			    	  			}
						

					}
					}    	  
		    	  }
		    	
				af= super.execute(mapping,form,request,response);
		}
		else {
			
				// The last argument is true for add or add-and-new, so the validator treats the
				// request as a create; otherwise it is an update of the form's item id.
				if(!MSPSiteValidationUtil.getInstance().isUserPermittedForSiteCRUD(f.getItemID(),ServiceDeskUtil.getInstance().getUserId(),((addButton!=null)|(addAndAddNew!=null)))){
					return (mapping.findForward("AuthError"));
				}
				// The name check is scoped to the account id stored under key "1" in the
				// thread-local map; a missing value makes new Long throw.
				if(MSPSiteValidationUtil.getInstance().isDuplicateSiteName(f.getItemID(),f.getSiteName(), new Long((String) MSPThreadLocal.get().get("1")))){
					// On a duplicate the form page is shown again, so the region and time zone
					// lists it needs must be put back on the request; a failure here only adds a
					// message.
					try {
						ServiceDeskUtil.getInstance().getAsArrayList((ServiceDeskUtil.getInstance().getOrgRegion()),request, "regionArrayList");
						request.setAttribute("timeZoneArrayList",ServiceDeskUtil.getInstance().getAllTimeZones());
					
					} catch (Exception dae) {
						ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.listregions.failure"),true);
						LOGGER.log(Level.SEVERE," Exception while trying to get the regions List.",dae);
					}
					ServiceDeskUtil.getInstance();
					ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.site.duplicateSiteName"),false);
					try {
						SiteUtil.getInstance().setFormReferSiteList(request);
					} catch (Exception dae) {
						ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.listview.failure"),true);
						LOGGER.log(Level.SEVERE," Exception while trying to set the sites List.",dae);
					}
					// Returning sitePage with the detail view selected shows the form again
					// instead of saving.
					f.setDivToShow("detView");
					af=mapping.findForward("sitePage");
				}
				else{
					af= super.execute(mapping,form,request,response);
				}	
		}
		//handling - redirect for msp sites tab
		if(af!=null && af.getName().equals("sitePage") && (fromAccTab != null)  && (fromAccTab.equals("true"))){					
			String accId= (String) MSPThreadLocal.get().get("1");
			response.sendRedirect("/ui/accounts/"+accId +"#sites");
			return null;
		}
		return af;
	}



	/**
	 * The checked ids are processed first and then the single id, each in its own try, so a
	 * refused or failing site is reported and the remaining sites are still checked.
	 */
	protected void handleSiteDelete(String[] siteIds,HttpServletRequest request,String siteID)throws Exception{
		String siteName = "";
        try{
            ServiceDeskUtil.getInstance().getLoggedInUserID(request);
            if(siteIds != null)
                for(int i=0;i<siteIds.length;i++){
                    try{           
                        // The name is fetched before the checks so that the failure message can
                        // name the site.
                        siteName = ServiceDeskUtil.getInstance().getSiteName(new Long(siteIds[i]));
                        Criteria crit=new Criteria(Column.getColumn("SiteDefinition","ISDELETED"),true,QueryConstants.EQUAL);
                        // Sites already flagged ISDELETED skip the deletability checks; the
                        // deleted list is queried again for every site.
                        Vector deletedSites = DBUtilities.getInstance().getResultVector("SiteDefinition", crit, "SITEID");
                        if(deletedSites!= null && !deletedSites.contains(new Long(siteIds[i]))) {
                            checkSiteDeletableForMSP(new Long(siteIds[i]));
                        }   
                    }catch(Exception e){
                        // Per-site exceptions are handled here and never reach the outer catch
                        // blocks, which only see errors raised outside these inner tries.
                        handleDeletionFailure(siteName,e,request);
                    }                  	
                }
                if(siteID != null){
                    try{            
                        siteName = ServiceDeskUtil.getInstance().getSiteName(new Long(siteID));
                        Criteria crit=new Criteria(Column.getColumn("SiteDefinition","ISDELETED"),true,QueryConstants.EQUAL);
                        Vector deletedSites = DBUtilities.getInstance().getResultVector("SiteDefinition", crit, "SITEID");
                        if(deletedSites!= null && !deletedSites.contains(new Long(siteID))) {
                            checkSiteDeletableForMSP(new Long(siteID));
                        }  
                    }catch(Exception e){
                        handleDeletionFailure(siteName,e,request);
                    }               
            }          
        }
        catch (DataAccessException dae) {
        	LOGGER.log(Level.SEVERE,"Exception occurred while deleting site.",dae);
            Hashtable ht=new Hashtable();
            ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.deletesite.failure.nodata"));
            ht.put("ER_ROW_IS_REFERENCED", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.deletesite.failure.referenced"));
            ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.deletesite.failure.defaulterror"));
            ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),request,ht); 
            }
           catch (Exception e) {
        	   LOGGER.log(Level.SEVERE,"Exception occurred while deleting site.",e); 
            ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.deletesite.failure.defaulterror"),true);
            // The log entry names only the single site id, which is null when only checked ids
            // were given.
            ServiceDeskUtil.getInstance().populateSystemLog("Admin","Site","Error while Deleting Site siteid:"+siteID,e.toString(),1,3);
        }
	}


	/**
	 * Builds one message for one site, because all three texts start null on each call. LastSite
	 * uses the last-site text, DefaultSite uses the default-site text, and AssetsNotEmpty or any
	 * other message, null included, uses the referenced text. The site name is HTML-encoded before
	 * it goes into the message.
	 */
	private void handleDeletionFailure(String siteName , Exception e,HttpServletRequest request) throws Exception {
	    String erormsg = null;
	    String mspErrorMsg = null;
	    String erMsg = null;
	    if("LastSite".equals(e.getMessage())){
	        if(mspErrorMsg== null)
	            mspErrorMsg = XSSEncoder.getInstance().encodeHTML(siteName);
	        else
	            mspErrorMsg = mspErrorMsg + ", ";
	    }
	    else if("DefaultSite".equals(e.getMessage())){
	        if(erMsg== null)
	            erMsg = XSSEncoder.getInstance().encodeHTML(siteName);
	        else
	            erMsg = erMsg + ", ";
	    }
	    else if("AssetsNotEmpty".equals(e.getMessage())){
	        if(erormsg == null)
	            erormsg = XSSEncoder.getInstance().encodeHTML(siteName);
	        else
	            erormsg = erormsg + ", ";
	    }
	    else if(!("LastSite".equals(e.getMessage()) || "DefaultSite".equals(e.getMessage()))){
	        if(erormsg== null)
	            erormsg = XSSEncoder.getInstance().encodeHTML(siteName);
	        else
	            erormsg = erormsg + ", ";
	    }
	    
	    // At most one failure message is added per call, checked in this order.
	    if(erormsg != null){
	        erormsg = erormsg + " "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.deletesite.failure.referenced");
            ServiceDeskUtil.addFailureMessage(request,erormsg,false);
	    }
	    else if(mspErrorMsg != null){
	        mspErrorMsg = mspErrorMsg +" "+ ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.site.deletesite.failure.lastSite");
	        ServiceDeskUtil.addFailureMessage(request,mspErrorMsg,false);
	    }
	    else if(erMsg != null){
            erMsg = erMsg +" "+ ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.defsite.delete");
            ServiceDeskUtil.addFailureMessage(request,erMsg,false);
        }
                                                              
    }

	/**
	 * Runs three checks in order and stops at the first refusal: resources still tied to the site,
	 * the site being an account's default site, and the site being its account's only site.
	 */
	private void checkSiteDeletableForMSP(Long siteId) throws Exception {
	    
	    Criteria criteria = null;
        if (siteId != null) {
            criteria = new Criteria(Column.getColumn("Resources", "SITEID"), siteId, QueryConstants.EQUAL);
        }
        DataObject dataObject = DataAccessUtil.getInstance().get("Resources", criteria);
        try {
            // A result that contains the Resources table means at least one resource row has this
            // site id; a null result is caught below and the check passes.
            if (dataObject.containsTable("Resources")) {
                throw new Exception ("AssetsNotEmpty");
            }
        } catch (NullPointerException np) {
            LOGGER.log(Level.INFO,"Site has no assets associated to it");
        }
        chkDefaultSiteforaccount(siteId);
        checkLastSite(siteId);
    }


    private void chkDefaultSiteforaccount(Long siteId) throws Exception {
        
        Criteria criteria = null;
        if (siteId != null) {
            criteria = new Criteria(Column.getColumn("AccountDefinition", "DEFAULTSITEID"), siteId, QueryConstants.EQUAL);
        }
        DataObject dataObject = DataAccessUtil.getInstance().get("AccountDefinition", criteria);
        try {
            // The site is the DEFAULTSITEID of at least one account, so deletion is refused with
            // DefaultSite.
            if (dataObject.containsTable("AccountDefinition")) {
                throw new Exception ("DefaultSite");
            }
        } catch (NullPointerException np) {
               np.printStackTrace();           
        }
    }


    /**
     * Counts the AccountSiteMapping rows of the site's account. For example, with sites 4 and 9
     * mapped the count is 2 and the method returns, but with only site 4 the count is 1 and
     * LastSite is thrown. No rows at all throws a message that handleDeletionFailure reports with
     * the referenced text.
     */
    private void checkLastSite(Long siteId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));
        Long accountId = MSPFactory.getAccountUtil().getAccountForSite(siteId);
        query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
        Criteria criteria = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId,QueryConstants.EQUAL);
        query.setCriteria(criteria);
        DataObject dataObject = DataAccessUtil.getInstance().get(query);
        if (dataObject.containsTable("AccountSiteMapping")) {
            int count = dataObject.size("AccountSiteMapping");
                if (count == 1) {
                        throw new Exception ("LastSite");
                }
             else {
                return;
            }          
        }
        else {
            throw new Exception ("Impossible scenario!");
        }
    }	
}
