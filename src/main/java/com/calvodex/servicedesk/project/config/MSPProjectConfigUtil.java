/*
 * Maps a project to the account it belongs to by reading ProjectAccMapping. It is one shared
 * instance with no state, answering each lookup with one query on PROJECTID.
 */
package com.calvodex.servicedesk.project.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Projects of accounts (ProjectAccMapping: PROJECTID, ACCOUNTID).
 */
public class MSPProjectConfigUtil {

    private static final MSPProjectConfigUtil INSTANCE = new MSPProjectConfigUtil();

    private MSPProjectConfigUtil() {
    }

    public static MSPProjectConfigUtil getInstance() {
        return INSTANCE;
    }

    /** The account of a project; null when it has none. */
    public Long getProjectAccountID(Long projectId) throws Exception {
        // Reads ACCOUNTID from the row whose PROJECTID equals projectId and casts it to Long, so
        // that column must hold a Long value.
        Criteria crit = new Criteria(Column.getColumn("ProjectAccMapping", "PROJECTID"), projectId, QueryConstants.EQUAL); //No I18N
        return (Long) DBUtilities.getInstance().getResultObject("ProjectAccMapping", crit, "ACCOUNTID"); //No I18N
    }
}
