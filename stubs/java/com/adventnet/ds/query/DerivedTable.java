// Stand-in for the vendor query framework: a sub-query joined as a table under an alias.
package com.adventnet.ds.query;

public class DerivedTable extends Table {

    private final SelectQuery subQuery;

    public DerivedTable(String alias, SelectQuery subQuery) {
        super(alias, alias);
        this.subQuery = subQuery;
    }

    public SelectQuery getSubQuery() {
        return subQuery;
    }

    @Override
    public String toString() {
        return "(" + subQuery + ") " + getTableAlias();
    }
}
