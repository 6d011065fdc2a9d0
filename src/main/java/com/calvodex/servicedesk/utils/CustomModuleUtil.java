/*
 * Resolves a module name to its EntityDefinition id with a single lookup. The class has only
 * static members, and its private constructor keeps it from being instantiated.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Ids of the modules that CIs and additional fields belong to ("account", "technician",
 * "requester", "orguser", ...), kept in EntityDefinition (ENTITY_ID, NAME); CI.ENTITY_ID holds
 * them.
 */
public class CustomModuleUtil {

    private CustomModuleUtil() {
    }

    /** The module's id, or null when there is no module of that name. */
    public static Long getEntityID(String moduleName) throws Exception {
        if (moduleName == null) {
            return null;
        }
        Criteria crit = new Criteria(Column.getColumn("EntityDefinition", "NAME"), moduleName, QueryConstants.EQUAL, false); //No I18N
        Object id = DBUtilities.getInstance().getResultObject("EntityDefinition", crit, "ENTITY_ID"); //No I18N
        // The id is read as any Number and widened to long, so an Integer or a decimal column
        // value works alike.
        return id == null ? null : ((Number) id).longValue();
    }
}
