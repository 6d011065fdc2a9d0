/*
 * Checks bills made when a contract is terminated: the pay-before date on the summary report, the
 * costs stored for worklogs and shown on the bill, the split of a differential-rate worklog, and
 * the report file mailed to the contract's billing address. start() makes one account and one
 * hourly plan that the tests share. Each test makes its own contracts, terminates them through
 * TestData.terminate and reads the bill id from BillHistory. It then opens the bill through
 * /SummaryReportHandler.do with the contract and bill ids. The mail test points the account's mail
 * settings at a local GreenMail SMTP server and inspects the attachments it receives.
 */
package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What a bill shows and how it is sent: its pay-before date and its report type. */
class BillOutputTest {

	/**
	 * Milliseconds in 24 hours, used to add whole days to a bill date held in epoch milliseconds.
	 */
	private static final long DAY = 86_400_000L;
	private static long account;
	private static long plan;

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		account = TestData.account("Billing Bill Co");
		plan = TestData.plan("Billing Plan", "Charge Per Hour", "fixedMonthlyUnits", "10");
	}

	@Test
	void payBeforeDateIsTheBillDatePlusTheContractsDays() throws Exception {
		long contractId = TestData.contract("Billing Pay Ten", account, plan, "payBeforeDays", "10");
		// The bill is read from BillHistory only after terminate, which the test relies on to
		// create it.
		TestData.terminate(contractId);
		Object billId = WebAppHarness.value("SELECT BILLID FROM BillHistory WHERE CONTRACTID = ?", contractId);
		// The bill date is taken from the API's bill_date.value in epoch milliseconds, so the
		// expected date starts from the very value the server stored.
		long billDate = new JSONObject(WebAppHarness.send("GET", "/api/v3/billhistories/" + billId, "administrator").body)
				.getJSONObject("billhistory").getJSONObject("bill_date").getLong("value");

		WebAppHarness.Reply bill = WebAppHarness.send("POST", "/SummaryReportHandler.do", "administrator", "persistentAccountId", "0",
				"module", "show_report_page", "moduleID", "4", "contractId", String.valueOf(contractId), "billId", billId.toString());
		SimpleDateFormat day = new SimpleDateFormat("dd MMM yyyy", Locale.US);
		// Expects the bill date plus 10 days as a two-digit day, short English month and
		// four-digit year; e.g. a bill dated on day 5 of a month must show day 15 of it.
		assertTrue(bill.body.contains(day.format(new Date(billDate + 10 * DAY))), bill.body);
	}

	private static long worklog(long request, String worklog) throws Exception {
		// Returns the new worklog's id, which the tests then use as REQUESTCHARGEID in
		// WorkLogCharges.
		return TestData.add("requests/" + request + "/worklogs", "worklog", worklog);
	}

	@Test
	void worklogsStoreTheCostOfTheirBillRuleAndTheBillShowsIt() throws Exception {
		long site = TestData.site(account, "Worklog Bill Site");
		// A rule charging 55 an hour; the test expects it to price the worklog owned by user 1 but
		// not the technician's.
		long rule = TestData.billRule("Worklog Admin rule", "fixedCostPerHour", "55", "criteria", "9", "value", "1");
		// The plan's own rate is 20 an hour, with the rule attached at 55.
		long flat = TestData.plan("Worklog Flat", "Charge Per Hour", "fixedCost", "20", "billRule", String.valueOf(rule), "operationalHourCostBR", "55");
		long contract = TestData.contract("Worklog Flat Hours", account, flat);
		long request = TestData.request("Worklog Printer", site, contract);
		TestData.technician("Worklog Tech", "SDAdmin");
		// 5,400,000 ms is 1.5 h, so the rule's rate gives 1.5 × 55 = 82.5.
		long byRule = worklog(request, "{\"owner\": {\"id\": 1}, \"time_spent\": 5400000}");
		// 7,200,000 ms is 2 h at the plan's 20, giving 40.0; the owner's id is looked up by the
		// technician's first name.
		long byPlan = worklog(request, "{\"owner\": {\"id\": " + TestData.number("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = 'Worklog Tech'") + "}, \"time_spent\": 7200000}");
		assertEquals(82.5, WebAppHarness.value("SELECT WORKLOGCOST FROM WorkLogCharges WHERE REQUESTCHARGEID = ?", byRule));
		assertEquals(40.0, WebAppHarness.value("SELECT WORKLOGCOST FROM WorkLogCharges WHERE REQUESTCHARGEID = ?", byPlan));
		// The request is closed before the contract ends, and the bill must then show 82.5 + 40.0
		// = 122.5.
		TestData.api("PUT", "/api/v3/requests/" + request, "administrator", "{\"request\": {\"status\": {\"name\": \"Closed\"}}}");
		TestData.terminate(contract);
		WebAppHarness.Reply bill = WebAppHarness.send("POST", "/SummaryReportHandler.do", "administrator", "persistentAccountId", "0", "module", "show_report_page",
				"moduleID", "4", "contractId", String.valueOf(contract), "billId", WebAppHarness.value("SELECT BILLID FROM BillHistory WHERE CONTRACTID = ?", contract).toString());
		assertTrue(bill.body.contains("122.5"), bill.body);

		// Differential rates: Friday 08:00 to Saturday 10:00 is 9 h operational, 7 h after hours, 10 h weekend.
		long diff = TestData.plan("Worklog Diff", "Charge Per Hour", "fixedMonthlyUnits", "100", "diffrentialPricing", "true", "operationalHourCost", "60",
				"nonOperationalHourCost", "90", "weekendHourCost", "120", "holidayHourCost", "150");
		// billUnclosed is set and this request is never closed, yet its worklog charge is stored
		// as soon as the worklog is added.
		long diffContract = TestData.contract("Worklog Diff Hours", account, diff, "billUnclosed", "true");
		// The start time is built in the system zone, so the boundaries in the comment above fall
		// the same way wherever the test runs.
		long from = LocalDateTime.of(2021, 1, 15, 8, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		// 93,600,000 ms is 26 h; the end time is from plus that span, and non-operational hours
		// are included.
		long split = worklog(TestData.request("Worklog Scanner", site, diffContract), "{\"owner\": {\"id\": 1}, \"time_spent\": 93600000, \"include_nonoperational_hours\": true,"
				+ " \"start_time\": {\"value\": \"" + from + "\"}, \"end_time\": {\"value\": \"" + (from + 93600000L) + "\"}}");
		// Expected hours in ms are 9 h, 7 h, 10 h and 0 holiday; costs are 9 × 60 = 540, 7 × 90 =
		// 630, 10 × 120 = 1200 and 0 holiday; the worklog total is 540 + 630 + 1200 = 2370.
		assertEquals("TRUE 32400000 25200000 36000000 0 540.0 630.0 1200.0 0.0 2370.0", WebAppHarness.value("SELECT CONCAT_WS(' ', d.OPERATIONALENABLE,"
				+ " d.OPERATIONALHOURS, d.NONOPERATIONALHOURS, d.WEEKENDHOURS, d.HOLIDAYHOURS, d.OPERATIONALHOURCOST, d.NONOPERATIONALHOURCOST, d.WEEKENDHOURCOST,"
				+ " d.HOLIDAYHOURCOST, w.WORKLOGCOST) FROM DiffRequestCharges d JOIN WorkLogCharges w ON w.REQUESTCHARGEID = d.REQUESTCHARGEID WHERE d.REQUESTCHARGEID = ?", split));
		// Only the 9 operational hours, 32,400,000 ms, count as consumed units of the bill cycle.
		assertEquals(32400000L, TestData.number("SELECT OPERATIONALCONSUMEDUNITS FROM BillCycle WHERE CONTRACTID = ?", diffContract));
	}

	/** The attachment of the one bill mailed to the address: its file name, then its first bytes as hex. */
	private static String[] billFile(MimeMessage[] mails, String address) throws Exception {
		// Every matching mail is collected, so the assertion below proves exactly one was sent to
		// the address.
		List<String[]> files = new ArrayList<>();
		for (MimeMessage mail : mails) {
			// Matches on the first recipient only; mails to other contracts' addresses are
			// skipped.
			if (mail.getAllRecipients()[0].toString().equals(address)) {
				// Part 1 of the multipart is taken as the attachment; its file name and four
				// leading bytes are kept.
				BodyPart part = ((Multipart) mail.getContent()).getBodyPart(1);
				try (InputStream in = part.getInputStream()) {
					// Each read gives one byte, 0 to 255, printed as two hex digits; an attachment
					// shorter than four bytes yields -1, which prints as FFFFFFFF.
					files.add(new String[] { part.getFileName(), String.format("%02X%02X%02X%02X", in.read(), in.read(), in.read(), in.read()) });
				}
			}
		}
		assertEquals(1, files.size());
		return files.get(0);
	}

	@Test
	void contractsSavedWithPdfAndXlsMailAPdfAndAnXlsFile() throws Exception {
		WebAppHarness.Reply page = WebAppHarness.send("GET", "/AccountContract.do?mode=addNew&persistentAccountId=" + account, "administrator");
		// The contract add page must offer both PDF and XLS report types.
		assertTrue(page.body.contains("<option value=\"PDF\"><option value=\"XLS\">"), page.body);
		long pdf = TestData.contract("Billing Pdf Bill", account, plan, "billingReportType", "PDF", "billingEmail", "billing-pdf@bill.test");
		long xls = TestData.contract("Billing Xls Bill", account, plan, "billingReportType", "XLS", "billingEmail", "billing-xls@bill.test");

		// Port 0 with dynamicPort lets GreenMail pick a free loopback port, which is read back
		// below for the mail settings.
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		smtp.start();
		// The account's outgoing mail server, set on the mail server page.
		TestData.mailServer(account, smtp.getSmtp().getPort(), "billing-desk@bill.test");
		// Terminated only after the mail server is set, since the bills are mailed as the
		// contracts end and would otherwise not reach GreenMail.
		TestData.terminate(pdf);
		TestData.terminate(xls);
		// The messages are taken before stop(), and the array is checked afterwards.
		MimeMessage[] mails = smtp.getReceivedMessages();
		smtp.stop();
		String[] pdfFile = billFile(mails, "billing-pdf@bill.test");
		// Each file must have the right extension and the fixed four-byte signature expected for
		// its format.
		assertTrue(pdfFile[0].endsWith(".pdf") && pdfFile[1].equals("25504446"), String.join(" ", pdfFile));
		String[] xlsFile = billFile(mails, "billing-xls@bill.test");
		assertTrue(xlsFile[0].endsWith(".xls") && xlsFile[1].equals("D0CF11E0"), String.join(" ", xlsFile));
	}
}
