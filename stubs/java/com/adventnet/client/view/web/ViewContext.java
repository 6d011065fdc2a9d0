// Stand-in for the vendor list-view framework (a host feature that is not rebuilt): the state of
// one list view as its hooks see it. A plain holder of the request and the view's state parameters
// (ListView keeps them in the session, per view, across requests).
package com.adventnet.client.view.web;

import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

public class ViewContext {

    private final HttpServletRequest request;
    private final Map<String, Object> stateParameters;

    public ViewContext(HttpServletRequest request) {
        this(request, new HashMap<>());
    }

    public ViewContext(HttpServletRequest request, Map<String, Object> stateParameters) {
        this.request = request;
        this.stateParameters = stateParameters;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public Object getStateParameter(String name) {
        return stateParameters.get(name);
    }

    public void setStateParameter(String name, Object value) {
        stateParameters.put(name, value);
    }
}
