package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/** A maintenance request record; its requester and site are references held as {"id": ...}. */
public class RequestMaintenance extends EntityBeanObject {

    public RequestMaintenance() {
        super();
    }

    /** The id of the referenced record under key, or null when absent or null. */
    private Long getReferenceId(String key) {
        if (!has(key) || isNull(key)) {
            return null;
        }
        Object value = get(key);
        if (value instanceof JSONObject) {
            JSONObject ref = (JSONObject) value;
            if (!ref.has("id") || ref.isNull("id")) {
                return null;
            }
            value = ref.get("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : Long.valueOf(text);
    }

    public Long getRequesterID() {
        return getReferenceId("requester");
    }

    public Long getSiteID() {
        return getReferenceId("site");
    }
}
