// Stand-in for the vendor persistence framework: one column of a table, read from the live
// database's INFORMATION_SCHEMA (names upper-case).
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition implements java.io.Serializable {

    private final String tableName;
    private final String columnName;
    private final String dataType;
    private final boolean nullable;
    private final boolean identity;

    public ColumnDefinition(String tableName, String columnName, String dataType, boolean nullable, boolean identity) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.dataType = dataType;
        this.nullable = nullable;
        this.identity = identity;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    /** SQL type name as the database reports it (BIGINT, CHARACTER VARYING, BOOLEAN, ...). */
    public String getDataType() {
        return dataType;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isIdentity() {
        return identity;
    }

    @Override
    public String toString() {
        return tableName + "." + columnName + " " + dataType;
    }
}
