/*
 * Runs the base requester action, then applies the MSP roles of point of contact or account
 * manager with permissions to the requester whose id the base action left in request attributes.
 * Which roles change depends on the button that was pressed. It then exposes site and account ids
 * according to the mode parameter and, after a requester is added, appends ciSite and accountName
 * to the forward path. The override of setUserDetailsInForm fills the role flags and the mapped
 * account before the base details are loaded.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.MSPRequesterDefForm;
import com.adventnet.servicedesk.setup.util.MSPUserAdminUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * Action class used to add, view and update requester details
 *
 */
public class MSPRequesterDefAction extends RequesterDefAction {

    /**
     * Shared helper used by setUserDetailsInForm to load the user's DataObject.
     */
    UserAdminUtil userUtil = UserAdminUtil.getInstance();
    private static Logger logger = Logger.getLogger(MSPRequesterDefAction.class.getName());

    /**
     * It overrides the execute method in RequesterDefAction
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @throws Exception
     * @return
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        MSPRequesterDefForm requesterForm = (MSPRequesterDefForm) form;
        // The button values, role flags and permissions are read before the base action runs; the
        // rest of the method uses these copies.
        String updateMyDetails = requesterForm.getUpdateMyDetails();
        String updateButton = requesterForm.getUpdateButton();
        String updateAndAddNew = requesterForm.getUpdateAndAddNew();
        String addButton = requesterForm.getAddButton();
        String addAndAddNew = requesterForm.getAddAndAddNew();
        String addReqButton = requesterForm.getAddReqButton();
        boolean isAccManager = requesterForm.getIsAccountManager();
        boolean isPOC = requesterForm.getIsPOC();
        Vector accManagerPermissions = new Vector(requesterForm.getAccManagerPermissions());
        ActionForward forward = super.execute(mapping, form, request, response);

        if (ServiceDeskUtil.getInstance().isSCPLicense()) {
            request.setAttribute("tabName",
                    ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.header.contacts"));
        }
        // The userID attribute is preferred, with id as the fallback; an empty string counts as
        // absent.
        Object requesterId = request.getAttribute("userID");
        if(requesterId == null || "".equals(requesterId)) {
            requesterId = (Object) request.getAttribute("id");
        }

        if (requesterId != null && !"".equals(requesterId)) {
            String userId = requesterId.toString();
            // A non-numeric id throws NumberFormatException here, outside the try below.
            Long reqId = new Long(userId);
            try {
                // On add, point of contact takes precedence over account manager, and neither flag
                // removes the account manager role. Afterwards the form's role flags are reset.
                if (addButton != null || addAndAddNew != null || addReqButton != null) {
                    if (isPOC) {
                        MSPUserAdminUtil.getInstance().addAsPointOfContact(reqId);
                    } else if (isAccManager) {
                        MSPUserAdminUtil.getInstance().addAsAccManager(reqId, accManagerPermissions);
                    } else {
                        MSPUserAdminUtil.getInstance().removeAccManagerRole(reqId);
                    }
                    clearAccManagerPermissions(requesterForm);
                } else if (updateMyDetails != null || updateButton != null || updateAndAddNew != null) {
                    // Updating one's own details changes no roles. Example: isPOC=false and
                    // isAccManager=true removes point of contact, then adds account manager with
                    // the saved permissions. With isPOC=true, only addAsPointOfContact runs.
                    if (updateMyDetails == null) {
                        if (isPOC) {
                            MSPUserAdminUtil.getInstance().addAsPointOfContact(reqId);
                        } else {
                            MSPUserAdminUtil.getInstance().removePointOfContact(reqId);
                        }
                        if (isAccManager && !isPOC) {
                            MSPUserAdminUtil.getInstance().addAsAccManager(reqId, accManagerPermissions);
                        } else if(!isPOC){
                            MSPUserAdminUtil.getInstance().removeAccManagerRole(reqId);
                        }
                    }
                    clearAccManagerPermissions(requesterForm);
                }
            } catch (Exception e) {
                // Any failure while changing roles is shown as a duplicate-login warning, and role
                // changes made before the failure are kept.
                ServiceDeskUtil.addWarningMessage(request, ResourcesUtil.getInstance().getResourceBundle(request)
                        .getString("sdp.msp.admin.saverequester.failure.duplicatelogin"));
            }
            // Stores the id back as a string for the forwarded page.
            request.setAttribute("id", userId);
        }
        String siteIdStr = request.getAttribute("siteID") == null ? null : request.getAttribute("siteID").toString();
        String mode = request.getParameter("mode");
        logger.log(Level.INFO, "opeartion mode is {0}", mode);
        // In edit mode, the site id and its account id become request attributes. In the two
        // details modes, the account id goes into the session as WF_ACCOUNTID.
        if (siteIdStr != null) {
            if ("edit".equals(mode)) {
                request.setAttribute("siteIdstr", siteIdStr);
                request.setAttribute("requesterAccountId", "" + AccountUtil.getInstance().getAccountForSite(new Long(siteIdStr)));
            } else if ("showAssociationDetails".equals(mode) || "showDetails".equals(mode)) {
                request.getSession().setAttribute("WF_ACCOUNTID", "" + AccountUtil.getInstance().getAccountForSite(new Long(siteIdStr)));
            }
        }

        /*
         * After a new requester is added, pass the ciSite and accountName
         * request parameters on to the forwarded page.
         */
        if (forward != null && "userAdded".equals(forward.getName())) {
            String path = forward.getPath();			
            // Parameters are appended unencoded. An absent parameter appends the text "null",
            // because string concatenation renders null that way.
            if(path.contains("?")){
				path += "&ciSite=" + request.getParameter("ciSite");
                path += "&accountName=" + request.getParameter("accountName");
			}
			else{
				path += "?&ciSite=" + request.getParameter("ciSite");
                path += "&accountName=" + request.getParameter("accountName");
			}
			System.out.println("The value of path now is:"+path);
			forward = new ActionForward(path);
			return forward;
        }
        return forward;
    }

    /**
     * To clear the permissions of Account Manager in the Form
     *
     * @param f
     * @throws Exception
     */
    private void clearAccManagerPermissions(MSPRequesterDefForm f) throws Exception {
        f.setIsPOC(false);
        f.setIsAccountManager(false);
        f.setViewWorkLog(false);
        f.setViewProblem(false);
        f.setViewChanges(false);
        f.setViewAssets(false);
        f.setViewReports(false);
    }

    @Override
    protected Hashtable setUserDetailsInForm(HttpServletRequest request, Long userID, ActionForm form)
            throws Exception {
        // Sets each flag from the user's role membership: ViewInventoryWS maps to assets and
        // CreateReports maps to reports.
        MSPRequesterDefForm logForm = (MSPRequesterDefForm) form;

        DataObject userDO = userUtil.getUserDO(userID);
        if (userDO.containsTable("AaaUserContactInfo")) {
            logger.log(Level.FINE, "getting data from table AAAUSERCONTACTINFO");
            Long contID = (Long) userDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
            if (contID != null) {
                Row contRow = new Row("AaaContactInfo");
                contRow.set("CONTACTINFO_ID", contID);
                DataObject contactDO = DataAccessUtil.getInstance().get("AaaContactInfo", contRow);
                contactDO.getRow("AaaContactInfo");
            }
        }
        logForm.setIsPOC(ServiceDeskUtil.getInstance().isUserContainsRole("SDPointOfContact", userID));
        logForm.setIsAccountManager(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", userID));
        logForm.setViewWorkLog(ServiceDeskUtil.getInstance().isUserContainsRole("ViewWorkLog", userID));
        logForm.setViewProblem(ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems", userID));
        logForm.setViewChanges(ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges", userID));
        logForm.setViewAssets(ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS", userID));
        logForm.setViewReports(ServiceDeskUtil.getInstance().isUserContainsRole("CreateReports", userID));


        // The inner join returns a RequesterAccountMapping row only when the user is mapped to an
        // account. The first row supplies the account id and name, and with no mapping the form's
        // account fields are left as they were.
        SelectQuery query = new SelectQueryImpl(Table.getTable("SDUser"));
        query.addJoin(new Join("SDUser", "RequesterAccountMapping", new String[]{"USERID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), userID, QueryConstants.EQUAL));

        query.addSelectColumn(new Column("SDUser","USERID"));
        query.addSelectColumn(new Column("RequesterAccountMapping", "*"));
        DataObject dataObject = DataAccessUtil.getInstance().get(query);
        if (dataObject.containsTable("RequesterAccountMapping")) {
            Row woRow = dataObject.getRow("RequesterAccountMapping");
            Long dbAccountId = (Long) woRow.get("ACCOUNTID");
            String dbAccountName = AccountUtil.getInstance().getAccountName(dbAccountId);
            logForm.setAccountID(dbAccountId);
            logForm.setAccountName(dbAccountName);

        }

        Hashtable viewUserForm = new Hashtable();
        // The base implementation fills the remaining details, and its Hashtable is returned
        // unchanged.
        viewUserForm = super.setUserDetailsInForm(request, userID, form);
        return viewUserForm;
    }

}
