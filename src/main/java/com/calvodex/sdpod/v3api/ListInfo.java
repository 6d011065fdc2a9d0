/*
 * Reads paging values from list_info with defaults: an absent, zero or negative row_count gives
 * 10, and start_index likewise gives 1, so row_count -5 with no start_index reads as 10 rows from
 * the first.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/** The "list_info" of a list call: row_count, start_index (1-based) and search_criteria. */
public class ListInfo {

    public static final int DEFAULT_ROW_COUNT = 10;

    private final JSONObject listInfo;

    public ListInfo(JSONObject listInfo) {
        this.listInfo = listInfo != null ? listInfo : new JSONObject();
    }

    public JSONObject getListInfo() {
        return listInfo;
    }

    /** The search_criteria object or array, or null when the list is not filtered. */
    public Object getSearchRule() {
        // An absent key and a JSON null both give null.
        return listInfo.isNull("search_criteria") ? null : listInfo.get("search_criteria");
    }

    public int getRowCount() {
        int rowCount = listInfo.optInt("row_count", DEFAULT_ROW_COUNT);
        return rowCount > 0 ? rowCount : DEFAULT_ROW_COUNT;
    }

    public int getStartIndex() {
        int startIndex = listInfo.optInt("start_index", 1);
        return startIndex > 0 ? startIndex : 1;
    }
}
