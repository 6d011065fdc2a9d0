/*
 * Reads the site of a purchase request from the PurchaseRequest table. The class holds no state,
 * has a public constructor and is extended by the account code's repository.
 */
package com.calvodex.servicedesk.purchase.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Purchase requests (PurchaseRequest).
 */
public class PurchaseRequestRepository {

    public PurchaseRequestRepository() {
    }

    /** The site of a purchase request; null when it has none or is unknown. */
    public Long getPurchaseRequestSiteId(Long purchaseRequestId) throws Exception {
        // Looks up by PURCHASEREQUESTID and casts the SITEID value to Long, so that column must
        // hold a Long value.
        Criteria crit = new Criteria(Column.getColumn("PurchaseRequest", "PURCHASEREQUESTID"), purchaseRequestId, QueryConstants.EQUAL); //No I18N
        return (Long) DBUtilities.getInstance().getResultObject("PurchaseRequest", crit, "SITEID"); //No I18N
    }
}
