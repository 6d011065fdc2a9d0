/*
 * Lists the support groups of one technician by reading Queue_Technician rows for that
 * TECHNICIANID and returning each QUEUEID once, in the order the rows come back. A single shared
 * instance is used.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/** The support groups (queues) a technician belongs to: table Queue_Technician. */
public class TechQueueMappingUtil {

    private static final TechQueueMappingUtil INSTANCE = new TechQueueMappingUtil();

    private TechQueueMappingUtil() {
    }

    public static TechQueueMappingUtil getInstance() {
        return INSTANCE;
    }

    /** The QUEUEIDs of the technician's groups. */
    public ArrayList getGroupsForTechnician(Long technicianId) throws Exception {
        // A raw list of whatever QUEUEID values the rows hold; it is empty when the technician
        // belongs to no group.
        ArrayList groups = new ArrayList();
        // The filter is an exact match on the technician id.
        Criteria crit = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), technicianId, QueryConstants.EQUAL); //No I18N
        DataObject dob = DataAccessUtil.getInstance().get("Queue_Technician", crit); //No I18N
        Iterator rows = dob.getRows("Queue_Technician"); //No I18N
        while (rows.hasNext()) {
            Object queueId = ((Row) rows.next()).get("QUEUEID"); //No I18N
            // A duplicate row for the same group adds it only once; contains is a linear scan,
            // which is acceptable for the handful of groups one technician has.
            if (!groups.contains(queueId)) {
                groups.add(queueId);
            }
        }
        return groups;
    }
}
