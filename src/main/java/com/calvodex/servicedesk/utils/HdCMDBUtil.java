/*
 * Builds the base query for active asset CIs and returns it without running it. One shared
 * instance serves callers, and the protected constructor lets a subclass extend it.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/** Queries over configuration items (CI). An asset's CI has the asset's id (CIID = RESOURCEID). */
public class HdCMDBUtil {

    private static final HdCMDBUtil INSTANCE = new HdCMDBUtil();

    protected HdCMDBUtil() {
    }

    public static HdCMDBUtil getInstance() {
        return INSTANCE;
    }

    /**
     * A query over the CIs that are assets and are active: CI joined to Resources, with its
     * criteria set so callers can add to it. Callers choose the columns.
     */
    public SelectQuery getAllAssetCIsSQL() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CI")); //No I18N
        // The inner join drops every CI with no Resources row of the same id, which leaves only
        // asset CIs.
        query.addJoin(new Join("CI", "Resources", new String[] {"CIID"}, new String[] {"RESOURCEID"}, Join.INNER_JOIN)); //No I18N
        // INACTIVE is tested for both NULL and false, so a CI whose flag was never set counts as
        // active.
        Criteria active = new Criteria(Column.getColumn("CI", "INACTIVE"), null, QueryConstants.EQUAL); //No I18N
        active = active.or(new Criteria(Column.getColumn("CI", "INACTIVE"), false, QueryConstants.EQUAL)); //No I18N
        query.setCriteria(active);
        return query;
    }
}
