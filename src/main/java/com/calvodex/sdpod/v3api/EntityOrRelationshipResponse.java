/*
 * Gathers what handlers produce for one call and turns it into the reply JSON. Handlers set the
 * data and add message groups, and a bulk call adds one child response per record. getMessages and
 * getFinalStatus look through the children so status decisions see every record, while
 * getResultJSON builds either a single reply or one status per record.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The outcome of an API call on one entity: the data ({"<entity>": {...}}, or {"<plural>": [...],
 * "list_info": {...}}) and the messages. A bulk call holds one response per record.
 */
public class EntityOrRelationshipResponse {

    private final String entityName;
    private JSONObject data;
    private final List<EntityMessages> messages = new ArrayList<>();
    /**
     * Null until the first addBulkResponse; that null is what tells a single reply from a bulk one
     * below.
     */
    private List<EntityOrRelationshipResponse> bulkResponses;

    public EntityOrRelationshipResponse(String entityName) {
        this.entityName = entityName;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }

    public void addMessages(EntityMessages entityMessages) {
        messages.add(entityMessages);
    }

    /** The messages of the call; for a bulk call those of every record. */
    public List<EntityMessages> getMessages() {
        if (bulkResponses == null) {
            return messages;
        }
        // The copy holds the call's own messages first, then each record's in the order the
        // records were added.
        List<EntityMessages> all = new ArrayList<>(messages);
        for (EntityOrRelationshipResponse response : bulkResponses) {
            // The recursion flattens children that have bulk children of their own.
            all.addAll(response.getMessages());
        }
        return all;
    }

    /** Adds the response of one record of a bulk call. */
    public void addBulkResponse(EntityOrRelationshipResponse response) {
        if (bulkResponses == null) {
            bulkResponses = new ArrayList<>();
        }
        bulkResponses.add(response);
    }

    public MessageType getFinalStatus() {
        for (EntityMessages entityMessages : getMessages()) {
            // One failed group in any record makes the whole call FAILED; with no messages at all
            // it is SUCCESS.
            if (entityMessages.getStatus() == MessageType.FAILED) {
                return MessageType.FAILED;
            }
        }
        return MessageType.SUCCESS;
    }

    /**
     * The reply: the data plus "response_status". For a bulk call "response_status" is an array with
     * one status per record, and the records' data is gathered under the plural name.
     */
    public JSONObject getResultJSON(EntityOperation operation) {
        JSONObject result = new JSONObject();
        if (bulkResponses != null) {
            JSONArray statuses = new JSONArray();
            JSONArray records = new JSONArray();
            for (EntityOrRelationshipResponse response : bulkResponses) {
                statuses.put(response.getStatusJSON());
                // Records without an object under the entity name add a status but no data entry,
                // so the two arrays can differ in length.
                if (response.data != null && response.data.optJSONObject(entityName) != null) {
                    records.put(response.data.get(entityName));
                }
            }
            // When no record has data, no data key is written at all; an unknown entity name falls
            // back to the singular name as the key.
            if (!records.isEmpty()) {
                Entity entity = Entity.getByName(entityName);
                result.put(entity != null ? entity.getPluralName() : entityName, records);
            }
            // The parent's own messages and data are left out of a bulk reply; only the records'
            // statuses appear, and each of those covers only that record's own groups.
            result.put("response_status", statuses);
            return result;
        }
        if (data != null) {
            // Every top-level key of data is copied, so data holding list_info beside the plural
            // list keeps both.
            for (String key : data.keySet()) {
                result.put(key, data.get(key));
            }
        }
        result.put("response_status", getStatusJSON());
        return result;
    }

    private JSONObject getStatusJSON() {
        EntityMessages all = new EntityMessages();
        for (EntityMessages entityMessages : messages) {
            // All groups are merged before rendering, so a response with several groups still
            // yields one status object.
            all.getMessages().addAll(entityMessages.getMessages());
        }
        return all.getMessagesJSON(null, false);
    }
}
