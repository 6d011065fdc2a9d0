/*
 * Fills ${Prefix.COLUMN} placeholders in notification texts from a DataObject, and reads the
 * subject and content templates that belong to no account. Every getNotificationString overload
 * ends in replace. replace scans the text with PLACEHOLDER and finds a value either in the table
 * the prefix names or, when the prefix equals the given dictionary, in the first table that has
 * the column. formatValue turns each value into text, and escaping and line-break conversion then
 * apply to that value only, never to the template. getOptionsForType stands apart: it lists the
 * placeholders the job sheet editor may insert, built from OPTION_TYPES.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Fills notification texts. A text names values as ${Table.COLUMN} (the first row of that table or
 * alias in the data) or, when the caller names a dictionary, as ${Dictionary.COLUMN} (the column
 * of the first table in the data that has it). Placeholders without a value in the data stay, so
 * that later passes over other data can fill them. Texts per notification type are the
 * NotificationContent rows (SUBJECT, CONTENT) that belong to no account.
 */
public class NotificationStringParser {

	private static final Logger LOGGER = Logger.getLogger(NotificationStringParser.class.getName());

	private static final NotificationStringParser INSTANCE = new NotificationStringParser();

	/**
	 * Both parts allow only letters, digits and underscore. "${Request.SUBJECT}" matches with
	 * group 1 "Request" and group 2 "SUBJECT", while "${a.b.c}" or "${Request.SUB-JECT}" never
	 * matches and is copied through unchanged.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([A-Za-z0-9_]+)\\.([A-Za-z0-9_]+)\\}");

	/** Option types of the job sheet editor: type -> {dictionary, table whose columns are offered}. */
	private static final Map<String, String[]> OPTION_TYPES = new HashMap<String, String[]>();

	static {
		// The first element becomes the placeholder prefix and the second only supplies the column
		// list. For example, "JobSheetTechnicianFields" offers ${Users.X} for every column X of
		// SDUser, so replace resolves it through the dictionary "Users" unless the data holds a
		// table named Users.
		OPTION_TYPES.put("JobSheetAccountFields", new String[] { "Account", "AccountDefinition" });
		OPTION_TYPES.put("JobSheetRequesterFields", new String[] { "Users", "AaaUser" });
		OPTION_TYPES.put("OrganizationFields", new String[] { "MSPOrg", "AccountDefinition" });
		OPTION_TYPES.put("JobSheetSiteFields", new String[] { "Request", "SiteDefinition" });
		OPTION_TYPES.put("JobSheetTechnicianFields", new String[] { "Users", "SDUser" });
		OPTION_TYPES.put("JobSheetPlanFields", new String[] { "ServicePlan", "ServicePlan" });
		OPTION_TYPES.put("JobSheetProductFields", new String[] { "AccountContract", "AccountContract" });
		OPTION_TYPES.put("JobSheetSubAccountFields", new String[] { "SubAccount", "AccountDefinition" });
	}

	/**
	 * Protected rather than private, so a subclass can be created while other callers share
	 * INSTANCE.
	 */
	protected NotificationStringParser() {
	}

	public static NotificationStringParser getInstance() {
		return INSTANCE;
	}

	public String getSubjectConfiguration(String notificationType) throws Exception {
		return getConfiguration(notificationType, "SUBJECT");
	}

	public String getContentConfiguration(String notificationType) throws Exception {
		return getConfiguration(notificationType, "CONTENT");
	}

	private String getConfiguration(String notificationType, String column) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("NotificationContent"));
		sq.addSelectColumn(Column.getColumn("NotificationContent", "*"));
		// A left join, so contents with no NotifyRulesAccountMapping row still reach the ACCOUNTID
		// criterion, which compares against null.
		sq.addJoin(new Join("NotificationContent", "NotifyRulesAccountMapping", new String[] { "NOTIFICATIONCONTENTID" }, new String[] { "NOTIFICATIONID" }, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("NotifyRulesAccountMapping", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("NotifyRulesAccountMapping", "ACCOUNTID"), null, QueryConstants.EQUAL)));
		DataObject dobj = DataAccessUtil.getInstance().get(sq);
		// Only one NotificationContent row is read. When nothing matches, null is returned instead
		// of an exception.
		Row row = dobj.getRow("NotificationContent");
		return row != null ? (String) row.get(column) : null;
	}

	/** Fills the ${Table.COLUMN} placeholders from the data. */
	public String getNotificationString(DataObject dataObject, String text) throws Exception {
		return replace(dataObject, text, false, null, false);
	}

	/** As above; with a dictionary also ${Dictionary.COLUMN}. escapeHtml: values are HTML-escaped. */
	public String getNotificationString(DataObject dataObject, String text, boolean escapeHtml, HttpServletRequest request, String dictionary) throws Exception {
		return replace(dataObject, text, escapeHtml, dictionary, false);
	}

	/** As above; additionalInfo {"isContent": true} marks an HTML body, where line breaks of values become <br>. */
	public String getNotificationString(DataObject dataObject, String text, boolean escapeHtml, HttpServletRequest request, String dictionary, JSONObject additionalInfo) throws Exception {
		// optBoolean falls back to false, so a null additionalInfo or a missing key both mean
		// plain text with no <br> conversion.
		boolean isContent = additionalInfo != null && additionalInfo.optBoolean("isContent", false);
		return replace(dataObject, text, escapeHtml, dictionary, isContent);
	}

	protected String replace(DataObject dataObject, String text, boolean escapeHtml, String dictionary, boolean isContent) throws Exception {
		// With no text or no data nothing is filled: the text comes back as given, and null stays
		// null.
		if (text == null || dataObject == null) {
			return text;
		}
		Matcher matcher = PLACEHOLDER.matcher(text);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String prefix = matcher.group(1);
			String column = matcher.group(2);
			String value = null;
			boolean found = false;
			// The table lookup wins over the dictionary, and only the first row is used. If a
			// table named by the prefix exists but lacks the column, the placeholder stays
			// unfilled and the dictionary is not tried.
			if (dataObject.containsTable(prefix)) {
				Row row = dataObject.getRow(prefix);
				if (row != null && row.getColumns().contains(column)) {
					value = formatValue(column, row.get(column));
					found = true;
				}
			} else if (prefix.equals(dictionary)) {
				// Tables are tried in getTableNames order, using each table's first row. The first
				// table whose row has the column supplies the value, even if a later table also
				// has it.
				for (Object table : dataObject.getTableNames()) {
					Row row = dataObject.getRow((String) table);
					if (row != null && row.getColumns().contains(column)) {
						value = formatValue(column, row.get(column));
						found = true;
						break;
					}
				}
			}
			if (!found) {
				// quoteReplacement is needed because the placeholder itself contains "$" and "{",
				// which appendReplacement would otherwise read as a group reference and throw on.
				matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group()));
				continue;
			}
			if (escapeHtml) {
				// "&" is replaced first so the entities added for <, > and " are not escaped
				// twice. For example, a<b&c becomes a&lt;b&amp;c.
				value = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
			}
			if (isContent) {
				// This runs after escaping so the inserted <br> tags survive. "\r\n" goes first so
				// a CRLF pair becomes one <br> with no stray carriage return left before it.
				value = value.replace("\r\n", "<br>").replace("\n", "<br>");
			}
			// Quoting keeps "$" and "\" in values literal; a value like "$5" would otherwise be
			// read as a group reference.
			matcher.appendReplacement(result, Matcher.quoteReplacement(value));
		}
		// appendTail copies everything after the last match, so a text without placeholders comes
		// back whole.
		matcher.appendTail(result);
		return result.toString();
	}

	/** Text of a value: "" for none, a date for an epoch-millisecond *DATE / *TIME column. */
	protected String formatValue(String column, Object value) {
		if (value == null) {
			return "";
		}
		// Only positive Long values in columns ending in DATE or TIME become dates, formatted in
		// the default time zone. Zero, negative values and Integer values fall through to
		// toString, so CREATEDTIME 0 gives "0". A new SimpleDateFormat is built on each call
		// because that class is not thread-safe and this instance is shared.
		if (value instanceof Long && ((Long) value) > 0 && (column.endsWith("DATE") || column.endsWith("TIME"))) {
			return new SimpleDateFormat("dd MMM yyyy, HH:mm").format(new Date((Long) value));
		}
		return value.toString();
	}

	/** The placeholders offered for the option type, as {placeholder, column} pairs (the same list for every caller). */
	public ArrayList getOptionsForType(HttpServletRequest request, String type, boolean fromClient) throws Exception {
		ArrayList options = new ArrayList();
		String[] option = OPTION_TYPES.get(type);
		// An unknown type logs at FINE and yields an empty list, never null.
		if (option == null) {
			LOGGER.log(Level.FINE, "No options for type {0}", type);
			return options;
		}
		// The columns are taken from a new, empty Row of the table, so no query is run; the
		// options follow that column order.
		List columns = new Row(option[1]).getColumns();
		for (Iterator it = columns.iterator(); it.hasNext();) {
			String column = (String) it.next();
			// Each entry is {placeholder text, bare column name}, e.g. {"${Users.X}", "X"} for
			// column X.
			options.add(new String[] { "${" + option[0] + "." + column + "}", column });
		}
		return options;
	}
}
