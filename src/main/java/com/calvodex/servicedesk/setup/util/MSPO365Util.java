/*
 * Offers a Microsoft 365 cleanup step through the shared instance from getInstance(); the step
 * changes no data and only writes a FINE log entry.
 */
package com.calvodex.servicedesk.setup.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Microsoft 365 links of users. This program keeps no Microsoft 365 user records (it has no
 * Microsoft 365 integration), so removing a user's records has nothing to remove.
 */
public class MSPO365Util {

    private static final Logger LOGGER = Logger.getLogger(MSPO365Util.class.getName());

    private static final MSPO365Util INSTANCE = new MSPO365Util();

    private MSPO365Util() {
    }

    public static MSPO365Util getInstance() {
        return INSTANCE;
    }

    /** Removes the users' Microsoft 365 records: none are kept, so nothing is removed. */
    public void deleteO365User(Long[] userIds) throws Exception {
        // A null array is logged as 0 users instead of failing, so callers may pass null; an array
        // of 3 ids logs 3.
        LOGGER.log(Level.FINE, "No Microsoft 365 records to remove for {0} users", userIds == null ? 0 : userIds.length); //No I18N
    }
}
