// Stand-in for the vendor query framework: a DELETE of one table's rows (all rows unless a Criteria is set).
package com.adventnet.ds.query;

public class DeleteQueryImpl implements Query {

    private final String tableName;
    private Criteria criteria;

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public String toString() {
        return "DELETE FROM " + tableName + (criteria == null ? "" : " WHERE " + criteria);
    }
}
