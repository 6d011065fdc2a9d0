package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mspdesk.task.AccountContractNotificationTask;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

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
 * through the outgoing mail server of the settings rows to a real SMTP server (GreenMail) on
 * loopback: the pre- and post-expiry notices and the bill.
 */
class ContractMailTest {

	private static final long DAY = 86_400_000L;
	private static GreenMail smtp;
	private static long now;

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		smtp.start();
		int port = smtp.getSmtp().getPort();
		WebAppHarness.sql("INSERT INTO MailPortDetails (PORTID, PORT, EMAILTYPE, AUTHTYPEID, TLSENABLED) VALUES (740, ?, 'smtp', 1, FALSE)", port);
		WebAppHarness.sql("INSERT INTO OutgoingMailServer (SERVERID, HOSTNAME, PORTID, ISENABLED) VALUES (741, '127.0.0.1', 740, TRUE)");
		WebAppHarness.sql("INSERT INTO OutgoingMailAliases (SERVERID, FROMEMAILID, SENDERNAME) VALUES (741, 'desk@msp.test', 'MSP Desk')");

		now = System.currentTimeMillis();
		WebAppHarness.sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (720, 'Mail Co')");
		WebAppHarness.sql("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (720, 'Mail Co')");
		WebAppHarness.sql("INSERT INTO PortalAccounts (ID, ACCOUNTID, STATUSID, HELPDESKID) VALUES (720, 720, 1, 1)");
		WebAppHarness.sql("INSERT INTO ServicePlan (SERVICEPLANID, SERVICEPLANNAME, PLANTYPE, TIMEPERIOD) VALUES (720, 'Mail Plan', 'Charge Per Hour', 'ContractLength')");
		// A technician with an e-mail address, to be named as a recipient.
		WebAppHarness.sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (721, 'Mail Tech')");
		WebAppHarness.sql("INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (721, 'tech@msp.test')");
		WebAppHarness.sql("INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (721, 721)");
	}

	@AfterAll
	static void stop() {
		if (smtp != null) {
			smtp.stop();
		}
	}

	/** A notification row with the given recipients; returns its id. */
	private static long notification(long id, String type, long notifyDate, Long userId, String email) throws Exception {
		WebAppHarness.sql("INSERT INTO AccContNotification (CONTRACTNOTIFICATIONID, NOTIFYTYPE, NOTIFYDATE, NOTIFYDAYS, ISNOTIFIED) VALUES (?, ?, ?, 5, FALSE)",
				id, type, notifyDate);
		if (userId != null) {
			WebAppHarness.sql("INSERT INTO AccountContractNotificationUsers (CONTRACTNOTIFICATIONID, USERID) VALUES (?, ?)", id, userId);
		}
		if (email != null) {
			WebAppHarness.sql("INSERT INTO AccountContractNotificationEmails (CONTRACTNOTIFICATIONID, EMAILADDRESS) VALUES (?, ?)", id, email);
		}
		return id;
	}

	private static void contract(long id, String name, long start, long expiry, boolean active, String notifyColumn, long notifyId) throws Exception {
		WebAppHarness.sql("INSERT INTO AccountContract (CONTRACTID, ACCOUNTID, SERVICEPLANID, CONTRACTNAME, STARTDATE, EXPIRYDATE, CLOSEDDATE, DISCOUNTRATE,"
				+ " ISACTIVECONTRACT, " + notifyColumn + ") VALUES (?, 720, 720, ?, ?, ?, ?, 0.0, ?, ?)", id, name, start, expiry, expiry, active, notifyId);
	}

	/** The mails sent to the address (one per message, though the server keeps a copy per recipient). */
	/** Gives the contract all four notification rows, as the contract form makes them (the ones not yet there undated). */
	private static void allNotifications(long contractId, long pre, long post, long usage, long bill) throws Exception {
		String[] types = { "preExpiry", "postExpiry", "usageNotify", "billExpiry" };
		long[] ids = { pre, post, usage, bill };
		for (int i = 0; i < ids.length; i++) {
			if (WebAppHarness.value("SELECT CONTRACTNOTIFICATIONID FROM AccContNotification WHERE CONTRACTNOTIFICATIONID = ?", ids[i]) == null) {
				WebAppHarness.sql("INSERT INTO AccContNotification (CONTRACTNOTIFICATIONID, NOTIFYTYPE, ISNOTIFIED) VALUES (?, ?, FALSE)", ids[i], types[i]);
			}
		}
		WebAppHarness.sql("UPDATE AccountContract SET PRENOTIFICATIONID = ?, POSTNOTIFICATIONID = ?, USAGENOTIFICATIONID = ?, BILLINGNOTIFICATIONID = ?"
				+ " WHERE CONTRACTID = ?", pre, post, usage, bill, contractId);
	}

	private static List<MimeMessage> mailsTo(String address) throws Exception {
		List<MimeMessage> mails = new ArrayList<>();
		Set<String> ids = new HashSet<>();
		for (MimeMessage mail : smtp.getReceivedMessages()) {
			for (javax.mail.Address to : mail.getRecipients(Message.RecipientType.TO)) {
				if (((InternetAddress) to).getAddress().equalsIgnoreCase(address) && ids.add(mail.getMessageID())) {
					mails.add(mail);
				}
			}
		}
		return mails;
	}

	private static Object notified(long id) throws Exception {
		return WebAppHarness.value("SELECT ISNOTIFIED FROM AccContNotification WHERE CONTRACTNOTIFICATIONID = ?", id);
	}

	@Test
	void dueExpiryNoticesAreMailedOnceAndMarked() throws Exception {
		notification(722, "preExpiry", now - DAY, 721L, "owner@mailco.test");
		contract(723, "Expiring Soon", now - 30 * DAY, now + 4 * DAY, true, "PRENOTIFICATIONID", 722);
		notification(724, "postExpiry", now - DAY, null, "post@mailco.test");
		contract(725, "Ended", now - 60 * DAY, now - 2 * DAY, false, "POSTNOTIFICATIONID", 724);
		// Not yet due: its notice date is still ahead.
		notification(726, "preExpiry", now + 3 * DAY, null, "later@mailco.test");
		contract(727, "Far Off", now - 30 * DAY, now + 8 * DAY, true, "PRENOTIFICATIONID", 726);

		new AccountContractNotificationTask().executeTask(null, null);

		List<MimeMessage> pre = mailsTo("owner@mailco.test");
		assertEquals(1, pre.size());
		assertTrue(pre.get(0).getSubject().contains("Expiring Soon"), pre.get(0).getSubject());
		assertTrue(pre.get(0).getSubject().contains("Mail Co"), pre.get(0).getSubject());
		assertTrue(pre.get(0).getSubject().contains("expires"), pre.get(0).getSubject());
		assertTrue(GreenMailUtil.getBody(pre.get(0)).contains("Mail Plan"));
		assertEquals("desk@msp.test", ((InternetAddress) pre.get(0).getFrom()[0]).getAddress());
		// The technician named on the notice gets the same mail.
		assertEquals(1, mailsTo("tech@msp.test").size());
		assertEquals(Boolean.TRUE, notified(722));

		List<MimeMessage> post = mailsTo("post@mailco.test");
		assertEquals(1, post.size());
		assertTrue(post.get(0).getSubject().contains("expired"), post.get(0).getSubject());
		assertEquals(Boolean.TRUE, notified(724));

		assertEquals(0, mailsTo("later@mailco.test").size());
		assertEquals(Boolean.FALSE, notified(726));

		// A second run sends nothing again.
		new AccountContractNotificationTask().executeTask(null, null);
		assertEquals(1, mailsTo("owner@mailco.test").size());
		assertEquals(1, mailsTo("post@mailco.test").size());
	}

	@Test
	void terminatedContractIsBilledAndTheBillMailed() throws Exception {
		notification(730, "billExpiry", now - DAY, null, "bills@mailco.test");
		contract(731, "Billed Out", now - 20 * DAY, now + 40 * DAY, true, "BILLINGNOTIFICATIONID", 730);
		allNotifications(731, 732, 733, 734, 730);

		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/AccountContract.do", "administrator", "mode", "terminateContract", "contractId", "731");

		assertTrue(reply.body.contains("The contract was terminated."), reply.body);
		assertEquals(Boolean.FALSE, WebAppHarness.value("SELECT ISACTIVECONTRACT FROM AccountContract WHERE CONTRACTID = 731"));
		List<MimeMessage> bills = mailsTo("bills@mailco.test");
		assertEquals(1, bills.size());
		assertTrue(bills.get(0).getSubject().contains("Mail Co"), bills.get(0).getSubject());
		assertTrue(bills.get(0).getSubject().contains("Billed Out"), bills.get(0).getSubject());
		assertEquals(1L, ((Number) WebAppHarness.value("SELECT COUNT(*) FROM BillHistory WHERE CONTRACTID = 731")).longValue());
	}

	@Test
	void withNoEnabledServerTheTerminationGoesOn() throws Exception {
		notification(735, "preExpiry", now - DAY, null, "nobody@mailco.test");
		notification(737, "billExpiry", now - DAY, null, "nobill@mailco.test");
		contract(738, "Quiet", now - 20 * DAY, now + 4 * DAY, true, "PRENOTIFICATIONID", 735);
		allNotifications(738, 735, 736, 739, 737);
		WebAppHarness.sql("UPDATE OutgoingMailServer SET ISENABLED = FALSE WHERE SERVERID = 741");
		WebAppHarness.Reply reply;
		try {
			reply = WebAppHarness.send("POST", "/AccountContract.do", "administrator", "mode", "terminateContract", "contractId", "738");
		} finally {
			WebAppHarness.sql("UPDATE OutgoingMailServer SET ISENABLED = TRUE WHERE SERVERID = 741");
		}
		assertTrue(reply.body.contains("The contract was terminated."), reply.body);
		assertEquals(0, mailsTo("nobody@mailco.test").size());
		assertEquals(0, mailsTo("nobill@mailco.test").size());
		// The notice counts as handled: the code marks it whether or not a mail went out.
		assertEquals(Boolean.TRUE, notified(735));
		// The bill is still made and kept.
		assertEquals(1L, ((Number) WebAppHarness.value("SELECT COUNT(*) FROM BillHistory WHERE CONTRACTID = 738")).longValue());
	}
}
