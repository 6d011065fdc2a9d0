/*
 * Checks, before accounts are archived in bulk, that the ids were given and that all of them exist
 * in AccountDefinition. It throws a plain Exception otherwise and changes nothing.
 */
package com.calvodex.sdpod.v3api.utils.account;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

/** Checks made before accounts are changed in bulk. */
public class AccountValidationUtil {

    private static final AccountValidationUtil INSTANCE = new AccountValidationUtil();

    private AccountValidationUtil() {
    }

    public static AccountValidationUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Accounts to be archived must be given and must exist (AccountDefinition); otherwise an
     * exception names the ids that do not.
     */
    public void validateAccountsForInactiveOperation(Long[] accountIds) throws Exception {
        if (accountIds == null || accountIds.length == 0) {
            throw new Exception("No account given"); //No I18N
        }
        // All the ids are checked in one IN query on ORG_ID rather than one query each.
        Criteria crit = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountIds, QueryConstants.IN); //No I18N
        Vector found = DBUtilities.getInstance().getResultVector("AccountDefinition", crit, "ORG_ID"); //No I18N
        Set<Long> existing = new HashSet<>();
        for (Object id : found) {
            // Returned ids are turned into long values so that they compare equal to the Long
            // input ids whatever Number type the column comes back as.
            existing.add(((Number) id).longValue());
        }
        Set<Long> missing = new HashSet<>();
        for (Long id : accountIds) {
            // A null id can never be found and is reported as missing. An id given twice is
            // reported once, because a Set collects the missing ids.
            if (id == null || !existing.contains(id)) {
                missing.add(id);
            }
        }
        if (!missing.isEmpty()) {
            // The message lists every missing id in Set order, for example "No such account: [7,
            // 9]".
            throw new Exception("No such account: " + missing); //No I18N
        }
    }
}
