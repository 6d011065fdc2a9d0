/*
 * Counts the distinct accounts that have a DCAssociation row with a customer set. Unless the user
 * may view all accounts, only the accounts listed for that user are counted.
 */
package com.calvodex.sdpod.v3api.utils.asset;

import java.util.Vector;

import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil;
import com.adventnet.servicedesk.utils.AccountUtilStub;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/** Counts over the account-customer mappings of DC bundling (DCAssociation). */
public class DCCustomerConvenienceOpUtil {

    private static final DCCustomerConvenienceOpUtil INSTANCE = new DCCustomerConvenienceOpUtil();

    private DCCustomerConvenienceOpUtil() {
    }

    public static DCCustomerConvenienceOpUtil getInstance() {
        return INSTANCE;
    }

    /** The number of accounts mapped to a DC customer, among those the user may see. */
    public Long getMappedAccountCount(Long userId) throws Exception {
        // Comparing with null through NOT_EQUAL keeps the rows whose CUSTOMERID is set.
        Criteria crit = new Criteria(Column.getColumn("DCAssociation", "CUSTOMERID"), null, QueryConstants.NOT_EQUAL); //No I18N
        if (!MSPAPIAdminUtil.getInstance().canUserViewAll(userId)) {
            // The account helper is fetched by its registered name and cast; getUserAccounts gives
            // the accounts listed for the user.
            AccountUtilStub accountUtil = (AccountUtilStub) ServiceDeskUtil.getUtilClassInstance("ACCOUNT_UTIL", null); //No I18N
            java.util.List accounts = accountUtil.getUserAccounts(userId);
            // A null list becomes an empty array, so the IN criterion is built from an empty array
            // rather than from null.
            crit = crit.and(new Criteria(Column.getColumn("DCAssociation", "ACCOUNTID"), accounts == null ? new Object[0] : accounts.toArray(), QueryConstants.IN)); //No I18N
        }
        Vector accounts = DBUtilities.getInstance().getResultVector("DCAssociation", crit, "ACCOUNTID"); //No I18N
        // One account can have several mapping rows, so the ids go through a HashSet and its size
        // is the count: rows for accounts 4, 4 and 6 give 2.
        return (long) new java.util.HashSet(accounts).size();
    }
}
