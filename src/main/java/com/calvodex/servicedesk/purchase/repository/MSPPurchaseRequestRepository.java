/*
 * Adds nothing to its parent; it only gives the account code one shared instance of the purchase
 * request lookups.
 */
package com.calvodex.servicedesk.purchase.repository;

/**
 * Purchase requests, as the account code reaches them.
 */
public class MSPPurchaseRequestRepository extends PurchaseRequestRepository {

    private static final MSPPurchaseRequestRepository INSTANCE = new MSPPurchaseRequestRepository();

    private MSPPurchaseRequestRepository() {
    }

    public static MSPPurchaseRequestRepository getInstance() {
        return INSTANCE;
    }
}
