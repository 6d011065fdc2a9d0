package com.calvodex.sdpod.v3api.entity;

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

    Field(Entity entity, JSONObject definition) {
        this.entity = entity;
        this.name = definition.getString("name");
        this.tableName = definition.optString("table", entity.getTableName());
        this.columnName = definition.getString("column");
        this.refEntityName = definition.optString("ref", null);
        String type = definition.optString("type", null);
        if (refEntityName != null) {
            this.fieldType = FieldType.REFERED_FIELD;
        } else if (type != null) {
            this.fieldType = FieldType.valueOf(type.toUpperCase());
        } else {
            this.fieldType = FieldType.STRING;
        }
        this.displayKey = definition.optString("display_key", null);
        this.mandatory = definition.optBoolean("mandatory", false);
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
        return !tableName.equalsIgnoreCase(entity.getTableName());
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
