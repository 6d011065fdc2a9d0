// Stand-in for the vendor persistence framework: one pending change of a DataObject (insert,
// update or delete of a Row), as listed by DataObject.getOperations().
package com.adventnet.persistence;

public class ActionInfo implements java.io.Serializable {

    public static final int INSERT = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;

    private final int operation;
    private final Row value;

    public ActionInfo(int operation, Row value) {
        this.operation = operation;
        this.value = value;
    }

    public int getOperation() {
        return operation;
    }

    /** The row that is inserted, updated or deleted. */
    public Row getValue() {
        return value;
    }

    public String getTableName() {
        return value.getTableName();
    }

    @Override
    public String toString() {
        return (operation == INSERT ? "INSERT " : operation == UPDATE ? "UPDATE " : "DELETE ") + value;
    }
}
