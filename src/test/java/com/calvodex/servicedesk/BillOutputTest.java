package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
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

	private static final long DAY = 86_400_000L;
	private static long account;

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		WebAppHarness.Reply added = WebAppHarness.send("POST", "/api/v3/accounts", "administrator",
				"input_data", "{\"account\":{\"name\":\"I14 Bill Co\"}}");
		account = new JSONObject(added.body).getJSONObject("account").getLong("id");
		WebAppHarness.Reply plan = WebAppHarness.send("POST", "/ServicePlan.do", "administrator", "addButton", "Add", "name", "I14 Plan",
				"planType", "Charge Per Hour", "billingMode", "1", "timePeriod", "Monthly", "fixedMonthlyUnits", "10",
				"fixedMonthlyCharges", "100", "fixedCost", "25");
		assertTrue(plan.body.contains("The service plan was saved."), plan.body);
	}

	/** Saves a contract of the account on the contract form, from today for six months; returns its id. */
	static long contract(String name, String... more) throws Exception {
		Object plan = WebAppHarness.value("SELECT SERVICEPLANID FROM ServicePlan WHERE SERVICEPLANNAME = 'I14 Plan'");
		List<String> form = new ArrayList<>(List.of("addButton", "Save", "itemID", "", "persistentAccountId", String.valueOf(account),
				"contractName", name, "servicePlanId", plan.toString(), "startDate", LocalDate.now().toString(),
				"expiryDate", LocalDate.now().plusMonths(6).toString(), "billingDate", "1", "currency", "USD", "discountRate", "0", "usageLimit", "80", "preExpiryDays", "7", "postExpiryDays", "1"));
		form.addAll(List.of(more));
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/AccountContract.do", "administrator", form.toArray(new String[0]));
		assertTrue(reply.body.contains("The contract was saved."), reply.body);
		return ((Number) WebAppHarness.value("SELECT CONTRACTID FROM AccountContract WHERE CONTRACTNAME = ?", name)).longValue();
	}

	static void terminate(long contractId) throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/AccountContract.do", "administrator", "mode", "terminateContract",
				"contractId", String.valueOf(contractId));
		assertTrue(reply.body.contains("The contract was terminated."), reply.body);
	}

	@Test
	void payBeforeDateIsTheBillDatePlusTheContractsDays() throws Exception {
		long contractId = contract("I14 Pay Ten", "payBeforeDays", "10");
		terminate(contractId);
		Object billId = WebAppHarness.value("SELECT BILLID FROM BillHistory WHERE CONTRACTID = ?", contractId);
		long billDate = new JSONObject(WebAppHarness.send("GET", "/api/v3/billhistories/" + billId, "administrator").body)
				.getJSONObject("billhistory").getJSONObject("bill_date").getLong("value");

		WebAppHarness.Reply bill = WebAppHarness.send("POST", "/SummaryReportHandler.do", "administrator", "persistentAccountId", "0",
				"module", "show_report_page", "moduleID", "4", "contractId", String.valueOf(contractId), "billId", billId.toString());
		SimpleDateFormat day = new SimpleDateFormat("dd MMM yyyy", Locale.US);
		assertTrue(bill.body.contains(day.format(new Date(billDate + 10 * DAY))), bill.body);
	}

	/** The attachment of the one bill mailed to the address: its file name, then its first bytes as hex. */
	private static String[] billFile(MimeMessage[] mails, String address) throws Exception {
		List<String[]> files = new ArrayList<>();
		for (MimeMessage mail : mails) {
			if (mail.getAllRecipients()[0].toString().equals(address)) {
				BodyPart part = ((Multipart) mail.getContent()).getBodyPart(1);
				try (InputStream in = part.getInputStream()) {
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
		assertTrue(page.body.contains("<option value=\"PDF\"><option value=\"XLS\">"), page.body);
		long pdf = contract("I14 Pdf Bill", "billingReportType", "PDF", "billingEmail", "i14-pdf@bill.test");
		long xls = contract("I14 Xls Bill", "billingReportType", "XLS", "billingEmail", "i14-xls@bill.test");

		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		smtp.start();
		// The outgoing mail server setting (no page sets it): this server only, while the bills go out.
		List<Object> enabled = new ArrayList<>();
		for (Object id = WebAppHarness.value("SELECT MIN(SERVERID) FROM OutgoingMailServer WHERE ISENABLED"); id != null;
				id = WebAppHarness.value("SELECT MIN(SERVERID) FROM OutgoingMailServer WHERE ISENABLED")) {
			enabled.add(id);
			WebAppHarness.sql("UPDATE OutgoingMailServer SET ISENABLED = FALSE WHERE SERVERID = ?", id);
		}
		WebAppHarness.sql("INSERT INTO MailPortDetails (PORT, EMAILTYPE, AUTHTYPEID) VALUES (?, 'smtp', 1)", smtp.getSmtp().getPort());
		Object port = WebAppHarness.value("SELECT MAX(PORTID) FROM MailPortDetails WHERE PORT = ?", smtp.getSmtp().getPort());
		WebAppHarness.sql("INSERT INTO OutgoingMailServer (HOSTNAME, PORTID) VALUES ('127.0.0.1', ?)", port);
		Object server = WebAppHarness.value("SELECT SERVERID FROM OutgoingMailServer WHERE PORTID = ?", port);
		WebAppHarness.sql("INSERT INTO OutgoingMailAliases (SERVERID, FROMEMAILID) VALUES (?, 'i14-desk@bill.test')", server);
		try {
			terminate(pdf);
			terminate(xls);
		} finally {
			WebAppHarness.sql("DELETE FROM OutgoingMailServer WHERE SERVERID = ?", server);
			for (Object id : enabled) {
				WebAppHarness.sql("UPDATE OutgoingMailServer SET ISENABLED = TRUE WHERE SERVERID = ?", id);
			}
		}
		MimeMessage[] mails = smtp.getReceivedMessages();
		smtp.stop();
		String[] pdfFile = billFile(mails, "i14-pdf@bill.test");
		assertTrue(pdfFile[0].endsWith(".pdf") && pdfFile[1].equals("25504446"), String.join(" ", pdfFile));
		String[] xlsFile = billFile(mails, "i14-xls@bill.test");
		assertTrue(xlsFile[0].endsWith(".xls") && xlsFile[1].equals("D0CF11E0"), String.join(" ", xlsFile));
	}
}
