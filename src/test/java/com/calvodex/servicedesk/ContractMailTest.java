/*
 * Checks that the contract notification task mails expiry notices and bills through a GreenMail
 * SMTP server on loopback. start() brings up the web application first, then GreenMail, and only
 * then registers GreenMail's real port as the outgoing mail server, before any contract or task
 * run exists. Each test creates its own contracts, runs AccountContractNotificationTask or a
 * termination, then reads received mail per recipient through mailsTo and the notice flags through
 * notified. The SMTP server and its received messages are shared by every test, so each test uses
 * recipient addresses of its own and counts only those.
 */
package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mspdesk.task.AccountContractNotificationTask;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The mails of the contract task (the daily run, and the run a contract termination starts), sent
 * through the default outgoing mail server set on the mail server page to a real SMTP server
 * (GreenMail) on loopback: the pre- and post-expiry notices and the bill.
 */
class ContractMailTest {

	/**
	 * Keeps every message received since start(), across all tests; nothing clears it between
	 * tests.
	 */
	private static GreenMail smtp;
	private static long account;
	private static long plan;
	private static long technician;

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		// Port 0 with dynamicPort lets GreenMail take a free port, so the port must be read back
		// after start() rather than assumed.
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		smtp.start();
		// The from address set here is the one asserted on the pre-expiry mail and the one the
		// last test uses to find the server row.
		TestData.mailServer(0, smtp.getSmtp().getPort(), "desk@cmail.test");
		account = TestData.account("CMail Co");
		plan = TestData.plan("CMail Plan", "Charge Per Hour", "timePeriod", "ContractLength");
		// A technician with an e-mail address, to be named as a recipient.
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/TechnicianDef.do", "administrator", "userName", "CMail Tech", "loginName", "cmail.tech",
				"emailList", "tech@cmail.test", "roles", "", "addButton", "Add");
		// The reply body is the failure message, so a refused save shows the page that refused it.
		assertTrue(reply.body.contains("The technician has been saved."), reply.body);
		// The user id is later passed as preExpiryTechniciansList so that this technician's
		// address receives the pre-expiry notice.
		technician = TestData.number("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = 'CMail Tech'");
	}

	@AfterAll
	static void stop() {
		// smtp stays null if start() failed before GreenMail was built, and stopping is skipped
		// then.
		if (smtp != null) {
			smtp.stop();
		}
	}

	/** A contract of the account from the start to the expiry day (days from today) saved on the contract page; more fields override. */
	private static long contract(String name, int start, int expiry, String... more) throws Exception {
		// Offsets are days from today, so contract("X", -30, 4) starts 30 days ago and expires in
		// 4; the extra pairs are appended after these two.
		List<String> fields = new ArrayList<>(List.of("startDate", LocalDate.now().plusDays(start).toString(), "expiryDate", LocalDate.now().plusDays(expiry).toString()));
		fields.addAll(List.of(more));
		return TestData.contract(name, account, plan, fields.toArray(new String[0]));
	}

	/** The contract's notice of the kind (PRENOTIFICATIONID, ...). */
	private static long notice(long contract, String column) throws Exception {
		// The column name is put into the query text and only the contract id is bound, so callers
		// pass only a notice column of AccountContract.
		return TestData.number("SELECT " + column + " FROM AccountContract WHERE CONTRACTID = ?", contract);
	}

	/** The mails sent to the address (one per message, though the server keeps a copy per recipient). */
	private static List<MimeMessage> mailsTo(String address) throws Exception {
		List<MimeMessage> mails = new ArrayList<>();
		// Message-IDs already taken, so a message is listed once even when GreenMail holds one
		// copy per recipient or the address repeats in TO.
		Set<String> ids = new HashSet<>();
		for (MimeMessage mail : smtp.getReceivedMessages()) {
			for (javax.mail.Address to : mail.getRecipients(Message.RecipientType.TO)) {
				// ids.add runs only after the address matches, so a copy seen first under another
				// recipient does not use up the message's id.
				if (((InternetAddress) to).getAddress().equalsIgnoreCase(address) && ids.add(mail.getMessageID())) {
					mails.add(mail);
				}
			}
		}
		return mails;
	}

	private static Object notified(long id) throws Exception {
		// Read as Boolean by the callers, which compare it with Boolean.TRUE and Boolean.FALSE.
		return WebAppHarness.value("SELECT ISNOTIFIED FROM AccContNotification WHERE CONTRACTNOTIFICATIONID = ?", id);
	}

	@Test
	void dueExpiryNoticesAreMailedOnceAndMarked() throws Exception {
		// The notice falls 4 - 5 = 1 day before today, so it is due; for "Ended" the expiry was 2
		// days ago with 1 day to wait, so its post-expiry notice is also due.
		long soon = contract("CMail Expiring Soon", -30, 4, "preExpiryDays", "5", "preExpiryEmail", "owner@cmail.test", "preExpiryTechniciansList", String.valueOf(technician));
		long ended = contract("CMail Ended", -60, -2, "postExpiryDays", "1", "postExpiryEmail", "post@cmail.test");
		// Not yet due: its notice date is still ahead.
		long farOff = contract("CMail Far Off", -30, 8, "preExpiryDays", "5", "preExpiryEmail", "later@cmail.test");

		// Assertions follow at once, so the test relies on the mails being delivered by the time
		// the call returns.
		new AccountContractNotificationTask().executeTask(null, null);

		List<MimeMessage> pre = mailsTo("owner@cmail.test");
		assertEquals(1, pre.size());
		assertTrue(pre.get(0).getSubject().contains("CMail Expiring Soon"), pre.get(0).getSubject());
		assertTrue(pre.get(0).getSubject().contains("CMail Co"), pre.get(0).getSubject());
		assertTrue(pre.get(0).getSubject().contains("expires"), pre.get(0).getSubject());
		assertTrue(GreenMailUtil.getBody(pre.get(0)).contains("CMail Plan"));
		// The sender is the address set for the outgoing server in start().
		assertEquals("desk@cmail.test", ((InternetAddress) pre.get(0).getFrom()[0]).getAddress());
		// The technician named on the notice gets the same mail.
		assertEquals(1, mailsTo("tech@cmail.test").size());
		assertEquals(Boolean.TRUE, notified(notice(soon, "PRENOTIFICATIONID")));

		List<MimeMessage> post = mailsTo("post@cmail.test");
		assertEquals(1, post.size());
		assertTrue(post.get(0).getSubject().contains("expired"), post.get(0).getSubject());
		assertEquals(Boolean.TRUE, notified(notice(ended, "POSTNOTIFICATIONID")));

		assertEquals(0, mailsTo("later@cmail.test").size());
		// FALSE rather than null shows the far-off notice row exists but is left unmarked: its
		// date is 8 - 5 = 3 days ahead.
		assertEquals(Boolean.FALSE, notified(notice(farOff, "PRENOTIFICATIONID")));

		// A second run sends nothing again.
		new AccountContractNotificationTask().executeTask(null, null);
		// Still one mail each, because the first run marked both notices and a marked notice is
		// not sent again.
		assertEquals(1, mailsTo("owner@cmail.test").size());
		assertEquals(1, mailsTo("post@cmail.test").size());
	}

	@Test
	void terminatedContractIsBilledAndTheBillMailed() throws Exception {
		// Expiry is 40 days away and no expiry notice is set, so the only mail expected for this
		// contract is the bill.
		long contract = contract("CMail Billed Out", -20, 40, "billingEmail", "bills@cmail.test");

		TestData.terminate(contract);

		// Termination makes the contract inactive before the bill checks below.
		assertEquals(Boolean.FALSE, WebAppHarness.value("SELECT ISACTIVECONTRACT FROM AccountContract WHERE CONTRACTID = ?", contract));
		List<MimeMessage> bills = mailsTo("bills@cmail.test");
		assertEquals(1, bills.size());
		assertTrue(bills.get(0).getSubject().contains("CMail Co"), bills.get(0).getSubject());
		assertTrue(bills.get(0).getSubject().contains("CMail Billed Out"), bills.get(0).getSubject());
		// Exactly one bill row, so termination bills once.
		assertEquals(1L, TestData.number("SELECT COUNT(*) FROM BillHistory WHERE CONTRACTID = ?", contract));
	}

	@Test
	void withNoEnabledServerTheTerminationGoesOn() throws Exception {
		// The notice date is 4 - 5 = 1 day ago, so it would be mailed if a server were enabled.
		long contract = contract("CMail Quiet", -20, 4, "preExpiryDays", "5", "preExpiryEmail", "nobody@cmail.test", "billingEmail", "nobill@cmail.test");
		// The server row is found through the from address registered in start().
		Object server = WebAppHarness.value("SELECT SERVERID FROM OutgoingMailAliases WHERE FROMEMAILID = 'desk@cmail.test'");
		// no entry turns an outgoing mail server off: the mail server page saves enabled ones only
		WebAppHarness.sql("UPDATE OutgoingMailServer SET ISENABLED = FALSE WHERE SERVERID = ?", server);
		// The finally block turns the server back on even when termination throws, so later tests
		// still send mail.
		try {
			TestData.terminate(contract);
		} finally {
			WebAppHarness.sql("UPDATE OutgoingMailServer SET ISENABLED = TRUE WHERE SERVERID = ?", server);
		}
		// Nothing reached either address while the server was disabled.
		assertEquals(0, mailsTo("nobody@cmail.test").size());
		assertEquals(0, mailsTo("nobill@cmail.test").size());
		// The notice counts as handled: the code marks it whether or not a mail went out.
		assertEquals(Boolean.TRUE, notified(notice(contract, "PRENOTIFICATIONID")));
		// The bill is still made and kept.
		assertEquals(1L, TestData.number("SELECT COUNT(*) FROM BillHistory WHERE CONTRACTID = ?", contract));
	}
}
