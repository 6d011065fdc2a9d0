/*
 * A static wrapper that looks up API reply messages in the server's default-locale bundle; it has
 * no instances and no cache of its own.
 */
package com.calvodex.sdpod.v3api.utils;

/**
 * Messages of the API replies, from the message bundle (ServiceDeskResources.properties) in the
 * server's default locale. A key the bundle lacks reads as the key itself.
 */
public class SDResourceBundle {

	private SDResourceBundle() {
	}

	public static String getI18nMsg(String key) {
		return com.adventnet.servicedesk.utils.SDResourceBundle.getDefaultLocaleResourceBundle().getString(key);
	}
}
