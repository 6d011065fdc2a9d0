package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The request handler's account and contract hooks, and the account delete, over the API. */
class RequestApiTest {

	private static final long DAY = 86_400_000L;

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		long now = System.currentTimeMillis();
		// Account 870 with site 871 and its active default contract 873 on a per-incident plan.
		account(870, "Request Co");
		site(870, 871, "Request Main");
		WebAppHarness.sql("INSERT INTO ServicePlan (SERVICEPLANID, SERVICEPLANNAME, PLANTYPE, TIMEPERIOD, FIXEDMONTHLYUNITS)"
				+ " VALUES (872, 'Request Incidents', 'Charge Per Incident', 'Monthly', 10)");
		contract(873, 870, 874, now);
		WebAppHarness.sql("INSERT INTO AccountToDefaultContract (ACCOUNTID, CONTRACTID) VALUES (870, 873)");
		// A closed request 885 of the account under contract 873, which counted it as one incident.
		WebAppHarness.sql("INSERT INTO WorkOrder (WORKORDERID, SITEID, TITLE, CREATEDTIME) VALUES (885, 871, 'Request closed', ?)", now - DAY);
		WebAppHarness.sql("INSERT INTO WorkOrderStates (WORKORDERID, STATUSID) VALUES (885, 4)");
		WebAppHarness.sql("INSERT INTO WorkOrderAccountMapping (WORKORDERID, ACCOUNTID) VALUES (885, 870)");
		WebAppHarness.sql("INSERT INTO WorkorderToContract (WORKORDERID, CONTRACTID) VALUES (885, 873)");
		WebAppHarness.sql("UPDATE BillCycle SET CONSUMEDUNITS = 1 WHERE CONTRACTID = 873");
		// Contracts 876 and 887 of the account, and a closed billable request 886 under contract 876;
		// requests after 0 may take a contract.
		WebAppHarness.sql("INSERT INTO ServicePlanToBillRule (SPBRID, SERVICEPLANID, FIXEDCOSTPERREQ) VALUES (889, 872, 20)");
		contract(876, 870, 877, now);
		contract(887, 870, 888, now);
		WebAppHarness.sql("INSERT INTO WorkOrder (WORKORDERID, SITEID, TITLE, CREATEDTIME) VALUES (886, 871, 'Request moved', ?)", now - DAY);
		WebAppHarness.sql("INSERT INTO WorkOrderStates (WORKORDERID, STATUSID) VALUES (886, 4)");
		WebAppHarness.sql("INSERT INTO WorkOrderAccountMapping (WORKORDERID, ACCOUNTID) VALUES (886, 870)");
		WebAppHarness.sql("INSERT INTO WorkorderToContract (WORKORDERID, CONTRACTID) VALUES (886, 876)");
		WebAppHarness.sql("INSERT INTO NonBillableRequests (REQUESTID, ISBILLABLE) VALUES (886, TRUE)");
		WebAppHarness.sql("INSERT INTO LastAccountWorkorder (ACCOUNTID, WORKORDERID) VALUES (870, 0)");
		// Account 880 with its own contract 881 and a request 898 of it.
		account(880, "Request Other");
		contract(881, 880, 882, now);
		WebAppHarness.sql("INSERT INTO WorkOrder (WORKORDERID, TITLE) VALUES (898, 'Request of another account')");
		WebAppHarness.sql("INSERT INTO WorkOrderAccountMapping (WORKORDERID, ACCOUNTID) VALUES (898, 880)");
		// Account 890 to delete: site 891, a request 892 and a scheduled report 893 run by schedule 894.
		account(890, "Request Closing");
		site(890, 891, "Request Closing Site");
		WebAppHarness.sql("INSERT INTO WorkOrder (WORKORDERID, SITEID, TITLE) VALUES (892, 891, 'Request of a closing account')");
		WebAppHarness.sql("INSERT INTO WorkOrderAccountMapping (WORKORDERID, ACCOUNTID) VALUES (892, 890)");
		WebAppHarness.sql("INSERT INTO ReportScheduleTask (TASKID, REPORT_TYPE) VALUES (893, 'Custom')");
		WebAppHarness.sql("INSERT INTO ScheduleSiteMapping (TASKID, ACCOUNTID) VALUES (893, 890)");
		WebAppHarness.sql("INSERT INTO Schedule (SCHEDULE_ID) VALUES (894)");
		WebAppHarness.sql("INSERT INTO Task_Input (SCHEDULE_ID, INSTANCE_ID) VALUES (894, 893)");
		// Technician 895 of account 890 holding ModifyAccounts, not DeleteAccounts.
		WebAppHarness.sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (895, 'Request Tech')");
		WebAppHarness.sql("INSERT INTO SDUser (USERID, USERTYPE, STATUS) VALUES (895, 'Technician', 'ACTIVE')");
		WebAppHarness.sql("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (895, 895, 'requesttech')");
		WebAppHarness.sql("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (895, 895)");
		WebAppHarness.sql("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (895, 9)");
		WebAppHarness.sql("INSERT INTO TechnicianAccountMapping (TECHNICIANID, ACCOUNTID) VALUES (895, 890)");
		// Account 900 with its active default contract 901; requests after 0 may take a contract.
		account(900, "Request Moved To");
		contract(901, 900, 902, now);
		WebAppHarness.sql("INSERT INTO AccountToDefaultContract (ACCOUNTID, CONTRACTID) VALUES (900, 901)");
		WebAppHarness.sql("INSERT INTO LastAccountWorkorder (ACCOUNTID, WORKORDERID) VALUES (900, 0)");
		// Closed billable requests of account 870, each counted as one incident by its own contract:
		// 905 under 903 (with task 906 and a share 907 with user 1), 910 under 908, 913 under 911.
		contract(903, 870, 904, now);
		closedRequest(905, 903, now);
		WebAppHarness.sql("INSERT INTO TaskDetails (TASKID, TITLE) VALUES (906, 'Request moved task')");
		WebAppHarness.sql("INSERT INTO WorkOrderToTaskDetails (WORKORDERID, TASKID) VALUES (905, 906)");
		WebAppHarness.sql("INSERT INTO TaskAccountMapping (TASKID, ACCOUNTID) VALUES (906, 870)");
		WebAppHarness.sql("INSERT INTO WO_Share_List (SHAREID, WORKORDERID) VALUES (907, 905)");
		WebAppHarness.sql("INSERT INTO User_Share_List (SHAREID, USERID) VALUES (907, 1)");
		contract(908, 870, 909, now);
		closedRequest(910, 908, now);
		contract(911, 870, 912, now);
		closedRequest(913, 911, now);
	}

	private static void closedRequest(long id, long contract, long now) throws Exception {
		WebAppHarness.sql("INSERT INTO WorkOrder (WORKORDERID, SITEID, TITLE, CREATEDTIME) VALUES (?, 871, ?, ?)", id, "Request " + id, now - DAY);
		WebAppHarness.sql("INSERT INTO WorkOrderStates (WORKORDERID, STATUSID) VALUES (?, 4)", id);
		WebAppHarness.sql("INSERT INTO WorkOrderAccountMapping (WORKORDERID, ACCOUNTID) VALUES (?, 870)", id);
		WebAppHarness.sql("INSERT INTO WorkorderToContract (WORKORDERID, CONTRACTID) VALUES (?, ?)", id, contract);
		WebAppHarness.sql("INSERT INTO NonBillableRequests (REQUESTID, ISBILLABLE) VALUES (?, TRUE)", id);
		WebAppHarness.sql("UPDATE BillCycle SET CONSUMEDUNITS = 1 WHERE CONTRACTID = ?", contract);
	}

	private static void account(long id, String name) throws Exception {
		WebAppHarness.sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (?, ?)", id, name);
		WebAppHarness.sql("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (?, ?)", id, name);
		WebAppHarness.sql("INSERT INTO PortalAccounts (ID, ACCOUNTID, STATUSID, HELPDESKID) VALUES (?, ?, 1, 1)", id, id);
	}

	private static void site(long account, long id, String name) throws Exception {
		WebAppHarness.sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (?, ?)", id, name);
		WebAppHarness.sql("INSERT INTO SiteDefinition (SITEID, ISDELETED) VALUES (?, FALSE)", id);
		WebAppHarness.sql("INSERT INTO AccountSiteMapping (ACCOUNTID, SITEID) VALUES (?, ?)", account, id);
	}

	/** An active contract of the account on plan 872, its usage notice (notice id) and its bill cycle. */
	private static void contract(long id, long account, long notice, long now) throws Exception {
		WebAppHarness.sql("INSERT INTO AccContNotification (CONTRACTNOTIFICATIONID, NOTIFYTYPE, NOTIFYDAYS) VALUES (?, 'usageNotify', 1)", notice);
		WebAppHarness.sql("INSERT INTO AccountContract (CONTRACTID, ACCOUNTID, SERVICEPLANID, CONTRACTNAME, STARTDATE, EXPIRYDATE, CLOSEDDATE, BILLINGDATE,"
				+ " DISCOUNTRATE, ISACTIVECONTRACT, USAGENOTIFICATIONID) VALUES (?, ?, 872, ?, ?, ?, ?, 1, 0.0, TRUE, ?)",
				id, account, "Contract " + id, now - 10 * DAY, now + 300 * DAY, now + 300 * DAY, notice);
		WebAppHarness.sql("INSERT INTO BillCycle (CONTRACTID, ACCOUNTID) VALUES (?, ?)", id, account);
	}

	private static JSONObject api(String method, String path, String login, String inputData) throws Exception {
		WebAppHarness.Reply reply = inputData == null ? WebAppHarness.send(method, path, login) : WebAppHarness.send(method, path, login, "input_data", inputData);
		JSONObject json = new JSONObject(reply.body);
		json.put("http_status", reply.status);
		return json;
	}

	private static long number(String query, Object... values) throws Exception {
		return ((Number) WebAppHarness.value(query, values)).longValue();
	}

	@Test
	void addedRequestGetsTheAccountOfItsSiteOrTheOneGivenAndTheActiveDefaultContract() throws Exception {
		JSONObject reply = api("POST", "/api/v3/requests", "administrator", "{\"request\": {\"subject\": \"Request new\", \"site\": {\"id\": 871}}}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		JSONObject request = reply.getJSONObject("request");
		long id = request.getLong("id");
		assertEquals(870L, request.getJSONObject("account").getLong("id"));
		assertEquals(873L, request.getJSONObject("accountcontract").getLong("id"));
		assertEquals(870L, number("SELECT ACCOUNTID FROM WorkOrderAccountMapping WHERE WORKORDERID = ?", id));
		assertEquals(873L, number("SELECT CONTRACTID FROM WorkorderToContract WHERE WORKORDERID = ?", id));
		// without a site, the account given is the request's
		JSONObject given = api("POST", "/api/v3/requests", "administrator", "{\"request\": {\"subject\": \"Request no site\", \"account\": {\"id\": 870}}}");
		assertEquals(870L, number("SELECT ACCOUNTID FROM WorkOrderAccountMapping WHERE WORKORDERID = ?", given.getJSONObject("request").getLong("id")));
	}

	@Test
	void requestNamingAContractOfAnotherAccountIsRefused() throws Exception {
		JSONObject reply = api("POST", "/api/v3/requests", "administrator",
				"{\"request\": {\"subject\": \"Request foreign contract\", \"site\": {\"id\": 871}, \"accountcontract\": {\"id\": 881}}}");
		JSONObject message = reply.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		assertEquals(4001, message.getInt("status_code"), reply.toString());
		assertEquals("The contract could not be associated with the request.", message.getString("message"));
		assertEquals(0L, number("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = 'Request foreign contract'"));
	}

	@Test
	void changingTheContractMovesTheClosedRequestsIncident() throws Exception {
		JSONObject worklog = api("POST", "/api/v3/requests/886/worklogs", "administrator", "{\"worklog\": {\"owner\": {\"id\": 1}, \"time_spent\": 600000}}");
		assertEquals(200, worklog.getInt("http_status"), worklog.toString());
		WebAppHarness.sql("UPDATE BillCycle SET CONSUMEDUNITS = 2 WHERE CONTRACTID = 876");
		JSONObject reply = api("PUT", "/api/v3/requests/886", "administrator", "{\"request\": {\"accountcontract\": {\"id\": 887}}}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		assertEquals(887L, number("SELECT CONTRACTID FROM WorkorderToContract WHERE WORKORDERID = 886"));
		assertEquals(1L, number("SELECT CONSUMEDUNITS FROM BillCycle WHERE CONTRACTID = 876"));
		assertEquals(1L, number("SELECT CONSUMEDUNITS FROM BillCycle WHERE CONTRACTID = 887"));
	}

	@Test
	void turningBillabilityOffRecordsItAndGivesTheIncidentBack() throws Exception {
		JSONObject reply = api("PUT", "/api/v3/requests/885", "administrator", "{\"request\": {\"is_billable\": false}}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		assertEquals(Boolean.FALSE, WebAppHarness.value("SELECT ISBILLABLE FROM NonBillableRequests WHERE REQUESTID = 885"));
		assertEquals(0L, number("SELECT CONSUMEDUNITS FROM BillCycle WHERE CONTRACTID = 873"));
	}

	@Test
	void changingTheAccountMovesTheRequestToTheNewDefaultContractAndClearsItsLinks() throws Exception {
		JSONObject reply = api("PUT", "/api/v3/requests/905", "administrator", "{\"request\": {\"account\": {\"id\": 900}}}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		assertEquals(901L, reply.getJSONObject("request").getJSONObject("accountcontract").getLong("id"), reply.toString());
		assertEquals(900L, number("SELECT ACCOUNTID FROM WorkOrderAccountMapping WHERE WORKORDERID = 905"));
		assertEquals(901L, number("SELECT CONTRACTID FROM WorkorderToContract WHERE WORKORDERID = 905"));
		// the incident moves from the old contract to the new; the task moves with the request, its shares go
		assertEquals(0L, number("SELECT CONSUMEDUNITS FROM BillCycle WHERE CONTRACTID = 903"));
		assertEquals(1L, number("SELECT CONSUMEDUNITS FROM BillCycle WHERE CONTRACTID = 901"));
		assertEquals(900L, number("SELECT ACCOUNTID FROM TaskAccountMapping WHERE TASKID = 906"));
		assertEquals(0L, number("SELECT COUNT(*) FROM WO_Share_List WHERE WORKORDERID = 905"));
	}

	@Test
	void removingTheContractGivesTheIncidentBackAndRecordsIt() throws Exception {
		JSONObject reply = api("PUT", "/api/v3/requests/910", "administrator", "{\"request\": {\"accountcontract\": null}}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		assertTrue(reply.getJSONObject("request").isNull("accountcontract"), reply.toString());
		assertEquals(0L, number("SELECT COUNT(*) FROM WorkorderToContract WHERE WORKORDERID = 910"));
		assertEquals(0L, number("SELECT CONSUMEDUNITS FROM BillCycle WHERE CONTRACTID = 908"));
		assertEquals("WorkOrder Contract Contract 908 disassociated", WebAppHarness.value("SELECT CAST(d.CURRENT_VALUE AS VARCHAR(4000)) FROM WorkOrderHistoryDiff d"
				+ " JOIN WorkOrderHistory h ON h.HISTORYID = d.HISTORYID WHERE h.WORKORDERID = 910 AND h.OPERATION = 'Contract Disassociated'"));
	}

	@Test
	void accountChangeNamingAContractOfTheOldAccountIsRefusedAndChangesNothing() throws Exception {
		JSONObject reply = api("PUT", "/api/v3/requests/913", "administrator", "{\"request\": {\"account\": {\"id\": 900}, \"accountcontract\": {\"id\": 911}}}");
		JSONObject message = reply.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		assertEquals(4001, message.getInt("status_code"), reply.toString());
		assertEquals(870L, number("SELECT ACCOUNTID FROM WorkOrderAccountMapping WHERE WORKORDERID = 913"));
		assertEquals(911L, number("SELECT CONTRACTID FROM WorkorderToContract WHERE WORKORDERID = 913"));
		assertEquals(1L, number("SELECT CONSUMEDUNITS FROM BillCycle WHERE CONTRACTID = 911"));
	}

	@Test
	void deletingAnAccountRemovesItItsSitesRequestsAndReportSchedules() throws Exception {
		JSONObject refused = api("DELETE", "/api/v3/accounts/890", "requesttech", null);
		assertEquals(401, refused.getInt("http_status"), refused.toString());
		assertEquals(1L, number("SELECT COUNT(*) FROM AccountDefinition WHERE ORG_ID = 890"));
		JSONObject reply = api("DELETE", "/api/v3/accounts/890", "administrator", null);
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		assertEquals(0L, number("SELECT COUNT(*) FROM SDOrganization WHERE ORG_ID IN (890, 891)"));
		assertEquals(0L, number("SELECT COUNT(*) FROM AccountSiteMapping WHERE ACCOUNTID = 890"));
		assertEquals(0L, number("SELECT COUNT(*) FROM WorkOrderAccountMapping WHERE WORKORDERID = 892"));
		assertNull(WebAppHarness.value("SELECT WORKORDERID FROM WorkOrder WHERE WORKORDERID = 892"));
		assertEquals(0L, number("SELECT COUNT(*) FROM Schedule WHERE SCHEDULE_ID = 894"));
	}
}
