/*
 * Sends JSON requests to the DC server and parses the JSON answers. get and post build the full
 * URL from getServerUrl plus a path, then hand it to execute. execute attaches the API key, runs
 * the call on a fresh HTTP client, rejects any non-2xx status and turns the body into a
 * JSONObject. getDCCustomerID and the MSP subclass catch failures and fall back to null or default
 * answers, so exceptions escape only from the protected helpers. The single instance holds no
 * state; the address and key are read on every call.
 */
package com.calvodex.servicedesk.asset.dc;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;

/**
 * Calls to the desktop-management (DC) server's customer API, over HTTP with JSON bodies. The
 * server's address is the system property sdp.dc.server.url (default http://localhost:8383); the
 * DC API key is sent as the Authorization header.
 *
 * Used here: GET /dcapi/customers?customerName=NAME, answering
 * {"customers": [{"customerID": 7, "customerName": "NAME"}, ...]}.
 */
public class DCAPIChannel {

    private static final Logger LOGGER = Logger.getLogger(DCAPIChannel.class.getName());

    /** System property naming the DC server's base address. */
    public static final String SERVER_URL_PROPERTY = "sdp.dc.server.url"; //No I18N

    private static final String DEFAULT_SERVER_URL = "http://localhost:8383"; //No I18N

    private static final DCAPIChannel INSTANCE = new DCAPIChannel();

    protected DCAPIChannel() {
    }

    public static DCAPIChannel getInstance() {
        return INSTANCE;
    }

    /** The id of the DC customer with that name, or null when there is none (or no answer). */
    public Long getDCCustomerID(String customerName) {
        if (customerName == null) {
            return null;
        }
        try {
            // URLEncoder form-encodes the name, so "Acme Ltd" is sent as customerName=Acme+Ltd.
            JSONObject response = get("/dcapi/customers?customerName=" + URLEncoder.encode(customerName, StandardCharsets.UTF_8.name())); //No I18N
            JSONArray customers = response.optJSONArray("customers"); //No I18N
            if (customers != null) {
                for (int i = 0; i < customers.length(); i++) {
                    JSONObject customer = customers.getJSONObject(i);
                    // The server's filter is not relied on: the first entry whose name matches,
                    // ignoring case, wins, and a list holding only other names gives null. A
                    // matching entry without customerID makes getLong throw, and the catch turns
                    // that into null.
                    if (customerName.equalsIgnoreCase(customer.optString("customerName"))) { //No I18N
                        return customer.getLong("customerID"); //No I18N
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the DC customer id of " + customerName, e); //No I18N
        }
        return null;
    }

    /** The DC server's base address, without a trailing slash. */
    protected static String getServerUrl() {
        String url = System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    protected JSONObject get(String path) throws Exception {
        return execute(new HttpGet(getServerUrl() + path));
    }

    protected JSONObject post(String path, JSONObject body) throws Exception {
        HttpPost post = new HttpPost(getServerUrl() + path);
        // A null body is sent as an empty JSON object.
        post.setEntity(new StringEntity(body == null ? "{}" : body.toString(), ContentType.APPLICATION_JSON)); //No I18N
        return execute(post);
    }

    /** Sends the call with the API key and reads the JSON answer ({} for an empty one). */
    private JSONObject execute(HttpRequestBase request) throws Exception {
        String apiKey = null;
        try {
            // The key is read on each call. If reading it fails, the request still goes out, only
            // without the Authorization header.
            apiKey = DCCommonUtil.getInstance().getDCApiKey();
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "No DC API key", e); //No I18N
        }
        if (apiKey != null) {
            request.setHeader("Authorization", apiKey); //No I18N
        }
        request.setHeader("Accept", "application/json"); //No I18N
        try (CloseableHttpClient client = HttpClients.createDefault();
                CloseableHttpResponse response = client.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // Integer division accepts the whole 2xx range: 204 gives 2 and passes, while 302 or
            // 404 throw after the body has been read and dropped.
            if (status / 100 != 2) {
                throw new Exception("DC server answered " + status + " for " + request.getURI().getPath()); //No I18N
            }
            // An empty or blank body, as with 204, becomes {} so callers can use the opt methods
            // without a null check. A body that is not a JSON object makes the constructor throw.
            return body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        }
    }
}
