/*
 * Runs a loopback HTTP server whose single handler reads the query and, for form posts, the body's
 * parameters into one map, records "METHOD path", and checks the key from the Authorization header
 * or else an apiKey parameter, for every path except the build number. The route method dispatches
 * on the path to handlers that read and change shared in-memory state: the customers, the plugin
 * accounts, the mail settings and the bundling flag. That state is guarded by locking on the
 * instance. Every reply is JSON: 401 for a wrong key, 404 for an unknown path or method, and 400
 * for any exception, carrying its message.
 */
package com.calvodex.standin.dc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the desktop-management (DC / endpoint-management) server and its MSP customer API,
 * which is not rebuilt. A small HTTP server on loopback that answers the calls the program makes
 * (DCCommonUtil, DCAPIChannel, MSPDCAPIChannel, DCBundlingUtil, MSPDCBundlingUtil, UEMMetaDataUtil)
 * with the JSON the callers read. It starts empty, as a fresh server would, and keeps in memory the
 * customers, their account mappings and remote offices, the bundling switch and the mail settings it
 * is sent. Every call but the build number needs the API key as the Authorization header.
 *
 * Paths: GET /dcapi/status; GET /dcapi/buildnumber; GET /dcapi/customers?customerName=;
 * GET /dcapi/ecmsp/customers?mapped=true|false; GET /dcapi/ecmsp/customers/unmapped;
 * POST /dcapi/ecmsp/customers (actions addCustomer, mapCustomer, updateCustomer);
 * POST /dcapi/ecmsp/remoteoffices; POST /dcapi/ecmsp/customers/delete; POST /dcapi/ecmsp/bundling;
 * GET or POST /servlets/DCPluginServelet?action=addAccount|addRemoteOffice|updateMapping|
 * deleteMapping|updateMailSettings (a form body's parameters count as the query's).
 */
public class DCServerStandIn {

    /** A customer of the DC server; integratedId is the account of this program it is mapped to. */
    private static final class Customer {
        long id;
        String name;
        String integratedId;
        String integratedName;
        String supportEmail;
        String scope;
        boolean active = true;
        final Map<String, String> remoteOffices = new LinkedHashMap<>();

        JSONObject toJSON() {
            JSONObject json = new JSONObject().put("customerID", id).put("customerName", name).put("isActive", active);
            if (integratedId != null) {
                json.put("accountID", integratedId).put("accountName", integratedName);
                json.put("serviceType", scope == null ? "EC" : scope);
                json.put("supportEmail", supportEmail == null ? JSONObject.NULL : supportEmail);
                json.put("remoteOffices", new JSONObject(remoteOffices));
            }
            return json;
        }
    }

    private final String apiKey;
    private final int buildNumber;
    private final Map<Long, Customer> customers = new LinkedHashMap<>();
    private final Map<String, JSONObject> pluginAccounts = new LinkedHashMap<>();
    private final Map<String, String> mailSettings = new LinkedHashMap<>();
    private final List<String> calls = new ArrayList<>();
    private long nextCustomerId = 1;
    private boolean bundlingEnabled;
    private HttpServer server;

    public DCServerStandIn(String apiKey, int buildNumber) {
        this.apiKey = apiKey;
        this.buildNumber = buildNumber;
    }

    /**
     * Runs the server on its own, beside the program: arguments the loopback port, the API key and
     * optionally the build number it reports (default 114250401).
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Arguments: <port> <API key> [<build number>]");
            System.exit(2);
        }
        DCServerStandIn standIn = new DCServerStandIn(args[1], args.length > 2 ? Integer.parseInt(args[2]) : 114250401);
        System.out.println("Desktop-management server stand-in at " + standIn.start(Integer.parseInt(args[0])));
    }

    /** Starts on a free loopback port; returns the base address, e.g. http://127.0.0.1:40123. */
    public synchronized String start() throws IOException {
        return start(0);
    }

    /** Starts on the loopback port (0: a free one); returns the base address. */
    public synchronized String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** A customer made on the DC server itself (not through this program); returns its id. */
    public synchronized long createCustomer(String name) {
        Customer customer = new Customer();
        customer.id = nextCustomerId++;
        customer.name = name;
        customers.put(customer.id, customer);
        return customer.id;
    }

    /** The customers as the server holds them now. */
    public synchronized JSONArray getCustomers() {
        JSONArray list = new JSONArray();
        for (Customer customer : customers.values()) {
            list.put(customer.toJSON());
        }
        return list;
    }

    public synchronized boolean isBundlingEnabled() {
        return bundlingEnabled;
    }

    /** The accounts sent to the plugin servlet's addAccount, by integratedCustomerId (or name). */
    public synchronized Map<String, JSONObject> getPluginAccounts() {
        return new LinkedHashMap<>(pluginAccounts);
    }

    public synchronized Map<String, String> getMailSettings() {
        return new LinkedHashMap<>(mailSettings);
    }

    /** The calls received, "METHOD path" in order. */
    public synchronized List<String> getCalls() {
        return Collections.unmodifiableList(new ArrayList<>(calls));
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                query.putAll(parseQuery(body));
            }
            synchronized (this) {
                calls.add(method + " " + path);
                String key = exchange.getRequestHeaders().getFirst("Authorization");
                if (key == null) {
                    key = query.get("apiKey");
                }
                if (!"/dcapi/buildnumber".equals(path) && (apiKey == null || !apiKey.equals(key))) {
                    status = 401;
                    answer = failure("Invalid API key");
                } else {
                    answer = route(method, path, query, body);
                    if (answer == null) {
                        status = 404;
                        answer = failure("No such API: " + method + " " + path);
                    }
                }
            }
        } catch (Exception e) {
            status = 400;
            answer = failure(String.valueOf(e.getMessage()));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(String method, String path, Map<String, String> query, String body) {
        boolean get = "GET".equals(method);
        switch (path) {
            case "/dcapi/status":
                return success();
            case "/dcapi/buildnumber":
                return new JSONObject().put("build_number", buildNumber);
            case "/dcapi/customers":
                return get ? new JSONObject().put("customers", findByName(query.get("customerName"))) : null;
            case "/dcapi/ecmsp/customers":
                if (get) {
                    return new JSONObject().put("customers", listCustomers("true".equalsIgnoreCase(query.get("mapped")), false));
                }
                return addUpdateMapCustomers(new JSONObject(body));
            case "/dcapi/ecmsp/customers/unmapped":
                return get ? new JSONObject().put("customers", listCustomers(false, true)) : null;
            case "/dcapi/ecmsp/remoteoffices":
                return get ? null : addRemoteOffices(new JSONObject(body));
            case "/dcapi/ecmsp/customers/delete":
                return get ? null : removeIntegration(new JSONObject(body));
            case "/dcapi/ecmsp/bundling":
                if (get) {
                    return null;
                }
                bundlingEnabled = new JSONObject(body).optBoolean("enable", false);
                return success();
            case "/servlets/DCPluginServelet":
                return plugin(query, body);
            default:
                return null;
        }
    }

    private JSONArray findByName(String name) {
        JSONArray list = new JSONArray();
        for (Customer customer : customers.values()) {
            if (name == null || customer.name.equalsIgnoreCase(name)) {
                list.put(customer.toJSON());
            }
        }
        return list;
    }

    private JSONArray listCustomers(boolean mappedOnly, boolean unmappedOnly) {
        JSONArray list = new JSONArray();
        for (Customer customer : customers.values()) {
            boolean mapped = customer.integratedId != null;
            if ((mappedOnly && !mapped) || (unmappedOnly && mapped)) {
                continue;
            }
            list.put(customer.toJSON());
        }
        return list;
    }

    /** An array, or the text of one (the bulk sync sends the array as a string). */
    private static JSONArray details(JSONObject request, String key) {
        Object value = request.opt(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        if (value instanceof JSONObject) {
            return new JSONArray().put(value);
        }
        if (value instanceof String) {
            return new JSONArray((String) value);
        }
        throw new IllegalArgumentException(key + " is missing");
    }

    private Customer mappedTo(String integratedId) {
        for (Customer customer : customers.values()) {
            if (integratedId != null && integratedId.equals(customer.integratedId)) {
                return customer;
            }
        }
        return null;
    }

    private JSONObject addUpdateMapCustomers(JSONObject request) {
        JSONArray details = details(request, "integratedCustomerDetail");
        JSONObject result = new JSONObject();
        for (int i = 0; i < details.length(); i++) {
            JSONObject detail = details.getJSONObject(i);
            String integratedName = detail.optString("integratedCustomerName", null);
            String integratedId = detail.optString("integratedCustomerId", null);
            String action = detail.optString("action", "");
            String resultKey = integratedName != null ? integratedName : String.valueOf(integratedId);
            Customer customer;
            String error = null;
            switch (action) {
                case "addCustomer": {
                    customer = mappedTo(integratedId);
                    String name = detail.optString("accountName", integratedName);
                    if (customer == null) {
                        if (name == null || name.isEmpty()) {
                            error = "Customer name is required";
                        } else if (findByName(name).length() > 0) {
                            error = "A customer named " + name + " already exists";
                        } else {
                            customer = customers.get(createCustomer(name));
                        }
                    }
                    break;
                }
                case "mapCustomer":
                case "updateCustomer": {
                    Long id = detail.has("customerId") ? Long.valueOf(detail.getString("customerId")) : null;
                    customer = id == null ? null : customers.get(id);
                    if (customer == null) {
                        error = "No customer with id " + id;
                    } else if (customer.integratedId != null && !customer.integratedId.equals(integratedId)) {
                        error = "Customer " + customer.name + " is mapped to another account";
                        customer = null;
                    } else if ("updateCustomer".equals(action) && customer.integratedId == null) {
                        error = "Customer " + customer.name + " is not mapped";
                        customer = null;
                    }
                    break;
                }
                default:
                    customer = null;
                    error = "Unknown action " + action;
            }
            if (customer == null) {
                result.put(resultKey, new JSONObject().put("errorMsg", error));
                continue;
            }
            customer.integratedId = integratedId;
            customer.integratedName = integratedName;
            if (detail.has("supportEmail")) {
                customer.supportEmail = detail.getString("supportEmail");
            }
            if (detail.has("scope")) {
                customer.scope = detail.getString("scope");
            }
            if (detail.has("isActive")) {
                customer.active = Boolean.parseBoolean(detail.getString("isActive"));
            }
            if (detail.has("integratedROId") && detail.has("integratedROName")) {
                customer.remoteOffices.put(detail.getString("integratedROId"), detail.getString("integratedROName"));
            }
            result.put(resultKey, new JSONObject().put("customerID", customer.id).put("customerName", customer.name));
        }
        return success().put("result", result);
    }

    private JSONObject addRemoteOffices(JSONObject request) {
        JSONArray details = details(request, "integratedRemoteOfficeDetail");
        JSONObject result = new JSONObject();
        boolean allAdded = true;
        for (int i = 0; i < details.length(); i++) {
            JSONObject detail = details.getJSONObject(i);
            String roId = detail.optString("integratedROId", null);
            Customer customer = null;
            String customerId = detail.optString("customerId", null);
            if (customerId != null && customerId.matches("\\d+")) {
                customer = customers.get(Long.valueOf(customerId));
            }
            if (customer == null) {
                customer = mappedTo(detail.optString("integratedCustomerId", null));
            }
            if (customer == null || roId == null) {
                allAdded = false;
                result.put(String.valueOf(roId), new JSONObject().put("errorMsg", "No customer for remote office " + detail.optString("integratedROName")));
                continue;
            }
            customer.remoteOffices.put(roId, detail.optString("integratedROName"));
            result.put(roId, new JSONObject().put("customerID", customer.id));
        }
        return (allAdded ? success() : failure("Some remote offices were not added")).put("result", result);
    }

    private JSONObject removeIntegration(JSONObject request) {
        JSONArray ids = request.getJSONArray("customerIds");
        JSONObject result = new JSONObject();
        for (int i = 0; i < ids.length(); i++) {
            long id = Long.parseLong(ids.get(i).toString());
            Customer customer = customers.get(id);
            if (customer == null) {
                result.put(String.valueOf(id), new JSONObject().put("errorMsg", "No customer with id " + id));
                continue;
            }
            customer.integratedId = null;
            customer.integratedName = null;
            customer.remoteOffices.clear();
            result.put(String.valueOf(id), new JSONObject().put("customerID", id));
        }
        return success().put("result", result);
    }

    /** The older plugin servlet: parameters in the query string or a form body, a JSON body for addAccount. */
    private JSONObject plugin(Map<String, String> query, String body) {
        String action = query.getOrDefault("action", "");
        switch (action) {
            case "addAccount": {
                JSONArray accounts = new JSONArray(body);
                for (int i = 0; i < accounts.length(); i++) {
                    JSONObject account = accounts.getJSONObject(i);
                    pluginAccounts.put(account.optString("integratedCustomerId", account.optString("integratedCustomerName")), account);
                }
                return success();
            }
            case "addRemoteOffice": {
                JSONArray offices = new JSONArray(query.containsKey("remoteOfficeDetail") ? query.get("remoteOfficeDetail") : body);
                for (int i = 0; i < offices.length(); i++) {
                    JSONObject office = offices.getJSONObject(i);
                    Customer customer = mappedTo(office.optString("integratedCustomerId", null));
                    if (customer == null) {
                        for (Customer candidate : customers.values()) {
                            if (candidate.name.equalsIgnoreCase(office.optString("accountName", query.get("accountName")))) {
                                customer = candidate;
                            }
                        }
                    }
                    if (customer == null) {
                        return failure("No customer for remote office " + office.optString("remoteOfficeName"));
                    }
                    customer.remoteOffices.put(office.optString("integratedROId", office.optString("remoteOfficeName")), office.optString("remoteOfficeName"));
                }
                return success();
            }
            case "updateMapping":
            case "deleteMapping": {
                // the program sends a JSON array of one account detail
                JSONObject detail = details(new JSONObject().put("accountDetail", query.getOrDefault("accountDetail", "{}")), "accountDetail").getJSONObject(0);
                Customer customer = mappedTo(detail.optString("integratedCustomerId", detail.optString("accountId", null)));
                if (customer == null) {
                    return failure("No mapped customer");
                }
                String roId = detail.optString("integratedROId", detail.optString("siteId", null));
                if ("deleteMapping".equals(action)) {
                    customer.remoteOffices.remove(roId);
                } else if (roId != null) {
                    customer.remoteOffices.put(roId, detail.optString("remoteOfficeName", detail.optString("integratedROName", "")));
                }
                return success();
            }
            case "updateMailSettings":
                for (Map.Entry<String, String> entry : query.entrySet()) {
                    if (!"action".equals(entry.getKey()) && !"format".equals(entry.getKey())) {
                        mailSettings.put(entry.getKey(), entry.getValue());
                    }
                }
                return success();
            default:
                return failure("Unknown action " + action);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> values = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return values;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            values.put(name, value);
        }
        return values;
    }

    private static JSONObject success() {
        return new JSONObject().put("status", "success");
    }

    private static JSONObject failure(String message) {
        return new JSONObject().put("status", "failure").put("errorMsg", message);
    }
}
