package com.adventnet.servicedesk.util;

import java.util.List;

/**
 * Flags the help desk keeps between requests (e.g. IS_ZOOM_INTEGRATED); kept with the tables they
 * depend on, like every other cached value (CacheUtil).
 */
public class SDCacheUtil {

	private SDCacheUtil() {
	}

	public static void addToCache(String key, Object value, List tableNames) {
		CacheUtil.addToCache(key, value, tableNames);
	}
}
