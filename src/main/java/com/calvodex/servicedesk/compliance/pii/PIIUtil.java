/*
 * Tells whether and when a user's personal data was anonymized by reading that user's
 * UserDeletionProperties rows through the shared data access utility. One shared instance holding
 * no state serves every caller.
 */
package com.calvodex.servicedesk.compliance.pii;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Users whose personal data was removed (anonymized): one UserDeletionProperties row per such user
 * (USERID, DELETEDTIME, DELETEDBY).
 */
public class PIIUtil {

    private static final PIIUtil INSTANCE = new PIIUtil();

    private PIIUtil() {
    }

    public static PIIUtil getInstance() {
        return INSTANCE;
    }

    /** The user's UserDeletionProperties rows; empty when the user was not anonymized. */
    public DataObject getUserDeletionPropertiesDOForUser(Long userId) throws Exception {
        // A single equality criterion on USERID; every matching row comes back, with all its
        // columns, in one DataObject.
        return DataAccessUtil.getInstance().get("UserDeletionProperties", new Criteria(Column.getColumn("UserDeletionProperties", "USERID"), userId, QueryConstants.EQUAL)); //No I18N
    }
}
