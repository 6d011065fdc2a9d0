/*
 * Supplies the support groups a request template can be given to. getGroupsListToRequestQuery
 * builds the query for groups not marked deleted, and getGFromDO turns the rows a caller fetched
 * with it into an id-to-name map. The single instance holds no state.
 */
package com.calvodex.servicedesk.utils;

import java.util.Iterator;
import java.util.TreeMap;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/** The support groups (QueueDefinition) a request template may be given to. */
public class TemplateToGroupUtil {

    private static final TemplateToGroupUtil INSTANCE = new TemplateToGroupUtil();

    protected TemplateToGroupUtil() {
    }

    public static TemplateToGroupUtil getInstance() {
        return INSTANCE;
    }

    /** A query for the groups that are not deleted (its criteria is always set). */
    public SelectQuery getGroupsListToRequestQuery() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("QueueDefinition")); //No I18N
        // Every column is selected so the fetched rows carry QUEUEID and QUEUENAME for getGFromDO.
        query.addSelectColumn(Column.getColumn("QueueDefinition", "*")); //No I18N
        query.setCriteria(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, QueryConstants.EQUAL)); //No I18N
        return query;
    }

    /** The groups of a DataObject's QueueDefinition rows: QUEUEID -> QUEUENAME, by id. */
    public TreeMap getGFromDO(DataObject dob) throws Exception {
        // The TreeMap orders groups by QUEUEID, and a repeated id keeps the later name; a null
        // DataObject or one without QueueDefinition gives an empty map.
        TreeMap groups = new TreeMap();
        if (dob == null || !dob.containsTable("QueueDefinition")) { //No I18N
            return groups;
        }
        Iterator rows = dob.getRows("QueueDefinition"); //No I18N
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            groups.put(row.get("QUEUEID"), row.get("QUEUENAME")); //No I18N
        }
        return groups;
    }
}
