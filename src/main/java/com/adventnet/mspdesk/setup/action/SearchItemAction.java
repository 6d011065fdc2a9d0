/*
 * Handles item search requests for the "Workstation Name" criteria itself and passes every other
 * criteria to the parent class's execute, returning the parent's forward unchanged. In the locally
 * handled case, the result hashtable goes to ServiceDeskUtil.getAsArrayList under the name
 * "itemArrayList", but only when it is non-empty, and the "success" forward is returned.
 * Exceptions raised inside the try block are logged rather than rethrown.
 */
package com.adventnet.mspdesk.setup.action;

import com.adventnet.servicedesk.setup.form.SearchItemForm;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SearchItemAction extends com.adventnet.servicedesk.setup.action.SearchItemAction {
    private static Logger logger = Logger.getLogger(SearchItemAction.class.getName());    
    public SearchItemAction() throws Exception {
    }      
    
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) { 
	    logger.log(Level.INFO, "Inside SearchItemAction ......... ");
        // The form is cast through Object to SearchItemForm, so a form of another type fails here
        // with ClassCastException before any handling starts.
        SearchItemForm f = (SearchItemForm) (Object) form;
        String searchType = f.getCriteria();
        String strSiteID  = request.getParameter("siteID");
        
        Long siteID = null;
        // A literal "null" string, in any case, is treated the same as an absent siteID parameter.
        if ((strSiteID != null) && (!("null".equalsIgnoreCase(strSiteID)))) {
            // A non-numeric siteID throws NumberFormatException here, outside the try block, so
            // the catch below does not handle it.
            siteID = new Long(strSiteID);
        }
        
        try {            
	        Hashtable hash = null;
            boolean handled = false;	        
	        // Workstation searches are handled here; every other criteria goes to the parent action.
	        if (searchType.equals("Workstation Name")) {
	            handled = true;
	            request.getParameter("from");
	            hash = new Hashtable();
	        }
            
	        if (!handled) {
		        // Non-workstation criteria return the parent's forward directly and skip the
		        // "success" forward below.
		        ActionForward forward = super.execute(mapping, form, request, response);
		        return forward;
	        }
		
	        if (!hash.isEmpty()) {	
		        ServiceDeskUtil.getAsArrayList(hash, request, "itemArrayList");
	        }	    
        } 
        catch (Exception e) {
            // A null criteria also ends up here, because the equals call inside the try throws, so
            // the request still reaches "success".
            String message = "Error occured while trying to get "+searchType+"list.";
            logger.log(Level.SEVERE,message,e);
        }
        
        return mapping.findForward("success");        
    }
    
}
