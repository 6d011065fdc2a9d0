/*
 * Extends the base organization action with per-account settings: it blocks a save whose
 * organization name duplicates another account, lets the base action run, then loads the account's
 * definition row plus its advisory and portal rows. On an update it stores the logo choices,
 * support address, sender name, advisory and mail domains, and on every call it refills the form
 * from the account row and picks the forward from the license and the mode parameter. The query
 * built in execute has no criteria, so the row for the current organization is picked out in
 * memory by its ORG_ID.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.setup.form.MSPOrgDefForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MSPMDHSettings;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPOrgDefAction extends OrgDefAction {
    
    /**
     * Overrides the super class execute method 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @throws java.lang.Exception
     * @return 
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        MSPOrgDefForm orgForm = (MSPOrgDefForm) form;
        if (orgForm.getUpdateButton() != null) {
            // Only an update is validated; a duplicate name returns to orgPage before the base
            // action runs, so nothing at all is saved for that request.
            if (!validateFormData(orgForm)) {
                request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.saveaccount.failure.duplicate"), false);
                request.removeAttribute("operation_success");
                logger.log(Level.SEVERE, "Exception while saving the account details ");
                return mapping.findForward("orgPage");
            }
        }
        // The base action runs first, so the organization DataObject read next reflects whatever
        // the base action saved.
        ActionForward returnValue = super.execute(mapping, form, request, response);
        DataObject dObj = ServiceDeskUtil.getInstance().getOrganizationDO();
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountDefinition"));
        sq.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
        sq.addSelectColumn(Column.getColumn("PortalAccounts", "*"));
        sq.addSelectColumn(Column.getColumn("AccountAdvisory", "*"));
        // Both joins are left joins from ORG_ID to ACCOUNTID, so an account with no advisory or
        // portal row is still returned, with those tables empty.
        Join j1 = new Join("AccountDefinition", "AccountAdvisory", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"}, Join.LEFT_JOIN);
        sq.addJoin(j1);
        Join j2 = new Join("AccountDefinition", "PortalAccounts", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"}, Join.LEFT_JOIN);
        sq.addJoin(j2);
        DataObject orgDO = DataAccessUtil.getInstance().get(sq);
        Row sdOrg = dObj.getRow("SDOrganization");
        Long accountId = (Long) sdOrg.get("ORG_ID");
        // An AccountDefinition row must exist for this organization; later steps read and set it
        // without a null check.
        Row accountDef = orgDO.getRow("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, QueryConstants.EQUAL));
        Row advisoryRow = null;
        Row accountPotalRow = null;
        // Under an MDH setup both rows stay null, so the advisory fields in the form are not
        // refilled further down.
        if (!MSPMDHSettings.getInstance().isMDHSetup()) {
            advisoryRow = orgDO.getRow("AccountAdvisory", new Criteria(Column.getColumn("AccountAdvisory", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
            accountPotalRow = orgDO.getRow("PortalAccounts", new Criteria(Column.getColumn("PortalAccounts", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
        }
        if (orgForm.getUpdateButton() != null) {
            try {
                // Uploads are handled before setLogo, because an uploaded image sets the form's
                // check value to UserDefined and setLogo then stores that value.
                loadImages(orgForm, request);
                String showLogLogo = orgForm.getLogCheck();
                String showHeadLogo = orgForm.getHeadCheck();
                // A null check value leaves the stored logo setting untouched.
                setLogo("SetLoglogo", showLogLogo, "LogLogo");
                setLogo("SetHeadLogo", showHeadLogo, "HeadLogo");
                accountDef.set("ORG_ID", accountId);
                accountDef.set("ORG_NAME", sdOrg.get("NAME"));
                String supportMailAddress = orgForm.getSupportMailAddress();
                String senderName = orgForm.getSenderName();
                // Null, blank, whitespace-only and the literal text "null" all clear the column.
                if (supportMailAddress == null || supportMailAddress.trim().equals("") || supportMailAddress.equals("null")) {
                    accountDef.set("SUPPORT_EMAIL", null);
                } else {
                    // An address already configured as an incoming mail server is refused. The
                    // method returns before updateRow, but the logo settings written just above
                    // remain stored.
                    if (MSPDeskUtil.getInstance().isConfiguredInIncomingMailServer(supportMailAddress)) {
                        ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.supportAddressConflict"), false);
                        request.removeAttribute("operation_success");
                        String path = returnValue.getPath();
                        return new ActionForward(path);
                    }
                    accountDef.set("SUPPORT_EMAIL", supportMailAddress);
                }
                // Example: old "Support" and new "" gives null and changed=true; old null and new
                // null gives changed=false; old "A" and new "A" gives changed=false.
                boolean isSenderNameChanged = false;
                String oldSenderName = (String) accountDef.get("SENDERNAME");
                if (senderName == null || senderName.trim().equals("") || senderName.equals("null")) {
                    accountDef.set("SENDERNAME", null);
                    isSenderNameChanged = oldSenderName != null;
                } else {
                    accountDef.set("SENDERNAME", senderName);
                    isSenderNameChanged = !senderName.equals(oldSenderName);
                }
                // updateRow only marks the row in orgDO. ResourcesUtil.update writes it and
                // replaces orgDO with the returned object.
                orgDO.updateRow(accountDef);
                AccountUtil.getInstance().handleAdvisoryOperation(orgForm.getAdvisoryId(), orgForm.getAdvisory(), orgForm.getEnabled(), accountId);
                orgDO = ResourcesUtil.getInstance().update(orgDO);
                AccountUtil.getInstance().setDomainNames(request, accountId);
                // The outgoing mail server is touched only when the sender name actually changed,
                // and only after the database write succeeded.
                if (isSenderNameChanged) {
                    AccountUtil.getInstance().updateSenderInOutgoingMailServer(accountId, senderName);
                }
            } catch (DataAccessException dae) {
                // The message key depends on the license. Execution then falls through, so the
                // form is still refilled from the in-memory accountDef values.
                String key = "sdp.msp.admin.org.failure.duplicate";
                if (ServiceDeskUtil.isSCPLicense()) {
                    key = "sdp.msp.admin.account.saveaccount.failure.defaulterror";
                }
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString(key), false);
                request.removeAttribute("operation_success");
                logger.log(Level.SEVERE, "Exception while saving the account details ", dae);
            }
        }
        // The logo checks are re-read from GlobalConfig, so the form shows the stored state rather
        // than the submitted one.
        String logcheck = ServiceDeskUtil.getInstance().showLogo("SetLoglogo", "LogLogo");
        orgForm.setLogCheck(logcheck);
        String headcheck = ServiceDeskUtil.getInstance().showLogo("SetHeadLogo", "HeadLogo");
        orgForm.setHeadCheck(headcheck);
        orgForm.setSupportMailAddress(((String) accountDef.get("SUPPORT_EMAIL")));
        orgForm.setSenderName(((String) accountDef.get("SENDERNAME")));
        request.setAttribute("defaultSiteID", accountDef.get("DEFAULTSITEID"));
        request.setAttribute("mailDomains", new AccountUtil().getMailDomains(accountId));
        
        String mode = request.getParameter("mode");
        if (advisoryRow != null) {
            orgForm.setAdvisory((String) advisoryRow.get("ADVISORY"));
            // ISENABLED goes through toString and Boolean.valueOf, so only a case-insensitive
            // "true" gives true.
            orgForm.setEnabled(Boolean.valueOf(advisoryRow.get("ISENABLED").toString()));
            orgForm.setAdvisoryId((Long) advisoryRow.get("ACCOUNTADVISORYID"));
        }
        // An SCP license always forwards to orgPage and mode=edit goes to orgEdit. Otherwise a new
        // forward is built from the base action's path, which relies on the base action returning
        // a non-null forward.
        if (ServiceDeskUtil.isSCPLicense()) {
            returnValue = mapping.findForward("orgPage");
        } else if ("edit".equals(mode)) {
            returnValue = mapping.findForward("orgEdit");
        } else {
            String path = returnValue.getPath();
            returnValue = new ActionForward(path);
        }
        return returnValue;
    }
    
    /**
     * Returns false when the submitted organization name is already used by an account under the
     * MSP organization, whose id is passed as a string.
     */
    private boolean validateFormData(MSPOrgDefForm form) throws Exception {
        String name = form.getOrganizationName();
        return !AccountUtil.getInstance().checkDuplicateAccName(name, AccountUtil.getInstance().getMSPOrganization().toString());
    }

    /**
     *
     * Builds the CI form for the account
     *
     * @param request
     * @param actionForm
     * @param ciId
     * @return form
     * @throws Exception
     */
    public AddCIForm setCIDetails(HttpServletRequest request, com.calvodex.servicedesk.mvc.ActionForm actionForm, Long ciId) throws Exception {
        // Builds a fresh CI form of the account CI type, with only the CI type id and the
        // organization name as CI name in its data map.
        AddCIForm form = new AddCIForm();
        MSPOrgDefForm orgForm = (MSPOrgDefForm) actionForm;
        String ciTypeId = AccountUtil.getInstance().getAccountCITypeID().toString();
        HashMap dataMap = null;
        if (dataMap == null) {
            dataMap = new HashMap();
        }
        form.setCiTypeId(ciTypeId);
        dataMap.put("CI_CI_CITYPEID", ciTypeId);
        dataMap.put("CI_CI_CINAME", orgForm.getOrganizationName());
        form.setDataMap(dataMap);
        return form;
    }
    
    /**
     * Reads the uploaded files from the MULTIPART_FORM_REQUEST attribute. headBrowse is saved as
     * Custom_HeadLogo.gif and logBrowse as Custom_LoginLogo.gif, each marking its logo check as
     * UserDefined. Other fields are ignored, and nothing happens without the attribute.
     */
    private void loadImages(MSPOrgDefForm orgForm, HttpServletRequest request) throws Exception {
        if (request.getAttribute("MULTIPART_FORM_REQUEST") != null) {
            ArrayList<UploadedFileItem> fileList = (ArrayList) request.getAttribute("MULTIPART_FORM_REQUEST");
            for (int i = 0; i < fileList.size(); i++) {
                UploadedFileItem fileItem = fileList.get(i);
                String fieldName = fileItem.getFieldName();
                if (fieldName != null) {
                    File file = fileItem.getUploadedFile();
                    // Handle images
                    if (fieldName.equals("headBrowse")) {
                        AccountUtil.getInstance().loadImage(file, "Custom_HeadLogo.gif", request);
                        orgForm.setHeadCheck("UserDefined");
                    } else if (fieldName.equals("logBrowse")) {
                        AccountUtil.getInstance().loadImage(file, "Custom_LoginLogo.gif", request);
                        orgForm.setLogCheck("UserDefined");
                    }
                }
            }
        }
    }
    
    /**
     * Upserts a GlobalConfig row keyed by CATEGORY and PARAMETER with showLogo as PARAMVALUE. For
     * example, ("SetHeadLogo", "UserDefined", "HeadLogo") inserts a row if none matches and
     * otherwise overwrites its value. A null showLogo writes nothing.
     */
    private void setLogo(String category, String showLogo, String logo) throws Exception {
        Criteria crit1 = null, crit2 = null, criteria = null;
        Column column1 = Column.getColumn("GlobalConfig", "CATEGORY");
        Column column2 = Column.getColumn("GlobalConfig", "PARAMETER");
        crit1 = new Criteria(column1, category, QueryConstants.EQUAL);
        crit2 = new Criteria(column2, logo, QueryConstants.EQUAL);
        criteria = crit1.and(crit2);
        DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
        if (showLogo != null) {
            if (serverDO.isEmpty()) {
                Row nameRow = new Row("GlobalConfig");
                nameRow.set("CATEGORY", category);
                nameRow.set("PARAMETER", logo);
                nameRow.set("PARAMVALUE", showLogo);
                serverDO.addRow(nameRow);
                ResourcesUtil.getInstance().add(serverDO);
            } else {
                serverDO.set("GlobalConfig", "PARAMVALUE", showLogo);
                ResourcesUtil.getInstance().update(serverDO);
            }
        }
    }
    private static Logger logger = Logger.getLogger(MSPOrgDefAction.class.getName());
}
