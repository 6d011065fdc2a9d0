/*
 * Reports installation facts taken from system properties, which are read on every call.
 */
package com.adventnet.servicedesk.server.utils;

/**
 * Facts about the running installation.
 */
public class SDInstallUtil {

	private SDInstallUtil() {
	}

	/** The HTTP port of this server: system property sdp.web.port, else jetty.http.port, else 8080. */
	public static String getWebServerPort() {
		String port = System.getProperty("sdp.web.port");
		// A blank sdp.web.port counts as unset, and the returned port is trimmed.
		if (port == null || port.trim().isEmpty()) {
			port = System.getProperty("jetty.http.port", "8080");
		}
		return port.trim();
	}
}
