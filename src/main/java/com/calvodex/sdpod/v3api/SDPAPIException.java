/*
 * Carries the reply status code and the field at fault up to the code that writes the failure; the
 * servlet picks the HTTP status from that code.
 */
package com.calvodex.sdpod.v3api;

/**
 * A failed API call. The status code is one of the reply codes: 4001 invalid value, 4002 not
 * authorized, 4004 not found, 4012 mandatory value missing (4000 for anything else). A message
 * key is read from the message bundle (text that is no key stays as it is).
 */
public class SDPAPIException extends Exception {

    private final int statusCode;
    private final String field;

    public SDPAPIException(int statusCode) {
        this(null, null, statusCode, null);
    }

    public SDPAPIException(int statusCode, String field) {
        this(null, null, statusCode, field);
    }

    public SDPAPIException(String messageKey, int statusCode) {
        this(messageKey, null, statusCode, null);
    }

    public SDPAPIException(String messageKey, int statusCode, String field) {
        this(messageKey, null, statusCode, field);
    }

    public SDPAPIException(String messageKey, String arg, int statusCode, String field) {
        // With no key the default text for the code is used. With a key and an argument the two
        // are joined as plain text without the bundle, so the key is not translated in that form.
        super(messageKey != null ? (arg != null ? messageKey + " " + arg : com.calvodex.sdpod.v3api.utils.SDResourceBundle.getI18nMsg(messageKey)) : getDefaultMessage(statusCode));
        this.statusCode = statusCode;
        this.field = field;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getField() {
        return field;
    }

    public static String getDefaultMessage(int statusCode) {
        // Codes without a text of their own, including 4000, read Operation failed.
        switch (statusCode) {
            case 4001:
                return "Invalid value";
            case 4002:
                return "Not authorized";
            case 4004:
                return "Not found";
            case 4012:
                return "Mandatory value missing";
            default:
                return "Operation failed";
        }
    }
}
