/*
 * Converts a TreeMap into an array of id/name objects through the shared instance. A TreeMap
 * iterates in key order, so the array comes out sorted by id.
 */
package com.calvodex.servicedesk.template.request_templates;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Turns the id -> name maps of request template settings into API lists. */
public class RequestTemplateAPIHandler {

    private static final RequestTemplateAPIHandler INSTANCE = new RequestTemplateAPIHandler();

    private RequestTemplateAPIHandler() {
    }

    public static RequestTemplateAPIHandler getInstance() {
        return INSTANCE;
    }

    /** [{"id": key, "name": value}, ...] in the map's order. */
    public JSONArray convertTreeMapToJSONArray(TreeMap map) throws Exception {
        JSONArray array = new JSONArray();
        // A null map gives an empty array instead of an exception.
        if (map == null) {
            return array;
        }
        Iterator entries = map.entrySet().iterator();
        while (entries.hasNext()) {
            // Raw types let any key and value objects through unchanged. For example, {2="Laptop",
            // 1="Printer"} gives [{"id":1,"name":"Printer"},{"id":2,"name":"Laptop"}].
            Map.Entry entry = (Map.Entry) entries.next();
            JSONObject item = new JSONObject();
            item.put("id", entry.getKey()); //No I18N
            item.put("name", entry.getValue()); //No I18N
            array.put(item);
        }
        return array;
    }
}
