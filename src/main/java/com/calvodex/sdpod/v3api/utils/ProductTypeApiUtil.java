/*
 * Reads every ComponentType row in name order and returns them as one JSON list for the API. There
 * is no filter, paging or caching, so each call runs one full query.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/** Asset product types (ComponentType) for the API. */
public class ProductTypeApiUtil {

    private static final ProductTypeApiUtil INSTANCE = new ProductTypeApiUtil();

    private ProductTypeApiUtil() {
    }

    public static ProductTypeApiUtil getInstance() {
        return INSTANCE;
    }

    /** {"all_product_types": [{"id", "name", "display_name"}, ...]} by name. */
    public JSONObject getAllProductTypes() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ComponentType")); //No I18N
        // All columns are selected, though only the id and the name are used below.
        query.addSelectColumn(Column.getColumn("ComponentType", "*")); //No I18N
        // The ascending sort on COMPONENTTYPENAME gives the order of the output list.
        query.addSortColumn(new SortColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), true)); //No I18N
        DataObject dob = DataAccessUtil.getInstance().get(query);
        JSONArray types = new JSONArray();
        Iterator rows = dob.getRows("ComponentType"); //No I18N
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Object name = row.get("COMPONENTTYPENAME"); //No I18N
            // The same stored name fills both name and display_name; nothing is translated.
            // JSONObject.put removes a key whose value is null, so a row with no name gives an
            // entry without those keys.
            types.put(new JSONObject().put("id", row.get("COMPONENTTYPEID")).put("name", name).put("display_name", name)); //No I18N
        }
        return new JSONObject().put("all_product_types", types); //No I18N
    }
}
