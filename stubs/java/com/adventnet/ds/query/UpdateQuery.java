// Stand-in for the vendor query framework: an UPDATE of one table's columns under a Criteria.
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery extends Query {

    String getTableName();

    void setUpdateColumn(String columnName, Object value);

    /** Column name to new value, in the order set. */
    Map<String, Object> getUpdateColumns();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();
}
