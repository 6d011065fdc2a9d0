/*
 * Reads a CI's ENTITY_ID from the CI table, through a shared singleton.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

/** CI lookups for the API. */
public class CMDBApiUtil {

    private static final CMDBApiUtil INSTANCE = new CMDBApiUtil();

    private CMDBApiUtil() {
    }

    public static CMDBApiUtil getInstance() {
        return INSTANCE;
    }

    /** The CI's type (CI.ENTITY_ID), or null when there is no such CI. */
    public Long getEntityIDForCIID(Long ciId) throws Exception {
        // A null id returns null without querying.
        if (ciId == null) {
            return null;
        }
        Object id = DBUtilities.getInstance().getResultObject("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL), "ENTITY_ID"); //No I18N
        // No row or a null column gives null. Otherwise any Number column type is widened to a
        // Long.
        return id == null ? null : ((Number) id).longValue();
    }
}
