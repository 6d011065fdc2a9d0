// Stand-in for the vendor query framework: a SELECT built from tables, joins, columns, criteria,
// sort, group-by and range. The list getters return copies.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query {

    void addSelectColumn(Column column);

    /** Inserts at a 0-based position. */
    void addSelectColumn(Column column, int index);

    boolean removeSelectColumn(Column column);

    List<Column> getSelectColumns();

    void addJoin(Join join);

    List<Join> getJoins();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSortColumn(SortColumn sortColumn);

    List<SortColumn> getSortColumns();

    boolean removeSortColumn(SortColumn sortColumn);

    void addGroupByColumn(Column column);

    List<Column> getGroupByColumns();

    boolean removeGroupByColumn(Column column);

    void setGroupByClause(GroupByClause groupByClause);

    void setRange(Range range);

    Range getRange();

    List<Table> getTableList();

    Object clone();
}
