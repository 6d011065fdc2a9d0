/*
 * Tests the billing summary report two ways: through its handler page, and by driving the bill
 * summary design in-process. start makes one account, a plan, two tax types and a contract that
 * began thirty days ago with both taxes. It then terminates the contract so a bill row exists. The
 * contract and bill ids are shared by all tests. The in-process tests set thread locals for the
 * user and the account map and reach private members through reflection, and clearThread resets
 * those thread locals after each test. The last test covers the custom report utility's module
 * lookups and query placeholders.
 */
package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.util.BillSummaryReport;
import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.MSPCustomReportUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.reports.utils.SummaryReport;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The billing summary report pages, the bill summary design and the report catalogue. */
class ReportsTest {

	/**
	 * Milliseconds per day, used to build the thirty-day report windows.
	 */
	private static final long DAY = 86_400_000L;
	/**
	 * Taken once in start so every test's date window lines up with the contract's dates.
	 */
	private static long now;
	private static long account;
	private static long contract;
	private static long bill;

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		now = System.currentTimeMillis();
		account = TestData.account("Report Co");
		long plan = TestData.plan("Report Gold", "Charge Per Incident", "fixedMonthlyUnits", "10");
		// Both tax types are added through the form, at rates 12.5 and 5.
		for (String[] tax : new String[][] { { "Report VAT", "12.5" }, { "Report GST", "5" } }) {
			WebAppHarness.Reply reply = WebAppHarness.send("POST", "/TaxType.do", "administrator", "taxName", tax[0], "taxRate", tax[1], "addButton", "Add");
			assertTrue(reply.body.contains("The tax type has been added."), reply.body);
		}
		// The two tax ids are joined with the separator passed to the contract as taxTypes.
		String taxes = TestData.number("SELECT TAXID FROM TaxType WHERE TAXNAME = 'Report VAT'") + "#----#"
				+ TestData.number("SELECT TAXID FROM TaxType WHERE TAXNAME = 'Report GST'");
		// The contract starts thirty days ago, matching the windows the tests later ask for.
		contract = TestData.contract("Report Contract", account, plan, "startDate", LocalDate.now().minusDays(30).toString(), "taxTypes", taxes);
		// Its bill: made when the contract is terminated.
		TestData.terminate(contract);
		// Read only after terminate, since the termination is what writes the bill row.
		bill = TestData.number("SELECT BILLID FROM BillHistory WHERE CONTRACTID = ?", contract);
	}

	@AfterEach
	void clearThread() {
		// Resets what billSummaryDesignHasTaxColumnsAndSubReportsAndFills and
		// catalogueQueriesAndAccountManagerRestrictions set, so the next test in the thread starts
		// clean.
		MDHThreadLocal.clear();
		MSPThreadLocal.set(null);
	}

	@Test
	void billingCriteriaPageShowsTheForm() throws Exception {
		// Module 4 is the billing module, as the catalogue test confirms through
		// getModuleIdByName.
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/SummaryReportHandler.do", "administrator",
				"persistentAccountId", "0", "module", "show_criteria_page", "moduleID", "4", "reportTitle", "Bill");
		assertEquals(200, reply.status, reply.body);
		// The criteria form is recognised by its preFromDate input.
		assertTrue(reply.body.contains("name=\"preFromDate\""), reply.body);
	}

	@Test
	void billingReportPageShowsTheBill() throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// The window runs from thirty days before now to now, formatted as yyyy-MM-dd.
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/SummaryReportHandler.do", "administrator",
				"persistentAccountId", "0", "module", "show_report_page", "moduleID", "4", "contractId", String.valueOf(contract),
				"preFromDate", day.format(new Date(now - 30 * DAY)), "preToDate", day.format(new Date(now)));
		assertEquals(200, reply.status, reply.body);
		assertTrue(reply.body.contains("Report Contract"), reply.body);
	}

	@Test
	void regeneratedBillTakesTheBillPeriod() throws Exception {
		// No dates are sent; with a billId, the page is expected to take the bill's own period.
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/SummaryReportHandler.do", "administrator",
				"persistentAccountId", "0", "module", "show_report_page", "moduleID", "4", "contractId", String.valueOf(contract), "billId", String.valueOf(bill));
		assertEquals(200, reply.status, reply.body);
		// The bill details sub report shows the bill's start date as "dd MMM yyyy".
		long from = TestData.number("SELECT BILLSTARTDATE FROM BillHistory WHERE BILLID = ?", bill);
		// Locale.US keeps the month abbreviation in English whatever the machine's default locale.
		String period = new SimpleDateFormat("dd MMM yyyy", Locale.US).format(new Date(from));
		assertTrue(reply.body.contains(period), reply.body);
	}

	@Test
	void reportPageWithoutDatesShowsTheCriteriaPageAgain() throws Exception {
		// With neither date, the handler sends the criteria page back with its message instead of
		// a report.
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/SummaryReportHandler.do", "administrator",
				"persistentAccountId", "0", "module", "show_report_page", "moduleID", "1");
		assertEquals(200, reply.status, reply.body);
		assertTrue(reply.body.contains("The from date and the to date are needed."), reply.body);
	}

	@Test
	void billSummaryDesignHasTaxColumnsAndSubReportsAndFills() throws Exception {
		// Acts as user 1 with the account map {"1": "0"}. addDetails later replaces that entry
		// with the contract's account, as the check after it shows.
		MDHThreadLocal.setUserId(1L);
		HashMap details = new HashMap();
		details.put("1", "0");
		MSPThreadLocal.set(details);

		// columns maps each Long id to its ColumnData, and cd keeps the ids 301 to 311 in order
		// for addFields and addDetails.
		HashMap columns = new HashMap();
		ArrayList cd = new ArrayList();
		SDResourceBundle bnd = new SDResourceBundle(Locale.ENGLISH);
		for (long id = 301; id <= 311; id++) {
			DataObject dob = DataAccessUtil.getInstance().get("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), id, 0));
			Row row = dob.getFirstRow("ReportColumnDetails");
			ColumnData c = new ColumnData();
			c.COLUMN_ID = String.valueOf(id);
			c.COLUMN_NAME = (String) row.get("COLUMN_NAME");
			// The stored display name is a bundle key, so it is translated to English here.
			c.DISPLAY_NAME = bnd.getString((String) row.get("DISPLAY_NAME"));
			c.DATA_TYPE = (String) row.get("DATA_TYPE");
			columns.put(id, c);
			cd.add(Long.valueOf(id));
		}
		BillSummaryReport report = new BillSummaryReport(4L, Locale.ENGLISH, columns, 1L);
		// addFields is private to SummaryReport, so it is called through reflection with the
		// ordered ids.
		Method addFields = SummaryReport.class.getDeclaredMethod("addFields", ArrayList.class);
		addFields.setAccessible(true);
		addFields.invoke(report, cd);

		File dir = Files.createTempDirectory("subreports").toFile();
		// Compiles each sub report into the temporary directory. The returned path has to name an
		// existing file.
		Method subReport = BillSummaryReport.class.getDeclaredMethod("getSubReportJasper", String.class, Long.class, String.class, String.class, ArrayList.class);
		subReport.setAccessible(true);
		Long[] subreportIds = { 411L, 412L, 413L };
		String[] jaspers = new String[subreportIds.length];
		for (int i = 0; i < subreportIds.length; i++) {
			// The last three arguments are null, null and an empty list.
			jaspers[i] = (String) subReport.invoke(report, dir.getPath(), subreportIds[i], null, null, new ArrayList());
			assertTrue(new File(jaspers[i]).isFile(), jaspers[i]);
		}
		set(report, "subreport_jaspers", jaspers);
		set(report, "subreportIds", subreportIds);

		HashMap map = new HashMap();
		map.put("contractId", String.valueOf(contract));
		// The same thirty-day window the page tests use, given as epoch milliseconds.
		map.put("fromdate", now - 30 * DAY);
		map.put("todate", now);
		report.addTitle("Bill", map);
		// addDetails makes <user.dir>/../reports/<userId>; keep it inside the temporary directory.
		String userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", new File(dir, "run").getPath());
		try {
			report.addDetails(cd, null, map);
		} finally {
			// Restored in finally so later tests keep the real working directory even if
			// addDetails throws.
			System.setProperty("user.dir", userDir);
		}
		// addDetails writes the contract id back into the map as a Long.
		assertEquals(Long.valueOf(contract), map.get("CONTRACTID"));
		assertEquals(String.valueOf(account), MSPThreadLocal.get().get("1"));

		// jd is a private field of SummaryReport, read through get.
		JasperDesign jd = (JasperDesign) get(report, "jd");
		assertNotNull(jd.getFieldsMap().get("Report VAT (12.5%)"));
		// A tax field is named from its name and its rate formatted as a double, so rate 5 becomes
		// "Report GST (5.0%)".
		assertNotNull(jd.getFieldsMap().get("Report GST (5.0%)"));
		HashMap params = new HashMap();
		for (Long id : subreportIds) {
			// Each sub report reads its data from a parameter named subdatasource_<id>.
			params.put("subdatasource_" + id, ReportUtil.getInstance().getCustomDataSource(401L, id, map));
		}
		// One detail row is enough for the fill. The account name in the output comes from the
		// title or the sub reports, not from this row.
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("Fixed monthly charges", 100.0);
		row.put("Service plan", "Report Gold");
		List<Map<String, ?>> rows = new ArrayList<Map<String, ?>>();
		rows.add(row);
		// Compiles and fills entirely in memory, then exports to XML so the output can be searched
		// as text.
		JasperPrint print = JasperFillManager.fillReport(JasperCompileManager.compileReport(jd), params, new JRMapCollectionDataSource(rows));
		String xml = JasperExportManager.exportReportToXml(print);
		assertTrue(xml.contains("Report Gold"), xml);
		assertTrue(xml.contains("Report Co"), xml);
		assertTrue(xml.contains("Report VAT (12.5%)"), xml);
	}

	@Test
	void catalogueQueriesAndAccountManagerRestrictions() throws Exception {
		MDHThreadLocal.setUserId(1L);
		MSPCustomReportUtil util = MSPCustomReportUtil.getInstance();
		assertEquals(Long.valueOf(4L), util.getModuleIdByName("sdp.reports.customReport.billingreports"));
		assertTrue(util.getAvailableModules(null).contains("sdp.header.assets"));
		assertTrue(util.getRejectFilesListBasedOnPermission().contains("sdp.folder.cihistoryreport"));
		// Both property keys are prefixed with user id 1, the user set just above.
		util.setUserReportProperties("1_accountId", String.valueOf(account));
		util.setUserReportProperties("1_siteId", "-1");
		// $Account becomes the account id and $LoggedInUser becomes the quoted login of user 1.
		assertEquals("SELECT * FROM x WHERE a IN (" + account + ") AND u = 'administrator'",
				util.parseReportQuery(1L, "SELECT * FROM x WHERE a IN ($Account) AND u = $LoggedInUser"));
	}

	private static void set(Object target, String name, Object value) throws Exception {
		// The field is looked up on SummaryReport whatever the target's class, so only fields
		// declared there can be set.
		Field field = SummaryReport.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	private static Object get(Object target, String name) throws Exception {
		// Like set, this reaches only fields declared on SummaryReport.
		Field field = SummaryReport.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}
}
