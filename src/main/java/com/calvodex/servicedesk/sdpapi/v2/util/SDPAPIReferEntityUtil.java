/*
 * Turns a map of allowed values into the JSON array shape the API gives for reference fields; one
 * shared instance without state does the work.
 */
package com.calvodex.servicedesk.sdpapi.v2.util;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Values that an API reference field may take, in the API's shape.
 */
public class SDPAPIReferEntityUtil {

	private static final SDPAPIReferEntityUtil INSTANCE = new SDPAPIReferEntityUtil();

	private SDPAPIReferEntityUtil() {
	}

	public static SDPAPIReferEntityUtil getInstance() {
		return INSTANCE;
	}

	/** The map's entries in its order as [{"id": key, "name": value}, ...]. */
	public JSONArray restructureAllowedValuesJson(Map allowedValues) {
		JSONArray values = new JSONArray();
		// Order follows the map's iteration, so a LinkedHashMap keeps insertion order. {1="High"}
		// becomes [{"id":1,"name":"High"}].
		for (Iterator it = allowedValues.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			JSONObject value = new JSONObject();
			value.put("id", entry.getKey());
			value.put("name", entry.getValue());
			values.put(value);
		}
		return values;
	}
}
