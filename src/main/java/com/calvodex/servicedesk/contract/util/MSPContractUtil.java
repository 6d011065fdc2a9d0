/*
 * Finds the account a maintenance contract belongs to by reading ContractAccountMapping. It is a
 * shared instance with no state, whose one method turns a contract id into an account id with a
 * single query.
 */
package com.calvodex.servicedesk.contract.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Maintenance contracts of accounts (ContractAccountMapping: CONTRACTID, ACCOUNTID).
 */
public class MSPContractUtil {

    private static final MSPContractUtil INSTANCE = new MSPContractUtil();

    private MSPContractUtil() {
    }

    public static MSPContractUtil getInstance() {
        return INSTANCE;
    }

    /** The account of a contract; null when it has none. */
    public Long getContractAccountID(Long contractId) throws Exception {
        // Matches on CONTRACTID alone and casts the ACCOUNTID read from the matching row to Long,
        // so that column must hold a Long value.
        Criteria crit = new Criteria(Column.getColumn("ContractAccountMapping", "CONTRACTID"), contractId, QueryConstants.EQUAL); //No I18N
        return (Long) DBUtilities.getInstance().getResultObject("ContractAccountMapping", crit, "ACCOUNTID"); //No I18N
    }
}
