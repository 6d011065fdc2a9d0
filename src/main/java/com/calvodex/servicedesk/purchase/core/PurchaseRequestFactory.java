/*
 * Removes links between purchase requests and a service request, limited to one site's purchase
 * requests. It builds a subquery of that site's requests and issues one criteria-based delete
 * whose conditions name only PurchaseRequestToWorkOrder columns.
 */
package com.calvodex.servicedesk.purchase.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Purchase requests and the service requests they were raised for: PurchaseRequestToWorkOrder
 * (PURCHASEREQUESTID, WORKORDERID).
 */
public class PurchaseRequestFactory {

    public PurchaseRequestFactory() {
    }

    /** Detaches the site's purchase requests from the service request. */
    public void dissociatePRsFromSR(Long workOrderId, Long siteId) throws Exception {
        // Lists every purchase request of the site; for example, site 3 holding requests 10 and 11
        // gives the list {10, 11}.
        SelectQuery sitePRs = new SelectQueryImpl(Table.getTable("PurchaseRequest")); //No I18N
        sitePRs.addSelectColumn(Column.getColumn("PurchaseRequest", "PURCHASEREQUESTID")); //No I18N
        sitePRs.setCriteria(new Criteria(Column.getColumn("PurchaseRequest", "SITEID"), siteId, QueryConstants.EQUAL)); //No I18N
        Criteria crit = new Criteria(Column.getColumn("PurchaseRequestToWorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL); //No I18N
        // Only links whose request appears in that list are deleted. If the service request links
        // to 10, 11 and 12, and 12 belongs to another site, 12 stays linked.
        crit = crit.and(new Criteria(Column.getColumn("PurchaseRequestToWorkOrder", "PURCHASEREQUESTID"), new DerivedColumn("sitePurchaseRequests", sitePRs), QueryConstants.IN)); //No I18N
        DataAccessUtil.getInstance().delete(crit);
    }
}
