/*
 * Built by the servlet from the parsed input_data, the request parameters and the path id.
 * Handlers read the entity object as a bean and paging from list_info, and store the record here
 * once they have read it. Null input and null parameters become empty ones, so those getters never
 * return null.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

/**
 * The input of an API call: the "input_data" JSON ({"<entity>": {...}} and/or "list_info"), the
 * request parameters and the ids the call is about.
 */
public class InputData {

    /**
     * Set only when input_data holds a list_info object; otherwise null, so list handlers must
     * check before use.
     */
    public ListInfo listInfoObj;

    private final Entity entity;
    private final JSONObject inputJSON;
    private final Map<String, String[]> params;
    private Long[] entityIDs;
    private EntityBeanObject beanObjectInInput;
    private EntityBeanObject currentBeanObject;

    public InputData(Entity entity, JSONObject inputJSON, Map<String, String[]> params, Long[] entityIDs) {
        this.entity = entity;
        this.inputJSON = inputJSON != null ? inputJSON : new JSONObject();
        this.params = params != null ? params : Collections.<String, String[]>emptyMap();
        this.entityIDs = entityIDs;
        // optJSONObject gives null for a list_info that is not an object, such as a string, so
        // such input gets no ListInfo.
        if (this.inputJSON.optJSONObject("list_info") != null) {
            listInfoObj = new ListInfo(this.inputJSON.getJSONObject("list_info"));
        }
    }

    public JSONObject getInputJSON() {
        return inputJSON;
    }

    public JSONObject getListInfoJSON() {
        return inputJSON.optJSONObject("list_info");
    }

    public Map<String, String[]> getParams() {
        return params;
    }

    public Long[] getEntityIDs() {
        return entityIDs;
    }

    public Long getCurrentEntityID() {
        // Only a call about exactly one id has a current id; two or more ids, or none, give null.
        return entityIDs != null && entityIDs.length == 1 ? entityIDs[0] : null;
    }

    /** The entity object of the input as a bean of the entity (the fields given are the user-given ones). */
    public EntityBeanObject getBeanObjectInInput() throws Exception {
        // Built once and cached, so every caller shares the same bean and sees changes made to it;
        // a missing entity key gives an empty bean with no user-given fields.
        if (beanObjectInInput == null) {
            JSONObject json = inputJSON.optJSONObject(entity.getName());
            beanObjectInInput = EntityBeanObject.getNewBeanObject(entity, json != null ? json : new JSONObject());
        }
        return beanObjectInInput;
    }

    /** The stored record the call works on, once the handler has read it; null before. */
    public EntityBeanObject getCurrentBeanObject() {
        return currentBeanObject;
    }

    public void setCurrentBeanObject(EntityBeanObject currentBeanObject) {
        this.currentBeanObject = currentBeanObject;
    }
}
