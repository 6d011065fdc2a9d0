/*
 * Holds one user's report settings set through setters and, given a contractId, turns them into a
 * rendered bill. generateSummaryReport works in a fixed order. First it resolves the contract and
 * the period from the pre-set dates. It then walks the contract's request costs against the
 * period's allowance and prices the bill with its discount and per-tax lines. Next it publishes
 * the totals to the cache. Last it builds a Jasper design from BillSummaryReport and the
 * ReportColumnDetails captions and fills it with at most one row. Both date setters must be called
 * first, since both dates are always parsed; moduleID, reportTitle and subReportIds feed the
 * design, and export picks the output bytes.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.billing.datasource.BillValues;
import com.adventnet.mspdesk.billing.datasource.RequestCostDataSource;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.mspdesk.util.AccountContractDetails;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.ServicePlanDetails;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.util.BillSummaryReport;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;

/**
 * The report settings of one user (see DesignerObject) and the generation of the billing summary:
 * the bill of one contract for the period between the pre-set from and to dates.
 * <p>
 * generateSummaryReport reads the contract id from the property "contractId" and the format from
 * "report_type" (PDF, CSV, XLS by exact name; anything else gives HTML). It computes the bill (fixed charges of
 * the contract, usage charges of the requests beyond the allowance, additional charges, discount
 * and taxes), keeps the totals as a BillValues in the cache under the key stored in the user report
 * property "&lt;userId&gt;_cacheKey_&lt;contractId&gt;", and renders the billing module's bill
 * summary design (BillSummaryReport) with its sub reports. With a request whose attribute "billId"
 * is a Long, that bill is regenerated.
 */
public class CoreReportDesigner {

	private static final Logger LOGGER = Logger.getLogger(CoreReportDesigner.class.getName());
	/**
	 * The columns of the bill summary (ReportColumnDetails.COLUMN_NAME) in the order laid out; the
	 * taxes go in after the tax column (ADDREQUESTCHARGEID).
	 */
	private static final String[] BILL_COLUMNS = { "SERVICEPLANNAME", "FIXEDMONTHLYCHARGES", "USAGECHARGES", "DISCOUNTRATE",
			"REQUESTCHARGEID", "ADDREQUESTCHARGEID", "PRICE", "FIXEDMONTHLYUNITS", "TOPUPUNITS", "CARRIEDFORWARD", "AMOUNT" };
	/**
	 * Milliseconds in an hour. The period's end adds 24 * HOUR - 1 = 86,399,999 ms to the to
	 * date's midnight.
	 */
	private static final long HOUR = 3600000L;

	/**
	 * The fallback source of contractId when the caller's Properties lack it; report_type is only
	 * ever read from the caller's Properties.
	 */
	private Properties properties = null;
	private Long moduleID = null;
	private String reportTitle = null;
	private String reportName = null;
	private String reportType = null;
	private Long dateFilterColumn = null;
	/**
	 * When null, no sub report is compiled and no subdatasource_ fill parameter is passed.
	 */
	private Long[] subReportIds = null;
	/**
	 * Both dates are required by generateSummaryReport, which parses them with no null check.
	 */
	private String preFromDate = null;
	private String preToDate = null;
	private String preDateFilterType = null;

	public CoreReportDesigner() {
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public void setModuleID(Long moduleID) {
		this.moduleID = moduleID;
	}

	public void setReportTitle(String reportTitle) {
		this.reportTitle = reportTitle;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public void setDateFilterColumn(Long dateFilterColumn) {
		this.dateFilterColumn = dateFilterColumn;
	}

	public void setSubReportIds(Long[] subReportIds) {
		this.subReportIds = subReportIds;
	}

	/** The first day of the report period, yyyy-MM-dd. */
	public void setPreFromDate(String preFromDate) {
		this.preFromDate = preFromDate;
	}

	/** The last day of the report period (included), yyyy-MM-dd. */
	public void setPreToDate(String preToDate) {
		this.preToDate = preToDate;
	}

	public void setPreDateFilterType(String preDateFilterType) {
		this.preDateFilterType = preDateFilterType;
	}

	/** The parent of a report module (Report_Modules.PARENT_MODULE_ID); null for a top module. */
	public Long getParentModuleId(Long moduleId) throws Exception {
		if (moduleId == null) {
			return null;
		}
		Object parent = DBUtilities.getInstance().getResultObject("Report_Modules",
				new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), moduleId, QueryConstants.EQUAL), "PARENT_MODULE_ID");
		// The value is cast through Number, so any numeric column type comes back as a Long.
		return parent == null ? null : ((Number) parent).longValue();
	}

	/**
	 * The bill summary of the contract named by the property "contractId" (of prop, else of this
	 * designer's properties) for the days preFromDate to preToDate, in the format of "report_type".
	 */
	public ByteArrayOutputStream generateSummaryReport(HttpServletRequest request, Properties prop) throws Exception {
		// The caller's prop wins over the designer's properties. A blank or non-numeric id makes
		// Long.valueOf throw a NumberFormatException after the trim.
		String contractText = prop == null ? null : prop.getProperty("contractId");
		if (contractText == null && properties != null) {
			contractText = properties.getProperty("contractId");
		}
		if (contractText == null) {
			throw new IllegalArgumentException("No contractId for the bill summary report");
		}
		Long contractId = Long.valueOf(contractText.trim());
		String type = prop == null ? null : prop.getProperty("report_type");
		// A bill being regenerated (request attribute billId, a Long) also takes the requests
		// already billed under that bill, and that bill's top-up allowance.
		Long billId = request != null && request.getAttribute("billId") instanceof Long ? (Long) request.getAttribute("billId") : null;

		// A SimpleDateFormat parses in the default time zone, so the period runs from local
		// midnight of the from date to the last local millisecond of the to date.
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
		long fromDate = dayFormat.parse(preFromDate).getTime();
		// The to date is included: the period ends at the last millisecond of that day.
		long toDate = dayFormat.parse(preToDate).getTime() + 24 * HOUR - 1;

		DataObject contractDO = DataAccessUtil.getInstance().get("AccountContract",
				new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, QueryConstants.EQUAL));
		if (contractDO.isEmpty()) {
			throw new IllegalArgumentException("No contract " + contractId);
		}
		Row contractRow = contractDO.getFirstRow("AccountContract");
		Long accountId = (Long) contractRow.get("ACCOUNTID");
		MSPBillingUtil billingUtil = MSPBillingUtil.getInstance();
		ServicePlanDetails servicePlan = billingUtil.getServicePlanForContract(contractId);
		String planType = servicePlan == null ? null : servicePlan.getPlanType();
		// An hourly plan turns the unit columns into h:mm text of millisecond values; any other
		// plan type counts requests.
		boolean hourly = "Charge Per Hour".equals(planType);
		// A fixed-charge plan gets no allowance and no usage charge per request; only its fixed,
		// additional, discount and tax amounts are billed.
		boolean fixedCharge = MSPBillingUtil.isFixedChargeServicePlan(servicePlan);

		HashMap params = new HashMap();
		params.put("CONTRACTID", contractId);
		params.put("SERVICEPLAN", servicePlan);
		params.put("ClosedStatusId", HdServiceDeskUtil.getInstance().getStatusID("Closed"));
		params.put("fromdate", fromDate);
		params.put("todate", toDate);
		params.put("BILL_ID", billId);
		// A cursor over the contract's requests in the period. The loop below uses it up once, and
		// its totals are read after that.
		RequestCostDataSource requests = new RequestCostDataSource(params);

		// Allowance of the period: fixed + carried forward from the last bill + topped up.
		long topUp = 0;
		long fixedAllowance = 0;
		long carryForward = 0;
		// With no service plan, or with a fixed-charge plan, all three parts stay 0, so the
		// allowance is 0.
		if (servicePlan != null && !fixedCharge) {
			topUp = nz(billingUtil.getTopUpAllowanceForBill(contractId, billId));
			fixedAllowance = nz(billingUtil.getFixedAllowance(contractId));
			carryForward = nz(billingUtil.getCarryForwardUnits(contractId, fromDate));
		}
		long allowance = fixedAllowance + carryForward + topUp;

		// The requests use up the allowance in the order they were completed; what lies beyond it
		// is charged. Plans that deduct only operational hours charge non-operational hours always.
		String[] names = { "CONSUMEDUNITS", "OPERATIONALUNITS", "WORKLOGCOST", "OPERATIONALCOST", "ADDITIONALCOST" };
		// The data source is read through the Jasper field API, so one JRDesignField holding only
		// a name is built per column and reused as the lookup key on every row.
		Map<String, JRDesignField> fields = new HashMap<String, JRDesignField>();
		for (String name : names) {
			JRDesignField field = new JRDesignField();
			field.setName(name);
			fields.put(name, field);
		}
		long remaining = allowance;
		double usageCharges = 0;
		double additionalCharges = 0;
		boolean deductOnlyOper = requests.isDeductOnlyOperHrs();
		while (requests.next()) {
			long units = nz((Long) requests.getFieldValue(fields.get("CONSUMEDUNITS")));
			long operUnits = nz((Long) requests.getFieldValue(fields.get("OPERATIONALUNITS")));
			// The three cost fields are unboxed directly, so the data source must give a non-null
			// Double for each.
			double cost = (Double) requests.getFieldValue(fields.get("WORKLOGCOST"));
			double operCost = (Double) requests.getFieldValue(fields.get("OPERATIONALCOST"));
			double additional = (Double) requests.getFieldValue(fields.get("ADDITIONALCOST"));
			double charged = 0;
			if (!fixedCharge) {
				long deducted = deductOnlyOper ? operUnits : units;
				// Worked example with an allowance of 10 units. A request deducting 4 is fully
				// covered: remaining becomes 6, share is 0 and nothing is charged. The next
				// request deducts 8 at a cost of 80: 6 are covered, share is 2/8 = 0.25 and 20 is
				// charged. Every later request has a share of 1 and pays in full. The Math.max
				// keeps a negative allowance from covering anything.
				long covered = Math.min(Math.max(remaining, 0), deducted);
				remaining -= covered;
				double share = deducted > 0 ? (double) (deducted - covered) / deducted : 0;
				if (deductOnlyOper) {
					// With no operational cost recorded, it is prorated by units. A cost of 100
					// over 10 units, 6 of them operational, gives an operCost of 60, so 40 is
					// charged outright and 60 × share on top.
					if (operCost <= 0 && units > 0) {
						operCost = cost * operUnits / units;
					}
					charged = (cost - operCost) + operCost * share;
				} else {
					// A request with nothing to deduct is charged its full cost.
					charged = deducted > 0 ? cost * share : cost;
				}
			}
			usageCharges += charged;
			additionalCharges += additional;
		}
		// The closing balance and the overage column use the data source's own totals, not the
		// loop's remaining.
		long consumed = nz(requests.getConsumedUnits());
		long deductedTotal = deductOnlyOper ? nz(requests.getOperationalConsumed()) : consumed;
		// Never negative: an allowance of 10 against 14 deducted closes at 0, and the 4 over shows
		// in AMOUNT.
		long closingBalance = fixedCharge ? 0 : Math.max(allowance - deductedTotal, 0);

		// The row of the bill summary: each column's value under its caption (the report field).
		Map<String, Object> row = new HashMap<String, Object>();
		AccountContractDetails costDetails = billingUtil.getContractCostDetails(contractId);
		// Missing cost details or a missing base charge give fixed charges of 0.
		Double baseCharge = costDetails == null ? null : costDetails.getBaseCharge();
		double fixedCharges = baseCharge == null ? 0 : baseCharge;
		double subTotal = fixedCharges + usageCharges + additionalCharges;
		Double discountRate = (Double) contractRow.get("DISCOUNTRATE");
		// The discount is taken before tax, and each tax applies to the discounted amount. A
		// subtotal of 200 at 10 % loses 20, leaving 180 taxable; a 5 % tax then adds 9, for a net
		// of 189.00.
		double discount = discountRate == null ? 0 : subTotal * discountRate / 100;
		double taxable = subTotal - discount;
		double taxes = 0;
		SelectQuery taxQuery = new SelectQueryImpl(Table.getTable("ContractTax"));
		taxQuery.addJoin(new Join("ContractTax", "TaxType", new String[] { "TAXID" }, new String[] { "TAXID" }, Join.INNER_JOIN));
		taxQuery.addSelectColumn(Column.getColumn("ContractTax", "*"));
		taxQuery.addSelectColumn(Column.getColumn("TaxType", "*"));
		taxQuery.setCriteria(new Criteria(Column.getColumn("ContractTax", "CONTRACTID"), contractId, QueryConstants.EQUAL));
		DataObject taxDO = DataAccessUtil.getInstance().get(taxQuery);
		// A contract without taxes brings no TaxType table, so taxes stay 0 and no tax column
		// value is added to the row.
		if (taxDO.containsTable("TaxType")) {
			for (Iterator it = taxDO.getRows("TaxType"); it.hasNext();) {
				Row taxRow = (Row) it.next();
				Double rate = (Double) taxRow.get("TAXRATE");
				double tax = rate == null ? 0 : taxable * rate / 100;
				taxes += tax;
				// BillSummaryReport names a tax column "<tax name> (<rate>%)".
				row.put(ReportUtil.getInstance().escapeSpecialCharacters(taxRow.get("TAXNAME") + " (" + rate + "%)"), money(tax));
			}
		}
		// Rounded HALF_UP to two places from the unrounded taxable + taxes, not from the rounded
		// tax lines.
		String netAmount = money(taxable + taxes);

		// closingBalance goes in as text, while topUp and consumed go in as raw units (ms for
		// hourly plans).
		BillValues billValues = new BillValues(netAmount, String.valueOf(closingBalance), topUp, consumed);
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// Without a logged-in user, the cache key, the report property and the locale use the id
		// of the AaaUser whose FIRST_NAME is System.
		if (userId == null) {
			userId = (Long) DBUtilities.getInstance().getResultObject("AaaUser",
					new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "System", QueryConstants.EQUAL), "USER_ID");
		}
		// The key is fixed per user and contract, so a later run for the same pair replaces the
		// cached BillValues.
		String cacheKey = "BILL_VALUES_" + userId + "_" + contractId;
		MSPCacheUtil.addToCache(cacheKey, billValues, null);
		ReportUtil.getInstance().setUserReportProperties(userId + "_cacheKey_" + contractId, cacheKey);
		LOGGER.log(Level.INFO, "Bill of contract {0} for {1} - {2}: net amount {3}, consumed {4}, closing balance {5}",
				new Object[] { contractId, preFromDate, preToDate, netAmount, consumed, closingBalance });

		HashMap values = new HashMap();
		values.put("SERVICEPLANNAME", servicePlan == null ? null : servicePlan.getServicePlanName());
		values.put("FIXEDMONTHLYCHARGES", fixedCharges);
		// The shown usage charges include the additional charges. REQUESTCHARGEID carries the
		// subtotal before discount, and ADDREQUESTCHARGEID carries the total tax as a String, so
		// like the unit columns it is typed java.lang.String below.
		values.put("USAGECHARGES", Double.valueOf(money(usageCharges + additionalCharges)));
		values.put("DISCOUNTRATE", discountRate);
		values.put("REQUESTCHARGEID", Double.valueOf(money(subTotal)));
		values.put("ADDREQUESTCHARGEID", money(taxes));
		// PRICE is the net amount parsed back from its two-decimal text, so it matches the cached
		// value exactly.
		values.put("PRICE", Double.valueOf(netAmount));
		values.put("FIXEDMONTHLYUNITS", units(fixedAllowance, hourly));
		values.put("TOPUPUNITS", units(topUp, hourly));
		values.put("CARRIEDFORWARD", units(carryForward, hourly));
		// The overage in units: what was deducted beyond the allowance, or 0 when within it.
		values.put("AMOUNT", units(Math.max(deductedTotal - allowance, 0), hourly));
		Locale locale = ResourcesUtil.getInstance().getLocale(userId);
		SDResourceBundle bnd = new SDResourceBundle(locale);
		HashMap columnDetails = new HashMap();
		ArrayList cd = new ArrayList();
		// One query fetches all the columns. The loop then picks each row by name, so the layout
		// and field order follow BILL_COLUMNS rather than database order. Every name in
		// BILL_COLUMNS needs a ReportColumnDetails row.
		DataObject columnDO = DataAccessUtil.getInstance().get("ReportColumnDetails",
				new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), BILL_COLUMNS, QueryConstants.IN));
		for (String name : BILL_COLUMNS) {
			Row columnRow = columnDO.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), name, QueryConstants.EQUAL));
			ColumnData c = new ColumnData();
			c.COLUMN_ID = columnRow.get("COLUMN_ID").toString();
			c.COLUMN_NAME = name;
			c.DISPLAY_NAME = bnd.getString((String) columnRow.get("DISPLAY_NAME"));
			// the unit columns are shown as text ("2:30 hours"), whatever type the column is stored with
			c.DATA_TYPE = values.get(name) instanceof String ? "java.lang.String" : (String) columnRow.get("DATA_TYPE");
			columnDetails.put(columnRow.get("COLUMN_ID"), c);
			cd.add(columnRow.get("COLUMN_ID"));
			// The value is keyed by the escaped translated caption, the same way the tax values
			// were keyed above, since that caption is the report field's name.
			row.put(ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME), values.get(name));
		}

		// The design of the billing module's bill summary, its sub reports compiled into
		// <user.dir>/../reports/<userId>. It reads the account from MSPThreadLocal key "1": the
		// contract's account while it is built.
		SummaryReport report = new BillSummaryReport(moduleID, locale, columnDetails, userId);
		report.addFields(cd);
		if (subReportIds != null) {
			// Built per user relative to the working directory and created on demand; mkdirs makes
			// any missing parent directories as well.
			String reportDir = System.getProperty("user.dir") + File.separator + ".." + File.separator + "reports" + File.separator + userId;
			new File(reportDir).mkdirs();
			report.subreportIds = subReportIds;
			report.subreport_jaspers = new String[subReportIds.length];
			for (int i = 0; i < subReportIds.length; i++) {
				// One entry per sub report id, at the same index as in subreportIds, built with
				// empty criteria and column arguments.
				report.subreport_jaspers[i] = report.getSubReportJasper(reportDir, subReportIds[i], null, null, new ArrayList());
			}
		}
		// Given to addTitle and addDetails first and then to each sub report data source, so
		// anything those calls put into it reaches the sub reports too.
		HashMap map = new HashMap();
		map.put("contractId", contractId.toString());
		map.put("fromdate", fromDate);
		map.put("todate", toDate);
		map.put("BILL_ID", billId);
		HashMap details = MSPThreadLocal.get();
		Object account = details.put("1", accountId.toString());
		// The finally puts the previous value back even when building the title or details throws,
		// so the thread's own account setting is never left replaced.
		try {
			report.addTitle(reportTitle, map);
			report.addDetails(cd, null, map);
		} finally {
			details.put("1", account);
		}
		// A contract not active in the period (NO_CON) gets no row: its no-data band says so.
		List<Map<String, ?>> rows = new ArrayList<Map<String, ?>>();
		Map<String, Object> fillParams = new HashMap<String, Object>();
		if (!Boolean.FALSE.equals(map.get("NO_CON"))) {
			rows.add(row);
			for (int i = 0; subReportIds != null && i < subReportIds.length; i++) {
				Long reportId = (Long) ReportUtil.getInstance().getSubReportMappingDetails(subReportIds[i]).get("REPORT_ID");
				fillParams.put("subdatasource_" + subReportIds[i], ReportUtil.getInstance().getCustomDataSource(reportId, subReportIds[i], map));
			}
		}
		// The design is compiled on every call, and the main data source holds one row or none.
		JasperPrint print = JasperFillManager.fillReport(JasperCompileManager.compileReport(report.jd), fillParams, new JRMapCollectionDataSource(rows));
		// The format comes only from the caller's report_type; a null type gives HTML.
		return export(print, type);
	}

	/**
	 * PDF, CSV or XLS by the exact type name, as AccountBillNotification names the bill file; HTML
	 * for any other type.
	 */
	private ByteArrayOutputStream export(JasperPrint print, String type) throws JRException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if ("PDF".equals(type)) {
			JasperExportManager.exportReportToPdfStream(print, out);
		} else if ("CSV".equals(type)) {
			JRCsvExporter exporter = new JRCsvExporter();
			exporter.setExporterInput(new SimpleExporterInput(print));
			// CSV and HTML are written as UTF-8 text, while PDF and XLS go out as binary streams.
			exporter.setExporterOutput(new SimpleWriterExporterOutput(out, "UTF-8"));
			exporter.exportReport();
		} else if ("XLS".equals(type)) {
			JRXlsExporter exporter = new JRXlsExporter();
			exporter.setExporterInput(new SimpleExporterInput(print));
			exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(out));
			exporter.exportReport();
		} else {
			HtmlExporter exporter = new HtmlExporter();
			exporter.setExporterInput(new SimpleExporterInput(print));
			exporter.setExporterOutput(new SimpleHtmlExporterOutput(out, "UTF-8"));
			exporter.exportReport();
		}
		return out;
	}

	private static long nz(Long value) {
		return value == null ? 0L : value;
	}

	/**
	 * HALF_UP rounding on the decimal text of the double: 12.345 gives "12.35", 0.005 gives
	 * "0.01", and toPlainString never uses exponent notation.
	 */
	private static String money(double value) {
		return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	/** Hours as h:mm for hourly plans (values in ms), a request count otherwise. */
	private static String units(long value, boolean hourly) {
		// For example "3 requests" or "2:30 hours".
		return hourly ? hours(value) + " hours" : value + " requests";
	}

	private static String hours(long millis) {
		// Works on the absolute value so a negative prints as -h:mm. 9,000,000 ms is 150 minutes,
		// shown as 2:30; -90,000 ms shows as -0:01, since leftover seconds are dropped.
		long minutes = Math.abs(millis) / 60000;
		return (millis < 0 ? "-" : "") + (minutes / 60) + ":" + String.format("%02d", minutes % 60);
	}
}
