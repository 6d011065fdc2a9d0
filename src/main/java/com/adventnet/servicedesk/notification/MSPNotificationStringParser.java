/*
 * Fills job sheet placeholders in HTML template text with MSP data. Each method returns the text
 * unchanged (or null for null text) when its placeholder does not apply. Otherwise it reads or
 * queries the data, renders it through the inherited formatValue and the local escape, and
 * substitutes every occurrence with String.replace. The methods are independent, so a caller
 * chains them, passing each result on to the next.
 */
package com.adventnet.servicedesk.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.mspdesk.setup.util.JobSheetUtil;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

/**
 * The job sheet placeholders of the MSP: the postal address and contact details of an
 * organisation or account (${<prefix>.CITY}, ...), the request's time entries (${TimeEntries}),
 * its notes (${Notes}) and the requester's sign-off (${RequesterSign}).
 */
public class MSPNotificationStringParser extends NotificationStringParser {

	private static final MSPNotificationStringParser INSTANCE = new MSPNotificationStringParser();

	/**
	 * AaaPostalAddress columns, replaced under ${prefix.COLUMN}; for example, prefix "Account"
	 * with CITY fills ${Account.CITY}.
	 */
	private static final String[] ADDRESS_COLUMNS = { "DOOR_NO", "STREET", "LANDMARK", "CITY", "STATE", "POSTALCODE", "COUNTRY" };

	/**
	 * AaaContactInfo columns, replaced the same way after the address columns.
	 */
	private static final String[] CONTACT_COLUMNS = { "EMAILID", "LANDLINE", "MOBILE", "FAX", "WEB_URL" };

	protected MSPNotificationStringParser() {
	}

	public static MSPNotificationStringParser getInstance() {
		return INSTANCE;
	}

	/**
	 * Fills ${prefix.COLUMN} with the organisation's address (AaaPostalAddress) and contact
	 * (AaaContactInfo) columns; they are emptied when there is no organisation or no such detail.
	 */
	public String getMspOrgAddress(String text, String prefix, Long orgId) throws Exception {
		if (text == null) {
			return null;
		}
		Row address = null;
		Row contact = null;
		// Without an organisation no query runs and both rows stay null, so every address and
		// contact placeholder of the prefix is emptied.
		if (orgId != null) {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("SDOrganization"));
			sq.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
			// Left joins keep the organisation row when it has no address or no contact, so either
			// detail can be missing on its own.
			sq.addJoin(new Join("SDOrganization", "SDOrgPostalAddr", new String[] { "ORG_ID" }, new String[] { "ORG_ID" }, Join.LEFT_JOIN));
			sq.addJoin(new Join("SDOrgPostalAddr", "AaaPostalAddress", new String[] { "POSTALADDR_ID" }, new String[] { "POSTALADDR_ID" }, Join.LEFT_JOIN));
			sq.addJoin(new Join("SDOrganization", "SDOrgContactInfo", new String[] { "ORG_ID" }, new String[] { "ORG_ID" }, Join.LEFT_JOIN));
			sq.addJoin(new Join("SDOrgContactInfo", "AaaContactInfo", new String[] { "CONTACTINFO_ID" }, new String[] { "CONTACTINFO_ID" }, Join.LEFT_JOIN));
			sq.addSelectColumn(Column.getColumn("SDOrgPostalAddr", "*"));
			sq.addSelectColumn(Column.getColumn("AaaPostalAddress", "*"));
			sq.addSelectColumn(Column.getColumn("SDOrgContactInfo", "*"));
			sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
			sq.setCriteria(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), orgId, QueryConstants.EQUAL));
			DataObject orgDO = DataAccessUtil.getInstance().get(sq);
			address = orgDO.getRow("AaaPostalAddress");
			contact = orgDO.getRow("AaaContactInfo");
		}
		for (String column : ADDRESS_COLUMNS) {
			// Placeholders are replaced even when their value is empty, so none of them is left as
			// raw ${...} text.
			text = text.replace("${" + prefix + "." + column + "}", escape(address != null ? formatValue(column, address.get(column)) : ""));
		}
		for (String column : CONTACT_COLUMNS) {
			text = text.replace("${" + prefix + "." + column + "}", escape(contact != null ? formatValue(column, contact.get(column)) : ""));
		}
		return text;
	}

	/**
	 * Fills ${TimeEntries} with a table of the request's worklogs, oldest first: one column for each
	 * field the job sheet's template selects for the variable (JobSheetUtil.getTemplateFields), under
	 * its display name; time spent in hours:minutes. A field with no stored value prints empty.
	 */
	public String replaceTimeEntry(Long woId, Long jobSheetId, String text, HttpServletRequest request) throws Exception {
		// When the placeholder is absent, no template lookup or query runs.
		if (text == null || !text.contains("${TimeEntries}")) {
			return text;
		}
		// A missing response_data array leaves fields null; the table then has an empty header row
		// and one empty row per worklog.
		JSONArray fields = JobSheetUtil.getInstance().getTemplateFields(jobSheetId, "TimeEntries", true).optJSONArray("response_data");
		SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrderToCharge"));
		// The inner join keeps only charges linked to the request; the left joins keep a worklog
		// that has no technician or no type.
		sq.addJoin(new Join("WorkOrderToCharge", "ChargesTable", new String[] { "CHARGEID" }, new String[] { "CHARGEID" }, Join.INNER_JOIN));
		sq.addJoin(new Join("ChargesTable", "AaaUser", new String[] { "TECHNICIANID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN));
		sq.addJoin(new Join("ChargesTable", "WorkLogTypeDefinition", new String[] { "WORKLOGTYPEID" }, new String[] { "WORKLOGTYPEID" }, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("WorkOrderToCharge", "*"));
		sq.addSelectColumn(Column.getColumn("ChargesTable", "*"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("WorkLogTypeDefinition", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), woId, QueryConstants.EQUAL));
		// Sorted by CREATEDTIME ascending, so the oldest worklog is the first row.
		sq.addSortColumn(new SortColumn(Column.getColumn("ChargesTable", "CREATEDTIME"), true));
		DataObject chargesDO = DataAccessUtil.getInstance().get(sq);
		StringBuilder table = new StringBuilder("<table border=\"1\" cellspacing=\"0\" cellpadding=\"4\"><tr>");
		for (int i = 0; fields != null && i < fields.length(); i++) {
			// Headers are escaped here; cell values are escaped inside timeEntryValue where
			// needed.
			table.append("<th>").append(escape(fields.getJSONObject(i).getString("display_name"))).append("</th>");
		}
		table.append("</tr>");
		for (Iterator it = chargesDO.getRows("ChargesTable"); it.hasNext();) {
			Row charge = (Row) it.next();
			table.append("<tr>");
			for (int i = 0; fields != null && i < fields.length(); i++) {
				// Cells follow the template fields' order, so each cell lines up with its header
				// by index i.
				table.append("<td>").append(timeEntryValue(chargesDO, charge, fields.getJSONObject(i).getString("field"))).append("</td>");
			}
			table.append("</tr>");
		}
		table.append("</table>");
		return text.replace("${TimeEntries}", table.toString());
	}

	/** A worklog's value of a job sheet template field, as the table shows it. */
	private String timeEntryValue(DataObject chargesDO, Row charge, String field) throws Exception {
		// Field keys not listed here print an empty cell instead of failing.
		switch (field) {
		case "owner":
			// Fetches the AaaUser row joined to this charge, so each row shows its own technician.
			Row tech = chargesDO.getRow("AaaUser", charge);
			return escape(tech != null ? formatValue("FIRST_NAME", tech.get("FIRST_NAME")) : "");
		case "description":
			return escape(formatValue("DESCRIPTION", charge.get("DESCRIPTION")));
		case "time_spent":
			Object timeSpent = charge.get("TIMESPENT");
			if (timeSpent == null) {
				return "";
			}
			// Treated as milliseconds: 5,400,000 gives 90 minutes and prints "1:30". Leftover
			// seconds are dropped by integer division.
			long minutes = Long.parseLong(timeSpent.toString()) / 60000;
			// Minutes are zero-padded to two digits, so 65 minutes prints "1:05".
			return (minutes / 60) + ":" + String.format("%02d", minutes % 60);
		case "created_time":
			return formatValue("CREATEDTIME", charge.get("CREATEDTIME"));
		case "worklog_type":
			Row type = chargesDO.getRow("WorkLogTypeDefinition", charge);
			return escape(type != null ? formatValue("NAME", type.get("NAME")) : "");
		default:
			return "";
		}
	}

	/** Fills ${Notes} with the notes in the map's order (values as given by WorkOrderUtil.getWONotes). */
	public String replaceNotes(String text, TreeMap notes) throws Exception {
		if (text == null || !text.contains("${Notes}")) {
			return text;
		}
		StringBuilder html = new StringBuilder();
		// A TreeMap iterates in ascending key order, so notes print in key order, each followed by
		// <br>.
		for (Object entry : notes.entrySet()) {
			Object note = ((Map.Entry) entry).getValue();
			// Map values print as "date - text"; any other value prints its String.valueOf,
			// escaped.
			if (note instanceof Map) {
				Map noteMap = (Map) note;
				html.append(formatValue("NOTESDATE", noteMap.get("NOTESDATE"))).append(" - ");
				html.append(escape(formatValue("NOTESTEXT", noteMap.get("NOTESTEXT"))));
			} else {
				html.append(escape(String.valueOf(note)));
			}
			html.append("<br>");
		}
		return text.replace("${Notes}", html.toString());
	}

	/** Fills ${RequesterSign} with the sign-off (SIGNATURE, SIGNEDTIME) in woHash; empty without one. */
	public String replaceRequesterSign(String text, Hashtable woHash) throws Exception {
		if (text == null) {
			return null;
		}
		String sign = "";
		// Without a SIGNATURE the placeholder becomes empty; the signed time is added only when
		// both values are present.
		if (woHash != null && woHash.get("SIGNATURE") != null) {
			sign = escape(woHash.get("SIGNATURE").toString());
			if (woHash.get("SIGNEDTIME") != null) {
				sign += " (" + formatValue("SIGNEDTIME", woHash.get("SIGNEDTIME")) + ")";
			}
		}
		return text.replace("${RequesterSign}", sign);
	}

	private static String escape(String value) {
		// & is replaced first, so the &lt; and &gt; added afterwards are not escaped again: "a<b &
		// c" becomes "a&lt;b &amp; c".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
