// Stand-in for the vendor query framework: the GROUP BY column list of a select query.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class GroupByClause implements java.io.Serializable {

    private final List<Column> groupByColumns = new ArrayList<>();

    public GroupByClause(List groupByColumns) {
        if (groupByColumns != null) {
            for (Object o : groupByColumns) {
                this.groupByColumns.add((Column) o);
            }
        }
    }

    public List<Column> getGroupByColumns() {
        return new ArrayList<>(groupByColumns);
    }
}
