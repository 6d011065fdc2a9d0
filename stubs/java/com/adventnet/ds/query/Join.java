// Stand-in for the vendor query framework: a join from a table (or alias) already in the query to
// another table under an alias, on column pairs or on a Criteria. Types: 1 LEFT, 2 INNER.
package com.adventnet.ds.query;

public class Join implements java.io.Serializable, Cloneable {

    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final String baseTableName;
    private final String referencedTableName;
    private final String baseTableAlias;
    private final String referencedTableAlias;
    private final String[] baseColumns;
    private final String[] referencedColumns;
    private final Criteria criteria;
    private final int joinType;
    private final DerivedTable derivedTable;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(baseTable, referencedTable, baseColumns, referencedColumns, baseTable, referencedTable, joinType);
    }

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns,
            String baseTableAlias, String referencedTableAlias, int joinType) {
        this.baseTableName = baseTable;
        this.referencedTableName = referencedTable;
        this.baseColumns = baseColumns == null ? new String[0] : baseColumns.clone();
        this.referencedColumns = referencedColumns == null ? new String[0] : referencedColumns.clone();
        this.baseTableAlias = baseTableAlias == null ? baseTable : baseTableAlias;
        this.referencedTableAlias = referencedTableAlias == null ? referencedTable : referencedTableAlias;
        this.criteria = null;
        this.joinType = joinType;
        this.derivedTable = null;
    }

    public Join(String baseTable, String referencedTable, Criteria criteria, int joinType) {
        this.baseTableName = baseTable;
        this.referencedTableName = referencedTable;
        this.baseTableAlias = baseTable;
        this.referencedTableAlias = referencedTable;
        this.baseColumns = new String[0];
        this.referencedColumns = new String[0];
        this.criteria = criteria;
        this.joinType = joinType;
        this.derivedTable = null;
    }

    public Join(Table baseTable, DerivedTable derivedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this.baseTableName = baseTable.getTableName();
        this.baseTableAlias = baseTable.getTableAlias();
        this.referencedTableName = derivedTable.getTableAlias();
        this.referencedTableAlias = derivedTable.getTableAlias();
        this.baseColumns = baseColumns == null ? new String[0] : baseColumns.clone();
        this.referencedColumns = referencedColumns == null ? new String[0] : referencedColumns.clone();
        this.criteria = null;
        this.joinType = joinType;
        this.derivedTable = derivedTable;
    }

    public String getBaseTableName() {
        return baseTableName;
    }

    public String getBaseTableAlias() {
        return baseTableAlias;
    }

    public String getReferencedTableName() {
        return referencedTableName;
    }

    public String getReferencedTableAlias() {
        return referencedTableAlias;
    }

    public String[] getBaseColumns() {
        return baseColumns.clone();
    }

    public String[] getReferencedColumns() {
        return referencedColumns.clone();
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public int getJoinType() {
        return joinType;
    }

    /** The sub-query table of Join(Table, DerivedTable, ...), else null. */
    public DerivedTable getDerivedTable() {
        return derivedTable;
    }

    /** The joined table as it appears in the query's table list. */
    public Table getReferencedTable() {
        return derivedTable != null ? derivedTable : new Table(referencedTableName, referencedTableAlias);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(joinType == LEFT_JOIN ? "LEFT JOIN " : "INNER JOIN ");
        sb.append(getReferencedTable()).append(" ON ");
        if (criteria != null) {
            sb.append(criteria);
        } else {
            for (int i = 0; i < baseColumns.length; i++) {
                sb.append(i > 0 ? " AND " : "").append(baseTableAlias).append('.').append(baseColumns[i])
                        .append('=').append(referencedTableAlias).append('.').append(referencedColumns[i]);
            }
        }
        return sb.toString();
    }
}
