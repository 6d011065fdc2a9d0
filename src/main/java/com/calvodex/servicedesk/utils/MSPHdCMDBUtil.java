/*
 * decrementCount reads the matching CIAssociationCount rows into a DataObject, lowers them in
 * memory and writes them back in one update. The static getInstance here hides the parent's.
 * MSPHdCMDBUtil.getInstance() returns this subclass, while HdCMDBUtil.getInstance() still returns
 * the base object.
 */
package com.calvodex.servicedesk.utils;

import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Counts of the records (requests, ...) each CI is associated with, kept in CIAssociationCount
 * (CIID, MODULE, ASSOCCOUNT).
 */
public class MSPHdCMDBUtil extends HdCMDBUtil {

    private static final MSPHdCMDBUtil INSTANCE = new MSPHdCMDBUtil();

    protected MSPHdCMDBUtil() {
    }

    public static MSPHdCMDBUtil getInstance() {
        return INSTANCE;
    }

    /** Lowers the module's count of each CI by one (never below zero). */
    public void decrementCount(Long[] ciIds, String module) throws Exception {
        // A null or empty id array returns before any query is built.
        if (ciIds == null || ciIds.length == 0) {
            return;
        }
        Criteria crit = new Criteria(Column.getColumn("CIAssociationCount", "CIID"), ciIds, QueryConstants.IN); //No I18N
        crit = crit.and(new Criteria(Column.getColumn("CIAssociationCount", "MODULE"), module, QueryConstants.EQUAL)); //No I18N
        DataObject dob = DataAccessUtil.getInstance().get("CIAssociationCount", crit); //No I18N
        Iterator rows = dob.getRows("CIAssociationCount"); //No I18N
        boolean changed = false;
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Number count = (Number) row.get("ASSOCCOUNT"); //No I18N
            // Zero and NULL counts are left as they are, so 0 stays 0 while 3 becomes 2. A CI with
            // no row for the module gets no new row.
            if (count != null && count.longValue() > 0) {
                row.set("ASSOCCOUNT", count.longValue() - 1); //No I18N
                dob.updateRow(row);
                changed = true;
            }
        }
        // The write happens only when some row changed, so it is skipped when every count was
        // already zero.
        if (changed) {
            DataAccessUtil.getInstance().update(dob);
        }
    }
}
