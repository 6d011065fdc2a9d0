/*
 * Immutable record of one change, old value to new value, for a named field or column; toString
 * renders it as text, such as "status: Open -> Closed", with null shown as the word null.
 */
package com.calvodex.sdpod.v3api;

/** One changed field or column: its name with the old and the new value. */
public class FieldDiff {

    private final String fieldOrColName;
    private final Object oldValue;
    private final Object newValue;

    public FieldDiff(String fieldOrColName, Object oldValue, Object newValue) {
        this.fieldOrColName = fieldOrColName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getFieldOrColName() {
        return fieldOrColName;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    @Override
    public String toString() {
        return fieldOrColName + ": " + oldValue + " -> " + newValue;
    }
}
