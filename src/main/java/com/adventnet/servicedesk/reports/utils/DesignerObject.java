/*
 * Keeps one MSPCustomReportDesigner per user id in a static concurrent map for as long as the
 * program runs, creating it on the first request.
 */
package com.adventnet.servicedesk.reports.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One report designer (the MSP designer) per user, kept while the program runs, so that the
 * settings made on it in one step (properties, module, title, dates) are there in the next.
 */
public class DesignerObject {

	private static final Map<Long, CoreReportDesigner> DESIGNERS = new ConcurrentHashMap<Long, CoreReportDesigner>();

	private DesignerObject() {
	}

	/** The designer of the user (user id null: a shared one under id 0). */
	public static CoreReportDesigner getDesignerObject(Long userId) {
		// computeIfAbsent builds the designer once per id, so concurrent first calls share one
		// instance.
		return DESIGNERS.computeIfAbsent(userId == null ? Long.valueOf(0L) : userId, id -> new MSPCustomReportDesigner());
	}
}
