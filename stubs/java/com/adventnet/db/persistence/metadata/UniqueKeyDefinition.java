// Stand-in for the vendor persistence framework: a unique constraint (column names upper-case).
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class UniqueKeyDefinition implements java.io.Serializable {

    private final String name;
    private final List<String> columns;

    public UniqueKeyDefinition(String name, List<String> columns) {
        this.name = name;
        this.columns = new ArrayList<>(columns);
    }

    public String getName() {
        return name;
    }

    public List<String> getColumns() {
        return new ArrayList<>(columns);
    }

    @Override
    public String toString() {
        return "UK " + name + columns;
    }
}
