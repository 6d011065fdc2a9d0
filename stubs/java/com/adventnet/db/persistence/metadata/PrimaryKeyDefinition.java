// Stand-in for the vendor persistence framework: a table's primary key (column names upper-case).
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class PrimaryKeyDefinition implements java.io.Serializable {

    private final String name;
    private final List<String> columnList;

    public PrimaryKeyDefinition(String name, List<String> columnList) {
        this.name = name;
        this.columnList = new ArrayList<>(columnList);
    }

    public String getName() {
        return name;
    }

    public List<String> getColumnList() {
        return new ArrayList<>(columnList);
    }

    @Override
    public String toString() {
        return "PK " + name + columnList;
    }
}
