/*
 * Holds archiving constants; the private constructor keeps the class from being instantiated.
 */
package com.adventnet.servicedesk.archive.util;

/**
 * Settings of request archiving.
 */
public class SDArchiveConfigUtil {

	/** The archive rule type of the exception rule (requests archived outside the regular rules). */
	public static String archiveExceptionType = "ArchiveException";

	private SDArchiveConfigUtil() {
	}
}
