/*
 * Reads, for a single request id, just the columns an access check looks at: the requester, the
 * site and the request's account mapping. The one shared instance is built eagerly.
 * getMinimalWorkOrderDO builds a select query and hands it to DataAccessUtil, so each call is a
 * single database read and no state is kept between calls.
 */
package com.calvodex.servicedesk.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/** What an access check on a request needs to read. */
public class WorkOrderAuthorizationUtil {

    private static final WorkOrderAuthorizationUtil INSTANCE = new WorkOrderAuthorizationUtil();

    /**
     * Private, so the instance built eagerly above is the only one getInstance hands out.
     */
    private WorkOrderAuthorizationUtil() {
    }

    public static WorkOrderAuthorizationUtil getInstance() {
        return INSTANCE;
    }

    /** The request's WorkOrder row with its WorkOrderAccountMapping row (when it has one). */
    public DataObject getMinimalWorkOrderDO(Long workOrderId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder")); //No I18N
        // A left join keeps a request that has no account mapping; its result then holds only the
        // WorkOrder row.
        query.addJoin(new Join("WorkOrder", "WorkOrderAccountMapping", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN)); //No I18N
        query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID")); //No I18N
        query.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID")); //No I18N
        query.addSelectColumn(Column.getColumn("WorkOrder", "SITEID")); //No I18N
        query.addSelectColumn(Column.getColumn("WorkOrderAccountMapping", "*")); //No I18N
        query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL)); //No I18N
        return DataAccessUtil.getInstance().get(query);
    }
}
