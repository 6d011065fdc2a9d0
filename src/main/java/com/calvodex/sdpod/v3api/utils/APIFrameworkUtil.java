/*
 * Static helpers shared by the handlers: turning a record path into navigation info, combining
 * optional criteria, checking that requested ids exist under the right parent, and building
 * authorization info for custom operations. Only validateURL reads the database; the others just
 * build objects.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/** Helpers of the API layer used by the handlers. */
public class APIFrameworkUtil {

    /** The position of a record given by its path, e.g. "/requests/5/worklogs/7" (see NavigationInfo). */
    public static NavigationInfo getNavigationInfo(String path) {
        return NavigationInfo.fromPath(path);
    }

    /** Both criteria joined with AND; a null one is left out. */
    public static Criteria mergeCriteria(Criteria first, Criteria second) {
        return mergeCriteria(first, second, true);
    }

    /** Both criteria joined with AND (isAnd) or OR; a null one is left out. */
    public static Criteria mergeCriteria(Criteria first, Criteria second, boolean isAnd) {
        // When both are null the result is null, so callers must allow for no criteria at all.
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        // For example, criteria A and B with isAnd false give A OR B.
        return isAnd ? first.and(second) : first.or(second);
    }

    /** Throws 4004 unless every id is a record of the entity under the parent named by navigationInfo. */
    public static void validateURL(NavigationInfo navigationInfo, Entity entity, Long[] ids) throws Exception {
        // A missing entity or id array is treated as not found: 4004 with no field.
        if (entity == null || ids == null) {
            throw new SDPAPIException(4004);
        }
        Criteria criteria = new Criteria(Column.getColumn(entity.getTableName(), entity.getPKColumn()), ids, QueryConstants.IN);
        Entity parent = entity.getParentEntity();
        if (parent != null) {
            // A child entity needs the path to name the same parent entity, compared by identity,
            // with an id. Otherwise it fails with 4004.
            if (navigationInfo == null || navigationInfo.getParentEntity() != parent || navigationInfo.getParentId() == null) {
                throw new SDPAPIException(4004);
            }
            Criteria parentCriteria = new Criteria(Column.getColumn(entity.getParentTable(), entity.getParentColumn()), navigationInfo.getParentId(), QueryConstants.EQUAL);
            // With a mapping table, the ids are matched in that table under the entity's key
            // column name, because the parent link lives there.
            if (entity.hasParentMappingTable()) {
                criteria = new Criteria(Column.getColumn(entity.getParentTable(), entity.getPKColumn()), ids, QueryConstants.IN).and(parentCriteria);
            } else {
                criteria = criteria.and(parentCriteria);
            }
        }
        // The table read is the one the criteria refer to, and the ids are collected from its key
        // column.
        String table = entity.hasParentMappingTable() ? entity.getParentTable() : entity.getTableName();
        DataObject dob = DataAccess.get(table, criteria);
        Set<Long> found = new HashSet<>();
        Iterator<?> rows = dob.getRows(table);
        while (rows.hasNext()) {
            Object id = ((Row) rows.next()).get(entity.getPKColumn());
            // Ids that are not numbers are skipped, so the matching requested ids count as
            // missing.
            if (id instanceof Number) {
                found.add(((Number) id).longValue());
            }
        }
        // Every requested id must be among the rows found. For example, ids {5, 7} where only 5 is
        // under parent 3 throws 4004 on "id".
        for (Long id : ids) {
            if (!found.contains(id)) {
                throw new SDPAPIException(4004, "id");
            }
        }
    }

    /** The authorization info of a custom operation checked as the given operation. */
    public static AuthInfo getAuthInfoForCustomOperation(Entity entity, EntityOperation operation, NavigationInfo parentInfo, Field referringField, boolean isGetList) {
        // Only the four given values are set on a new AuthInfo. Its other fields keep their
        // defaults.
        AuthInfo info = new AuthInfo();
        info.originalEntityOperation = operation;
        info.parentInfo = parentInfo;
        info.referringField = referringField;
        info.isGetList = isGetList;
        return info;
    }
}
