package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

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

	private static final long HOUR = 3_600_000L;
	private static final long MSP_NOT_BILLED = 1L;

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
	}

	private static JSONObject api(String method, String path, String inputData) throws Exception {
		WebAppHarness.Reply reply = inputData == null ? WebAppHarness.send(method, path, "administrator")
				: WebAppHarness.send(method, path, "administrator", "input_data", inputData);
		JSONObject json = new JSONObject(reply.body);
		json.put("http_status", reply.status);
		return json;
	}

	private static long number(String query, Object... values) throws Exception {
		return ((Number) WebAppHarness.value(query, values)).longValue();
	}

	/** An account added through the API with a site added on the site page: {account, site}. */
	private static long[] accountWithSite(String name) throws Exception {
		long account = api("POST", "/api/v3/accounts", "{\"account\": {\"name\": \"" + name + "\"}}").getJSONObject("account").getLong("id");
		WebAppHarness.send("POST", "/MSPSiteDef.do?persistentAccountId=" + account, "administrator", "siteName", name + " Site", "addButton", "Add");
		return new long[] { account, number("SELECT ORG_ID FROM SDOrganization WHERE NAME = ?", name + " Site") };
	}

	/** A bill rule of 80 an hour for requests in the Open status, added on the bill rule page. */
	private static long openRequestsRule(String name) throws Exception {
		WebAppHarness.send("POST", "/BillRule.do", "administrator", "saveButton", "Save", "billRuleName", name, "fixedCostPerHour", "80",
				"criteria", "18", "condition", "3", "value", String.valueOf(number("SELECT STATUSID FROM StatusDefinition WHERE STATUSNAME = 'Open'")), "relation", "0");
		return number("SELECT BILLRULEID FROM BillRule WHERE NAME = ?", name);
	}

	/** A monthly plan of two units (hours or incidents) added on the service plan page, with the bill rule when given. */
	private static long plan(String name, String planType, Long billRule) throws Exception {
		WebAppHarness.send("POST", "/ServicePlan.do", "administrator", "addButton", "Add", "name", name, "planType", planType, "billingMode", "1",
				"timePeriod", "Monthly", "fixedMonthlyUnits", "2", "fixedMonthlyCharges", "100", "fixedCost", "25",
				"billRule", billRule == null ? "" : billRule.toString(), "operationalHourCostBR", billRule == null ? "" : "80");
		return number("SELECT SERVICEPLANID FROM ServicePlan WHERE SERVICEPLANNAME = ?", name);
	}

	/** A contract of the account on the plan from today, added on the contract page; usage mail at 80% to the address. */
	private static long contract(String name, long account, long plan, boolean billUnclosed, String usageMail) throws Exception {
		WebAppHarness.send("POST", "/AccountContract.do", "administrator", "addButton", "Save", "itemID", "", "contractName", name,
				"servicePlanId", String.valueOf(plan), "startDate", LocalDate.now().toString(), "expiryDate", LocalDate.now().plusMonths(6).toString(),
				"billingDate", "1", "currency", "USD", "discountRate", "0", "usageLimit", "80", "preExpiryDays", "7", "postExpiryDays", "1",
				"persistentAccountId", String.valueOf(account), "billUnclosed", String.valueOf(billUnclosed), "usageNotifyEmail", usageMail);
		return number("SELECT CONTRACTID FROM AccountContract WHERE CONTRACTNAME = ?", name);
	}

	private static long request(String subject, long site, long contract) throws Exception {
		JSONObject reply = api("POST", "/api/v3/requests", "{\"request\": {\"subject\": \"" + subject + "\", \"site\": {\"id\": " + site
				+ "}, \"accountcontract\": {\"id\": " + contract + "}}}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		return reply.getJSONObject("request").getLong("id");
	}

	private static JSONObject worklog(long request, long timeSpent) throws Exception {
		return api("POST", "/api/v3/requests/" + request + "/worklogs", "{\"worklog\": {\"owner\": {\"id\": 1}, \"time_spent\": " + timeSpent + "}}");
	}

	private static long consumed(long contract) throws Exception {
		return number("SELECT CONSUMEDUNITS FROM BillCycle WHERE CONTRACTID = ?", contract);
	}

	@Test
	void aNewRequestIsOpenAndItsWorklogTakesTheMatchingBillRule() throws Exception {
		long[] at = accountWithSite("I9 Open Co");
		long rule = openRequestsRule("I9 Open rule");
		long contract = contract("I9 Open hours", at[0], plan("I9 Open plan", "Charge Per Hour", rule), true, "");
		long request = request("I9 Open printer", at[1], contract);
		assertEquals(number("SELECT STATUSID FROM StatusDefinition WHERE STATUSNAME = 'Open'"), number("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", request));
		JSONObject reply = worklog(request, HOUR);
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		long id = reply.getJSONObject("worklog").getLong("id");
		assertEquals(number("SELECT SPBRID FROM ServicePlanToBillRule WHERE BILLRULEID = ?", rule), number("SELECT SPBRID FROM DiffRequestCharges WHERE REQUESTCHARGEID = ?", id));
		assertEquals(HOUR, consumed(contract));
	}

	@Test
	void aWorklogWhoseBillingFailsLeavesNoRows() throws Exception {
		long[] at = accountWithSite("I9 Failed Co");
		long contract = contract("I9 Failed hours", at[0], plan("I9 Failed plan", "Charge Per Hour", null), true, "");
		long request = request("I9 Failed scanner", at[1], contract);
		// the bill rules cannot be run for an owner who is no user
		JSONObject reply = api("POST", "/api/v3/requests/" + request + "/worklogs", "{\"worklog\": {\"owner\": {\"id\": 999999999}, \"time_spent\": " + HOUR + "}}");
		assertEquals(4000, reply.getJSONObject("response_status").getInt("status_code"), reply.toString());
		assertEquals(0L, number("SELECT COUNT(*) FROM WorkOrderToCharge WHERE WORKORDERID = ?", request));
		assertEquals(0L, number("SELECT COUNT(*) FROM ChargesTable WHERE TECHNICIANID = 999999999"));
		assertEquals(0L, consumed(contract));
	}

	@Test
	void aWorklogMovedToAnotherContractMovesItsUnitsAndPassingTheLimitSendsTheUsageMail() throws Exception {
		long[] at = accountWithSite("I9 Moved Co");
		long plan = plan("I9 Moved plan", "Charge Per Hour", null);
		long first = contract("I9 Moved first", at[0], plan, true, "");
		long second = contract("I9 Moved second", at[0], plan, true, "usage@i9moved.test");
		long request = request("I9 Moved router", at[1], first);
		long id = worklog(request, HOUR).getJSONObject("worklog").getLong("id");
		assertEquals(MSP_NOT_BILLED, number("SELECT BILLINGSTATUS FROM WorklogToContract WHERE CHARGEID = ?", id));
		assertEquals(HOUR, consumed(first));
		JSONObject moved = api("PUT", "/api/v3/requests/" + request, "{\"request\": {\"accountcontract\": {\"id\": " + second + "}}}");
		assertEquals(200, moved.getInt("http_status"), moved.toString());
		assertEquals(second, number("SELECT CONTRACTID FROM WorklogToContract WHERE CHARGEID = ?", id));
		assertEquals(0L, consumed(first));
		assertEquals(HOUR, consumed(second));
		// the second hour passes 80% of the contract's two: its usage mail goes out
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		smtp.start();
		int port = smtp.getSmtp().getPort();
		List<Object> enabled = new ArrayList<>();
		try {
			for (Object server = WebAppHarness.value("SELECT MIN(SERVERID) FROM OutgoingMailServer WHERE ISENABLED"); server != null;
					server = WebAppHarness.value("SELECT MIN(SERVERID) FROM OutgoingMailServer WHERE ISENABLED")) {
				enabled.add(server);
				WebAppHarness.sql("UPDATE OutgoingMailServer SET ISENABLED = FALSE WHERE SERVERID = ?", server);
			}
			WebAppHarness.sql("INSERT INTO MailPortDetails (PORT, EMAILTYPE, AUTHTYPEID, TLSENABLED) VALUES (?, 'smtp', 1, FALSE)", port);
			WebAppHarness.sql("INSERT INTO OutgoingMailServer (HOSTNAME, PORTID, ISENABLED) SELECT '127.0.0.1', MAX(PORTID), TRUE FROM MailPortDetails WHERE PORT = ?", port);
			WebAppHarness.sql("INSERT INTO OutgoingMailAliases (SERVERID, FROMEMAILID, SENDERNAME) SELECT SERVERID, 'desk@i9.test', 'I9 Desk' FROM OutgoingMailServer"
					+ " WHERE PORTID IN (SELECT PORTID FROM MailPortDetails WHERE PORT = ?)", port);
			assertEquals(200, worklog(request, HOUR).getInt("http_status"));
			assertEquals(2 * HOUR, consumed(second));
			assertEquals(1, smtp.getReceivedMessages().length);
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("usage@i9moved.test", mail.getRecipients(Message.RecipientType.TO)[0].toString());
			assertTrue(mail.getSubject().contains("I9 Moved second"), mail.getSubject());
		} finally {
			smtp.stop();
			WebAppHarness.sql("DELETE FROM OutgoingMailServer WHERE PORTID IN (SELECT PORTID FROM MailPortDetails WHERE PORT = ?)", port);
			for (Object server : enabled) {
				WebAppHarness.sql("UPDATE OutgoingMailServer SET ISENABLED = TRUE WHERE SERVERID = ?", server);
			}
		}
	}

	@Test
	void closingAnIncidentRequestConsumesAUnitAndReopeningGivesItBack() throws Exception {
		long[] at = accountWithSite("I9 Closed Co");
		long contract = contract("I9 Closed incidents", at[0], plan("I9 Closed plan", "Charge Per Incident", null), false, "");
		long request = request("I9 Closed laptop", at[1], contract);
		JSONObject closed = api("PUT", "/api/v3/requests/" + request, "{\"request\": {\"status\": {\"name\": \"Closed\"}}}");
		assertEquals("Closed", closed.getJSONObject("request").getJSONObject("status").getString("name"), closed.toString());
		assertEquals(1L, consumed(contract));
		assertEquals(1L, number("SELECT COUNT(*) FROM WorkOrderToCost WHERE WORKORDERID = ?", request));
		assertTrue(number("SELECT COMPLETEDTIME FROM WorkOrder WHERE WORKORDERID = ?", request) > 0);
		JSONObject reopened = api("PUT", "/api/v3/requests/" + request, "{\"request\": {\"status\": {\"name\": \"Open\"}}}");
		assertEquals(200, reopened.getInt("http_status"), reopened.toString());
		assertEquals(0L, consumed(contract));
		assertEquals(0L, number("SELECT COUNT(*) FROM WorkOrderToCost WHERE WORKORDERID = ?", request));
		assertEquals(null, WebAppHarness.value("SELECT COMPLETEDTIME FROM WorkOrder WHERE WORKORDERID = ?", request));
	}

	@Test
	void aDeletedRequestGoesToTheTrashWithItsUnitsAndComesBackWithThem() throws Exception {
		long[] at = accountWithSite("I9 Trash Co");
		long contract = contract("I9 Trash hours", at[0], plan("I9 Trash plan", "Charge Per Hour", null), true, "");
		long request = request("I9 Trash monitor", at[1], contract);
		worklog(request, HOUR);
		assertEquals(HOUR, consumed(contract));
		JSONObject notInTrash = api("PUT", "/api/v3/requests/" + request + "/_restore", null);
		assertEquals(4001, notInTrash.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), notInTrash.toString());
		assertEquals(200, api("DELETE", "/api/v3/requests/" + request, null).getInt("http_status"));
		assertEquals(Boolean.TRUE, WebAppHarness.value("SELECT ISDELETED FROM WorkOrder WHERE WORKORDERID = ?", request));
		assertEquals(0L, consumed(contract));
		JSONObject restored = api("PUT", "/api/v3/requests/" + request + "/_restore", null);
		assertEquals(200, restored.getInt("http_status"), restored.toString());
		assertEquals(Boolean.FALSE, WebAppHarness.value("SELECT ISDELETED FROM WorkOrder WHERE WORKORDERID = ?", request));
		assertEquals(HOUR, consumed(contract));
	}

	@Test
	void requestsOfTwoAccountsAreNotMergedAndOfOneTheChildsWorklogsGoToTheParent() throws Exception {
		long[] at = accountWithSite("I9 Merge Co");
		long[] other = accountWithSite("I9 Merge Other");
		long plan = plan("I9 Merge plan", "Charge Per Hour", null);
		long contract = contract("I9 Merge hours", at[0], plan, true, "");
		long parent = request("I9 Merge parent", at[1], contract);
		long child = request("I9 Merge child", at[1], contract);
		long foreign = request("I9 Merge foreign", other[1], contract("I9 Merge other hours", other[0], plan, true, ""));
		long id = worklog(child, HOUR).getJSONObject("worklog").getLong("id");
		JSONObject refused = api("PUT", "/api/v3/requests/" + parent + "/_merge", "{\"child_request_ids\": [" + foreign + "]}");
		assertEquals(4001, refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), refused.toString());
		JSONObject merged = api("PUT", "/api/v3/requests/" + parent + "/_merge", "{\"child_request_ids\": [" + child + "]}");
		assertEquals(200, merged.getInt("http_status"), merged.toString());
		assertEquals(parent, number("SELECT WORKORDERID FROM WorkOrderToCharge WHERE CHARGEID = ?", id));
		assertEquals(contract, number("SELECT CONTRACTID FROM WorklogToContract WHERE CHARGEID = ?", id));
		assertEquals(HOUR, consumed(contract));
		assertEquals("Closed", api("GET", "/api/v3/requests/" + child, null).getJSONObject("request").getJSONObject("status").getString("name"));
	}
}
