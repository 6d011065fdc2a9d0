/*
 * Finds the module record a CI is linked to by reading EntityInstanceAssociation for that CI and
 * module, and returns the linked ids as JSON.
 */
package com.calvodex.sdpod.v3api.utils;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The record a CI stands for: a CI of a module type (an account's CI, say) is linked to that
 * module's record by EntityInstanceAssociation (INSTANCE_ID = CI, ASSOCIATED_ENTITY_ID = module,
 * ASSOCIATED_INSTANCE_ID = record).
 */
public class DataSyncUtil {

    /**
     * A stateless singleton shared by all callers.
     */
    private static final DataSyncUtil INSTANCE = new DataSyncUtil();

    private DataSyncUtil() {
    }

    public static DataSyncUtil getInstance() {
        return INSTANCE;
    }

    /** {"linked_instance": record id, "linked_entity": module id} of the CI, or null. */
    public JSONObject getLinkedInstanceData(Long ciId, Long entityId) throws Exception {
        // The CI and the module must both match, so a CI linked only to other modules gives
        // nothing for this one.
        Criteria crit = new Criteria(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"), ciId, QueryConstants.EQUAL); //No I18N
        crit = crit.and(new Criteria(Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID"), entityId, QueryConstants.EQUAL)); //No I18N
        DataObject dob = DataAccessUtil.getInstance().get("EntityInstanceAssociation", crit); //No I18N
        // If several rows match, only the one getRow returns is used.
        Row row = dob.getRow("EntityInstanceAssociation"); //No I18N
        // No row, or a row with no linked record id, gives null rather than partial JSON.
        if (row == null || row.get("ASSOCIATED_INSTANCE_ID") == null) { //No I18N
            return null;
        }
        // Both values are put as the row holds them. linked_entity is the stored module id, which
        // equals entityId.
        return new JSONObject().put("linked_instance", row.get("ASSOCIATED_INSTANCE_ID")).put("linked_entity", row.get("ASSOCIATED_ENTITY_ID")); //No I18N
    }
}
