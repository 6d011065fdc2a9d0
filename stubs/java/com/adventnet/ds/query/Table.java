// Stand-in for the vendor query framework: a table of a query, optionally under an alias.
package com.adventnet.ds.query;

public class Table implements java.io.Serializable, Cloneable {

    private final String tableName;
    private final String tableAlias;

    public Table(String tableName) {
        this(tableName, null);
    }

    public Table(String tableName, String tableAlias) {
        this.tableName = tableName;
        this.tableAlias = tableAlias == null ? tableName : tableAlias;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public String getTableName() {
        return tableName;
    }

    /** The alias, or the table name when none was given. */
    public String getTableAlias() {
        return tableAlias;
    }

    /** Tables are equal when name and alias match, ignoring case. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Table)) {
            return false;
        }
        Table t = (Table) o;
        return tableName.equalsIgnoreCase(t.tableName) && tableAlias.equalsIgnoreCase(t.tableAlias);
    }

    @Override
    public int hashCode() {
        return tableName.toUpperCase(java.util.Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return tableName.equals(tableAlias) ? tableName : tableName + " " + tableAlias;
    }
}
