/*
 * Tests request worklogs end to end through the running web app. A one-time setup builds an
 * account, a site, an hourly plan and several contracts and requests. Each test then posts or puts
 * JSON through the v3 API as administrator and reads the stored outcome straight from the
 * database. All tests share these static fixtures and one in-memory database, in an order the code
 * does not fix. So the checks are kept apart by request or contract id, or by a time value no
 * other test uses.
 */
package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Request worklogs over the API: contract charging, the time split, the bill-rule cost details and the request's history. */
class WorklogTest {

	/**
	 * Id of the plan's ServicePlanToBillRule row that has no bill rule; the bill-rule run and the
	 * history test expect the worklog's cost to come from this row.
	 */
	private static long spbr;
	private static long contract;
	/**
	 * Second contract of the account; only the termination test ends it, so its bill covers just
	 * that test's worklog.
	 */
	private static long ending;
	private static long closed;
	private static long noAccount;
	private static long closedEnding;
	/**
	 * Open request under a contract of its own, used only by the history test, so its history
	 * counts start from zero.
	 */
	private static long open;
	private static String manager;
	private static long account;
	private static long site;
	private static long plan;

	/**
	 * Runs once before all tests. Each step needs an earlier one: the bill-rule lookup needs the
	 * plan, contracts need account and plan, and requests need site and contract.
	 */
	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		account = TestData.account("Worklog Co");
		site = TestData.site(account, "Worklog Site");
		// Name, bill type, then key/value pairs; with a cost of 50 an hour of worklog costs 50.0
		// and 1.5 hours 75.0, as the history test checks.
		plan = TestData.plan("Worklog Hours", "Charge Per Hour", "fixedMonthlyUnits", "10", "fixedCost", "50");
		spbr = TestData.number("SELECT SPBRID FROM ServicePlanToBillRule WHERE SERVICEPLANID = ? AND BILLRULEID IS NULL", plan);
		contract = TestData.contract("Worklog Contract", account, plan);
		// A closed request of the account under the contract, and a request of no account.
		closed = close(TestData.request("Worklog Printer", site, contract));
		// Made through the API with no site, so the request has no account and no contract.
		noAccount = TestData.add("requests", "request", "{\"subject\": \"Worklog no account\"}");
		// A second contract of the account, with a closed request of its own, for the bill run.
		ending = TestData.contract("Worklog Ending", account, plan);
		closedEnding = close(TestData.request("Worklog Scanner", site, ending));
		// An account manager: may read worklogs, not add them nor run their operations.
		manager = TestData.technician("Worklog Manager", "SDAccountManager");
		// The holiday is posted through the holidays page form; it falls on the Monday the
		// time-split test ends on, which makes that day's hours holiday hours.
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/Holidays.do", "administrator", "holidayDate", "2021-01-11", "description", "Worklog holiday", "addButton", "Add");
		assertTrue(reply.body.contains("The holiday has been added."), reply.body);
		// An open request of the account under a contract of its own, for the request history.
		open = TestData.request("Worklog Monitor", site, TestData.contract("Worklog History", account, plan));
	}

	/** The request closed through the API. */
	private static long close(long request) throws Exception {
		// The API reports its own status as http_status inside the JSON body; 200 there means the
		// request is now closed.
		JSONObject reply = put("/api/v3/requests/" + request, "{\"request\": {\"status\": {\"name\": \"Closed\"}}}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		return request;
	}

	private static JSONObject post(String path, String inputData) throws Exception {
		return TestData.api("POST", path, "administrator", inputData);
	}

	private static JSONObject put(String path, String inputData) throws Exception {
		return TestData.api("PUT", path, "administrator", inputData);
	}

	/**
	 * Local wall-clock time in the JVM's default zone; the app runs in this same JVM, so it reads
	 * these instants back in the same zone.
	 */
	private static long at(int year, int month, int day, int hour) {
		return LocalDateTime.of(year, month, day, hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	@Test
	void billableWorklogIsChargedAgainstTheRequestsContract() throws Exception {
		// 5400000 ms is 1.5 hours.
		JSONObject reply = post("/api/v3/requests/" + closed + "/worklogs", "{\"worklog\": {\"owner\": {\"id\": 1}, \"description\": \"Replaced the drum\","
				+ " \"time_spent\": 5400000}}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		long id = reply.getJSONObject("worklog").getLong("id");
		assertEquals(contract, TestData.number("SELECT CONTRACTID FROM WorklogToContract WHERE CHARGEID = ?", id));
		// Consumed units are stored in milliseconds, so the 1.5-hour worklog shows as 5400000.
		// value reads only the first BillCycle row of the contract.
		assertEquals(5400000L, TestData.number("SELECT CONSUMEDUNITS FROM BillCycle WHERE CONTRACTID = ?", contract));
	}

	@Test
	void terminatingTheContractBillsItsWorklogs() throws Exception {
		JSONObject reply = post("/api/v3/requests/" + closedEnding + "/worklogs", "{\"worklog\": {\"owner\": {\"id\": 1}, \"time_spent\": 3600000}}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		long id = reply.getJSONObject("worklog").getLong("id");
		// Ending the contract bills it; the bill's id is then read from the contract's first
		// BillHistory row.
		TestData.terminate(ending);
		Object billId = WebAppHarness.value("SELECT BILLID FROM BillHistory WHERE CONTRACTID = ?", ending);
		assertEquals(2L, TestData.number("SELECT BILLINGSTATUS FROM WorklogBillingStatus WHERE CHARGEID = ?", id));
		// The worklog must point at exactly the bill the termination made.
		assertEquals(billId, WebAppHarness.value("SELECT BILLID FROM WorklogBillingStatus WHERE CHARGEID = ?", id));
	}

	@Test
	void worklogOfARequestWithoutContractIsNotCharged() throws Exception {
		JSONObject reply = post("/api/v3/requests/" + noAccount + "/worklogs", "{\"worklog\": {\"owner\": {\"id\": 1}, \"time_spent\": 600000}}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		long id = reply.getJSONObject("worklog").getLong("id");
		assertEquals(null, WebAppHarness.value("SELECT CONTRACTID FROM WorklogToContract WHERE CHARGEID = ?", id));
		// No fixture creates this request id, so the worklog has no request to go to.
		JSONObject orphan = post("/api/v3/requests/699999/worklogs", "{\"worklog\": {\"owner\": {\"id\": 1}, \"time_spent\": 600000}}");
		assertEquals(404, orphan.getInt("http_status"), orphan.toString());
	}

	@Test
	void timeSplitSeparatesOperationalNonOperationalWeekendAndHolidayHours() throws Exception {
		// Friday 17:00 to the holiday Monday 10:00: 1h operational, 6h after hours, 48h weekend, 10h holiday.
		JSONObject reply = post("/api/v3/requests/" + closed + "/worklogs/get_time_split", "{\"worklog\": {\"start_time\": {\"value\": \""
				+ at(2021, 1, 8, 17) + "\"}, \"end_time\": {\"value\": \"" + at(2021, 1, 11, 10) + "\"}}}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		JSONObject split = reply.getJSONObject("time_split");
		// Each bucket comes back in milliseconds: 1 h is 3600000.
		assertEquals(3_600_000L, split.getJSONObject("operHours").getLong("value"));
		assertEquals(6 * 3_600_000L, split.getJSONObject("nonOperHours").getLong("value"));
		assertEquals(48 * 3_600_000L, split.getJSONObject("weekendHours").getLong("value"));
		assertEquals(10 * 3_600_000L, split.getJSONObject("holidayHours").getLong("value"));
	}

	@Test
	void accountManagerMayNotAddWorklogsNorSplitTime() throws Exception {
		// Posted as a form field input_data, the way the API takes its JSON, and signed in as the
		// account manager made in start.
		WebAppHarness.Reply add = WebAppHarness.send("POST", "/api/v3/requests/" + noAccount + "/worklogs", manager, "input_data",
				"{\"worklog\": {\"owner\": {\"id\": 1}, \"time_spent\": 700000}}");
		assertEquals(401, add.status, add.body);
		WebAppHarness.Reply split = WebAppHarness.send("POST", "/api/v3/requests/" + noAccount + "/worklogs/get_time_split", manager, "input_data",
				"{\"worklog\": {\"start_time\": {\"value\": \"1000\"}, \"end_time\": {\"value\": \"5000\"}}}");
		assertEquals(401, split.status, split.body);
		// 700000 ms is used by no other test, so any stored row with it could only come from the
		// refused add.
		assertEquals(0L, TestData.number("SELECT COUNT(*) FROM ChargesTable WHERE TIMESPENT = 700000"));
	}

	@Test
	void timeSplitRefusesAMissingOrReversedTime() throws Exception {
		// end_time is left out here; the next call sends both times with the end before the start.
		JSONObject missing = post("/api/v3/requests/" + closed + "/worklogs/get_time_split", "{\"worklog\": {\"start_time\": {\"value\": \"1000\"}}}");
		assertEquals(4012, missing.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), missing.toString());
		JSONObject reversed = post("/api/v3/requests/" + closed + "/worklogs/get_time_split", "{\"worklog\": {\"start_time\": {\"value\": \"5000\"},"
				+ " \"end_time\": {\"value\": \"1000\"}}}");
		assertEquals(4001, reversed.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), reversed.toString());
	}

	@Test
	void billRulesGiveTheCostOfTheContractAndRefuseARequestOfNoAccount() throws Exception {
		// techId 1 is the same technician the other tests set as owner.
		JSONObject reply = post("/api/v3/requests/" + closed + "/worklogs/run_through_billrules", "{\"worklog\": {\"techId\": 1}}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		assertEquals(spbr, reply.getJSONObject("cost_details").getLong("spBrId"), reply.toString());
		JSONObject refused = post("/api/v3/requests/" + noAccount + "/worklogs/run_through_billrules", "{\"worklog\": {\"techId\": 1}}");
		assertEquals(4001, refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), refused.toString());
	}

	@Test
	void aTimeEditMovesTheConsumedUnits() throws Exception {
		// Extra key/value pair for the contract; the request stays open, and the consumed units
		// still change after the edit.
		long edited = TestData.contract("Worklog Edited", account, plan, "billUnclosed", "true");
		long request = TestData.request("Worklog Router", site, edited);
		long id = TestData.add("requests/" + request + "/worklogs", "worklog", "{\"owner\": {\"id\": 1}, \"time_spent\": 3600000}");
		assertEquals(200, put("/api/v3/requests/" + request + "/worklogs/" + id, "{\"worklog\": {\"time_spent\": 7200000}}").getInt("http_status"));
		// The edit replaces the hour, not adds to it: 3600000 becomes 7200000, not 10800000.
		assertEquals(7200000L, TestData.number("SELECT CONSUMEDUNITS FROM BillCycle WHERE CONTRACTID = ?", edited));
	}

	/** The status code and field of a reply's first message. */
	private static String refusal(JSONObject reply) {
		JSONObject message = reply.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		return message.getInt("status_code") + " " + message.optString("field");
	}

	@Test
	void aContractTheWorklogMayNotTakeIsRefused() throws Exception {
		// Belongs to another account, so neither a worklog of this account's request may take it,
		// nor an edit move one onto it.
		long others = TestData.contract("Worklog Others", TestData.account("Worklog Other Co"), plan);
		long request = TestData.request("Worklog Desk", site, contract);
		JSONObject added = post("/api/v3/requests/" + request + "/worklogs", "{\"worklog\": {\"owner\": {\"id\": 1}, \"accountcontract\": {\"id\": " + others + "}}}");
		assertEquals("4001 accountcontract", refusal(added), added.toString());
		// A valid worklog, added so that the following edit can try to move it onto the other
		// account's contract.
		long id = TestData.add("requests/" + request + "/worklogs", "worklog", "{\"owner\": {\"id\": 1}, \"time_spent\": 600000}");
		JSONObject moved = put("/api/v3/requests/" + request + "/worklogs/" + id, "{\"worklog\": {\"accountcontract\": {\"id\": " + others + "}}}");
		assertEquals("4001 accountcontract", refusal(moved), moved.toString());
		// After the refused move the worklog stays on the request's own contract.
		assertEquals(contract, TestData.number("SELECT CONTRACTID FROM WorklogToContract WHERE CHARGEID = ?", id));
	}

	/** The value of the column in the request's last history entry of that operation. */
	private static Object[] lastDiff(long request, String operation, String column) throws Exception {
		// %s is the column read, PREV_VALUE or CURRENT_VALUE; both are cast to text so tests
		// compare strings. The newest matching entry wins, and with none the pair is two nulls.
		String query = "SELECT CAST(%s AS VARCHAR(4000)) FROM WorkOrderHistoryDiff d JOIN WorkOrderHistory h ON h.HISTORYID = d.HISTORYID"
				+ " WHERE h.WORKORDERID = ? AND h.OPERATION = ? AND d.COLUMNNAME = ? ORDER BY h.HISTORYID DESC LIMIT 1";
		// Two queries with the same filter, giving { previous, current }.
		return new Object[] { WebAppHarness.value(String.format(query, "PREV_VALUE"), request, operation, column),
				WebAppHarness.value(String.format(query, "CURRENT_VALUE"), request, operation, column) };
	}

	@Test
	void addingAndEditingAWorklogWritesTheRequestsHistory() throws Exception {
		JSONObject reply = post("/api/v3/requests/" + open + "/worklogs", "{\"worklog\": {\"owner\": {\"id\": 1}, \"description\": \"Swapped the cable\", \"time_spent\": 3600000}}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		long id = reply.getJSONObject("worklog").getLong("id");
		// The add: one entry with the new worklog's columns, and the bill rule its billable hourly contract applied.
		assertEquals(1L, TestData.number("SELECT COUNT(*) FROM WorkOrderHistory WHERE WORKORDERID = ? AND OPERATION = 'ADD_requestworklog'", open));
		// An add has no previous value, so only the current one is set.
		assertArrayEquals(new Object[] { null, String.valueOf(id) }, lastDiff(open, "ADD_requestworklog", "CHARGEID"));
		assertArrayEquals(new Object[] { null, "3600000" }, lastDiff(open, "ADD_requestworklog", "TIMESPENT"));
		// The charge row keyed by the worklog id keeps the plan's no-rule row it was costed by.
		assertEquals(spbr, TestData.number("SELECT SPBRID FROM DiffRequestCharges WHERE REQUESTCHARGEID = ?", id));
		assertEquals("Worklog ID: " + id + ", Contract Name: Worklog History, Service Plan : Worklog Hours, Bill Rule: None",
				lastDiff(open, "BillRuleHistory", "BillRuleHistory")[1]);
		// The edit of its time: an entry with the changed columns only, the time and its cost.
		JSONObject edited = put("/api/v3/requests/" + open + "/worklogs/" + id, "{\"worklog\": {\"time_spent\": 5400000}}");
		assertEquals(200, edited.getInt("http_status"), edited.toString());
		assertEquals(1L, TestData.number("SELECT COUNT(*) FROM WorkOrderHistory WHERE WORKORDERID = ? AND OPERATION = 'UPDATE_requestworklog'", open));
		assertArrayEquals(new Object[] { "3600000", "5400000" }, lastDiff(open, "UPDATE_requestworklog", "TIMESPENT"));
		// With 50 an hour, 1 h costs 50.0 and 1.5 h costs 75.0.
		assertArrayEquals(new Object[] { "50.0", "75.0" }, lastDiff(open, "UPDATE_requestworklog", "WORKLOGCOST"));
		// Only the two changed columns, time and cost, are written for the edit.
		assertEquals(2L, TestData.number("SELECT COUNT(*) FROM WorkOrderHistoryDiff d JOIN WorkOrderHistory h ON h.HISTORYID = d.HISTORYID"
				+ " WHERE h.WORKORDERID = ? AND h.OPERATION = 'UPDATE_requestworklog'", open));
		// One bill-rule entry from the add and one from the edit.
		assertEquals(2L, TestData.number("SELECT COUNT(*) FROM WorkOrderHistory WHERE WORKORDERID = ? AND OPERATION = 'BillRuleHistory'", open));
	}

	@Test
	void aRefusedEditWritesNoHistoryAndAWorklogWithoutContractNoBillRule() throws Exception {
		JSONObject reply = post("/api/v3/requests/" + noAccount + "/worklogs", "{\"worklog\": {\"owner\": {\"id\": 1}, \"time_spent\": 900000}}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		long id = reply.getJSONObject("worklog").getLong("id");
		// No other test edits this request's worklogs, so the update count below can only come
		// from the refused edit.
		assertArrayEquals(new Object[] { null, "900000" }, lastDiff(noAccount, "ADD_requestworklog", "TIMESPENT"));
		assertEquals(0L, TestData.number("SELECT COUNT(*) FROM WorkOrderHistory WHERE WORKORDERID = ? AND OPERATION = 'BillRuleHistory'", noAccount));
		// A time that is not a number is refused with 4001.
		JSONObject refused = put("/api/v3/requests/" + noAccount + "/worklogs/" + id, "{\"worklog\": {\"time_spent\": \"an hour\"}}");
		assertEquals(4001, refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), refused.toString());
		assertEquals(0L, TestData.number("SELECT COUNT(*) FROM WorkOrderHistory WHERE WORKORDERID = ? AND OPERATION = 'UPDATE_requestworklog'", noAccount));
	}
}
