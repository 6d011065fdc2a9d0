/*
 * Tells the user API which MSP user fields the logged-in user may read, and whether that user is
 * linked to a given account. Both answers take the logged-in user from ServiceDeskUtil, so they
 * must run while a user is logged in. The class holds no state beyond its one shared instance.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil;

/** MSP parts of the user API. */
public class MSPUserAPIUtil {

    /** The MSP fields of the user API. */
    private static final List<String> MSP_USER_KEYS = Arrays.asList("account", "is_account_manager", "is_point_of_contact"); //No I18N

    private static final MSPUserAPIUtil INSTANCE = new MSPUserAPIUtil();

    private MSPUserAPIUtil() {
    }

    public static MSPUserAPIUtil getInstance() {
        return INSTANCE;
    }

    /** The MSP user fields the logged-in user may read: all of them for technicians, the account alone for requesters. */
    public List<String> getAllowedAPIKeys() throws Exception {
        // Requesters are recognised by this exact user type string; any other type, null included,
        // gets the full key list.
        if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType())) { //No I18N
            return new ArrayList<>(Arrays.asList("account")); //No I18N
        }
        // A fresh copy is returned on each call, so callers may add or remove keys without
        // changing the shared constant.
        return new ArrayList<>(MSP_USER_KEYS);
    }

    /**
     * Whether the logged-in technician works for the account (TechnicianAccountMapping); a user
     * who may view all accounts works for every account.
     */
    public boolean isTechAssociatedWithAccount(Long accountId) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        // Without a logged-in user or an account there is nothing to match, so the answer is no
        // and no query runs.
        if (userId == null || accountId == null) {
            return false;
        }
        // The view-all check runs first, so such users need no mapping row at all.
        if (MSPAPIAdminUtil.getInstance().canUserViewAll(userId)) {
            return true;
        }
        Criteria crit = new Criteria(Column.getColumn("TechnicianAccountMapping", "TECHNICIANID"), userId, QueryConstants.EQUAL); //No I18N
        crit = crit.and(new Criteria(Column.getColumn("TechnicianAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL)); //No I18N
        // Any matching mapping row counts; its ACCOUNTID is fetched only to test that the row is
        // there.
        return DBUtilities.getInstance().getResultObject("TechnicianAccountMapping", crit, "ACCOUNTID") != null; //No I18N
    }
}
