/*
 * Removes change-request links in one delete. dissociateIncidentsFromChange picks the table from
 * the association type and turns the id strings into Longs. It then deletes the rows that match
 * the change and any of the requests, and logs how many were removed.
 */
package com.calvodex.servicedesk.change;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Links between changes and requests: requests attached to a change (IncidentToChangeMapping)
 * and requests caused by a change (IncidentCausedByChange), both CHANGEID, WORKORDERID.
 */
public class ChangeWorkorderAssociationUtil {

    private static final Logger LOGGER = Logger.getLogger(ChangeWorkorderAssociationUtil.class.getName());

    private static final ChangeWorkorderAssociationUtil INSTANCE = new ChangeWorkorderAssociationUtil();

    private ChangeWorkorderAssociationUtil() {
    }

    public static ChangeWorkorderAssociationUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Detaches the requests from the change: associationType "causedbychange" removes the
     * caused-by links, any other value the attached-request links.
     */
    public void dissociateIncidentsFromChange(String changeId, String[] workOrderIds, Long userId, String associationType) throws Exception {
        if (changeId == null || workOrderIds == null || workOrderIds.length == 0) {
            return;
        }
        // The match ignores case, so "CausedByChange" also picks IncidentCausedByChange; null or
        // any other value picks IncidentToChangeMapping.
        String table = "causedbychange".equalsIgnoreCase(associationType) ? "IncidentCausedByChange" : "IncidentToChangeMapping"; //No I18N
        List<Long> ids = new ArrayList<>();
        for (String id : workOrderIds) {
            if (id != null && !id.trim().isEmpty()) {
                // Null and blank ids are skipped: {"5", " ", "7"} gives [5, 7]. A non-numeric id
                // throws before anything is deleted.
                ids.add(Long.valueOf(id.trim()));
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        // changeId is trimmed and parsed only here, so a non-numeric change id also throws before
        // the delete.
        Criteria crit = new Criteria(Column.getColumn(table, "CHANGEID"), Long.valueOf(changeId.trim()), QueryConstants.EQUAL); //No I18N
        crit = crit.and(new Criteria(Column.getColumn(table, "WORKORDERID"), ids.toArray(), QueryConstants.IN)); //No I18N
        int removed = DataAccessUtil.getInstance().delete(crit);
        // userId is used only in this log line, not in the delete.
        LOGGER.log(Level.INFO, "User {0} detached {1} request(s) from change {2} ({3})", new Object[] {userId, removed, changeId, table}); //No I18N
    }
}
