// Stand-in for the vendor query framework: the SelectQuery implementation. A join whose alias is
// already in the query is ignored (the same join may be added twice).
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

    private Table baseTable;
    private List<Join> joins = new ArrayList<>();
    private List<Column> selectColumns = new ArrayList<>();
    private Criteria criteria;
    private List<SortColumn> sortColumns = new ArrayList<>();
    private List<Column> groupByColumns = new ArrayList<>();
    private Range range;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    public Table getBaseTable() {
        return baseTable;
    }

    @Override
    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    @Override
    public void addSelectColumn(Column column, int index) {
        if (index < 0 || index > selectColumns.size()) {
            selectColumns.add(column);
        } else {
            selectColumns.add(index, column);
        }
    }

    @Override
    public boolean removeSelectColumn(Column column) {
        return removeColumn(selectColumns, column);
    }

    private static boolean removeColumn(List<Column> list, Column column) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == column) {
                list.remove(i);
                return true;
            }
        }
        String key = String.valueOf(column);
        for (int i = 0; i < list.size(); i++) {
            if (String.valueOf(list.get(i)).equalsIgnoreCase(key)) {
                list.remove(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public List<Column> getSelectColumns() {
        return new ArrayList<>(selectColumns);
    }

    @Override
    public void addJoin(Join join) {
        String alias = join.getReferencedTableAlias();
        if (alias.equalsIgnoreCase(baseTable.getTableAlias())) {
            return;
        }
        for (Join j : joins) {
            if (j.getReferencedTableAlias().equalsIgnoreCase(alias)) {
                return;
            }
        }
        joins.add(join);
    }

    @Override
    public List<Join> getJoins() {
        return new ArrayList<>(joins);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public List<SortColumn> getSortColumns() {
        return new ArrayList<>(sortColumns);
    }

    @Override
    public boolean removeSortColumn(SortColumn sortColumn) {
        for (int i = 0; i < sortColumns.size(); i++) {
            if (sortColumns.get(i) == sortColumn) {
                sortColumns.remove(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public void addGroupByColumn(Column column) {
        groupByColumns.add(column);
    }

    public void addGroupByColumns(List columns) {
        for (Object c : columns) {
            groupByColumns.add((Column) c);
        }
    }

    @Override
    public List<Column> getGroupByColumns() {
        return new ArrayList<>(groupByColumns);
    }

    @Override
    public boolean removeGroupByColumn(Column column) {
        return removeColumn(groupByColumns, column);
    }

    @Override
    public void setGroupByClause(GroupByClause groupByClause) {
        groupByColumns = groupByClause == null ? new ArrayList<>() : groupByClause.getGroupByColumns();
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }

    @Override
    public Range getRange() {
        return range;
    }

    /** The base table followed by each joined table (with its alias), in join order. */
    @Override
    public List<Table> getTableList() {
        List<Table> tables = new ArrayList<>();
        tables.add(baseTable);
        for (Join j : joins) {
            tables.add(j.getReferencedTable());
        }
        return tables;
    }

    @Override
    public Object clone() {
        try {
            SelectQueryImpl c = (SelectQueryImpl) super.clone();
            c.joins = new ArrayList<>(joins);
            c.selectColumns = new ArrayList<>(selectColumns);
            c.sortColumns = new ArrayList<>(sortColumns);
            c.groupByColumns = new ArrayList<>(groupByColumns);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("SELECT ").append(selectColumns).append(" FROM ").append(baseTable);
        for (Join j : joins) {
            sb.append(' ').append(j);
        }
        if (criteria != null) {
            sb.append(" WHERE ").append(criteria);
        }
        if (!groupByColumns.isEmpty()) {
            sb.append(" GROUP BY ").append(groupByColumns);
        }
        if (!sortColumns.isEmpty()) {
            sb.append(" ORDER BY ").append(sortColumns);
        }
        if (range != null) {
            sb.append(' ').append(range);
        }
        return sb.toString();
    }
}
