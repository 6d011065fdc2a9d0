// Stand-in for the vendor persistence framework: a table's columns, primary key and unique keys,
// read from the live database's INFORMATION_SCHEMA (see MetaDataUtil).
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition implements java.io.Serializable {

    private final String tableName;
    private final List<ColumnDefinition> columns;
    private final PrimaryKeyDefinition primaryKey;
    private final List<UniqueKeyDefinition> uniqueKeys;
    private final List<ForeignKeyDefinition> foreignKeys;

    public TableDefinition(String tableName, List<ColumnDefinition> columns, PrimaryKeyDefinition primaryKey,
            List<UniqueKeyDefinition> uniqueKeys, List<ForeignKeyDefinition> foreignKeys) {
        this.tableName = tableName;
        this.columns = new ArrayList<>(columns);
        this.primaryKey = primaryKey;
        this.uniqueKeys = new ArrayList<>(uniqueKeys);
        this.foreignKeys = new ArrayList<>(foreignKeys);
    }

    public String getTableName() {
        return tableName;
    }

    public List<ColumnDefinition> getColumnList() {
        return new ArrayList<>(columns);
    }

    /** All column names in ordinal order. */
    public List<String> getColumnNames() {
        List<String> names = new ArrayList<>();
        for (ColumnDefinition c : columns) {
            names.add(c.getColumnName());
        }
        return names;
    }

    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        if (columnName == null) {
            return null;
        }
        for (ColumnDefinition c : columns) {
            if (c.getColumnName().equalsIgnoreCase(columnName)) {
                return c;
            }
        }
        return null;
    }

    /** Null when the table has no primary key. */
    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    public List<UniqueKeyDefinition> getUniqueKeys() {
        return new ArrayList<>(uniqueKeys);
    }

    /** Foreign keys declared on this table. */
    public List<ForeignKeyDefinition> getForeignKeyList() {
        return new ArrayList<>(foreignKeys);
    }

    /**
     * The column whose value the layer generates: a single-column primary key declared as an
     * identity column. Null when there is none.
     */
    public String getGeneratedColumn() {
        if (primaryKey == null || primaryKey.getColumnList().size() != 1) {
            return null;
        }
        ColumnDefinition cd = getColumnDefinitionByName(primaryKey.getColumnList().get(0));
        return cd != null && cd.isIdentity() ? cd.getColumnName() : null;
    }

    @Override
    public String toString() {
        return "Table " + tableName + " " + columns + " " + primaryKey + " " + uniqueKeys;
    }
}
