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

	private static final long DAY = 86_400_000L;

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		long now = System.currentTimeMillis();
		WebAppHarness.sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (650, 'Worklog Co')");
		WebAppHarness.sql("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (650, 'Worklog Co')");
		WebAppHarness.sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (651, 'Worklog Site')");
		WebAppHarness.sql("INSERT INTO SiteDefinition (SITEID) VALUES (651)");
		WebAppHarness.sql("INSERT INTO AccountSiteMapping (ACCOUNTID, SITEID) VALUES (650, 651)");
		WebAppHarness.sql("INSERT INTO ServicePlan (SERVICEPLANID, SERVICEPLANNAME, PLANTYPE, TIMEPERIOD, FIXEDMONTHLYUNITS, FIXEDHOURCOST)"
				+ " VALUES (650, 'Worklog Hours', 'Charge Per Hour', 'Monthly', 36000000, 50)");
		WebAppHarness.sql("INSERT INTO ServicePlanToBillRule (SPBRID, SERVICEPLANID, ORDERID, FIXEDCOSTPERHOUR, OPHOURCOST, NONOPHOURCOST, WEEKENDHOURCOST, HOLIDAYHOURCOST)"
				+ " VALUES (659, 650, 1, 50, 0, 0, 0, 0)");
		contract(652, "Worklog Contract", now);
		// A closed request of the account under the contract, and a request of no account.
		WebAppHarness.sql("INSERT INTO WorkOrder (WORKORDERID, SITEID, TITLE, CREATEDTIME) VALUES (653, 651, 'Printer', ?)", now - DAY);
		WebAppHarness.sql("INSERT INTO WorkOrderStates (WORKORDERID, STATUSID) VALUES (653, 4)");
		WebAppHarness.sql("INSERT INTO WorkOrderAccountMapping (WORKORDERID, ACCOUNTID) VALUES (653, 650)");
		WebAppHarness.sql("INSERT INTO WorkorderToContract (WORKORDERID, CONTRACTID) VALUES (653, 652)");
		WebAppHarness.sql("INSERT INTO WorkOrder (WORKORDERID, TITLE, CREATEDTIME) VALUES (654, 'No account', ?)", now - DAY);
		WebAppHarness.sql("INSERT INTO WorkOrderStates (WORKORDERID, STATUSID) VALUES (654, 1)");
		// A second contract of the account, with a closed request of its own, for the bill run.
		contract(656, "Worklog Ending", now);
		WebAppHarness.sql("INSERT INTO WorkOrder (WORKORDERID, SITEID, TITLE, CREATEDTIME, COMPLETEDTIME) VALUES (657, 651, 'Scanner', ?, ?)", now - 2 * DAY, now - DAY);
		WebAppHarness.sql("INSERT INTO WorkOrderStates (WORKORDERID, STATUSID) VALUES (657, 4)");
		WebAppHarness.sql("INSERT INTO WorkOrderAccountMapping (WORKORDERID, ACCOUNTID) VALUES (657, 650)");
		WebAppHarness.sql("INSERT INTO WorkorderToContract (WORKORDERID, CONTRACTID) VALUES (657, 656)");
		// An account manager: may read worklogs, not add them nor run their operations.
		WebAppHarness.sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (658, 'Worklog Manager')");
		WebAppHarness.sql("INSERT INTO SDUser (USERID, USERTYPE, STATUS) VALUES (658, 'Technician', 'ACTIVE')");
		WebAppHarness.sql("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (658, 658, 'worklogmanager', '-')");
		WebAppHarness.sql("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (658, 658)");
		WebAppHarness.sql("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (658, 2)");
		WebAppHarness.sql("INSERT INTO Holidays (HOLIDAYID, HOLIDAYDATE, DESCRIPTION) VALUES (655, DATE '2021-01-11', 'Worklog holiday')");
		// An open request 922 of the account under a contract 921 of its own, for the request history.
		notice = 930;
		contract(921, "Worklog History", now);
		WebAppHarness.sql("INSERT INTO WorkOrder (WORKORDERID, SITEID, TITLE, CREATEDTIME) VALUES (922, 651, 'Monitor', ?)", now - DAY);
		WebAppHarness.sql("INSERT INTO WorkOrderStates (WORKORDERID, STATUSID) VALUES (922, 1)");
		WebAppHarness.sql("INSERT INTO WorkOrderAccountMapping (WORKORDERID, ACCOUNTID) VALUES (922, 650)");
		WebAppHarness.sql("INSERT INTO WorkorderToContract (WORKORDERID, CONTRACTID) VALUES (922, 921)");
	}

	private static long notice = 680;

	/** An active contract of the account on the hourly plan, with its four notices and its bill cycle. */
	private static void contract(long id, String name, long now) throws Exception {
		long[] ids = new long[4];
		for (int i = 0; i < 4; i++) {
			ids[i] = notice++;
			WebAppHarness.sql("INSERT INTO AccContNotification (CONTRACTNOTIFICATIONID, NOTIFYTYPE, NOTIFYDAYS) VALUES (?, ?, 1)", ids[i],
					new String[] { "postExpiry", "preExpiry", "usageNotify", "billExpiry" }[i]);
		}
		WebAppHarness.sql("INSERT INTO AccountContract (CONTRACTID, ACCOUNTID, SERVICEPLANID, CONTRACTNAME, STARTDATE, EXPIRYDATE, CLOSEDDATE, BILLINGDATE,"
				+ " DISCOUNTRATE, ISACTIVECONTRACT, POSTNOTIFICATIONID, PRENOTIFICATIONID, USAGENOTIFICATIONID, BILLINGNOTIFICATIONID)"
				+ " VALUES (?, 650, 650, ?, ?, ?, ?, 1, 0.0, TRUE, ?, ?, ?, ?)", id, name, now - 10 * DAY, now + 300 * DAY, now + 300 * DAY, ids[0], ids[1], ids[2], ids[3]);
		WebAppHarness.sql("INSERT INTO BillCycle (CONTRACTID, ACCOUNTID) VALUES (?, 650)", id);
	}

	private static JSONObject post(String path, String inputData) throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send("POST", path, "administrator", "input_data", inputData);
		JSONObject json = new JSONObject(reply.body);
		json.put("http_status", reply.status);
		return json;
	}

	private static long at(int year, int month, int day, int hour) {
		return LocalDateTime.of(year, month, day, hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	@Test
	void billableWorklogIsChargedAgainstTheRequestsContract() throws Exception {
		JSONObject reply = post("/api/v3/requests/653/worklogs", "{\"worklog\": {\"owner\": {\"id\": 1}, \"description\": \"Replaced the drum\","
				+ " \"time_spent\": 5400000}}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		long id = reply.getJSONObject("worklog").getLong("id");
		assertEquals(652L, ((Number) WebAppHarness.value("SELECT CONTRACTID FROM WorklogToContract WHERE CHARGEID = ?", id)).longValue());
		assertEquals(5400000L, ((Number) WebAppHarness.value("SELECT CONSUMEDUNITS FROM BillCycle WHERE CONTRACTID = 652")).longValue());
	}

	@Test
	void terminatingTheContractBillsItsWorklogs() throws Exception {
		JSONObject reply = post("/api/v3/requests/657/worklogs", "{\"worklog\": {\"owner\": {\"id\": 1}, \"time_spent\": 3600000}}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		long id = reply.getJSONObject("worklog").getLong("id");
		WebAppHarness.Reply terminated = WebAppHarness.send("POST", "/AccountContract.do", "administrator", "mode", "terminateContract", "contractId", "656");
		assertTrue(terminated.body.contains("The contract was terminated."), terminated.body);
		Object billId = WebAppHarness.value("SELECT BILLID FROM BillHistory WHERE CONTRACTID = 656");
		assertEquals(2L, ((Number) WebAppHarness.value("SELECT BILLINGSTATUS FROM WorklogBillingStatus WHERE CHARGEID = ?", id)).longValue());
		assertEquals(billId, WebAppHarness.value("SELECT BILLID FROM WorklogBillingStatus WHERE CHARGEID = ?", id));
	}

	@Test
	void worklogOfARequestWithoutContractIsNotCharged() throws Exception {
		JSONObject reply = post("/api/v3/requests/654/worklogs", "{\"worklog\": {\"owner\": {\"id\": 1}, \"time_spent\": 600000}}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		long id = reply.getJSONObject("worklog").getLong("id");
		assertEquals(null, WebAppHarness.value("SELECT CONTRACTID FROM WorklogToContract WHERE CHARGEID = ?", id));
		JSONObject orphan = post("/api/v3/requests/699999/worklogs", "{\"worklog\": {\"owner\": {\"id\": 1}, \"time_spent\": 600000}}");
		assertEquals(404, orphan.getInt("http_status"), orphan.toString());
	}

	@Test
	void timeSplitSeparatesOperationalNonOperationalWeekendAndHolidayHours() throws Exception {
		// Friday 17:00 to the holiday Monday 10:00: 1h operational, 6h after hours, 48h weekend, 10h holiday.
		JSONObject reply = post("/api/v3/requests/653/worklogs/get_time_split", "{\"worklog\": {\"start_time\": {\"value\": \""
				+ at(2021, 1, 8, 17) + "\"}, \"end_time\": {\"value\": \"" + at(2021, 1, 11, 10) + "\"}}}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		JSONObject split = reply.getJSONObject("time_split");
		assertEquals(3_600_000L, split.getJSONObject("operHours").getLong("value"));
		assertEquals(6 * 3_600_000L, split.getJSONObject("nonOperHours").getLong("value"));
		assertEquals(48 * 3_600_000L, split.getJSONObject("weekendHours").getLong("value"));
		assertEquals(10 * 3_600_000L, split.getJSONObject("holidayHours").getLong("value"));
	}

	@Test
	void accountManagerMayNotAddWorklogsNorSplitTime() throws Exception {
		WebAppHarness.Reply add = WebAppHarness.send("POST", "/api/v3/requests/654/worklogs", "worklogmanager", "input_data",
				"{\"worklog\": {\"owner\": {\"id\": 1}, \"time_spent\": 700000}}");
		assertEquals(401, add.status, add.body);
		WebAppHarness.Reply split = WebAppHarness.send("POST", "/api/v3/requests/654/worklogs/get_time_split", "worklogmanager", "input_data",
				"{\"worklog\": {\"start_time\": {\"value\": \"1000\"}, \"end_time\": {\"value\": \"5000\"}}}");
		assertEquals(401, split.status, split.body);
		assertEquals(0L, ((Number) WebAppHarness.value("SELECT COUNT(*) FROM ChargesTable WHERE TIMESPENT = 700000")).longValue());
	}

	@Test
	void timeSplitRefusesAMissingOrReversedTime() throws Exception {
		JSONObject missing = post("/api/v3/requests/653/worklogs/get_time_split", "{\"worklog\": {\"start_time\": {\"value\": \"1000\"}}}");
		assertEquals(4012, missing.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), missing.toString());
		JSONObject reversed = post("/api/v3/requests/653/worklogs/get_time_split", "{\"worklog\": {\"start_time\": {\"value\": \"5000\"},"
				+ " \"end_time\": {\"value\": \"1000\"}}}");
		assertEquals(4001, reversed.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), reversed.toString());
	}

	@Test
	void billRulesGiveTheCostOfTheContractAndRefuseARequestOfNoAccount() throws Exception {
		JSONObject reply = post("/api/v3/requests/653/worklogs/run_through_billrules", "{\"worklog\": {\"techId\": 1}}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		assertEquals(659L, reply.getJSONObject("cost_details").getLong("spBrId"), reply.toString());
		JSONObject refused = post("/api/v3/requests/654/worklogs/run_through_billrules", "{\"worklog\": {\"techId\": 1}}");
		assertEquals(4001, refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), refused.toString());
	}

	private static JSONObject put(String path, String inputData) throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send("PUT", path, "administrator", "input_data", inputData);
		JSONObject json = new JSONObject(reply.body);
		json.put("http_status", reply.status);
		return json;
	}

	private static long count(String query, Object... values) throws Exception {
		return ((Number) WebAppHarness.value(query, values)).longValue();
	}

	/** The value of the column in the request's last history entry of that operation. */
	private static Object[] lastDiff(long request, String operation, String column) throws Exception {
		String query = "SELECT CAST(%s AS VARCHAR(4000)) FROM WorkOrderHistoryDiff d JOIN WorkOrderHistory h ON h.HISTORYID = d.HISTORYID"
				+ " WHERE h.WORKORDERID = ? AND h.OPERATION = ? AND d.COLUMNNAME = ? ORDER BY h.HISTORYID DESC LIMIT 1";
		return new Object[] { WebAppHarness.value(String.format(query, "PREV_VALUE"), request, operation, column),
				WebAppHarness.value(String.format(query, "CURRENT_VALUE"), request, operation, column) };
	}

	@Test
	void addingAndEditingAWorklogWritesTheRequestsHistory() throws Exception {
		JSONObject reply = post("/api/v3/requests/922/worklogs", "{\"worklog\": {\"owner\": {\"id\": 1}, \"description\": \"Swapped the cable\", \"time_spent\": 3600000}}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		long id = reply.getJSONObject("worklog").getLong("id");
		// The add: one entry with the new worklog's columns, and the bill rule its billable hourly contract applied.
		assertEquals(1L, count("SELECT COUNT(*) FROM WorkOrderHistory WHERE WORKORDERID = 922 AND OPERATION = 'ADD_requestworklog'"));
		assertArrayEquals(new Object[] { null, String.valueOf(id) }, lastDiff(922, "ADD_requestworklog", "CHARGEID"));
		assertArrayEquals(new Object[] { null, "3600000" }, lastDiff(922, "ADD_requestworklog", "TIMESPENT"));
		assertEquals(659L, count("SELECT SPBRID FROM DiffRequestCharges WHERE REQUESTCHARGEID = ?", id));
		assertEquals("Worklog ID: " + id + ", Contract Name: Worklog History, Service Plan : Worklog Hours, Bill Rule: None",
				lastDiff(922, "BillRuleHistory", "BillRuleHistory")[1]);
		// The edit of its time: an entry with the changed column only.
		JSONObject edited = put("/api/v3/requests/922/worklogs/" + id, "{\"worklog\": {\"time_spent\": 5400000}}");
		assertEquals(200, edited.getInt("http_status"), edited.toString());
		assertEquals(1L, count("SELECT COUNT(*) FROM WorkOrderHistory WHERE WORKORDERID = 922 AND OPERATION = 'UPDATE_requestworklog'"));
		assertArrayEquals(new Object[] { "3600000", "5400000" }, lastDiff(922, "UPDATE_requestworklog", "TIMESPENT"));
		assertEquals(1L, count("SELECT COUNT(*) FROM WorkOrderHistoryDiff d JOIN WorkOrderHistory h ON h.HISTORYID = d.HISTORYID"
				+ " WHERE h.WORKORDERID = 922 AND h.OPERATION = 'UPDATE_requestworklog'"));
		assertEquals(2L, count("SELECT COUNT(*) FROM WorkOrderHistory WHERE WORKORDERID = 922 AND OPERATION = 'BillRuleHistory'"));
	}

	@Test
	void aRefusedEditWritesNoHistoryAndAWorklogWithoutContractNoBillRule() throws Exception {
		JSONObject reply = post("/api/v3/requests/654/worklogs", "{\"worklog\": {\"owner\": {\"id\": 1}, \"time_spent\": 900000}}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		long id = reply.getJSONObject("worklog").getLong("id");
		assertArrayEquals(new Object[] { null, "900000" }, lastDiff(654, "ADD_requestworklog", "TIMESPENT"));
		assertEquals(0L, count("SELECT COUNT(*) FROM WorkOrderHistory WHERE WORKORDERID = 654 AND OPERATION = 'BillRuleHistory'"));
		JSONObject refused = put("/api/v3/requests/654/worklogs/" + id, "{\"worklog\": {\"time_spent\": \"an hour\"}}");
		assertEquals(4001, refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), refused.toString());
		assertEquals(0L, count("SELECT COUNT(*) FROM WorkOrderHistory WHERE WORKORDERID = 654 AND OPERATION = 'UPDATE_requestworklog'"));
	}
}
