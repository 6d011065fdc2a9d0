/*
 * Writes one SystemLog row per call through DataAccessUtil and returns its generated LOGID; one
 * shared, stateless instance is reached through getInstance.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Entries of the system log (SystemLog).
 */
public class ErrorLogUtil {

	private static final ErrorLogUtil INSTANCE = new ErrorLogUtil();

	private ErrorLogUtil() {
	}

	public static ErrorLogUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Adds a system log entry and returns its id. logType 1 error, 2 information; operation as the
	 * caller numbers it.
	 */
	public Long populateSystemLogRetID(String module, String subModule, String message, String cause, int logType, int operation, Long userId) throws Exception {
		Row row = new Row("SystemLog");
		row.set("MODULE", module);
		row.set("SUBMODULE", subModule);
		row.set("MESSAGE", message);
		row.set("CAUSE", cause);
		row.set("LOGTYPE", Integer.valueOf(logType));
		row.set("OPERATION", Integer.valueOf(operation));
		row.set("USERID", userId);
		// The time of writing in epoch milliseconds, not a time the caller supplies.
		row.set("LOGTIME", Long.valueOf(System.currentTimeMillis()));
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		dataObject.addRow(row);
		// The DataObject returned by add is kept, because the generated LOGID is read from it.
		dataObject = DataAccessUtil.getInstance().add(dataObject);
		// Reads LOGID from the only SystemLog row in the written DataObject.
		return (Long) dataObject.getFirstValue("SystemLog", "LOGID");
	}
}
