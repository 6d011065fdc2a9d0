/*
 * Wraps the response a handler builds; getResultJSON passes straight through to it with the call's
 * operation.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/** What a handler returns for a call. */
public class APIResult {

    public EntityOrRelationshipResponse er;

    public APIResult(EntityOrRelationshipResponse er) {
        this.er = er;
    }

    public JSONObject getResultJSON(EntityOperation operation) {
        return er.getResultJSON(operation);
    }
}
