/*
 * Extends the requester form with account-manager options, a VIP image name, a point-of-contact
 * flag and account id and name. Each permission setter stores its boolean and also adds or removes
 * one or more permission names in accManagerPermissions. The vector therefore follows the last
 * value passed to each of those setters, unless a caller changes it directly. The other properties
 * are plain fields with no side effects.
 */
package com.adventnet.servicedesk.setup.form;

import java.util.Vector;

public class MSPRequesterDefForm extends RequesterDefForm {
    private String emailList;

    private boolean isAccountManager = false;
    private boolean viewWorkLog = false;
    private boolean viewProblem = false;
    private boolean viewChanges = false;
    private boolean viewAssets = false;
    private boolean viewReports = false;
    /**
     * Starts empty even though every flag starts false. A name appears only after its setter is
     * called with true, and each name is held at most once.
     */
    private Vector accManagerPermissions = new Vector(8);

    private String vipImageName = null;
    private boolean isPOC = false;

    public String getEmailList() {
        return emailList;
    }

    public void setEmailList(String emailList) {
        this.emailList = emailList;
    }

    public boolean getIsAccountManager() {
        return isAccountManager;
    }

    public void setIsAccountManager(boolean isAccountManager) {
        this.isAccountManager = isAccountManager;
        addAccManagerPermissions(isAccountManager, "SDAccountManager"); //No I18N
    }

    public boolean getViewWorkLog() {
        return viewWorkLog;
    }

    public void setViewWorkLog(boolean viewWorkLog) {
        this.viewWorkLog = viewWorkLog;
        addAccManagerPermissions(viewWorkLog, "ViewWorkLog"); //No I18N
    }

    public boolean getViewProblem() {
        return viewProblem;
    }

    public void setViewProblem(boolean viewProblem) {
        this.viewProblem = viewProblem;
        addAccManagerPermissions(viewProblem, "ViewProblems"); //No I18N
    }

    public boolean getViewChanges() {
        return viewChanges;
    }

    public void setViewChanges(boolean viewChanges) {
        this.viewChanges = viewChanges;
        addAccManagerPermissions(viewChanges, "ViewChanges"); //No I18N
    }

    public boolean getViewAssets() {
        return viewAssets;
    }

    public void setViewAssets(boolean viewAssets) {
        this.viewAssets = viewAssets;
        addAccManagerPermissions(viewAssets, "ViewInventoryWS"); //No I18N
    }

    public boolean getViewReports() {
        return viewReports;
    }

    /**
     * One flag controls three names, so setViewReports(false) removes all three, including any
     * that were added by calling addAccManagerPermissions directly.
     */
    public void setViewReports(boolean viewReports) {
        this.viewReports = viewReports;
        addAccManagerPermissions(viewReports, "ModifyReports"); //No I18N
        addAccManagerPermissions(viewReports, "CreateReports"); //No I18N
        addAccManagerPermissions(viewReports, "ViewReports"); //No I18N
    }

    /**
     * Adds or removes the specified perm string to permissions vector
     *
     * @param addPermission set true if specified permission must be added
     * @param perm the permission name
     */
    public void addAccManagerPermissions(boolean addPermission, String perm) {
        // The contains check keeps duplicates out, so Vector.remove, which drops only the first
        // match, clears a name completely. For example, setViewWorkLog(true) twice leaves one
        // "ViewWorkLog", and setViewWorkLog(false) then removes it. Removing a name that is absent
        // changes nothing.
        if (addPermission) {
            if (!accManagerPermissions.contains(perm)) {
                accManagerPermissions.add(perm);
            }
        } else {
            accManagerPermissions.remove(perm);
        }
    }

    /**
     * Returns the form's own vector, not a copy, so changes made by the caller show up in the
     * form.
     */
    public Vector getAccManagerPermissions() {
        return accManagerPermissions;
    }

    public void setVipImageName(String vipImageName) {
        this.vipImageName = vipImageName;
    }

    public String getVipImageName() {
        return this.vipImageName;
    }

    /**
     * Only delegates to the superclass, so behaviour is the same as RequesterDefForm's setter.
     */
    @Override
    public void setDescription(String description) {
        super.setDescription(description);
    }

    public boolean getIsPOC() {
        return isPOC;
    }

    public void setIsPOC(boolean isPOC) {
        this.isPOC = isPOC;
    }

    private Long accountID = null;

    public Long getAccountID() {
        return accountID;
    }

    public void setAccountID(Long accountID) {
        this.accountID = accountID;
    }

    private String accountName = null;

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

}
