/*
 * Turns each HTTP call under the API path into an APIRequest and writes its outcome back as JSON.
 * service maps the method to an operation, parses the path and reads the input, then sets the user
 * and client flags. It hands the request to APIDispatcher.process and derives the HTTP status from
 * the failure messages the response gathered. Failures before dispatch never reach the dispatcher;
 * writeFailure answers them at once with the same response_status shape.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The REST API at /api/v3/*: "/<entity>[/<id>][/<child>[/<id>]][/<operation>]" with GET (get or
 * list), POST (add), PUT (update) and DELETE. The input is the JSON of the "input_data" parameter
 * (query string or form body). The reply is JSON with "response_status"; a failed call gets HTTP
 * 400, 401 (code 4002) or 404 (code 4004). The call runs as the user the sign-in filter set.
 */
public class APIServlet extends HttpServlet {

    public APIServlet() {
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        EntityOperation operation;
        switch (request.getMethod()) {
            case "GET":
                operation = EntityOperation.GET;
                break;
            case "POST":
                operation = EntityOperation.ADD;
                break;
            case "PUT":
                operation = EntityOperation.UPDATE;
                break;
            case "DELETE":
                operation = EntityOperation.DELETE;
                break;
            default:
                // Any other method, such as HEAD or PATCH, is refused with 405 before the path is
                // parsed.
                writeFailure(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, new SDPAPIException("Method not allowed", 4001, "method"));
                return;
        }
        APIRequest apiRequest;
        JSONObject input;
        try {
            apiRequest = APIDispatcher.parsePath(request.getPathInfo());
            input = readInput(request);
        } catch (SDPAPIException e) {
            // A parse or input error answers 404 only for code 4004; every other code, including
            // 4002, becomes 400.
            writeFailure(response, e.getStatusCode() == 4004 ? HttpServletResponse.SC_NOT_FOUND : HttpServletResponse.SC_BAD_REQUEST, e);
            return;
        }
        apiRequest.operation = operation;
        apiRequest.userId = MDHThreadLocal.getUserId();
        apiRequest.requestPolicy.fromClient = true;
        // Only the exact header value XMLHttpRequest marks a browser page; a missing header or any
        // other value leaves fromWebClient false.
        apiRequest.requestPolicy.fromWebClient = "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
        // The whole parameter map is passed too, so handlers see query parameters besides
        // input_data; without an id in the path the id array is null rather than empty.
        apiRequest.inputData = new InputData(apiRequest.entity, input, request.getParameterMap(), apiRequest.entityId != null ? new Long[]{apiRequest.entityId} : null);
        APIDispatcher.process(apiRequest);
        // The status follows the failure messages the response holds, so a call with no failed
        // message answers 200.
        write(response, getHttpStatus(apiRequest.er), apiRequest.er.getResultJSON(operation));
    }

    /** The "input_data" JSON: a request parameter, or for PUT/DELETE a form body the container leaves unread. */
    private JSONObject readInput(HttpServletRequest request) throws IOException, SDPAPIException {
        String inputData = request.getParameter("input_data");
        // This path runs only when getParameter found nothing, because for POST the container
        // parses a form body into parameters itself and the stream may already be consumed.
        if (inputData == null && request.getContentType() != null && request.getContentType().startsWith("application/x-www-form-urlencoded")) {
            String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = new HashMap<>();
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                // Pairs without '=' or with an empty name are dropped; a later duplicate name
                // overwrites an earlier one, so input_data=a&input_data=b yields b.
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            inputData = form.get("input_data");
        }
        // No input, or only whitespace, gives an empty object, so a GET without input_data still
        // dispatches.
        if (inputData == null || inputData.isBlank()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(inputData);
        } catch (JSONException e) {
            // A JSON array or malformed text both land here as 4001, which service maps to 400.
            throw new SDPAPIException("input_data is not a JSON object", 4001, "input_data");
        }
    }

    /**
     * Walks every failed message, bulk records included through getMessages. 4002 returns 401 at
     * once, 4004 sets 404 even over an earlier 400, and any other failure sets 400 only while
     * nothing else is set. So failures 4001 then 4004 give 404, and 4004 then 4001 stays 404.
     */
    private int getHttpStatus(EntityOrRelationshipResponse er) {
        int status = HttpServletResponse.SC_OK;
        for (EntityMessages messages : er.getMessages()) {
            for (JSONObject message : messages.getMessages()) {
                // Messages of any other type never change the status.
                if (!"failed".equals(message.optString("type"))) {
                    continue;
                }
                switch (message.optInt("status_code")) {
                    case 4002:
                        return HttpServletResponse.SC_UNAUTHORIZED;
                    case 4004:
                        status = HttpServletResponse.SC_NOT_FOUND;
                        break;
                    default:
                        if (status == HttpServletResponse.SC_OK) {
                            status = HttpServletResponse.SC_BAD_REQUEST;
                        }
                }
            }
        }
        return status;
    }

    private void writeFailure(HttpServletResponse response, int httpStatus, SDPAPIException e) throws IOException {
        EntityMessages messages = new EntityMessages();
        messages.addFailure(e);
        // The status is wrapped under response_status so early failures look like dispatched ones.
        write(response, httpStatus, new JSONObject().put("response_status", messages.getMessagesJSON(null, false)));
    }

    private void write(HttpServletResponse response, int httpStatus, JSONObject json) throws IOException {
        response.setStatus(httpStatus);
        // The content type is set before getWriter, as the servlet API requires, so the writer
        // encodes in UTF-8.
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(json.toString());
    }
}
