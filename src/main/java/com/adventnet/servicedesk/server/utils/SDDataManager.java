/*
 * Resolves the program's file directories from one root directory, which is computed again on
 * every call, so a changed sdp.home takes effect at once.
 */
package com.adventnet.servicedesk.server.utils;

import java.io.File;

/**
 * Where the program keeps its files: the root directory is the system property sdp.home, else the
 * directory data under the working directory (the one that holds the file database). Paths end
 * with the file separator.
 */
public class SDDataManager {

	private static final SDDataManager INSTANCE = new SDDataManager();

	private SDDataManager() {
	}

	public static SDDataManager getInstance() {
		return INSTANCE;
	}

	public String getRootDir() {
		String root = System.getProperty("sdp.home");
		// A blank or whitespace-only sdp.home falls back to the relative path data, which is made
		// absolute against the working directory. Spaces around sdp.home are trimmed.
		File dir = new File(root != null && !root.trim().isEmpty() ? root.trim() : "data");
		return dir.getAbsolutePath() + File.separator;
	}

	/** The configuration files: conf under the root directory. */
	public String getConfDir() {
		return getRootDir() + "conf" + File.separator;
	}
}
