/*
 * Checks the side effects of adding a request through the v3 requests API as administrator, with
 * the web application started once for the class. A requester given only by name is found or made
 * in the request's account. The due-by time comes from the SLA of the template's service in that
 * account, or else from the contract's plan. A new-request mail goes out through the account's
 * mail server. Each test builds its own accounts, plans, contracts and SLAs under distinct names,
 * so the tests share only the running application and need no order.
 */
package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What a request add over the API does besides the record: the requester by name, the SLA (of its service template, else of
 * its contract), the new-request mail.
 */
class RequestAddHooksTest {

	@BeforeAll
	static void start() throws Exception {
		// Every test calls pages and the API of the application, so it must be running before the
		// first test.
		WebAppHarness.start();
	}

	/**
	 * Wraps the given JSON in a request object, posts it as administrator and returns the request
	 * part of the reply. The assertion uses the whole reply as its message, so a refused add shows
	 * the server's own messages.
	 */
	private static JSONObject request(String input) throws Exception {
		JSONObject reply = TestData.api("POST", "/api/v3/requests", "administrator", "{\"request\": " + input + "}");
		assertEquals(2000, reply.getJSONObject("response_status").getInt("status_code"), reply.toString());
		return reply.getJSONObject("request");
	}

	@Test
	void aNewRequesterNameUnderAnAccountMakesThatRequesterInTheAccount() throws Exception {
		// accountWithSite returns a pair: index 0 is the account id and index 1 is the id of its
		// site, and the tests use them in that order.
		long[] north = TestData.accountWithSite("ReqPage Name North");
		long[] south = TestData.accountWithSite("ReqPage Name South");
		long nina = request("{\"subject\": \"ReqPage Name printer\", \"account\": {\"id\": " + north[0] + "}, \"requester\": {\"name\": \"ReqPage Nina\"}}")
				.getJSONObject("requester").getLong("id");
		// The requester's details page is read as raw HTML, and its account is checked through the
		// value of the accountName input.
		String details = WebAppHarness.send("GET", "/MSPRequesterDef.do?mode=showDetails&id=" + nina, "administrator").body;
		assertTrue(details.contains("name=\"accountName\" value=\"ReqPage Name North\""), details);
		// the name is found again in that account, by its site too; another account gets its own requester
		assertEquals(nina, request("{\"subject\": \"ReqPage Name again\", \"site\": {\"id\": " + north[1] + "}, \"requester\": {\"name\": \"ReqPage Nina\"}}")
				.getJSONObject("requester").getLong("id"));
		// The same name under a different account must give a new requester id, which shows the
		// lookup by name is scoped to the account.
		long southNina = request("{\"subject\": \"ReqPage Name south\", \"account\": {\"id\": " + south[0] + "}, \"requester\": {\"name\": \"ReqPage Nina\"}}")
				.getJSONObject("requester").getLong("id");
		assertNotEquals(nina, southNina);
		assertTrue(WebAppHarness.send("GET", "/MSPRequesterDef.do?mode=showDetails&id=" + southNina, "administrator").body
				.contains("name=\"accountName\" value=\"ReqPage Name South\""));
	}

	@Test
	void aNewRequestUnderAContractGetsTheDueByTimeOfItsPlansSla() throws Exception {
		// An hourly plan with a contract of the account on it; the SLAs below are attached to the
		// plan, not to the contract.
		long[] at = TestData.accountWithSite("ReqPage Sla Co");
		long plan = TestData.plan("ReqPage Sla hours plan", "Charge Per Hour");
		long contract = TestData.contract("ReqPage Sla hours", at[0], plan);
		// the plan's SLAs, the first by order is taken
		JSONObject sla = TestData.api("POST", "/api/v3/slas", "administrator", "{\"sla\": {\"name\": \"ReqPage Sla gold\", \"order\": 1, \"due_by_hours\": 4,"
				+ " \"due_by_minutes\": 30, \"serviceplan\": {\"id\": " + plan + "}}}").getJSONObject("sla");
		// Bronze has order 2 and 3 days, unlike gold's 4 h 30 m, so picking the wrong SLA would
		// show in both the SLA id and the due-by time.
		TestData.api("POST", "/api/v3/slas", "administrator", "{\"sla\": {\"name\": \"ReqPage Sla bronze\", \"order\": 2, \"due_by_days\": 3, \"serviceplan\": {\"id\": " + plan + "}}}");

		JSONObject added = request("{\"subject\": \"ReqPage Sla router\", \"site\": {\"id\": " + at[1] + "}, \"accountcontract\": {\"id\": " + contract + "}}");
		assertEquals(sla.getLong("id"), added.getJSONObject("sla").getLong("id"));
		// The expected due-by time is built from the stored creation time, not from the clock, so
		// the check does not depend on when the row was saved.
		long created = TestData.number("SELECT CREATEDTIME FROM WorkOrder WHERE WORKORDERID = ?", added.getLong("id"));
		// Gold's due time in milliseconds: 4 × 3,600,000 + 30 × 60,000 = 16,200,000, added to the
		// creation time.
		assertEquals(created + 4 * 3_600_000L + 30 * 60_000L, added.getJSONObject("due_by_time").getLong("value"));
		// without the contract the plan's SLAs are not the request's
		JSONObject plain = request("{\"subject\": \"ReqPage Sla switch\", \"site\": {\"id\": " + at[1] + "}}");
		// Both fields must be JSON null. A request naming only the site, and no contract, takes no
		// SLA from the plan even though the account has a contract on it.
		assertTrue(plain.isNull("sla") && plain.isNull("due_by_time"), plain.toString());
	}

	@Test
	void aRequestOfAServiceTemplateTakesTheSlaOfItsServiceInItsAccountAndShowsItsDeliveryTime() throws Exception {
		long[] at = TestData.accountWithSite("ReqPageB Service Co");
		long plan = TestData.plan("ReqPageB Service plan", "Charge Per Hour");
		long contract = TestData.contract("ReqPageB Service hours", at[0], plan);
		// A plan SLA of 8 hours with no order; it is the fallback when the template has no SLA for
		// the request's account.
		TestData.add("slas", "sla", "{\"name\": \"ReqPageB plan sla\", \"due_by_hours\": 8, \"serviceplan\": {\"id\": " + plan + "}}");
		long laptop = TestData.add("request_templates", "request_template", "{\"name\": \"ReqPageB New laptop\", \"is_service_template\": true}");
		// A service SLA of 2 days 3 hours. It is tied to this account alone through the template's
		// account_slas entry on the next line.
		long fast = TestData.add("slas", "sla", "{\"name\": \"ReqPageB laptop sla\", \"is_service_sla\": true, \"due_by_days\": 2, \"due_by_hours\": 3}");
		TestData.add("request_templates/" + laptop + "/account_slas", "template_account_sla", "{\"account\": {\"id\": " + at[0] + "}, \"sla\": {\"id\": " + fast + "}}");

		JSONObject added = request("{\"subject\": \"ReqPageB laptop\", \"site\": {\"id\": " + at[1] + "}, \"accountcontract\": {\"id\": " + contract
				+ "}, \"template\": {\"id\": " + laptop + "}}");
		// The service SLA wins over the plan's SLA, even though the request also names the
		// contract.
		assertEquals(fast, added.getJSONObject("sla").getLong("id"));
		long created = TestData.number("SELECT CREATEDTIME FROM WorkOrder WHERE WORKORDERID = ?", added.getLong("id"));
		// 2 days and 3 hours are 2 × 24 + 3 = 51 hours, each 3,600,000 ms, added to the creation
		// time.
		assertEquals(created + 51 * 3_600_000L, added.getJSONObject("due_by_time").getLong("value"));
		String page = WebAppHarness.send("GET", "/WorkOrder.do?woID=" + added.getLong("id"), "administrator").body;
		// The request page renders the same SLA as a delivery time text in days, hours and
		// minutes.
		assertTrue(page.contains("deliveryTime = 2 days 3 hours 0 minutes"), page);
		// another account has no SLA of the service: its request takes its contract's
		long[] other = TestData.accountWithSite("ReqPageB Service Other");
		// A second account with its own contract on the same plan, but no account SLA on the
		// template, so it falls back to the plan's 8-hour SLA.
		JSONObject elsewhere = request("{\"subject\": \"ReqPageB laptop too\", \"site\": {\"id\": " + other[1] + "}, \"accountcontract\": {\"id\": "
				+ TestData.contract("ReqPageB Service other hours", other[0], plan) + "}, \"template\": {\"id\": " + laptop + "}}");
		assertEquals("ReqPageB plan sla", elsewhere.getJSONObject("sla").getString("name"));
	}

	@Test
	void addingARequestMailsTheAccountsNewRequestNoticeAndNotToABlockedRequester() throws Exception {
		// GreenMail listens for SMTP on a free port of the loopback address; the port is read back
		// after start.
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		smtp.start();
		try {
			long[] at = TestData.accountWithSite("ReqPage Mail Co");
			// The account's outgoing mail server points at that local port with the given sender,
			// which the received mail's From must match.
			TestData.mailServer(at[0], smtp.getSmtp().getPort(), "reqpagedesk@reqpagemail.test");
			long rita = TestData.requester(at[0], at[1], "ReqPage Mail Rita", "emailList", "reqpage.rita@reqpagemail.test");
			long bob = TestData.requester(at[0], at[1], "ReqPage Mail Bob", "emailList", "reqpage.bob@reqpagemail.test");
			// Bob is blocked through the requester search page's block button, with his id posted
			// as delUserList; Rita stays active.
			WebAppHarness.send("POST", "/MSPSearchUser.do?blockButton=block&persistentAccountId=" + at[0], "administrator", "delUserList", String.valueOf(bob));

			request("{\"subject\": \"ReqPage Mail printer\", \"site\": {\"id\": " + at[1] + "}, \"requester\": {\"id\": " + rita + "}}").getLong("id");
			request("{\"subject\": \"ReqPage Mail scanner\", \"site\": {\"id\": " + at[1] + "}, \"requester\": {\"id\": " + bob + "}}");

			// Waits up to ten seconds for at least one mail. The exact count checked next must be
			// one, so Bob's request sends nothing.
			assertTrue(smtp.waitForIncomingEmail(10_000, 1));
			MimeMessage[] mails = smtp.getReceivedMessages();
			assertEquals(1, mails.length);
			assertEquals("reqpage.rita@reqpagemail.test", ((InternetAddress) mails[0].getRecipients(Message.RecipientType.TO)[0]).getAddress());
			assertEquals("reqpagedesk@reqpagemail.test", ((InternetAddress) mails[0].getFrom()[0]).getAddress());
			assertTrue(mails[0].getSubject().contains("Your request has been received"), mails[0].getSubject());
		} finally {
			// Stopped in finally so a failed assertion does not leave the port bound for later
			// tests.
			smtp.stop();
		}
	}
}
