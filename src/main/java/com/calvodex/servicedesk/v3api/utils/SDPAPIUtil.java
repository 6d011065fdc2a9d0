/*
 * Lets server code run entity API operations in process. Each public entry point reduces its
 * arguments to build, which fills an APIRequest with the entity, id, operation, user, navigation,
 * policy flags, transient values and input. The request then goes to APIDispatcher.process for one
 * call or to processBulk for many. List calls first pass their input through listInput.
 * isAPICallSuccessfull reads the outcome afterwards, and the remaining helpers hand straight on to
 * framework lookups.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIDispatcher;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * API calls made by the program itself. Each builds an APIRequest (marked internal) and runs it
 * through the same dispatcher as the REST servlet, with APIContext set for the call; the returned
 * request holds the outcome in result and er. The user is the one given, else the current one.
 * The input may be {"<entity>": {...}} or the record object alone; list input may be
 * {"list_info": {...}, ...} or the list_info alone. A path ("/requests/5/worklogs") gives the
 * parent of a child entity. Flags of the product's signatures other than skipAuthorization and
 * skipValidation are accepted and not used.
 */
public class SDPAPIUtil {

    private SDPAPIUtil() {
    }

    /**
     * The single-record form with primitive flags; the transient map is copied key by key into the
     * request.
     */
    public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, JSONObject input, NavigationInfo navigationInfo, String convenienceOperationName, boolean skipAuthorization, Long userId, boolean skipValidation, HashMap transientValues) {
        APIRequest apiRequest = build(entityName, entityId, operation, input, navigationInfo, null, convenienceOperationName, userId, skipAuthorization, skipValidation, transientValues);
        return APIDispatcher.process(apiRequest);
    }

    public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, JSONObject input, NavigationInfo navigationInfo, String convenienceOperationName, String path, Boolean skipAuthorization, Boolean skipValidation, Boolean flag10, Long userId, Boolean flag12, HashMap transientValues, Boolean flag14) {
        // A null Boolean flag counts as false, since only Boolean.TRUE passes.
        APIRequest apiRequest = build(entityName, entityId, operation, input, navigationInfo, path, convenienceOperationName, userId, Boolean.TRUE.equals(skipAuthorization), Boolean.TRUE.equals(skipValidation), transientValues);
        return APIDispatcher.process(apiRequest);
    }

    public static APIRequest invokeAddAPI(String entityName, String path, JSONObject input, Long userId, boolean skipAuthorization, boolean flag6, boolean flag7, boolean flag8, HashMap transientValues, boolean flag10, boolean validationNeeded) {
        // validationNeeded is inverted into skipValidation, so false here skips validation.
        APIRequest apiRequest = build(entityName, null, EntityOperation.ADD, input, null, path, null, userId, skipAuthorization, !validationNeeded, transientValues);
        return APIDispatcher.process(apiRequest);
    }

    public static APIRequest invokeGetAPI(String entityName, Long entityId, String path, Long userId, boolean skipAuthorization, Boolean flag6, boolean flag7, HashMap transientValues) {
        // Gets never skip validation and carry no input, so inputData holds only the id.
        APIRequest apiRequest = build(entityName, entityId, EntityOperation.GET, null, null, path, null, userId, skipAuthorization, false, transientValues);
        return APIDispatcher.process(apiRequest);
    }

    public static APIRequest invokeUpdateAPI(String entityName, Long entityId, String path, JSONObject input, Long userId, boolean skipAuthorization, boolean flag7, boolean flag8, boolean flag9, HashMap transientValues, boolean flag11, boolean flag12) {
        // Updates here always run with validation on.
        APIRequest apiRequest = build(entityName, entityId, EntityOperation.UPDATE, input, null, path, null, userId, skipAuthorization, false, transientValues);
        return APIDispatcher.process(apiRequest);
    }

    public static APIRequest invokeListAPICall(String entityName, JSONObject input, String path, Long userId, boolean skipAuthorization, boolean flag6) {
        // No navigation info and no transient values are passed, so the parent comes from the path
        // alone.
        APIRequest apiRequest = build(entityName, null, EntityOperation.GET, listInput(input), null, path, null, userId, skipAuthorization, false, null);
        return APIDispatcher.process(apiRequest);
    }

    public static APIRequest invokeListAPICall(String entityName, JSONObject input, NavigationInfo navigationInfo, String path, String convenienceOperationName, Long userId, boolean skipAuthorization, boolean flag8, HashMap transientValues, Object arg10, Object arg11, boolean flag12) {
        APIRequest apiRequest = build(entityName, null, EntityOperation.GET, listInput(input), navigationInfo, path, convenienceOperationName, userId, skipAuthorization, false, transientValues);
        return APIDispatcher.process(apiRequest);
    }

    public static APIRequest invokeListAPICall(String entityName, JSONObject input, NavigationInfo navigationInfo, String path, String convenienceOperationName, Long userId, boolean skipAuthorization, boolean flag8, HashMap transientValues, Object arg10, Object arg11, boolean flag12, boolean flag13) {
        return invokeListAPICall(entityName, input, navigationInfo, path, convenienceOperationName, userId, skipAuthorization, flag8, transientValues, arg10, arg11, flag12);
    }

    /** Deletes each id (one call each); the reply has one response_status per id. */
    public static APIRequest invokeBulkDelete(String entityName, Long[] entityIds, String path, Long userId, boolean skipAuthorization, boolean flag6, boolean flag7, HashMap transientValues, boolean flag9) {
        // No input is given, so each id is deleted as is; a null array is replaced by an empty one
        // rather than passed on.
        APIRequest apiRequest = build(entityName, null, EntityOperation.DELETE, null, null, path, null, userId, skipAuthorization, false, transientValues);
        return APIDispatcher.processBulk(apiRequest, entityIds != null ? entityIds : new Long[0], null);
    }

    /** Runs the operation on each id, or on each element of input (its "id" names the record). */
    public static APIRequest invokeBulkOperation(String entityName, Long[] entityIds, EntityOperation operation, JSONArray input, NavigationInfo navigationInfo, String convenienceOperationName, String path, boolean skipAuthorization, boolean skipValidation, Object arg10, Object arg11, Long userId, boolean flag13, boolean flag14, HashMap transientValues, boolean flag16, boolean flag17) {
        APIRequest apiRequest = build(entityName, null, operation, null, navigationInfo, path, convenienceOperationName, userId, skipAuthorization, skipValidation, transientValues);
        // Ids win over input: ids [5, 6] run the operation on 5 and 6 even when input is given,
        // and only without ids does input, or an empty array, drive the calls.
        return APIDispatcher.processBulk(apiRequest, entityIds, entityIds == null ? (input != null ? input : new JSONArray()) : null);
    }

    /** Updates each element of input, {"id": ..., "<field>": ...}. */
    public static APIRequest invokeBulkUpdateAPI(String entityName, String path, JSONArray input, Long userId, boolean skipAuthorization, boolean flag6, boolean flag7, boolean flag8, HashMap transientValues, boolean flag10, boolean flag11) {
        APIRequest apiRequest = build(entityName, null, EntityOperation.UPDATE, null, null, path, null, userId, skipAuthorization, false, transientValues);
        // Each element names its own record, so no id array is passed; null input becomes an empty
        // array.
        return APIDispatcher.processBulk(apiRequest, null, input != null ? input : new JSONArray());
    }

    /** The convenience operation on each id (one response_status per id), or once when no ids are given. */
    public static APIRequest invokeConvenienceOperation(String entityName, Long[] entityIds, String path, EntityOperation operation, JSONObject input, Long userId, boolean skipAuthorization, boolean skipValidation, String convenienceOperationName, Object arg10, boolean flag11, boolean flag12, HashMap transientValues, boolean flag14) {
        // The request is built once from the shared input, and its parsed input then serves as the
        // template for each id's element.
        APIRequest apiRequest = build(entityName, null, operation, input, null, path, convenienceOperationName, userId, skipAuthorization, skipValidation, transientValues);
        if (entityIds == null) {
            return APIDispatcher.process(apiRequest);
        }
        JSONArray inputs = new JSONArray();
        for (Long entityId : entityIds) {
            // A new JSONObject is made per id from the parsed input's map, so setting "id" on one
            // element leaves the others and the template alone; ids [5, 6] give two elements that
            // differ only in id.
            JSONObject element = new JSONObject(apiRequest.inputData.getInputJSON().toMap());
            element.put("id", entityId);
            inputs.put(element);
        }
        return APIDispatcher.processBulk(apiRequest, null, inputs);
    }

    /** The stored record of the entity as a bean, read without authorization; null when it does not exist. */
    public static EntityBeanObject getEntityBeanObject(String entityName, Long entityId) throws Exception {
        // An unknown name fails at once with IllegalArgumentException instead of reaching a
        // handler.
        Entity entity = Entity.getByName(entityName);
        if (entity == null) {
            throw new IllegalArgumentException("Unknown entity " + entityName);
        }
        return entity.getHandlerInstance().getBeanObject(entityId);
    }

    public static boolean isAPICallSuccessfull(APIRequest apiRequest) {
        // A null request or a missing er counts as failure; only a final status of SUCCESS counts
        // as success.
        return apiRequest != null && apiRequest.er != null && apiRequest.er.getFinalStatus() == MessageType.SUCCESS;
    }

    public static String getI18NString(String key) {
        return SDResourceBundle.getI18nMsg(key);
    }

    public static NavigationInfo getNavigationInfo(String path) {
        return APIFrameworkUtil.getNavigationInfo(path);
    }

    private static JSONObject listInput(JSONObject input) {
        // Null input, or input that already has list_info, passes through unchanged; {"row_count":
        // 10} becomes {"list_info": {"row_count": 10}}.
        if (input == null || input.has("list_info")) {
            return input;
        }
        return new JSONObject().put("list_info", input);
    }

    private static APIRequest build(String entityName, Long entityId, EntityOperation operation, JSONObject input, NavigationInfo navigationInfo, String path, String convenienceOperationName, Long userId, boolean skipAuthorization, boolean skipValidation, Map transientValues) {
        APIRequest apiRequest = new APIRequest();
        apiRequest.entity = Entity.getByName(entityName);
        apiRequest.entityId = entityId;
        apiRequest.operation = operation;
        // Kept non-null by using empty text when no name is given.
        apiRequest.convenienceOperationName = convenienceOperationName != null ? convenienceOperationName : "";
        // Falls back to the user that MDHThreadLocal holds for the current thread.
        apiRequest.userId = userId != null ? userId : MDHThreadLocal.getUserId();
        // Navigation info given directly wins; otherwise it comes from the path, such as
        // "/requests/5/worklogs".
        apiRequest.navigationInfo = navigationInfo != null ? navigationInfo : NavigationInfo.fromPath(path);
        apiRequest.isInternalReq = true;
        // Only these two policy fields are set here; the rest of requestPolicy keeps its defaults.
        apiRequest.requestPolicy.skipAuthorization = skipAuthorization;
        apiRequest.requestPolicy.skipValidation = skipValidation;
        if (transientValues != null) {
            for (Object key : transientValues.keySet()) {
                // Keys become text through String.valueOf, so a null key becomes "null".
                apiRequest.setTransientValue(String.valueOf(key), transientValues.get(key));
            }
        }
        // An unknown entity leaves inputData unset, and the request goes on without it.
        if (apiRequest.entity != null) {
            JSONObject wrapped = input;
            // Input is wrapped under the entity name unless it is list input or already wrapped:
            // {"subject": "x"} for "request" becomes {"request": {"subject": "x"}}.
            if (input != null && !input.has("list_info") && input.optJSONObject(entityName) == null) {
                wrapped = new JSONObject().put(entityName, input);
            }
            // A given id goes in as a one-element array; bulk calls pass no id, so it stays null.
            apiRequest.inputData = new InputData(apiRequest.entity, wrapped, null, entityId != null ? new Long[]{entityId} : null);
        }
        return apiRequest;
    }
}
