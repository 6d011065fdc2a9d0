/*
 * Answers one archiving setting from the global configuration through a single eagerly created
 * instance. It keeps no state and reads the setting afresh on each call.
 */
package com.adventnet.servicedesk.archive.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Archiving of the requests of inactive accounts.
 */
public class MSPArchiveUtil {

	private static final MSPArchiveUtil INSTANCE = new MSPArchiveUtil();

	private MSPArchiveUtil() {
	}

	public static MSPArchiveUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Whether the exception rule archives only the requests of inactive accounts: the global
	 * setting Archive / inactive_entities_archiving.
	 */
	public boolean isInactiveEntitiesArchiving() throws Exception {
		// Only the exact text "true" turns it on; a missing setting reads as off.
		return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("inactive_entities_archiving", "Archive"));
	}
}
