/*
 * Wraps the persistence layer's cache repository in two key spaces: plain keys, and LRU entries
 * addressed by a cache name plus a sub key. Every entry is stored under a three-element list built
 * by cacheKey, so add, get and remove find the same entry only when all three parts are equal.
 */
package com.adventnet.servicedesk.util;

import java.util.Arrays;
import java.util.List;

import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.persistence.cache.CacheManager;

/**
 * Values the help desk keeps between requests (billing contract maps, default configuration, ...),
 * each stored with the tables it was read from in the persistence layer's cache repository, so that
 * removing the cached data of a table drops it.
 */
public class CacheUtil {

	private static final String CACHE = "CacheUtil";

	/**
	 * This prefix keeps LRU entries apart from plain ones: ("CacheUtil", "x", null) and
	 * ("CacheUtil.LRU", "x", null) are different keys.
	 */
	private static final String LRU_CACHE = "CacheUtil.LRU";

	private CacheUtil() {
	}

	public static void addToCache(String key, Object value, List tableNames) {
		CacheManager.getCacheRepository().addToCache(cacheKey(CACHE, key, null), value, tableNames);
	}

	public static Object getFromCache(String key) {
		return CacheManager.getCacheRepository().getFromCache(cacheKey(CACHE, key, null));
	}

	/** The value kept under the key; a copy of it when clone is set, so the caller may change it. */
	public static Object getFromCache(String key, List tableNames, boolean clone) {
		Object value = getFromCache(key);
		// Without clone the cached object itself is returned, so any change to it is seen by every
		// later reader.
		return clone ? MSPCacheUtil.copy(value) : value;
	}

	/** Keeps a value per sub key (which may be null) in the named cache. */
	public static void addToLRUCache(String cacheName, Object subKey, Object value, List tableNames) {
		CacheManager.getCacheRepository().addToCache(cacheKey(LRU_CACHE, cacheName, subKey), value, tableNames);
	}

	public static Object getFromLRUCache(String cacheName, Object subKey) {
		return CacheManager.getCacheRepository().getFromCache(cacheKey(LRU_CACHE, cacheName, subKey));
	}

	public static void removeFromLRUCache(String cacheName, Object subKey) {
		CacheManager.getCacheRepository().removeFromCache(cacheKey(LRU_CACHE, cacheName, subKey));
	}

	/**
	 * The List returned by Arrays.asList compares and hashes by its elements, so keys built from
	 * equal parts match; a null sub key is allowed as an element.
	 */
	private static List<Object> cacheKey(String cache, String key, Object subKey) {
		return Arrays.asList(cache, key, subKey);
	}
}
