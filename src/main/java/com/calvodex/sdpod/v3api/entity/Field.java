/*
 * Holds one field definition from the registry; only Entity's constructor creates it, and every
 * value is fixed at construction. table and key default to the owning entity's table and primary
 * key column, so a field without them lives in the entity's own row. The reference check is kept
 * as raw JSON, and its validator is created anew by reflection on every call.
 */
package com.calvodex.sdpod.v3api.entity;

import com.adventnet.ds.query.Column;
import com.adventnet.mspdesk.validator.MSPV3DataBaseModelValidator;

import org.json.JSONObject;

/** A field of an entity and the column that holds it. */
public class Field {

    private final Entity entity;
    private final String name;
    private final String tableName;
    private final String columnName;
    private final String refEntityName;
    private final FieldType fieldType;
    private final String displayKey;
    private final boolean mandatory;
    private final String keyColumn;
    private final boolean filter;
    private final JSONObject referenceCheck;

    Field(Entity entity, JSONObject definition) {
        this.entity = entity;
        this.name = definition.getString("name");
        this.tableName = definition.optString("table", entity.getTableName());
        this.columnName = definition.getString("column");
        this.refEntityName = definition.optString("ref", null);
        String type = definition.optString("type", null);
        // A ref always makes the field a reference, whatever type says. Otherwise type must name
        // an enum constant in any case, for example "datetime" gives DATETIME. Any other value
        // makes valueOf throw, and getEntities logs it and stops reading the registry.
        if (refEntityName != null) {
            this.fieldType = FieldType.REFERED_FIELD;
        } else if (type != null) {
            this.fieldType = FieldType.valueOf(type.toUpperCase());
        } else {
            this.fieldType = FieldType.STRING;
        }
        this.displayKey = definition.optString("display_key", null);
        this.mandatory = definition.optBoolean("mandatory", false);
        this.keyColumn = definition.optString("key", entity.getPKColumn());
        this.filter = definition.optBoolean("filter", false);
        this.referenceCheck = definition.optJSONObject("reference_check");
    }

    public Entity getEntity() {
        return entity;
    }

    public String getName() {
        return name;
    }

    /**
     * The table holding the field: the entity's table, or a side table ("table" in the registry)
     * with one row per record, keyed by the entity's primary key column.
     */
    public String getTableName() {
        return tableName;
    }

    public boolean isInSideTable() {
        // Compared ignoring case, so a table differing from the entity's only in case is not a
        // side table.
        return !tableName.equalsIgnoreCase(entity.getTableName());
    }

    /** The column of the side table holding the record's id ("key" in the registry; the primary key column by default). */
    public String getKeyColumn() {
        return keyColumn;
    }

    /** True when a list call may give the field at the top of its input to list only the records holding that value. */
    public boolean isFilter() {
        return filter;
    }

    /**
     * The check of the ids the field refers to ("reference_check" in the registry: its validator
     * class and the "Table.COLUMN" the ids must be found in), or null when the field has none.
     */
    public MSPV3DataBaseModelValidator getReferenceCheck() throws ReflectiveOperationException {
        // Builds a new instance on every call through a public no-argument constructor; reflection
        // failures propagate to the caller.
        return referenceCheck == null ? null : (MSPV3DataBaseModelValidator) Class.forName(referenceCheck.getString("validator")).getConstructor().newInstance();
    }

    public Column getReferenceCheckColumn() {
        // Expects exactly one dot. For example, "SDOrganization.ORG_ID" splits into table
        // SDOrganization and column ORG_ID. Call this only when the field has a reference_check,
        // since that object is used without a null check.
        String[] column = referenceCheck.getString("column").split("\\.");
        return Column.getColumn(column[0], column[1]);
    }

    public String getColumnName() {
        return columnName;
    }

    /** The entity a reference field points to ({"id": ...} in the JSON); null for other fields. */
    public String getRefEntityName() {
        return refEntityName;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public String getDisplayKey() {
        return displayKey;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    /** Registered fields hold one value each. */
    public boolean isCollection() {
        return false;
    }

    public boolean isInternal() {
        return false;
    }

    /** Registered fields are static ones; user-defined fields are not registered. */
    public boolean isDynamicField() {
        return false;
    }

    public boolean isUDFFieldHolder() {
        return false;
    }
}
