/*
 * parsePath turns a URL path into an APIRequest naming the entity, its id, the chain of parent
 * records and an optional operation. process runs one such call through the entity's handler, and
 * processBulk runs one call per record by copying a template and calling process for each. process
 * turns every exception and linkage error into a failure message in the call's er and result, so
 * callers read the reply from there. The current call is kept in APIContext while the handler runs
 * and the previous one is restored afterwards, which lets calls nest.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs API calls, for the servlet and for SDPAPIUtil alike: binds the call to the thread
 * (APIContext), hands it to the entity's handler and puts the outcome, or the failure, into the
 * call's result and er.
 */
public class APIDispatcher {

    private static final Logger LOGGER = Logger.getLogger(APIDispatcher.class.getName());

    /**
     * Reads a path below /api/v3: "/<entity>[/<id>][/<child>[/<id>]][/<operation>]". Each segment is
     * an entity's plural name (or name); a segment that names no child entity of the one before is
     * the convenience operation and must come last. Unknown paths fail with 4004.
     */
    public static APIRequest parsePath(String path) throws SDPAPIException {
        APIRequest apiRequest = new APIRequest();
        List<String> segments = new ArrayList<>();
        if (path != null) {
            for (String segment : path.split("/")) {
                if (!segment.isEmpty()) {
                    segments.add(segment);
                }
            }
        }
        if (segments.isEmpty()) {
            throw new SDPAPIException("No entity in the path", 4004, "entity");
        }
        Entity entity = null;
        Long entityId = null;
        // Root of the parent chain, all null, so a top-level entity ends with no parent entity.
        NavigationInfo navigationInfo = new NavigationInfo(null, null, null);
        // Trace of "/a/12/b/7/op", where a is a top-level entity and b a child of a. The segment a
        // sets entity a, and 12 becomes its id. b pushes (a, 12) onto the parent chain and starts
        // b with no id, and 7 becomes b's id. op names no child of b and is last, so it is the
        // operation.
        for (int i = 0; i < segments.size(); i++) {
            String segment = segments.get(i);
            // A number is read as an id only right after an entity that has none, and 18 digits at
            // most keeps it within a long. Any other number is looked up as an entity segment.
            if (entity != null && entityId == null && segment.matches("\\d{1,18}")) {
                entityId = Long.valueOf(segment);
                continue;
            }
            Entity child = Entity.getByPathSegment(entity, segment);
            if (child != null) {
                if (entity != null) {
                    // A child segment after a parent without an id is rejected with 4004.
                    if (entityId == null) {
                        throw new SDPAPIException("Missing id of " + entity.getName() + " in the path", 4004, "id");
                    }
                    // Each link wraps the previous chain, so the chain runs from the nearest
                    // parent up to the root.
                    navigationInfo = new NavigationInfo(entity, entityId, navigationInfo);
                }
                entity = child;
                entityId = null;
                continue;
            }
            if (entity == null) {
                throw new SDPAPIException("Unknown entity " + segment, 4004, "entity");
            }
            // A segment that names no child entity is accepted only in the last position.
            if (i != segments.size() - 1) {
                throw new SDPAPIException("Unknown path", 4004, "path");
            }
            apiRequest.convenienceOperationName = segment;
        }
        // An entity that has a parent cannot be reached directly from the top; the path must go
        // through the parent record.
        if (entity.getParentEntity() != null && navigationInfo.getParentEntity() == null) {
            throw new SDPAPIException("Missing parent of " + entity.getName() + " in the path", 4004, "path");
        }
        apiRequest.entity = entity;
        apiRequest.entityId = entityId;
        apiRequest.navigationInfo = navigationInfo;
        return apiRequest;
    }

    /** Runs the call; afterwards its result and er hold the reply (failures included). */
    public static APIRequest process(APIRequest apiRequest) {
        // The call already bound to the thread, if any, is put back in finally, so a call made
        // from inside a handler does not unbind the outer one.
        APIRequest previous = APIContext.getAPIRequest();
        APIContext.setAPIRequest(apiRequest);
        try {
            if (apiRequest.entity == null) {
                throw new SDPAPIException("Unknown entity", 4004, "entity");
            }
            NavigationInfo parent = apiRequest.navigationInfo;
            // Only a path with a parent record is validated; a top-level call skips this step.
            if (parent != null && parent.getParentEntity() != null) {
                // the record of the path's parent must exist (under its own parent) before its children are reached
                APIFrameworkUtil.validateURL(parent.getGrandParentInfo(), parent.getParentEntity(), new Long[]{parent.getParentId()});
            }
            // Input set by the caller is kept; otherwise the call gets input holding only its id,
            // if any.
            if (apiRequest.inputData == null) {
                apiRequest.inputData = new InputData(apiRequest.entity, null, null, apiRequest.entityId != null ? new Long[]{apiRequest.entityId} : null);
            }
            // the handler may add messages to the call's er while it runs; they go into the reply
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.entity.getName());
            apiRequest.er = er;
            APIResult result = apiRequest.entity.getHandlerInstance().handleOperation(apiRequest);
            // A handler that returns no result gets one built from the call's er. A handler that
            // built its own er gets the call's er messages copied in, so nothing added during the
            // run is lost.
            if (result == null) {
                result = new APIResult(er);
            } else if (result.er != er) {
                for (EntityMessages messages : er.getMessages()) {
                    result.er.addMessages(messages);
                }
            }
            apiRequest.result = result;
            // er always ends as the result's er, whichever one was used.
            apiRequest.er = result.er;
        } catch (DataAccessException e) {
            // Database errors are logged in full and answered with a reply code from
            // toAPIException.
            LOGGER.log(Level.SEVERE, "API call on " + apiRequest.entity + " failed", e);
            fail(apiRequest, toAPIException(e));
        } catch (Exception e) {
            // SDPAPIException is the expected failure with its own code and is not logged;
            // anything else is logged as severe.
            if (!(e instanceof SDPAPIException)) {
                LOGGER.log(Level.SEVERE, "API call on " + apiRequest.entity + " failed", e);
            }
            fail(apiRequest, e);
        } catch (LinkageError e) {
            // A class or method missing at run time is answered with a generic message instead of
            // escaping as an Error.
            LOGGER.log(Level.SEVERE, "API call on " + apiRequest.entity + " failed", e);
            fail(apiRequest, new Exception("Operation not available"));
        } finally {
            APIContext.setAPIRequest(previous);
        }
        return apiRequest;
    }

    /** A database constraint error as a reply code; the SQL stays in the log. */
    private static SDPAPIException toAPIException(DataAccessException e) {
        // A null error code is treated as empty and falls to the default reply 4000; only the four
        // codes below get 4001 or 4012.
        String errorCode = e.getErrorCode() != null ? e.getErrorCode() : "";
        switch (errorCode) {
            case "ER_DUP_ENTRY":
                return new SDPAPIException("Duplicate value", 4001, null);
            case "ER_NO_REFERENCED_ROW":
                return new SDPAPIException("Referenced record not found", 4001, null);
            case "ER_ROW_IS_REFERENCED":
                return new SDPAPIException("Record is in use", 4001, null);
            case "ER_BAD_NULL_ERROR":
                return new SDPAPIException("Mandatory value missing", 4012, null);
            default:
                return new SDPAPIException("Operation failed", 4000, null);
        }
    }

    /**
     * Replaces whatever result and er the call had with a fresh er holding just this failure; a
     * null entity gives the er a null name.
     */
    private static void fail(APIRequest apiRequest, Exception e) {
        EntityMessages messages = new EntityMessages();
        messages.addFailure(e);
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.entity != null ? apiRequest.entity.getName() : null);
        er.addMessages(messages);
        apiRequest.er = er;
        apiRequest.result = new APIResult(er);
    }

    /**
     * Runs one call per record (each a copy of template with its own id and input) and gathers the
     * outcomes into template's result: one response_status per record.
     */
    public static APIRequest processBulk(APIRequest template, Long[] ids, JSONArray inputs) {
        // Shared by all records; each record's own er is added to it as one bulk response.
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(template.entity != null ? template.entity.getName() : null);
        // When ids are given, they decide the count and no input is built. Otherwise there is one
        // record per element of inputs, and zero records when both are null.
        int count = ids != null ? ids.length : (inputs != null ? inputs.length() : 0);
        Long[] allIds = new Long[count];
        for (int i = 0; i < count; i++) {
            APIRequest single = copy(template);
            single.setBulkOperation(true);
            JSONObject input = null;
            if (ids != null) {
                single.entityId = ids[i];
            } else {
                // A non-object element gives a record with no id and no input, which the handler
                // receives as such.
                JSONObject element = inputs.optJSONObject(i);
                single.entityId = element != null ? getRecordId(template.entity, element) : null;
                if (element != null && template.entity != null) {
                    JSONObject record = element.optJSONObject(template.entity.getName());
                    // Worked case for entity name e: {"e":{"id":5,"f":1}} is used as it stands, id
                    // kept. {"id":5,"f":1} is copied into {"e":{"f":1}}, and the copy leaves the
                    // element itself unchanged.
                    if (record == null) {
                        record = new JSONObject(element.toMap());
                        record.remove("id");
                    }
                    input = new JSONObject().put(template.entity.getName(), record);
                }
            }
            allIds[i] = single.entityId;
            if (template.entity != null) {
                // Every record shares the template's params but gets its own input and id.
                single.inputData = new InputData(template.entity, input, template.inputData != null ? template.inputData.getParams() : null, single.entityId != null ? new Long[]{single.entityId} : null);
            }
            // process catches failures, so one failing record leaves the others running.
            process(single);
            er.addBulkResponse(single.er);
        }
        template.setBulkOperation(true);
        // The template gets input listing all record ids, nulls included, unless the caller
        // already set one.
        if (template.entity != null && template.inputData == null) {
            template.inputData = new InputData(template.entity, null, null, allIds);
        }
        template.er = er;
        template.result = new APIResult(er);
        return template;
    }

    /** The id of a bulk element: its "id", or the "id" of its record object. */
    private static Long getRecordId(Entity entity, JSONObject element) {
        // Looked up in order: the element's own id, then the id of its object named after the
        // entity, then the id of any object whose key resolves to this same entity under its
        // parent.
        Object id = element.opt("id");
        if (id == null && entity != null && element.optJSONObject(entity.getName()) != null) {
            id = element.getJSONObject(entity.getName()).opt("id");
        }
        if (id == null) {
            for (String key : element.keySet()) {
                JSONObject value = element.optJSONObject(key);
                if (value != null && value.has("id") && entity != null && Entity.getByPathSegment(entity.getParentEntity(), key) == entity) {
                    id = value.get("id");
                    break;
                }
            }
        }
        // JSON null counts as missing.
        if (id == null || id == JSONObject.NULL) {
            return null;
        }
        try {
            // Numbers are cut to a long, so 5.9 gives 5. Strings are trimmed, so " 12 " gives 12,
            // and a non-numeric string gives null.
            return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Carries over what identifies the call and its caller, but not entityId, inputData, er,
     * result or the bulk flag; processBulk sets those for each record.
     */
    private static APIRequest copy(APIRequest template) {
        APIRequest copy = new APIRequest();
        copy.entity = template.entity;
        copy.operation = template.operation;
        copy.convenienceOperationName = template.convenienceOperationName;
        copy.userId = template.userId;
        copy.navigationInfo = template.navigationInfo;
        copy.isInternalReq = template.isInternalReq;
        copy.requestPolicy = template.requestPolicy;
        // Transient values are added entry by entry through setTransientValue on the copy.
        for (Map.Entry<String, Object> entry : template.getTransientValues().entrySet()) {
            copy.setTransientValue(entry.getKey(), entry.getValue());
        }
        return copy;
    }
}
