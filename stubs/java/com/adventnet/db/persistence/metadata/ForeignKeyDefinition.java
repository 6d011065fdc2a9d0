// Stand-in for the vendor persistence framework: a foreign key; the slave table refers to the
// master table (names upper-case).
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition implements java.io.Serializable {

    private final String name;
    private final String slaveTableName;
    private final String masterTableName;
    private final List<String> fkColumns;
    private final List<String> fkRefColumns;

    public ForeignKeyDefinition(String name, String slaveTableName, String masterTableName, List<String> fkColumns, List<String> fkRefColumns) {
        this.name = name;
        this.slaveTableName = slaveTableName;
        this.masterTableName = masterTableName;
        this.fkColumns = new ArrayList<>(fkColumns);
        this.fkRefColumns = new ArrayList<>(fkRefColumns);
    }

    public String getName() {
        return name;
    }

    /** The referring table. */
    public String getSlaveTableName() {
        return slaveTableName;
    }

    /** The referred table. */
    public String getMasterTableName() {
        return masterTableName;
    }

    /** Referring columns of the slave table. */
    public List<String> getFkColumns() {
        return new ArrayList<>(fkColumns);
    }

    /** Referred columns of the master table, in the same order. */
    public List<String> getFkRefColumns() {
        return new ArrayList<>(fkRefColumns);
    }

    @Override
    public String toString() {
        return "FK " + name + " " + slaveTableName + fkColumns + " -> " + masterTableName + fkRefColumns;
    }
}
