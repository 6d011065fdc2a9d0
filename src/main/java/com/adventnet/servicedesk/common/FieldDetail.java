/*
 * Carries one field's description from the code that fills its allowed values to the pages that
 * show it. Callers read each allowed value as a list whose first element is the key, and toString
 * gives the label shown.
 */
package com.adventnet.servicedesk.common;

import java.util.ArrayList;

/**
 * One field of a form or template: its name, display name and type, the default and current
 * value, the values it may take and whether it must be filled.
 */
public class FieldDetail {

    private String name;
    private String displayName;
    private String fieldType;
    private Object defaultValue;
    private Object value;
    /**
     * Null until setAllowedValues is called; the getter returns this same list, not a copy.
     */
    private ArrayList allowedValues;
    /**
     * False unless a caller marks the field as required.
     */
    private boolean mandatory = false;

    public FieldDetail(String name, String displayName, String fieldType) {
        this.name = name;
        this.displayName = displayName;
        this.fieldType = fieldType;
    }

    public String getName() {
        return name;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public ArrayList getAllowedValues() {
        return allowedValues;
    }

    public void setAllowedValues(ArrayList allowedValues) {
        this.allowedValues = allowedValues;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    @Override
    public String toString() {
        // Falls back to the internal name when there is no display name.
        return displayName != null ? displayName : name;
    }
}
