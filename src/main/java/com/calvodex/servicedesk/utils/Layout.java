/*
 * parse walks a layout object recursively and records every field name it meets, at any depth. The
 * object walker and the array walker call each other. An array counts as a field list only under
 * the key "fields", and that flag carries into nested arrays but not into nested objects.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One layout of a template as the v3 API gives it: sections that hold fields. A field is given as
 * {"name": ...} (or by its name alone), inside a "fields" array at any depth of the layout.
 */
public class Layout {

    private final List<String> fieldNames = new ArrayList<String>();

    private Layout() {
    }

    public static Layout parse(JSONObject layoutJson) {
        Layout layout = new Layout();
        layout.collect(layoutJson);
        return layout;
    }

    private void collect(JSONObject json) {
        if (json == null) {
            return;
        }
        for (String key : json.keySet()) {
            Object value = json.opt(key);
            if (value instanceof JSONArray) {
                collect((JSONArray) value, "fields".equals(key));
            } else if (value instanceof JSONObject) {
                collect((JSONObject) value);
            }
        }
    }

    private void collect(JSONArray array, boolean isFieldList) {
        for (int i = 0; i < array.length(); i++) {
            Object item = array.opt(i);
            if (item instanceof JSONObject) {
                JSONObject itemJson = (JSONObject) item;
                // An object without a non-null name is searched further, so a group object inside
                // "fields" can still add names.
                if (isFieldList && itemJson.has("name") && !itemJson.isNull("name")) {
                    fieldNames.add(itemJson.get("name").toString());
                } else {
                    collect(itemJson);
                }
            } else if (isFieldList && item instanceof String) {
                fieldNames.add((String) item);
            } else if (item instanceof JSONArray) {
                collect((JSONArray) item, isFieldList);
            }
        }
    }

    /** The names of the layout's fields, in layout order. */
    public List<String> getFieldNames() {
        // The internal list itself is returned, so changes made by a caller alter this Layout.
        return fieldNames;
    }
}
