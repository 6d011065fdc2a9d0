/*
 * Turns a field of a v3 entity bean into text for the validators, through one shared instance that
 * keeps no state. A field holding a referenced record yields that record's id, and any other value
 * yields its own text.
 */
package com.adventnet.mspdesk.validator.util;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import org.json.JSONObject;

/** Reading fields of v3 beans for the validators. */
public class MSPV3ValidationFWUtil {

	private static final MSPV3ValidationFWUtil INSTANCE = new MSPV3ValidationFWUtil();

	private MSPV3ValidationFWUtil() {
	}

	public static MSPV3ValidationFWUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The field's value as text: the "id" of a referenced record ({"id": ...}), else the value
	 * itself; null when the bean has no such field or it is null.
	 */
	public String getFieldValueIfExists(EntityBeanObject bean, String fieldName) {
		if (bean == null || !bean.has(fieldName) || bean.isNull(fieldName)) {
			return null;
		}
		Object value = bean.get(fieldName);
		// Example: a field holding {"id": 42, "name": "x"} gives "42", while one holding {"name":
		// "x"} gives null rather than the object's text.
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			return object.has("id") && !object.isNull("id") ? object.get("id").toString() : null;
		}
		return value.toString();
	}
}
