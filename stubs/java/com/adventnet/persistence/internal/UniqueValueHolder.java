// Stand-in for the vendor persistence framework: the placeholder for a generated id. A fresh Row
// holds one in its table's generated primary-key column; it may be copied into other rows before
// they are written, and all of them receive the same id when the layer generates it.
package com.adventnet.persistence.internal;

public class UniqueValueHolder implements java.io.Serializable {

    private final String tableName;
    private final String columnName;
    private Long value;
    private boolean generated;

    public UniqueValueHolder(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    /** The generated id, or null while none has been given. */
    public Long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value;
        this.generated = value != null;
    }

    public boolean isGenerated() {
        return generated;
    }

    /** false: the holder waits for a new id (any earlier one is dropped); true only marks it. */
    public void setGenerated(boolean generated) {
        this.generated = generated;
        if (!generated) {
            this.value = null;
        }
    }

    @Override
    public String toString() {
        return value != null ? value.toString() : "UVH(" + tableName + "." + columnName + ")@" + Integer.toHexString(System.identityHashCode(this));
    }
}
