/*
 * Handles one request to the account page. It checks the view role, runs at most one of add,
 * update or delete, then reloads the stored account into the form and request for display. The
 * branches share accountId: add replaces it with the new id, delete clears it, and a null id means
 * nothing is shown. Exceptions from the branches or the reload are logged and turned into a
 * failure message instead of propagating, and the page's account attributes are set before every
 * forward to accountPage.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.AccountDefForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The account page (/AccountDef.do) over AccountDefForm: shows the account of accountID, adds it
 * (addButton), updates it (updateButton) and deletes it (mode=delete) through AccountUtil. An added
 * account gets its CI, linked to the account as AccountUtil's CI lookups read it; a deleted one
 * loses it. Mail domains come from the parameters mailDomain, mailDomain1, ... An account shown
 * becomes one of the user's recent items. An update also sets the account's default site
 * (parameter defaultSite, a site id), and a change of its desktop-management service
 * (DCServiceEnabled) turns the service on or off on the server.
 */
public class AccountDefAction {

    private static Logger logger = Logger.getLogger(AccountDefAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccounts")) {
            return mapping.findForward("AuthError");
        }
        AccountDefForm accForm = (AccountDefForm) form;
        String accountID = request.getParameter("accountID");
        // An absent or empty accountID means no account. A non-numeric one throws
        // NumberFormatException here, before the try, so it leaves execute unhandled.
        Long accountId = accountID == null || accountID.isEmpty() ? null : Long.valueOf(accountID);
        ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(request);
        try {
            // addButton takes precedence even when updateButton or mode=delete are also present.
            // Update and delete both need an account id.
            if (accForm.getAddButton() != null) {
                accountId = addAccount(accForm, request, bundle);
            } else if (accForm.getUpdateButton() != null && accountId != null) {
                updateAccount(accForm, accountId, request, bundle);
            } else if ("delete".equals(request.getParameter("mode")) && accountId != null) {
                // Deleting needs SDAdmin in addition to ViewAccounts. The exception thrown here is
                // caught below and its message becomes the failure text.
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    throw new Exception("Account cannot be deleted as the user does not have SDadmin previlege");
                }
                AccountUtil.getInstance().deleteAccountWithDependencies(accountId);
                ServiceDeskUtil.addSuccessMessage(request, bundle.getString("sdp.msp.admin.account.deleteaccount.success"));
                // Clearing the id keeps the deleted account out of the display and the recent
                // items.
                accountId = null;
            }
            // After an add or update, including an update refused as a duplicate, the stored
            // values replace what the user typed, so the page shows what is saved.
            if (accountId != null) {
                showAccount(accForm, accountId, request);
                ServiceDeskUtil.getInstance().updateRecentItemsList(accountId, "Account", ServiceDeskUtil.getInstance().getLoggedInUserID(request));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while saving or reading the account", e);
            // An exception with no message falls back to the generic save-failure text.
            ServiceDeskUtil.addFailureMessage(request, e.getMessage() != null ? e.getMessage() : bundle.getString("sdp.msp.admin.account.saveaccount.failure.defaulterror"), true);
        }
        // This runs on every path, whether the branch succeeded or failed.
        AccountUtil.getInstance().setAccAttrInRequest(request);
        return mapping.findForward("accountPage");
    }

    /** Adds the account with its CI in one transaction; null when the name is blank or taken. */
    private Long addAccount(AccountDefForm accForm, HttpServletRequest request, ResourceBundle bundle) throws Exception {
        if (accForm.getAccountName() == null || accForm.getAccountName().trim().isEmpty()) {
            ServiceDeskUtil.addFailureMessage(request, bundle.getString("sdp.msp.admin.account.saveaccount.failure.defaulterror"), false);
            return null;
        }
        // The duplicate check passes "0" here, where an update passes the account's own id.
        if (AccountUtil.getInstance().checkDuplicateAccName(accForm.getAccountName(), "0")) {
            ServiceDeskUtil.addFailureMessage(request, bundle.getString("sdp.msp.admin.account.saveaccount.failure.duplicate"), false);
            return null;
        }
        accForm.setDomainNames(getMailDomains(request));
        // The account and its CI are created in one user transaction. If either step fails, the
        // rollback covers both and the exception reaches execute, which reports it. The success
        // message is added only after the commit.
        ResourcesUtil.getInstance().getUserTransaction().begin();
        Long accountId;
        try {
            accountId = AccountUtil.getInstance().accountCIAddition(accForm);
            AccountUtil.getInstance().addAccountCI(accountId, accForm.getAccountName());
            ResourcesUtil.getInstance().getUserTransaction().commit();
        } catch (Exception e) {
            ServiceDeskUtil.rollback("Exception adding the account CI");
            throw e;
        }
        ServiceDeskUtil.addSuccessMessage(request, bundle.getString("sdp.msp.admin.account.addaccount.success"));
        return accountId;
    }

    private void updateAccount(AccountDefForm accForm, Long accountId, HttpServletRequest request, ResourceBundle bundle) throws Exception {
        // A name that is already taken stops the update before anything is written.
        if (AccountUtil.getInstance().checkDuplicateAccName(accForm.getAccountName(), accountId.toString())) {
            ServiceDeskUtil.addFailureMessage(request, bundle.getString("sdp.msp.admin.account.saveaccount.failure.duplicate"), false);
            return;
        }
        accForm.setDomainNames(getMailDomains(request));
        HashMap serviceAccounts = AccountUtil.getInstance().getDCMDMAssociatedAccounts();
        // The service state is read before accountCIUpdation, so it reflects the account as it was
        // before this update.
        boolean serviceWasOn = serviceAccounts != null && serviceAccounts.containsKey(accountId);
        AccountUtil.getInstance().accountCIUpdation(accForm, accountId);
        String ciId = AccountUtil.getInstance().getCIIDForAccount(accountId.toString());
        if (ciId != null) {
            // The CI's name is kept equal to the account name. An account without a CI is skipped.
            MSPDeskUtil.getInstance().changeColumn("CI", "CINAME", Column.getColumn("CI", "CIID"), accForm.getAccountName(), Long.valueOf(ciId));
        }
        String defaultSite = request.getParameter("defaultSite");
        // An empty defaultSite leaves the current default site unchanged.
        if (defaultSite != null && !defaultSite.isEmpty()) {
            AccountUtil.getInstance().changeSite(defaultSite, accountId.toString());
        }
        // The server is told only when the state changes. For example, if the service was on and
        // the box is unchecked (null counts as unchecked), this calls saveServicesStatus(id,
        // false); if the state is unchanged, nothing is called.
        if (serviceWasOn != Boolean.TRUE.equals(accForm.getDCServiceEnabled())) {
            AccountUtil.getInstance().saveServicesStatus(accountId, Boolean.TRUE.equals(accForm.getDCServiceEnabled()));
        }
        ServiceDeskUtil.addSuccessMessage(request, bundle.getString("sdp.msp.admin.account.updateaccount.success"));
    }

    /** The account's values in the form, and its id, CI, default site and mail domains in the request. */
    private void showAccount(AccountDefForm accForm, Long accountId, HttpServletRequest request) throws Exception {
        DataObject accountDO = AccountUtil.getInstance().getAccountDetails(accountId, false);
        // Without an AccountDefinition row, the form and request attributes are left untouched.
        if (!accountDO.containsTable("AccountDefinition")) {
            return;
        }
        Row accountRow = accountDO.getRow("AccountDefinition");
        accForm.setAccountName((String) accountRow.get("ORG_NAME"));
        accForm.setDescription((String) accountDO.getFirstValue("SDOrganization", "DESCRIPTION"));
        accForm.setLoginURL((String) accountRow.get("LOGIN_URI"));
        accForm.setSupportMailAddress((String) accountRow.get("SUPPORT_EMAIL"));
        accForm.setSenderName((String) accountRow.get("SENDERNAME"));
        HashMap serviceAccounts = AccountUtil.getInstance().getDCMDMAssociatedAccounts();
        // The checkbox is on when the id is a key of the associated-accounts map. A null map
        // counts as off.
        accForm.setDCServiceEnabled(serviceAccounts != null && serviceAccounts.containsKey(accountId));
        request.setAttribute("accountID", accountId);
        request.setAttribute("ciID", AccountUtil.getInstance().getCIIDForAccount(accountId.toString()));
        request.setAttribute("defaultSiteID", accountRow.get("DEFAULTSITEID"));
        request.setAttribute("mailDomains", AccountUtil.getInstance().getMailDomains(accountId));
    }

    private ArrayList getMailDomains(HttpServletRequest request) {
        ArrayList domains = new ArrayList();
        Enumeration names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            // Every parameter whose name starts with mailDomain is taken, in the order
            // getParameterNames returns them rather than by numeric suffix. Empty values are kept,
            // and only the first value of each name is read.
            if (name.startsWith("mailDomain")) {
                domains.add(request.getParameter(name));
            }
        }
        return domains;
    }
}
