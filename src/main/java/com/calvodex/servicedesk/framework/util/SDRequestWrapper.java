/*
 * Adds nothing to the servlet wrapper: every call, attribute reads and writes included, passes
 * straight to the request given to the constructor.
 */
package com.calvodex.servicedesk.framework.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The current HTTP request as kept on the thread (MSPThreadLocal key "17") for code that runs
 * below the action: reads and attribute changes go to the wrapped request.
 */
public class SDRequestWrapper extends HttpServletRequestWrapper {

    public SDRequestWrapper(HttpServletRequest request) {
        super(request);
    }
}
