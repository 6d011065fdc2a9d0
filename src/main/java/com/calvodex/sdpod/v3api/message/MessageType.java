/*
 * The kinds of message in an API reply. Each is written as its constant name in lower case.
 */
package com.calvodex.sdpod.v3api.message;

/** Kind of a message in an API reply; the final status of a call is SUCCESS or FAILED. */
public enum MessageType {
    SUCCESS, FAILED, INFO;

    /** The name written in the reply: "success", "failed" or "info". */
    public String getStatus() {
        return name().toLowerCase();
    }
}
