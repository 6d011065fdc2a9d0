/*
 * Thin layer over the persistence layer's cache repository. Every method builds a three-part list
 * key (cache name, key, id) and passes it straight through, so per-key, per-id and LRU entries
 * with the same key string never collide. The table list given when adding is passed to the
 * repository with the value.
 */
package com.adventnet.mspdesk.cache.util;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import com.adventnet.persistence.cache.CacheManager;

/**
 * Values the MSP code keeps between requests (account maps, site maps, topic trees, ...), each
 * stored with the tables it was read from in the persistence layer's cache repository, so that
 * removing the cached data of a table drops it. A value may be kept per key or per key and id.
 */
public class MSPCacheUtil {

	/**
	 * Separates the two key spaces: an entry added with addToLRUCache is only found by
	 * getFromLRUCommonCache, and a plain entry only by getFromCache.
	 */
	private static final String CACHE = "MSPCacheUtil";

	private static final String LRU_CACHE = "MSPCacheUtil.LRU";

	private MSPCacheUtil() {
	}

	public static void addToCache(String key, Object value, List tableNames) {
		// A null id marks a per-key entry, so getFromCache(key) and getFromCache(key, null) read
		// the same entry.
		CacheManager.getCacheRepository().addToCache(cacheKey(CACHE, key, null), value, tableNames);
	}

	public static void addToCache(String key, Long id, Object value, List tableNames) {
		CacheManager.getCacheRepository().addToCache(cacheKey(CACHE, key, id), value, tableNames);
	}

	public static Object getFromCache(String key) {
		return CacheManager.getCacheRepository().getFromCache(cacheKey(CACHE, key, null));
	}

	public static Object getFromCache(String key, Long id) {
		return CacheManager.getCacheRepository().getFromCache(cacheKey(CACHE, key, id));
	}

	/** The value kept under the key; a copy of it when clone is set, so the caller may change it. */
	public static Object getFromCache(String key, List tableNames, boolean clone) {
		Object value = getFromCache(key);
		return clone ? copy(value) : value;
	}

	public static Object getFromCache(String key, Long id, List tableNames, boolean clone) {
		Object value = getFromCache(key, id);
		return clone ? copy(value) : value;
	}

	/** Keeps a value per id in the named cache (e.g. ACCOUNT2SALESREP: account id to sales rep id). */
	public static void addToLRUCache(String cacheName, Long id, Object value, List tableNames) {
		CacheManager.getCacheRepository().addToCache(cacheKey(LRU_CACHE, cacheName, id), value, tableNames);
	}

	public static Object getFromLRUCommonCache(String cacheName, Long id) {
		return CacheManager.getCacheRepository().getFromCache(cacheKey(LRU_CACHE, cacheName, id));
	}

	/**
	 * Lists compare by their elements, so an equal key built later finds the same entry;
	 * Arrays.asList also accepts the null id.
	 */
	private static List<Object> cacheKey(String cache, String key, Object id) {
		return Arrays.asList(cache, key, id);
	}

	/** A shallow copy made by the value's own public clone() (maps, lists, sets, DataObjects). */
	public static Object copy(Object value) {
		// A value that is not Cloneable comes back as it is, so a caller that asked for a copy may
		// still get the shared instance.
		if (!(value instanceof Cloneable)) {
			return value;
		}
		try {
			// getMethod finds only a public clone(); when clone is not public, or throws, the
			// original value is returned.
			Method clone = value.getClass().getMethod("clone");
			return clone.invoke(value);
		} catch (ReflectiveOperationException e) {
			return value;
		}
	}
}
