// Stand-in for the vendor query framework: a sub-query used as a Criteria value (col IN (SELECT ...)).
package com.adventnet.ds.query;

public class DerivedColumn implements java.io.Serializable {

    private final String columnAlias;
    private final SelectQuery subQuery;

    public DerivedColumn(String columnAlias, SelectQuery subQuery) {
        this.columnAlias = columnAlias;
        this.subQuery = subQuery;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public SelectQuery getSubQuery() {
        return subQuery;
    }

    @Override
    public String toString() {
        return "(" + subQuery + ")";
    }
}
