/*
 * Returns the ColumnAliases rows for the request additional-field tables that RequestUDFUtil
 * lists. Despite the name, nothing is cached: every call queries the database again, and a single
 * shared instance is used.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;

/** Definitions used by request templates, read from the database on each call. */
public class RequestTemplateCacheUtil {

    private static final RequestTemplateCacheUtil INSTANCE = new RequestTemplateCacheUtil();

    private RequestTemplateCacheUtil() {
    }

    public static RequestTemplateCacheUtil getInstance() {
        return INSTANCE;
    }

    /** The ColumnAliases rows of the request additional fields. */
    public DataObject getAllRequestUDFDOFromCache() throws Exception {
        // The table names come from RequestUDFUtil; the four flags are passed through as they
        // stand.
        Object[] tables = RequestUDFUtil.getInstance().getUDFTableList(true, true, true, true).toArray();
        // With no tables, an empty DataObject is returned, because an IN criteria with no values
        // cannot be run.
        if (tables.length == 0) {
            return DataAccessUtil.getInstance().constructDataObject();
        }
        // Each alias row is matched by its TABLENAME, so every field of every listed table is
        // returned.
        Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tables, QueryConstants.IN); //No I18N
        return DataAccessUtil.getInstance().get("ColumnAliases", crit); //No I18N
    }
}
