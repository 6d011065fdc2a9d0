/*
 * Removes the scheduled maintenance tasks of a set of accounts in one delete, matching tasks by
 * site through the accounts' site mappings.
 */
package com.calvodex.sdpod.v3api.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Preventive maintenance tasks (RequestMaintenance: MAINTENANCEID, TITLE, REQUESTERID, SITEID,
 * ...), which raise requests on a schedule for a site.
 */
public class MSPPMTaskUtil {

    /**
     * A stateless singleton shared by all callers.
     */
    private static final MSPPMTaskUtil INSTANCE = new MSPPMTaskUtil();

    private MSPPMTaskUtil() {
    }

    public static MSPPMTaskUtil getInstance() {
        return INSTANCE;
    }

    /** Deletes the maintenance tasks on the sites of the accounts. */
    public void deleteAccountMaintenance(Long[] accountIds) throws Exception {
        // Null or empty input returns before any query, so no IN list without values is ever
        // built.
        if (accountIds == null || accountIds.length == 0) {
            return;
        }
        // This query is not run by itself. It is embedded as a derived column, so the site lookup
        // and the delete happen in one statement.
        SelectQuery sites = new SelectQueryImpl(Table.getTable("AccountSiteMapping")); //No I18N
        sites.addSelectColumn(Column.getColumn("AccountSiteMapping", "SITEID")); //No I18N
        sites.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountIds, QueryConstants.IN)); //No I18N
        // A task matches when its SITEID is any site mapped to any of the accounts. A site mapped
        // to several of them still matches once.
        Criteria crit = new Criteria(Column.getColumn("RequestMaintenance", "SITEID"), new DerivedColumn("accountSites", sites), QueryConstants.IN); //No I18N
        DataAccessUtil.getInstance().delete(crit);
    }
}
