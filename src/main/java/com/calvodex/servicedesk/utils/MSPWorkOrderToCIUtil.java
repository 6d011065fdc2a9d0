/*
 * Detaches assets (CIs) from one request by deleting the matching WorkOrderToCI rows. A single
 * shared instance is used through getInstance.
 */
package com.calvodex.servicedesk.utils;

import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/** The assets (CIs) attached to requests: WorkOrderToCI (WORKORDERID, CIID). */
public class MSPWorkOrderToCIUtil {

    private static final MSPWorkOrderToCIUtil INSTANCE = new MSPWorkOrderToCIUtil();

    private MSPWorkOrderToCIUtil() {
    }

    public static MSPWorkOrderToCIUtil getInstance() {
        return INSTANCE;
    }

    /** Detaches the assets from the request. */
    public void removeAssetsForWorkOrder(Long workOrderId, List<Long> assetIds) throws Exception {
        // An empty or null list returns before building an IN criteria with no values.
        if (assetIds == null || assetIds.isEmpty()) {
            return;
        }
        // The request filter is ANDed with the asset filter, so only these assets on this request
        // are removed; the same assets stay attached to other requests.
        Criteria crit = new Criteria(Column.getColumn("WorkOrderToCI", "WORKORDERID"), workOrderId, QueryConstants.EQUAL); //No I18N
        crit = crit.and(new Criteria(Column.getColumn("WorkOrderToCI", "CIID"), assetIds.toArray(), QueryConstants.IN)); //No I18N
        // The criteria names its table, so delete needs no separate table name.
        DataAccessUtil.getInstance().delete(crit);
    }
}
