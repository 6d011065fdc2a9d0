/*
 * Turns a change into a flat map for display and builds the criteria that limit which changes a
 * user may list. getInstance creates the shared instance on first use through
 * ServiceDeskUtil.getUtilClassInstance and keeps it in a static field, so both methods run on
 * whatever class is registered under CHANGE_UTIL. The synchronized getter stops two threads from
 * each creating an instance.
 */
package com.adventnet.servicedesk.change;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * Changes (ChangeDetails: the change, its initiator INITIATORID and its site SITEID).
 * getInstance() returns the class registered under CHANGE_UTIL, so callers reach the MSP override.
 */
public class ChangeManagementUtil {

    /**
     * Set on the first getInstance call and then shared by every caller; nothing resets it.
     */
    private static ChangeManagementUtil changeUtil = null;

    public ChangeManagementUtil() {
    }

    public static synchronized ChangeManagementUtil getInstance() {
        if (changeUtil == null) {
            changeUtil = ServiceDeskUtil.getUtilClassInstance("CHANGE_UTIL", ChangeManagementUtil.class, ChangeManagementUtil::new);
        }
        return changeUtil;
    }

    /**
     * The change's columns by column name, plus INITIATOR (the initiator's name) and ISVIPUSER
     * (whether the initiator is a VIP user). Empty when the DataObject holds no change.
     */
    public HashMap getChangeDetails(DataObject dataObject, HttpServletRequest request) throws Exception {
        // The map is built fresh on each call, so callers may change it without affecting later
        // calls.
        HashMap details = new HashMap();
        if (!dataObject.containsTable("ChangeDetails")) {
            return details;
        }
        // Only the first ChangeDetails row is read; if the DataObject holds several changes, the
        // rest are ignored.
        Row changeRow = dataObject.getFirstRow("ChangeDetails");
        for (Iterator it = changeRow.getColumns().iterator(); it.hasNext();) {
            String column = (String) it.next();
            details.put(column, changeRow.get(column));
        }
        // INITIATOR and ISVIPUSER are only added when the change has an initiator, so with a null
        // INITIATORID those keys are missing rather than mapped to null.
        Long initiatorId = (Long) changeRow.get("INITIATORID");
        if (initiatorId != null) {
            details.put("INITIATOR", DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), initiatorId, QueryConstants.EQUAL), "FIRST_NAME"));
            details.put("ISVIPUSER", DBUtilities.getInstance().getResultObject("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), initiatorId, QueryConstants.EQUAL), "ISVIPUSER"));
        }
        return details;
    }

    /**
     * Limits the changes (tableAlias, default ChangeDetails) to the given site, when one is given,
     * and for a technician to the sites he is associated with. Null when nothing limits them.
     */
    public Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteId, String tableAlias, Boolean toIncludeSharedChanges, Long userID) throws Exception {
        // A null alias falls back to the base table, so callers querying ChangeDetails directly
        // can pass null.
        if (tableAlias == null) {
            tableAlias = "ChangeDetails";
        }
        // A null userID falls back to the user of the current request.
        if (userID == null) {
            userID = ServiceDeskUtil.getInstance().getUserId();
        }
        Criteria crit = null;
        // A blank siteId means no site filter. " 5 " is trimmed and filters SITEID = 5; text that
        // is not a number makes Long.valueOf throw NumberFormatException.
        if (siteId != null && !siteId.trim().isEmpty()) {
            crit = new Criteria(Column.getColumn(tableAlias, "SITEID"), Long.valueOf(siteId.trim()), QueryConstants.EQUAL);
        }
        // For technicians, the site mapping criteria are ANDed onto any explicit site filter. With
        // site 5 and mapped sites {5, 7}, only site 5 passes; with no site given, sites 5 and 7
        // pass. If both parts are null, null is returned and the query is left unrestricted.
        if (ServiceDeskUtil.getInstance().isTechnicianCheck(userID)) {
            Criteria siteCrit = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(userID, tableAlias, "SITEID");
            if (siteCrit != null) {
                crit = crit == null ? siteCrit : crit.and(siteCrit);
            }
        }
        return crit;
    }
}
