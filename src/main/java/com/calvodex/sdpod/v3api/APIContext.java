/*
 * Holds the current API call per thread; APIDispatcher.process sets and restores it around each
 * call.
 */
package com.calvodex.sdpod.v3api;

/** The API call being served on this thread; null outside an API call. */
public class APIContext {

    private static final ThreadLocal<APIRequest> REQUEST = new ThreadLocal<>();

    public static APIRequest getAPIRequest() {
        return REQUEST.get();
    }

    /** Binds the request to the thread; null clears it. */
    public static void setAPIRequest(APIRequest apiRequest) {
        if (apiRequest == null) {
            // remove clears the thread's entry rather than storing null.
            REQUEST.remove();
        } else {
            REQUEST.set(apiRequest);
        }
    }
}
