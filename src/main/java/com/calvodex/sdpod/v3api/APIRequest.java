/*
 * Carries one API call through the program. The servlet fills entity, id and operation from the
 * path, the caller's user, the policy flags and the input, then hands it to the dispatcher, which
 * leaves the outcome in er. Handlers can pass data between steps through the transient values,
 * keyed by string, for the life of the call. A SubApiRequest is a call made for one field of a
 * parent call and keeps a link back to that parent.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One API call: what it is about (entity, id, parent path, operation, convenience operation),
 * who makes it, its input, and after the call its result.
 */
public class APIRequest {

    public Entity entity;
    /**
     * The single id from the path, or null when the path names none; the servlet turns it into the
     * one-element id array of the InputData.
     */
    public Long entityId;
    public EntityOperation operation;
    /** The convenience operation named in the path; "" for a plain operation. */
    public String convenienceOperationName = "";
    public Long userId;
    public InputData inputData;
    public NavigationInfo navigationInfo;
    public AuthInfo authInfo;
    public APIResult result;
    public EntityOrRelationshipResponse er;
    /** True for calls made by the program itself through SDPAPIUtil. */
    public boolean isInternalReq;
    /**
     * Created with every request so callers can set its flags without a null check; all flags
     * start false.
     */
    public RequestPolicy requestPolicy = new RequestPolicy();

    /**
     * Per-call scratch values shared by the steps of one call; a key set twice keeps the last
     * value.
     */
    private final Map<String, Object> transientValues = new HashMap<>();
    private boolean bulkOperation;

    /** How the call is to be handled. */
    public static class RequestPolicy {
        public boolean skipAuthorization;
        public boolean skipValidation;
        /** True when the call came in over HTTP. */
        public boolean fromClient;
        /** True when the call came from a browser page (it sends X-Requested-With: XMLHttpRequest). */
        public boolean fromWebClient;
    }

    /** A call made for a field of another call (its parent request). */
    public static class SubApiRequest extends APIRequest {
        public Field parentField;
        private final APIRequest parentRequest;

        public SubApiRequest(APIRequest parentRequest, Field parentField) {
            this.parentRequest = parentRequest;
            this.parentField = parentField;
        }

        public APIRequest getParentRequest() {
            return parentRequest;
        }
    }

    public Object getTransientValue(String key) {
        return transientValues.get(key);
    }

    public void setTransientValue(String key, Object value) {
        transientValues.put(key, value);
    }

    /** All transient values of the call (read-only view). */
    public Map<String, Object> getTransientValues() {
        return Collections.unmodifiableMap(transientValues);
    }

    public boolean isBulkOperation() {
        return bulkOperation;
    }

    public void setBulkOperation(boolean bulkOperation) {
        this.bulkOperation = bulkOperation;
    }

    /** Calls from a browser page of the program. */
    public boolean isFromWebClient() {
        return requestPolicy.fromWebClient;
    }

    public boolean isSubRequest() {
        // Decided by the runtime class alone, so any request built as a SubApiRequest counts,
        // whatever its fields hold.
        return this instanceof SubApiRequest;
    }
}
