/*
 * Report helpers around one shared instance: escaping text for report expressions, formatting byte
 * sizes, and reading report settings from GlobalConfig. Per-user report properties are kept in an
 * in-memory concurrent map that lasts as long as the program. getCustomDataSource chooses a sub
 * report's rows by the REPORT_TITLE that getSubReportMappingDetails reads from SubReportMapping.
 * It builds JasperReports data sources from the billing data source, AccountContract,
 * SDOrganization and BillHistory.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.design.JRDesignField;

/**
 * Report helpers: text escaping for report expressions, the report settings, the per-user report
 * properties kept while the program runs, and writing a generated report to a file.
 */
public class ReportUtil {

	/**
	 * Created when the class loads, so getInstance needs no locking.
	 */
	private static final ReportUtil INSTANCE = new ReportUtil();

	/** Per-user report properties (keys like "<userId>_accountId"), kept in memory. */
	private final Map<String, Object> userReportProperties = new ConcurrentHashMap<String, Object>();

	private ReportUtil() {
	}

	public static ReportUtil getInstance() {
		return INSTANCE;
	}

	/** The text made safe inside a double-quoted string of a report expression. */
	public String escapeSpecialCharacters(String text) {
		if (text == null) {
			return null;
		}
		// Backslashes are doubled first, so the ones added for quotes and newlines are not doubled
		// again. Example: a"b, a newline, then c becomes the literal text a\"b\nc, and carriage
		// returns are dropped.
		return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "").replace("\n", "\\n");
	}

	/** A path with its backslashes doubled, for a string literal of a report expression. */
	public static String escapeBackslash(String path) {
		return path == null ? null : path.replace("\\", "\\\\");
	}

	/** A size in bytes as text: "512 b", "1.50 KB", "2.00 MB", "1.25 GB". */
	public static String convert(long bytes) {
		// Below 1024 the exact count is shown without decimals; 1536 is divided once to 1.5 and
		// prints "1.50 KB".
		if (bytes < 1024) {
			return bytes + " b";
		}
		String[] units = { "KB", "MB", "GB", "TB" };
		double value = bytes;
		int unit = -1;
		// The loop stops at TB, so 2^50 bytes prints "1024.00 TB" instead of running past the
		// array.
		while (value >= 1024 && unit < units.length - 1) {
			value = value / 1024;
			unit++;
		}
		// String.format uses the default locale, so the decimal separator may be a comma.
		return String.format("%.2f %s", value, units[unit]);
	}

	/**
	 * The report settings: date_format (default "dd MMM yyyy") and replace_null_as (default "-"),
	 * each overridden by the GlobalConfig row of category ReportSettings with that parameter.
	 */
	public Hashtable getReportSettingVariables() throws Exception {
		// Hashtable rejects null keys and values, hence the null checks below; a row missing
		// either leaves the default in place.
		Hashtable settings = new Hashtable();
		settings.put("date_format", "dd MMM yyyy");
		settings.put("replace_null_as", "-");
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "ReportSettings", QueryConstants.EQUAL);
		DataObject configDO = DataAccessUtil.getInstance().get("GlobalConfig", crit);
		// Rows are applied in read order, so when two rows share a parameter the later one wins.
		for (Iterator it = configDO.getRows("GlobalConfig"); it.hasNext();) {
			Row row = (Row) it.next();
			if (row.get("PARAMETER") != null && row.get("PARAMVALUE") != null) {
				settings.put(row.get("PARAMETER"), row.get("PARAMVALUE"));
			}
		}
		return settings;
	}

	public Object getUserReportProperties(String key) {
		return userReportProperties.get(key);
	}

	/** Keeps the value under the key (a null value removes it). */
	public void setUserReportProperties(String key, Object value) {
		// ConcurrentHashMap cannot hold null values, so null is taken as removal.
		if (value == null) {
			userReportProperties.remove(key);
		} else {
			userReportProperties.put(key, value);
		}
	}

	public void removeUserProperty(String key) {
		userReportProperties.remove(key);
	}

	/** Whether a scheduled report run is in progress (the property ScheduleReportRunning is true). */
	public boolean getScheduleReportRunningStatus() {
		// Only a stored Boolean true counts; a missing key or the String "true" gives false.
		return Boolean.TRUE.equals(userReportProperties.get("ScheduleReportRunning"));
	}

	/** Writes the generated report to the file, creating its directory. */
	public void writeStreamToFile(ByteArrayOutputStream stream, String fileName) throws IOException {
		File file = new File(fileName);
		// A bare file name has no parent, so no directory is made; the mkdirs result is not
		// checked, and a missing directory surfaces as an IOException when the file is opened.
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		// An existing file is overwritten, and the file is closed even when the write fails.
		try (OutputStream out = new FileOutputStream(file)) {
			stream.writeTo(out);
		}
	}

	/** The report designer of the user with the request's report properties (CustomReportUtil). */
	public CoreReportDesigner getDesignerObject(Long userId, HttpServletRequest req) throws Exception {
		return CustomReportUtil.getInstance().getDesignerObject(userId, req);
	}

	/** The sub report's SubReportMapping values: REPORT_ID, REPORT_TITLE and ICON_FILE (empty when none). */
	public HashMap getSubReportMappingDetails(Long subreportId) throws Exception {
		HashMap details = new HashMap();
		Criteria crit = new Criteria(Column.getColumn("SubReportMapping", "SUBREPORT_ID"), subreportId, QueryConstants.EQUAL);
		DataObject mappingDO = DataAccessUtil.getInstance().get("SubReportMapping", crit);
		// With no mapping row the map stays empty, so a caller reading REPORT_TITLE gets null.
		if (!mappingDO.isEmpty()) {
			Row row = mappingDO.getFirstRow("SubReportMapping");
			details.put("REPORT_ID", row.get("REPORT_ID"));
			details.put("REPORT_TITLE", row.get("REPORT_TITLE"));
			// A found mapping never has a null ICON_FILE; a missing icon becomes the empty string.
			details.put("ICON_FILE", row.get("ICON_FILE") == null ? "" : row.get("ICON_FILE"));
		}
		return details;
	}

	/**
	 * The rows of a billing sub report for the bill period in map (CONTRACTID, SERVICEPLAN,
	 * ClosedStatusId, fromdate, todate, BILL_ID, as BillSummaryReport fills it):
	 * "sdp.msp.bill.request.charges" the requests with their costs (the billing data source, loaded
	 * by name); "sdp.msp.bill.additional.charges" those requests with an additional cost
	 * (WORKORDERID, DESCRIPTION, QUANTITY*PRICE); "sdp.msp.billreport.details" one row
	 * (CONTRACTNAME, ACCOUNTNAME, BILLAMOUNT of a regenerated bill, STARTDATE, ENDDATE, PAYBEFORE: the
	 * bill date plus the contract's pay-before days).
	 * Other sub reports have no rows.
	 */
	public JRDataSource getCustomDataSource(long reportId, long subreportId, HashMap map) throws Exception {
		// The title selects the rows to build; an unknown title or a missing mapping leaves rows
		// empty.
		Object title = getSubReportMappingDetails(subreportId).get("REPORT_TITLE");
		List<Map<String, ?>> rows = new ArrayList<Map<String, ?>>();
		if ("sdp.msp.bill.request.charges".equals(title)) {
			return newBillingDataSource(map);
		} else if ("sdp.msp.bill.additional.charges".equals(title)) {
			// A second billing data source is read to its end here; only its ADDITIONALCOST,
			// WORKORDERID and DESCRIPTION fields are used.
			JRDataSource requests = newBillingDataSource(map);
			while (requests.next()) {
				Object cost = requests.getFieldValue(field("ADDITIONALCOST"));
				// Null, non-numeric, zero and negative costs are skipped; example: a cost of 12.5
				// gives a row with QUANTITY*PRICE 12.5.
				if (cost instanceof Number && ((Number) cost).doubleValue() > 0) {
					Map<String, Object> row = new HashMap<String, Object>();
					row.put("WORKORDERID", requests.getFieldValue(field("WORKORDERID")));
					row.put("DESCRIPTION", requests.getFieldValue(field("DESCRIPTION")));
					row.put("QUANTITY*PRICE", cost);
					rows.add(row);
				}
			}
		} else if ("sdp.msp.billreport.details".equals(title)) {
			Map<String, Object> row = new HashMap<String, Object>();
			Criteria contractCrit = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), map.get("CONTRACTID"), QueryConstants.EQUAL);
			DataObject contractDO = DataAccessUtil.getInstance().get("AccountContract", contractCrit);
			// Without the contract, CONTRACTNAME and ACCOUNTNAME are never put in the row, so
			// those fields read as null.
			if (!contractDO.isEmpty()) {
				Row contractRow = contractDO.getFirstRow("AccountContract");
				row.put("CONTRACTNAME", contractRow.get("CONTRACTNAME"));
				Criteria orgCrit = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), contractRow.get("ACCOUNTID"), QueryConstants.EQUAL);
				DataObject orgDO = DataAccessUtil.getInstance().get("SDOrganization", orgCrit);
				row.put("ACCOUNTNAME", orgDO.isEmpty() ? null : orgDO.getFirstRow("SDOrganization").get("NAME"));
			}
			// The bill date: when a regenerated bill was made, else now (a fresh bill is made now).
			Object billDate = System.currentTimeMillis();
			// BILLAMOUNT is set only for a regenerated bill (BILL_ID given); for a fresh bill it
			// is absent.
			if (map.get("BILL_ID") != null) {
				Criteria billCrit = new Criteria(Column.getColumn("BillHistory", "BILLID"), map.get("BILL_ID"), QueryConstants.EQUAL);
				DataObject billDO = DataAccessUtil.getInstance().get("BillHistory", billCrit);
				row.put("BILLAMOUNT", billDO.isEmpty() ? null : billDO.getFirstRow("BillHistory").get("BILLAMOUNT"));
				if (!billDO.isEmpty() && billDO.getFirstRow("BillHistory").get("BILLDATE") != null) {
					billDate = billDO.getFirstRow("BillHistory").get("BILLDATE");
				}
			}
			row.put("STARTDATE", map.get("fromdate"));
			row.put("ENDDATE", map.get("todate"));
			// Pay before: the bill date plus the contract's pay-before days (none: the bill date).
			Long payBeforeDays = MSPBillingUtil.getInstance().getPayBeforeDays((Long) map.get("CONTRACTID"));
			// 86400000 is the number of milliseconds in a day, and the cast needs the bill date to
			// be a Number. Example: a bill date of 1,000,000,000,000 with 15 pay-before days gives
			// 1,000,000,000,000 + 1,296,000,000 = 1,001,296,000,000.
			row.put("PAYBEFORE", ((Number) billDate).longValue() + (payBeforeDays == null ? 0L : payBeforeDays) * 86400000L);
			rows.add(row);
		}
		return new JRMapCollectionDataSource(rows);
	}

	/** The requests of the contract's bill period with their costs (loaded by name). */
	private JRDataSource newBillingDataSource(HashMap map) throws Exception {
		// The class is found at run time and must offer a public constructor taking a HashMap; a
		// missing class or constructor throws from here.
		Class<?> dataSourceClass = Class.forName("com.adventnet.mspdesk.billing.datasource.RequestCostDataSource");
		return (JRDataSource) dataSourceClass.getConstructor(HashMap.class).newInstance(map);
	}

	/**
	 * A design field carrying only the name, for the getFieldValue calls, which take a JRField.
	 */
	private static JRDesignField field(String name) {
		JRDesignField field = new JRDesignField();
		field.setName(name);
		return field;
	}
}
