/*
 * Talks to the DC server over HTTP. send builds the target address from a server base and a path,
 * copies the non-null headers, runs a GET or POST with a fresh client, and returns the reply body
 * as UTF-8 text, or null on any failure. fetchRemoteResponse targets the configured server,
 * fetchRemoteGetResponse may name another one, addRequestParameter builds query strings for
 * either, and getResponseStatus reads the JSON status of a reply. The API key is read from the
 * database on every call to getDCApiKey and is not cached.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Calls to the desktop-management (DC) server. Its address is the system property
 * sdp.dc.server.url (default http://localhost:8383, as for DCAPIChannel); its API key is the
 * GlobalConfig row DCServer/APIKEY. getInstance() returns the class registered under
 * DCCOMMON_UTIL, so callers reach the MSP override.
 */
public class DCCommonUtil {

	private static final Logger LOGGER = Logger.getLogger(DCCommonUtil.class.getName());

	private static final String DEFAULT_SERVER_URL = "http://localhost:8383";

	private static DCCommonUtil dcCommonUtil = null;

	public DCCommonUtil() {
	}

	/**
	 * Synchronized so concurrent first calls share one instance, which is then kept for all later
	 * calls.
	 */
	public static synchronized DCCommonUtil getInstance() {
		if (dcCommonUtil == null) {
			dcCommonUtil = ServiceDeskUtil.getUtilClassInstance("DCCOMMON_UTIL", DCCommonUtil.class, DCCommonUtil::new);
		}
		return dcCommonUtil;
	}

	public String getDCApiKey() {
		try {
			Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "DCServer", QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "APIKEY", QueryConstants.EQUAL));
			// Null when the row is missing or the read fails (which is logged); a found value is
			// trimmed.
			Object value = DBUtilities.getInstance().getResultObject("GlobalConfig", crit, "PARAMVALUE");
			return value != null ? value.toString().trim() : null;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to read the DC API key", e);
			return null;
		}
	}

	/** The DC server's base address, without a trailing "/". */
	private String getServerUrl() {
		String url = System.getProperty(DCAPIChannel.SERVER_URL_PROPERTY, DEFAULT_SERVER_URL).trim();
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	/** The DC server can be used when it answers with its build number. */
	public boolean checkDCBuildCompatability() {
		return UEMMetaDataUtil.getBuildNumber() > 0;
	}

	/**
	 * Delegates, so an override of checkDCBuildCompatability changes both answers.
	 */
	public boolean isCompatable() {
		return checkDCBuildCompatability();
	}

	/** Appends name=value (URL-encoded) to the query string of the url. */
	public String addRequestParameter(String url, String name, String value) {
		String separator;
		// For example, ("/api", "a", "b c") gives /api?a=b+c, and "/api?x=1" gives /api?x=1&a=b+c;
		// a url already ending in ? or & gets no extra separator.
		if (url.endsWith("?") || url.endsWith("&")) {
			separator = "";
		} else if (url.contains("?")) {
			separator = "&";
		} else {
			separator = "?";
		}
		// A null value becomes an empty one, as in a=, and URLEncoder writes spaces as +.
		String encoded = value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
		return url + separator + URLEncoder.encode(name, StandardCharsets.UTF_8) + "=" + encoded;
	}

	/**
	 * Sends the request to the DC server path (POST with the body, or GET) and returns the reply
	 * body; null when the server cannot be reached.
	 */
	public String fetchRemoteResponse(String url, HashMap<String, String> headers, StringEntity body, String method) {
		return send(getServerUrl(), url, headers, body, method);
	}

	/** GET on the given server (protocol, host, port; all null: the configured server). */
	public String fetchRemoteGetResponse(String protocol, String host, String port, String url, HashMap<String, String> headers) {
		String server = host == null ? getServerUrl() : (protocol == null ? "http" : protocol) + "://" + host + (port != null ? ":" + port : "");
		return send(server, url, headers, null, "GET");
	}

	private String send(String server, String url, HashMap<String, String> headers, StringEntity body, String method) {
		// Adds a slash only when the path lacks one, so both api/x and /api/x join cleanly.
		String target = server + (url.startsWith("/") ? "" : "/") + url;
		HttpRequestBase httpRequest;
		// Any method other than POST, including null, is sent as GET, and the body is dropped.
		if ("POST".equalsIgnoreCase(method)) {
			HttpPost post = new HttpPost(target);
			if (body != null) {
				post.setEntity(body);
			}
			httpRequest = post;
		} else {
			httpRequest = new HttpGet(target);
		}
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				// Headers with null values are skipped rather than sent empty.
				if (header.getValue() != null) {
					httpRequest.setHeader(header.getKey(), header.getValue());
				}
			}
		}
		// A new client is made per call, and both client and response are closed when the block
		// ends, also on failure.
		try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(httpRequest)) {
			return response.getEntity() != null ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : null;
		} catch (Exception e) {
			// Connection errors and errors reading the body are logged and turned into null, the
			// same result as a reply without a body, so callers cannot tell them apart.
			LOGGER.log(Level.WARNING, "DC server call failed: " + target, e);
			return null;
		}
	}

	/** True when the reply is JSON whose status is "success". */
	public boolean getResponseStatus(String response) {
		if (response == null || response.trim().isEmpty()) {
			return false;
		}
		try {
			JSONObject json = new JSONObject(response.trim());
			// optString gives an empty string when status is missing, so such replies count as
			// failure, while SUCCESS in any case counts as success.
			return "success".equalsIgnoreCase(json.optString("status"));
		} catch (Exception e) {
			// Replies that are not a JSON object, such as an HTML error page, end here.
			LOGGER.log(Level.WARNING, "Unreadable DC server reply: {0}", response);
			return false;
		}
	}
}
