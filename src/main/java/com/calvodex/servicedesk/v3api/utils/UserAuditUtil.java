/*
 * Writes one UserAuditLog row per call and never lets a failed write reach the caller. Callers
 * take the shared instance from getInstance and pass addUserAuditLogs a JSON object and the
 * request. getText turns each optional key into text or null before the row is filled. The user
 * comes from the current API context, not from the object.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * User audit trail: one UserAuditLog row for each audited page or operation, with the module,
 * action, mode and entity id that the caller puts in the audit object, the acting user, the
 * client address and the time.
 */
public class UserAuditUtil {

	private static final Logger LOGGER = Logger.getLogger(UserAuditUtil.class.getName());

	/**
	 * Created lazily by getInstance, whose synchronized lock keeps two threads from each building
	 * one.
	 */
	private static UserAuditUtil instance = null;

	public static synchronized UserAuditUtil getInstance() {
		if (instance == null) {
			instance = new UserAuditUtil();
		}
		return instance;
	}

	/**
	 * Writes the audit row. The object's keys are "module", "action", "mode" and "entityId" (each
	 * optional; values are kept as text). The request may be null. A failure to write is logged,
	 * not thrown, so the audited operation goes on.
	 */
	public void addUserAuditLogs(JSONObject auditObject, HttpServletRequest request) {
		try {
			Row row = new Row("UserAuditLog");
			row.set("MODULE", getText(auditObject, "module"));
			row.set("ACTION", getText(auditObject, "action"));
			row.set("MODE", getText(auditObject, "mode"));
			row.set("ENTITYID", getText(auditObject, "entityId"));
			// Without a request, the IPADDRESS column is left unset and the write still goes
			// ahead.
			if (request != null) {
				row.set("IPADDRESS", request.getRemoteAddr());
			}
			row.set("USERID", ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
			// Stored as epoch milliseconds.
			row.set("AUDITTIME", Long.valueOf(System.currentTimeMillis()));
			DataObject dataObject = DataAccess.constructDataObject();
			dataObject.addRow(row);
			DataAccess.add(dataObject);
		} catch (Exception e) {
			// The whole audit object goes into the message, so the lost entry can still be read
			// from the log.
			LOGGER.log(Level.SEVERE, "Unable to write the user audit entry: " + auditObject, e);
		}
	}

	/**
	 * A missing key and an explicit JSON null both give null. Any other value becomes text, so the
	 * number 42 is stored as "42" and true as "true".
	 */
	private static String getText(JSONObject auditObject, String key) {
		if (auditObject == null || !auditObject.has(key) || auditObject.isNull(key)) {
			return null;
		}
		return String.valueOf(auditObject.get(key));
	}
}
