/*
 * Collects an API reply's messages as JSON objects in the order they are added. Failures are built
 * from a status code, using that code's default text, or from an exception. Other kinds can carry
 * free text or a caller's JSON fields. getStatus reports failure when any message is failed, and
 * getMessagesJSON wraps the list under a top-level 4000 or 2000.
 */
package com.calvodex.sdpod.v3api.message;

import com.calvodex.sdpod.v3api.SDPAPIException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The messages of an API reply. Each message is {"status_code", "type", "field", "message"}; the
 * reply fails when one of them is of type "failed".
 */
public class EntityMessages {

    /**
     * getMessages returns this list itself, so callers share and can change it.
     */
    private final List<JSONObject> messages = new ArrayList<>();

    /**
     * The text is always the code's default message. "field" is written only when it is non-null.
     */
    public void addFailure(int statusCode, String field) {
        JSONObject message = new JSONObject();
        message.put("status_code", statusCode);
        message.put("type", MessageType.FAILED.getStatus());
        if (field != null) {
            message.put("field", field);
        }
        message.put("message", SDPAPIException.getDefaultMessage(statusCode));
        messages.add(message);
    }

    /** An SDPAPIException gives its code and field; any other exception code 4000 and its message. */
    public void addFailure(Exception e) {
        JSONObject message = new JSONObject();
        // For an SDPAPIException the code and field come from the exception. Any other exception
        // becomes a general 4000 failure with no field.
        if (e instanceof SDPAPIException) {
            SDPAPIException apiException = (SDPAPIException) e;
            message.put("status_code", apiException.getStatusCode());
            if (apiException.getField() != null) {
                message.put("field", apiException.getField());
            }
        } else {
            message.put("status_code", 4000);
        }
        message.put("type", MessageType.FAILED.getStatus());
        // A null exception message falls back to the default text of 4000, so "message" is always
        // present.
        message.put("message", e.getMessage() != null ? e.getMessage() : SDPAPIException.getDefaultMessage(4000));
        messages.add(message);
    }

    /**
     * Adds a message with no status_code. It counts as a failure only when the type is FAILED.
     */
    public void addLocalizedMesasge(MessageType type, String text) {
        JSONObject message = new JSONObject();
        message.put("type", type.getStatus());
        message.put("message", text);
        messages.add(message);
    }

    /**
     * The caller's keys are copied first, so status_code and type always override keys of the same
     * name in messageObject.
     */
    public void addMessageObject(MessageType type, int statusCode, JSONObject messageObject) {
        JSONObject message = new JSONObject();
        if (messageObject != null) {
            for (String key : messageObject.keySet()) {
                message.put(key, messageObject.get(key));
            }
        }
        message.put("status_code", statusCode);
        message.put("type", type.getStatus());
        messages.add(message);
    }

    public List<JSONObject> getMessages() {
        return messages;
    }

    /**
     * One failed message makes the whole reply failed. INFO and SUCCESS messages do not affect it,
     * and an empty list counts as success.
     */
    public MessageType getStatus() {
        for (JSONObject message : messages) {
            if (MessageType.FAILED.getStatus().equals(message.optString("type"))) {
                return MessageType.FAILED;
            }
        }
        return MessageType.SUCCESS;
    }

    /** {"status_code": 2000|4000, "status": "success"|"failed", "messages": [...]}; "messages" only when there are some. */
    public JSONObject getMessagesJSON(Locale locale, boolean includeEmpty) {
        MessageType status = getStatus();
        JSONObject json = new JSONObject();
        json.put("status_code", status == MessageType.FAILED ? 4000 : 2000);
        json.put("status", status.getStatus());
        // With includeEmpty, an empty "messages" array is written even when nothing was added.
        if (!messages.isEmpty() || includeEmpty) {
            JSONArray array = new JSONArray();
            for (JSONObject message : messages) {
                array.put(message);
            }
            json.put("messages", array);
        }
        return json;
    }
}
