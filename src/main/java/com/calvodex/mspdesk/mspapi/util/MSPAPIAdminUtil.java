/*
 * Decides from a user's id, system-user status, roles and user type whether the user sees all
 * accounts, checking in a fixed order that stops at the first match.
 */
package com.calvodex.mspdesk.mspapi.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** Whether a user sees the data of every account or only of the accounts and sites given to them. */
public class MSPAPIAdminUtil {

    /** Roles that limit a technician to their requests, groups, accounts or sites. */
    private static final String[] SCOPE_ROLES = {"ViewScopedReq", "ViewQueueReq", "ViewAssociatedAccountData", "ViewAssociatedSiteData"}; //No I18N

    private static final MSPAPIAdminUtil INSTANCE = new MSPAPIAdminUtil();

    private MSPAPIAdminUtil() {
    }

    public static MSPAPIAdminUtil getInstance() {
        return INSTANCE;
    }

    /**
     * True for the system user, for SDAdmin, and for a technician who holds none of the scope
     * roles. False for no user and for requesters.
     */
    public boolean canUserViewAll(Long userId) throws Exception {
        if (userId == null) {
            return false;
        }
        ServiceDeskUtil sd = ServiceDeskUtil.getInstance();
        // The system user and SDAdmin are accepted before the user type is read, so these two
        // checks win over everything below.
        if (userId.equals(sd.getSystemUser())) {
            return true;
        }
        if (sd.isUserContainsRole("SDAdmin", userId)) { //No I18N
            return true;
        }
        // Requesters are refused before the scope roles are looked at.
        if ("Requester".equals(sd.getUserType(userId))) { //No I18N
            return false;
        }
        // Holding any one scope role, for example ViewQueueReq, is enough for false.
        for (String role : SCOPE_ROLES) {
            if (sd.isUserContainsRole(role, userId)) {
                return false;
            }
        }
        return true;
    }
}
