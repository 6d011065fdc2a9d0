/*
 * Finds the physical table that holds request additional-field values and plugs it into callers'
 * work. getUDFTableList reports the table only when the schema defines it, and appendUDFColumns
 * left-joins it onto a WorkOrder query. Both methods call getRequestUDFTable afresh and check
 * MetaDataUtil first. A missing table therefore gives an empty list or an untouched query, not an
 * error.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import java.util.ArrayList;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.calvodex.mdh.MDHSettings;

/**
 * The additional fields of requests: their values are kept in the table WorkOrder_Fields (one row
 * per request, WORKORDERID), described by ColumnAliases rows with that TABLENAME.
 */
public class RequestUDFUtil {

    private static final RequestUDFUtil INSTANCE = new RequestUDFUtil();

    private RequestUDFUtil() {
    }

    public static RequestUDFUtil getInstance() {
        return INSTANCE;
    }

    private String getRequestUDFTable() {
        // The logical name passes through MDHSettings, so the physical name returned can differ
        // from "WorkOrder_Fields". Every other method uses this result, never the literal.
        return MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"); //No I18N
    }

    /**
     * The tables holding request additional field values (empty when the program has none). The
     * flags choose among kinds of request fields this program does not split, so they do not
     * change the list.
     */
    public ArrayList getUDFTableList(boolean includeRequestFields, boolean includeTemplateFields, boolean includeServiceFields, boolean includeSharedFields) throws Exception {
        ArrayList tables = new ArrayList();
        String table = getRequestUDFTable();
        if (MetaDataUtil.getTableDefinitionByName(table) != null) {
            tables.add(table);
        }
        return tables;
    }

    /** Left-joins the request additional fields to the query's WorkOrder rows and selects them. */
    public void appendUDFColumns(SelectQuery query, Object options) throws Exception {
        String table = getRequestUDFTable();
        // The table-list check stops a second call on the same query from adding the join twice.
        // The join needs WorkOrder to be in the query already.
        if (MetaDataUtil.getTableDefinitionByName(table) == null || query.getTableList().contains(Table.getTable(table))) {
            return;
        }
        query.addJoin(new Join("WorkOrder", table, new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN)); //No I18N
        query.addSelectColumn(Column.getColumn(table, "*"));
    }
}
