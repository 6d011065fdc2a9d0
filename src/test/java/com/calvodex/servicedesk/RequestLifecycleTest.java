/*
 * Follows one request at a time through its life over the v3 API. Each test builds its own
 * account, plan and contract through the program's pages and API. It checks the first status, how
 * a worklog is priced and counted against the contract, and what close, reopen, trash, restore and
 * merge do to the contract's consumed units. Units are read from the contract's BillCycle row: on
 * an hourly plan they are milliseconds of worklog time, so one worklog of HOUR shows as 3,600,000,
 * while on a per-incident plan a closed request counts 1. Usage mail is caught by a local
 * GreenMail SMTP server set as the account's mail server.
 */
package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A request's life over the API, on accounts, sites, plans, bill rules and contracts made through the
 * program's pages and API: its state, worklog billing, close and reopen, trash and restore, merge.
 */
class RequestLifecycleTest {

	/**
	 * One hour in milliseconds, the unit of worklog time_spent and of hourly consumption.
	 */
	private static final long HOUR = 3_600_000L;
	/**
	 * The BILLINGSTATUS value a new worklog's WorklogToContract row is expected to hold.
	 */
	private static final long MSP_NOT_BILLED = 1L;

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
	}

	/** An account added through the API with a site added on the site page: {account, site}. */
	private static long[] accountWithSite(String name) throws Exception {
		long account = TestData.account(name);
		// Returns {account, site}, with the site named after the account plus " Site".
		return new long[] { account, TestData.site(account, name + " Site") };
	}

	/** A bill rule of 80 an hour for requests in the Open status, added on the bill rule page. */
	private static long openRequestsRule(String name) throws Exception {
		// The Open status id is looked up rather than fixed and passed as the rule's value; the
		// criteria field is passed as it stands.
		long open = TestData.number("SELECT STATUSID FROM StatusDefinition WHERE STATUSNAME = 'Open'");
		return TestData.billRule(name, "fixedCostPerHour", "80", "criteria", "18", "value", String.valueOf(open));
	}

	/** A contract of the account on the plan from today, added on the contract page; usage mail at 80% to the address. */
	private static long contract(String name, long account, long plan, boolean billUnclosed, String usageMail) throws Exception {
		// billUnclosed and usageNotifyEmail are passed through as fields of the contract page.
		return TestData.contract(name, account, plan, "billUnclosed", String.valueOf(billUnclosed), "usageNotifyEmail", usageMail);
	}

	private static JSONObject worklog(long request, long timeSpent) throws Exception {
		// The owner is always user 1. The raw reply is returned, so callers check its status
		// themselves.
		return TestData.api("POST", "/api/v3/requests/" + request + "/worklogs", "administrator", "{\"worklog\": {\"owner\": {\"id\": 1}, \"time_spent\": " + timeSpent + "}}");
	}

	private static long consumed(long contract) throws Exception {
		return TestData.number("SELECT CONSUMEDUNITS FROM BillCycle WHERE CONTRACTID = ?", contract);
	}

	@Test
	void aNewRequestIsOpenAndItsWorklogTakesTheMatchingBillRule() throws Exception {
		long[] at = accountWithSite("Lifecycle Open Co");
		long rule = openRequestsRule("Lifecycle Open rule");
		// The plan is bound to the rule, with the same hourly cost of 80.
		long plan = TestData.plan("Lifecycle Open plan", "Charge Per Hour", "billRule", String.valueOf(rule), "operationalHourCostBR", "80");
		long contract = contract("Lifecycle Open hours", at[0], plan, true, "");
		long request = TestData.request("Lifecycle Open printer", at[1], contract);
		assertEquals(TestData.number("SELECT STATUSID FROM StatusDefinition WHERE STATUSNAME = 'Open'"), TestData.number("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", request));
		JSONObject reply = worklog(request, HOUR);
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		long id = reply.getJSONObject("worklog").getLong("id");
		// The worklog's charge row must point at this rule's plan-to-rule link, found through
		// ServicePlanToBillRule.
		assertEquals(TestData.number("SELECT SPBRID FROM ServicePlanToBillRule WHERE BILLRULEID = ?", rule), TestData.number("SELECT SPBRID FROM DiffRequestCharges WHERE REQUESTCHARGEID = ?", id));
		// One hour of worklog consumes HOUR units, since hourly consumption is counted in
		// milliseconds.
		assertEquals(HOUR, consumed(contract));
	}

	@Test
	void aWorklogWhoseBillingFailsLeavesNoRows() throws Exception {
		long[] at = accountWithSite("Lifecycle Failed Co");
		// The plan prices time differentially, which is what makes the worklog's time be split.
		long contract = contract("Lifecycle Failed hours", at[0], TestData.plan("Lifecycle Failed plan", "Charge Per Hour", "diffrentialPricing", "true"), true, "");
		long request = TestData.request("Lifecycle Failed scanner", at[1], contract);
		// its rows are written, then its time split fails: the day of its end ends past the last millisecond a time can hold
		JSONObject reply = TestData.api("POST", "/api/v3/requests/" + request + "/worklogs", "administrator", "{\"worklog\": {\"owner\": {\"id\": 1}, \"time_spent\": " + HOUR
				+ ", \"start_time\": {\"value\": " + (Long.MAX_VALUE - HOUR) + "}, \"end_time\": {\"value\": " + Long.MAX_VALUE + "}}}");
		// The reply carries 4000, and neither the request's charge link nor a charge ending at
		// Long.MAX_VALUE remains: the rows written before the failure are undone.
		assertEquals(4000, reply.getJSONObject("response_status").getInt("status_code"), reply.toString());
		assertEquals(0L, TestData.number("SELECT COUNT(*) FROM WorkOrderToCharge WHERE WORKORDERID = ?", request));
		assertEquals(0L, TestData.number("SELECT COUNT(*) FROM ChargesTable WHERE TS_ENDTIME = ?", Long.MAX_VALUE));
	}

	@Test
	void aWorklogMovedToAnotherContractMovesItsUnitsAndPassingTheLimitSendsTheUsageMail() throws Exception {
		long[] at = accountWithSite("Lifecycle Moved Co");
		long plan = TestData.plan("Lifecycle Moved plan", "Charge Per Hour");
		long first = contract("Lifecycle Moved first", at[0], plan, true, "");
		long second = contract("Lifecycle Moved second", at[0], plan, true, "usage@lifecyclemoved.test");
		long request = TestData.request("Lifecycle Moved router", at[1], first);
		long id = worklog(request, HOUR).getJSONObject("worklog").getLong("id");
		assertEquals(MSP_NOT_BILLED, TestData.number("SELECT BILLINGSTATUS FROM WorklogToContract WHERE CHARGEID = ?", id));
		assertEquals(HOUR, consumed(first));
		// Changing the request's contract moves the worklog's WorklogToContract link and its hour
		// from first to second.
		JSONObject moved = TestData.api("PUT", "/api/v3/requests/" + request, "administrator", "{\"request\": {\"accountcontract\": {\"id\": " + second + "}}}");
		assertEquals(200, moved.getInt("http_status"), moved.toString());
		assertEquals(second, TestData.number("SELECT CONTRACTID FROM WorklogToContract WHERE CHARGEID = ?", id));
		assertEquals(0L, consumed(first));
		assertEquals(HOUR, consumed(second));
		// the second hour passes 80% of the contract's two: its usage mail goes out
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		smtp.start();
		try {
			// the account's outgoing mail server, set on the mail server page, sends it when the account is the one chosen
			TestData.mailServer(at[0], smtp.getSmtp().getPort(), "desk@lifecycle.test");
			// persistentAccountId in the query picks the account whose mail server sends the usage
			// mail.
			JSONObject passing = TestData.api("POST", "/api/v3/requests/" + request + "/worklogs?persistentAccountId=" + at[0], "administrator",
					"{\"worklog\": {\"owner\": {\"id\": 1}, \"time_spent\": " + HOUR + "}}");
			assertEquals(200, passing.getInt("http_status"), passing.toString());
			assertEquals(2 * HOUR, consumed(second));
			// The mail is read right after the reply with no wait, so it must have been sent
			// before the worklog reply returned.
			assertEquals(1, smtp.getReceivedMessages().length);
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("usage@lifecyclemoved.test", mail.getRecipients(Message.RecipientType.TO)[0].toString());
			assertTrue(mail.getSubject().contains("Lifecycle Moved second"), mail.getSubject());
		} finally {
			smtp.stop();
		}
	}

	@Test
	void closingAnIncidentRequestConsumesAUnitAndReopeningGivesItBack() throws Exception {
		long[] at = accountWithSite("Lifecycle Closed Co");
		// The contract does not bill unclosed requests, so nothing is consumed until the close
		// below.
		long contract = contract("Lifecycle Closed incidents", at[0], TestData.plan("Lifecycle Closed plan", "Charge Per Incident"), false, "");
		long request = TestData.request("Lifecycle Closed laptop", at[1], contract);
		JSONObject closed = TestData.api("PUT", "/api/v3/requests/" + request, "administrator", "{\"request\": {\"status\": {\"name\": \"Closed\"}}}");
		assertEquals("Closed", closed.getJSONObject("request").getJSONObject("status").getString("name"), closed.toString());
		assertEquals(1L, consumed(contract));
		// Closing adds one WorkOrderToCost row and sets COMPLETEDTIME; reopening to Open must
		// remove both and give the unit back.
		assertEquals(1L, TestData.number("SELECT COUNT(*) FROM WorkOrderToCost WHERE WORKORDERID = ?", request));
		assertTrue(TestData.number("SELECT COMPLETEDTIME FROM WorkOrder WHERE WORKORDERID = ?", request) > 0);
		JSONObject reopened = TestData.api("PUT", "/api/v3/requests/" + request, "administrator", "{\"request\": {\"status\": {\"name\": \"Open\"}}}");
		assertEquals(200, reopened.getInt("http_status"), reopened.toString());
		assertEquals(0L, consumed(contract));
		assertEquals(0L, TestData.number("SELECT COUNT(*) FROM WorkOrderToCost WHERE WORKORDERID = ?", request));
		assertEquals(null, WebAppHarness.value("SELECT COMPLETEDTIME FROM WorkOrder WHERE WORKORDERID = ?", request));
	}

	@Test
	void aDeletedRequestGoesToTheTrashOutOfTheListWithItsUnitsAndComesBackWithThem() throws Exception {
		long[] at = accountWithSite("Lifecycle Trash Co");
		long contract = contract("Lifecycle Trash hours", at[0], TestData.plan("Lifecycle Trash plan", "Charge Per Hour"), true, "");
		long request = TestData.request("Lifecycle Trash monitor", at[1], contract);
		worklog(request, HOUR);
		assertEquals(HOUR, consumed(contract));
		// Restoring a request that is not in the trash is refused with 4001.
		JSONObject notInTrash = TestData.api("PUT", "/api/v3/requests/" + request + "/_restore", "administrator", null);
		assertEquals(4001, notInTrash.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), notInTrash.toString());
		// DELETE only flags ISDELETED true, and the worklog's hour is taken off the contract.
		assertEquals(200, TestData.api("DELETE", "/api/v3/requests/" + request, "administrator", null).getInt("http_status"));
		assertEquals(Boolean.TRUE, WebAppHarness.value("SELECT ISDELETED FROM WorkOrder WHERE WORKORDERID = ?", request));
		assertEquals(0L, consumed(contract));
		// The list query filters by id through list_info search_criteria in URL-encoded
		// input_data; it must return 0 while trashed and 1 after restore.
		String listed = "/api/v3/requests?input_data=" + java.net.URLEncoder.encode("{\"list_info\": {\"search_criteria\": {\"field\": \"id\", \"value\": " + request + "}}}", "UTF-8");
		assertEquals(0, TestData.api("GET", listed, "administrator", null).getJSONArray("requests").length());
		JSONObject restored = TestData.api("PUT", "/api/v3/requests/" + request + "/_restore", "administrator", null);
		assertEquals(200, restored.getInt("http_status"), restored.toString());
		assertEquals(Boolean.FALSE, WebAppHarness.value("SELECT ISDELETED FROM WorkOrder WHERE WORKORDERID = ?", request));
		// Restore puts the hour back on the contract.
		assertEquals(HOUR, consumed(contract));
		assertEquals(1, TestData.api("GET", listed, "administrator", null).getJSONArray("requests").length());
	}

	@Test
	void requestsOfTwoAccountsAreNotMergedAndOfOneTheChildsWorklogsGoToTheParent() throws Exception {
		long[] at = accountWithSite("Lifecycle Merge Co");
		long[] other = accountWithSite("Lifecycle Merge Other");
		long plan = TestData.plan("Lifecycle Merge plan", "Charge Per Hour");
		long contract = contract("Lifecycle Merge hours", at[0], plan, true, "");
		long parent = TestData.request("Lifecycle Merge parent", at[1], contract);
		long child = TestData.request("Lifecycle Merge child", at[1], contract);
		// The foreign request belongs to the other account, under its own contract on the same
		// plan.
		long foreign = TestData.request("Lifecycle Merge foreign", other[1], contract("Lifecycle Merge other hours", other[0], plan, true, ""));
		long id = worklog(child, HOUR).getJSONObject("worklog").getLong("id");
		// Merging a child of another account is refused with 4001 before the valid merge is tried.
		JSONObject refused = TestData.api("PUT", "/api/v3/requests/" + parent + "/_merge", "administrator", "{\"child_request_ids\": [" + foreign + "]}");
		assertEquals(4001, refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), refused.toString());
		JSONObject merged = TestData.api("PUT", "/api/v3/requests/" + parent + "/_merge", "administrator", "{\"child_request_ids\": [" + child + "]}");
		assertEquals(200, merged.getInt("http_status"), merged.toString());
		// After the merge, the child's worklog charge belongs to the parent but stays on the same
		// contract, so consumption stays at one HOUR and the child ends Closed.
		assertEquals(parent, TestData.number("SELECT WORKORDERID FROM WorkOrderToCharge WHERE CHARGEID = ?", id));
		assertEquals(contract, TestData.number("SELECT CONTRACTID FROM WorklogToContract WHERE CHARGEID = ?", id));
		assertEquals(HOUR, consumed(contract));
		assertEquals("Closed", TestData.api("GET", "/api/v3/requests/" + child, "administrator", null).getJSONObject("request").getJSONObject("status").getString("name"));
	}
}
