package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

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
 * Calls to the desktop-management (DC) server. Its address and API key are the GlobalConfig
 * rows of category DCServer: PROTOCOL (default http), HOSTNAME, PORT and APIKEY. getInstance()
 * returns the class registered under DCCOMMON_UTIL, so callers reach the MSP override.
 */
public class DCCommonUtil {

	private static final Logger LOGGER = Logger.getLogger(DCCommonUtil.class.getName());

	private static DCCommonUtil dcCommonUtil = null;

	public DCCommonUtil() {
	}

	public static synchronized DCCommonUtil getInstance() {
		if (dcCommonUtil == null) {
			try {
				dcCommonUtil = (DCCommonUtil) ServiceDeskUtil.getUtilClassInstance("DCCOMMON_UTIL", null);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Unable to instantiate class for DCCOMMON_UTIL:", e);
			}
			if (dcCommonUtil == null) {
				dcCommonUtil = new DCCommonUtil();
			}
		}
		return dcCommonUtil;
	}

	private String getServerSetting(String parameter) {
		try {
			Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "DCServer", QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL));
			Object value = DBUtilities.getInstance().getResultObject("GlobalConfig", crit, "PARAMVALUE");
			return value != null ? value.toString().trim() : null;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to read the DC server setting " + parameter, e);
			return null;
		}
	}

	public String getDCApiKey() {
		return getServerSetting("APIKEY");
	}

	/** The DC server is usable when its host is set. */
	public boolean checkDCBuildCompatability() {
		String host = getServerSetting("HOSTNAME");
		return host != null && !host.isEmpty();
	}

	public boolean isCompatable() {
		return checkDCBuildCompatability();
	}

	/** Appends name=value (URL-encoded) to the query string of the url. */
	public String addRequestParameter(String url, String name, String value) {
		String separator;
		if (url.endsWith("?") || url.endsWith("&")) {
			separator = "";
		} else if (url.contains("?")) {
			separator = "&";
		} else {
			separator = "?";
		}
		String encoded = value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
		return url + separator + URLEncoder.encode(name, StandardCharsets.UTF_8) + "=" + encoded;
	}

	/**
	 * Sends the request to the DC server path (POST with the body, or GET) and returns the reply
	 * body; null when the server is not set or cannot be reached.
	 */
	public String fetchRemoteResponse(String url, HashMap<String, String> headers, StringEntity body, String method) {
		return send(null, null, null, url, headers, body, method);
	}

	/** GET on the given server (null parts: the configured server). */
	public String fetchRemoteGetResponse(String protocol, String host, String port, String url, HashMap<String, String> headers) {
		return send(protocol, host, port, url, headers, null, "GET");
	}

	private String send(String protocol, String host, String port, String url, HashMap<String, String> headers, StringEntity body, String method) {
		if (host == null) {
			host = getServerSetting("HOSTNAME");
		}
		if (port == null) {
			port = getServerSetting("PORT");
		}
		if (protocol == null) {
			protocol = getServerSetting("PROTOCOL");
		}
		if (protocol == null || protocol.isEmpty()) {
			protocol = "http";
		}
		if (host == null || host.isEmpty()) {
			LOGGER.log(Level.WARNING, "No DC server is configured; {0} not sent", url);
			return null;
		}
		String target = protocol + "://" + host + (port != null && !port.isEmpty() ? ":" + port : "") + (url.startsWith("/") ? "" : "/") + url;
		HttpRequestBase httpRequest;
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
				if (header.getValue() != null) {
					httpRequest.setHeader(header.getKey(), header.getValue());
				}
			}
		}
		try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(httpRequest)) {
			return response.getEntity() != null ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : null;
		} catch (Exception e) {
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
			return "success".equalsIgnoreCase(json.optString("status"));
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Unreadable DC server reply: {0}", response);
			return false;
		}
	}
}
