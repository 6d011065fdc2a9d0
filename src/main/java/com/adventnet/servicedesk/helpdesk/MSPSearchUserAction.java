/*
 * Handles the requester search action, with an extra blocking path. A user holding the
 * SDAccountManager role is first checked against the account id stored under key "1" in
 * MSPThreadLocal, and is sent to AuthError if it does not match. When a blockButton parameter is
 * present, each selected user goes through the same steps: their sessions are ended, their
 * accounts' lock details are cleared, and the list is blocked through MSPCMDBUtil. A message is
 * then set and control forwards to the requester list. Every other request is handled by
 * SearchUserAction.execute.
 */
package com.adventnet.servicedesk.helpdesk;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
 *        this class is for getting check the role so that,
 *        if the owner of the account is logged in to the wrong account, it will throws access denied.
 *                                                                                              *
 */

public final class MSPSearchUserAction extends SearchUserAction {

	private Logger logger = Logger.getLogger(MSPSearchUserAction.class.getName());
	
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

    	// This role check runs before anything else, so an account manager whose account does not
    	// match never reaches either the blocking or the search.
    	if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
    			// The two ids are compared as strings; if the thread-local holds no value under
    			// "1", equals returns false and the user gets AuthError.
    			String reqAccId = AccountUtil.getInstance().getRequesterAccount(ServiceDeskUtil.getInstance().getUserId()).toString();
    			String accountId = (String) MSPThreadLocal.get().get("1");
    			if(!reqAccId.equals(accountId)) {
    				return mapping.findForward("AuthError");
    			}
    	}
        // Only the presence of the parameter matters, not its value; even an empty value selects
        // the block path.
        String block = request.getParameter("blockButton");
        SearchUserForm searchForm = (SearchUserForm) form;
        String[] userCiidArray ;
        if(request.getParameter("userCIID")!=null)
        {
        String userCiid = request.getParameter("userCIID");
        userCiidArray=new String[]{
            userCiid
        } ;
        }
        if (block != null) {
            // The ids to block come from the form's delete list; if it is null, nothing is done
            // and no message is set, but the method still forwards to the list view.
            String[] blockUserList = searchForm.getDelUserList();
          	logger.log(Level.FINE, "blockUserList : {0}", blockUserList);
          	if (blockUserList != null) {
                try {
            		RememberMeUtil util = new RememberMeUtil();
            		SecuritySettingsUtil ssutil = new SecuritySettingsUtil();
            		// The loop works on a copy, while the original array is the one passed to
            		// blockRequesterList.
            		String[] blockUserIdList = blockUserList.clone();
            		ArrayList<Long> accountIds = new ArrayList<>();
            		if(blockUserIdList.length > 0) {
            			for (int i = 0; i < blockUserIdList.length; i++) {
							// Each id is parsed as a Long; a non-numeric id throws into the
							// generic handler below, and the sessions of earlier users in the list
							// stay removed.
							util.removeAllActiveSessions(new Long(blockUserIdList[i]));
							logger.log(Level.INFO, "Requester session remove successfully...!!!");
							// One account id is added per user, so two users in the same account
							// add that id twice.
							accountIds.add(util.getAccountID(Long.valueOf(blockUserIdList[i])));
						}
            			if(accountIds.size() > 0) {
            				// All lock details are cleared in one call, after every session has
            				// been ended.
            				ssutil.removeAccountLockDetails(accountIds); // Removing locked account details also
            				logger.log(Level.INFO, "Requester locked details remove successfully...!!!");
            			}
            		}
            		// Blocking runs only after session and lock cleanup succeed, because any
            		// exception above skips this line.
            		MSPCMDBUtil.getInstance().blockRequesterList(blockUserList);
            		ServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.requests.viewrequest.requesterblockmsg"));
                 } catch (DataAccessException dae) {
                	 logger.log(Level.SEVERE, "Exception occurred while blocking Requester : ",dae);
                     // The table maps error-code keys and a Default_Message entry to localized
                     // messages, and is handed to handleException along with the exception's error
                     // code.
                     Hashtable ht = new Hashtable();
                     String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.norequesterdata");
                     ht.put("ER_NO_DATA_EXISTS", errMsg);
                     errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.requesterfk_delete");
                     ht.put("ER_ROW_IS_REFERENCED", errMsg);
                     errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.requests.viewrequest.requesterblockerrormsg");
                     ht.put("Default_Message", errMsg);
                     ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);               
                 }catch (Exception e) {
                	 logger.log(Level.SEVERE, "Exception occurred while blocking Requester : ",e);
                	 ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.requests.viewrequest.requesterblockerrormsg"), true);
				}    
            }
            // The block path always returns to the list view, whether it succeeded or not.
            return mapping.findForward("showReqListView");
        }

        return super.execute(mapping,
                form,
                request,
                response);
    }
}
