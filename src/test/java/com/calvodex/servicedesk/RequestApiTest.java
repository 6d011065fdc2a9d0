/*
 * Exercises, through the v3 API and the requester pages, how a request is bound to an account and
 * a contract, and what follows when these change. It covers the default contract on add, incidents
 * moved between contracts' bill cycles, refused cross-account contracts, requester and
 * account-manager access, and account deletion. The fixture made in start is shared by several
 * tests: one account with a site, a per-incident plan, its default contract, and a second account
 * with its own default contract to move requests to. Tests that count units make their own
 * contracts on the shared plan, because consumed units are read per contract. Rows that no page or
 * API here creates are inserted with SQL, with ids drawn from the program's sequence.
 */
package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The request handler's account and contract hooks, and the account delete, over the API. */
class RequestApiTest {

	/**
	 * Ids of the shared fixture. They are set once in start before any test and only read
	 * afterwards.
	 */
	private static long account;
	private static long site;
	/**
	 * The per-incident plan: each closed request under a contract on it adds one consumed unit to
	 * that contract, as the tests below show.
	 */
	private static long plan;
	private static long defaultContract;
	private static long movedTo;
	private static long movedToContract;

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		// An account with a site and its default contract on a per-incident plan, and an account to move requests to.
		account = TestData.account("ReqApi Co");
		site = TestData.site(account, "ReqApi Main");
		// The pairs after the charge type are extra fields of the plan; here they set a fixed 10
		// monthly units.
		plan = TestData.plan("ReqApi Incidents", "Charge Per Incident", "fixedMonthlyUnits", "10");
		// defaultContract reads the static plan, so plan must be assigned before these calls.
		defaultContract = defaultContract("ReqApi Default", account);
		movedTo = TestData.account("ReqApi Moved To");
		movedToContract = defaultContract("ReqApi Moved To Default", movedTo);
	}

	/** An active contract on the plan, made the account's default. */
	private static long defaultContract(String name, long account) throws Exception {
		long contract = TestData.contract(name, account, plan);
		// no entry makes a default contract: the contract page sets it only under the MSP licence, which the stand-in refuses
		WebAppHarness.sql("INSERT INTO AccountToDefaultContract (ACCOUNTID, CONTRACTID) VALUES (?, ?)", account, contract);
		return contract;
	}

	/** A request of the site under the contract, closed: the contract counts it as one incident. */
	private static long closedRequest(String subject, long contract) throws Exception {
		// The request is added under the given contract. The PUT to Closed is what makes a
		// per-incident contract consume its unit.
		long id = TestData.request(subject, site, contract);
		JSONObject closed = api("PUT", "/api/v3/requests/" + id, "{\"request\": {\"status\": {\"name\": \"Closed\"}}}");
		assertEquals(200, closed.getInt("http_status"), closed.toString());
		return id;
	}

	/**
	 * Every call through this helper runs as administrator; tests acting as a requester or
	 * technician call TestData.api directly.
	 */
	private static JSONObject api(String method, String path, String inputData) throws Exception {
		return TestData.api(method, path, "administrator", inputData);
	}

	/**
	 * Reads CONSUMEDUNITS of the contract's BillCycle row; on the per-incident plan this is the
	 * number of its closed requests.
	 */
	private static long consumed(long contract) throws Exception {
		return TestData.number("SELECT CONSUMEDUNITS FROM BillCycle WHERE CONTRACTID = ?", contract);
	}

	private static long number(String query, Object... values) throws Exception {
		return TestData.number(query, values);
	}

	/** A new id from the program's id sequence, for rows that no entry makes. */
	private static long nextId() throws Exception {
		// Draws from UVH_SEQ, so the hand-made rows take ids the program itself hands out rather
		// than numbers picked by the test.
		return number("SELECT NEXT VALUE FOR UVH_SEQ");
	}

	@Test
	void addedRequestGetsTheAccountOfItsSiteOrTheOneGivenAndTheActiveDefaultContract() throws Exception {
		// Only a site is given, so the account and the contract must both be derived from it.
		JSONObject reply = api("POST", "/api/v3/requests", "{\"request\": {\"subject\": \"ReqApi new\", \"site\": {\"id\": " + site + "}}}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		JSONObject request = reply.getJSONObject("request");
		long id = request.getLong("id");
		assertEquals(account, request.getJSONObject("account").getLong("id"));
		assertEquals(defaultContract, request.getJSONObject("accountcontract").getLong("id"));
		// Both the reply and the stored mapping tables are checked, so the JSON and the saved
		// links must agree.
		assertEquals(account, number("SELECT ACCOUNTID FROM WorkOrderAccountMapping WHERE WORKORDERID = ?", id));
		assertEquals(defaultContract, number("SELECT CONTRACTID FROM WorkorderToContract WHERE WORKORDERID = ?", id));
		// without a site, the account given is the request's
		JSONObject given = api("POST", "/api/v3/requests", "{\"request\": {\"subject\": \"ReqApi no site\", \"account\": {\"id\": " + account + "}}}");
		assertEquals(account, number("SELECT ACCOUNTID FROM WorkOrderAccountMapping WHERE WORKORDERID = ?", given.getJSONObject("request").getLong("id")));
	}

	@Test
	void requestNamingAContractOfAnotherAccountIsRefused() throws Exception {
		long other = TestData.account("ReqApi Other");
		// A contract of another account on the same plan. Only its owner differs, so a refusal can
		// come only from the account check.
		long foreign = TestData.contract("ReqApi Other contract", other, plan);
		JSONObject reply = api("POST", "/api/v3/requests",
				"{\"request\": {\"subject\": \"ReqApi foreign contract\", \"site\": {\"id\": " + site + "}, \"accountcontract\": {\"id\": " + foreign + "}}}");
		JSONObject message = reply.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		// The refusal is the first message with status code 4001 and the contract text, and the
		// count below proves no WorkOrder row was saved.
		assertEquals(4001, message.getInt("status_code"), reply.toString());
		assertEquals("The contract could not be associated with the request.", message.getString("message"));
		assertEquals(0L, number("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = 'ReqApi foreign contract'"));
	}

	@Test
	void changingTheContractMovesTheClosedRequestsIncident() throws Exception {
		long from = TestData.contract("ReqApi Moved from", account, plan);
		long to = TestData.contract("ReqApi Moved to", account, plan);
		// Two closed requests give from 2 consumed incidents. Only the second is moved, so from
		// must drop to 1, not to 0.
		closedRequest("ReqApi stays", from);
		long id = closedRequest("ReqApi moved", from);
		// A 10-minute worklog (600,000 ms). On the per-incident plan it adds no unit, since the
		// count is still 2 right after.
		JSONObject worklog = api("POST", "/api/v3/requests/" + id + "/worklogs", "{\"worklog\": {\"owner\": {\"id\": 1}, \"time_spent\": 600000}}");
		assertEquals(200, worklog.getInt("http_status"), worklog.toString());
		assertEquals(2L, consumed(from));
		JSONObject reply = api("PUT", "/api/v3/requests/" + id, "{\"request\": {\"accountcontract\": {\"id\": " + to + "}}}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		// The contract link is rewritten, and one incident leaves from and lands on to.
		assertEquals(to, number("SELECT CONTRACTID FROM WorkorderToContract WHERE WORKORDERID = ?", id));
		assertEquals(1L, consumed(from));
		assertEquals(1L, consumed(to));
	}

	@Test
	void turningBillabilityOffRecordsItAndGivesTheIncidentBack() throws Exception {
		long contract = TestData.contract("ReqApi Billable", account, plan);
		long id = closedRequest("ReqApi billable", contract);
		assertEquals(1L, consumed(contract));
		// Turning is_billable off stores a NonBillableRequests row with ISBILLABLE false and
		// returns the closed request's unit, 1 to 0.
		JSONObject reply = api("PUT", "/api/v3/requests/" + id, "{\"request\": {\"is_billable\": false}}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		assertEquals(Boolean.FALSE, WebAppHarness.value("SELECT ISBILLABLE FROM NonBillableRequests WHERE REQUESTID = ?", id));
		assertEquals(0L, consumed(contract));
	}

	@Test
	void changingTheAccountMovesTheRequestToTheNewDefaultContractAndClearsItsLinks() throws Exception {
		long contract = TestData.contract("ReqApi Account moved", account, plan);
		long id = closedRequest("ReqApi account moved", contract);
		// no entry makes a request's task or share: the task and share pages are not rebuilt
		long task = nextId();
		long share = nextId();
		WebAppHarness.sql("INSERT INTO TaskDetails (TASKID, TITLE) VALUES (?, 'ReqApi moved task')", task);
		WebAppHarness.sql("INSERT INTO WorkOrderToTaskDetails (WORKORDERID, TASKID) VALUES (?, ?)", id, task);
		WebAppHarness.sql("INSERT INTO TaskAccountMapping (TASKID, ACCOUNTID) VALUES (?, ?)", task, account);
		WebAppHarness.sql("INSERT INTO WO_Share_List (SHAREID, WORKORDERID) VALUES (?, ?)", share, id);
		WebAppHarness.sql("INSERT INTO User_Share_List (SHAREID, USERID) VALUES (?, 1)", share);
		// Only the account changes and no contract is named, so the new account's default contract
		// must be chosen.
		JSONObject reply = api("PUT", "/api/v3/requests/" + id, "{\"request\": {\"account\": {\"id\": " + movedTo + "}}}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		assertEquals(movedToContract, reply.getJSONObject("request").getJSONObject("accountcontract").getLong("id"), reply.toString());
		assertEquals(movedTo, number("SELECT ACCOUNTID FROM WorkOrderAccountMapping WHERE WORKORDERID = ?", id));
		assertEquals(movedToContract, number("SELECT CONTRACTID FROM WorkorderToContract WHERE WORKORDERID = ?", id));
		// the incident moves from the old contract to the new; the task moves with the request, its shares go
		assertEquals(0L, consumed(contract));
		// movedToContract is shared, and this is the only test that moves a closed request onto
		// it; the refused move later changes nothing, so the count is 1.
		assertEquals(1L, consumed(movedToContract));
		assertEquals(movedTo, number("SELECT ACCOUNTID FROM TaskAccountMapping WHERE TASKID = ?", task));
		assertEquals(0L, number("SELECT COUNT(*) FROM WO_Share_List WHERE WORKORDERID = ?", id));
	}

	@Test
	void removingTheContractGivesTheIncidentBackAndRecordsIt() throws Exception {
		long contract = TestData.contract("ReqApi Removed", account, plan);
		long id = closedRequest("ReqApi removed", contract);
		// JSON null for accountcontract removes the link, rather than leaving the field unchanged.
		JSONObject reply = api("PUT", "/api/v3/requests/" + id, "{\"request\": {\"accountcontract\": null}}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		assertTrue(reply.getJSONObject("request").isNull("accountcontract"), reply.toString());
		assertEquals(0L, number("SELECT COUNT(*) FROM WorkorderToContract WHERE WORKORDERID = ?", id));
		assertEquals(0L, consumed(contract));
		// The history diff's CURRENT_VALUE is cast to VARCHAR to compare as a string. The removal
		// is recorded under the operation Contract Disassociated, with the contract's name.
		assertEquals("WorkOrder Contract ReqApi Removed disassociated", WebAppHarness.value("SELECT CAST(d.CURRENT_VALUE AS VARCHAR(4000)) FROM WorkOrderHistoryDiff d"
				+ " JOIN WorkOrderHistory h ON h.HISTORYID = d.HISTORYID WHERE h.WORKORDERID = ? AND h.OPERATION = 'Contract Disassociated'", id));
	}

	@Test
	void accountChangeNamingAContractOfTheOldAccountIsRefusedAndChangesNothing() throws Exception {
		long contract = TestData.contract("ReqApi Kept", account, plan);
		long id = closedRequest("ReqApi kept", contract);
		// A new account and a contract of the old account are sent together. The whole update is
		// refused, so the account, the contract link and the consumed unit all stay as they were.
		JSONObject reply = api("PUT", "/api/v3/requests/" + id, "{\"request\": {\"account\": {\"id\": " + movedTo + "}, \"accountcontract\": {\"id\": " + contract + "}}}");
		JSONObject message = reply.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		assertEquals(4001, message.getInt("status_code"), reply.toString());
		assertEquals(account, number("SELECT ACCOUNTID FROM WorkOrderAccountMapping WHERE WORKORDERID = ?", id));
		assertEquals(contract, number("SELECT CONTRACTID FROM WorkorderToContract WHERE WORKORDERID = ?", id));
		assertEquals(1L, consumed(contract));
	}

	/** A request of the requester at the account's site added through the API; its id. */
	private static long requestOf(String subject, long[] at, long requester) throws Exception {
		// Posted as administrator with the requester named, so the request is the requester's
		// without logging in as him.
		return TestData.add("requests", "request", "{\"subject\": \"" + subject + "\", \"site\": {\"id\": " + at[1] + "}, \"requester\": {\"id\": " + requester + "}}");
	}

	@Test
	void aRequesterReachesAndListsOnlyHisAccountsRequestsOfHisOwn() throws Exception {
		long[] north = TestData.accountWithSite("Ownership Own North");
		long[] south = TestData.accountWithSite("Ownership Own South");
		TestData.requester(north[0], north[1], "Ownership Own Nina");
		// raised by the requester himself, naming no requester
		long mine = TestData.api("POST", "/api/v3/requests", "ownership.own.nina", "{\"request\": {\"subject\": \"Ownership Own mine\", \"site\": {\"id\": " + north[1] + "}}}")
				.getJSONObject("request").getLong("id");
		// Sam's request is in another account, so every access by Nina to it must fail.
		long foreign = requestOf("Ownership Own foreign", south, TestData.requester(south[0], south[1], "Ownership Own Sam"));
		assertEquals(200, TestData.api("GET", "/api/v3/requests/" + mine, "ownership.own.nina", null).getInt("http_status"));
		// Read, update and delete of the foreign request all answer 401.
		assertEquals(401, TestData.api("GET", "/api/v3/requests/" + foreign, "ownership.own.nina", null).getInt("http_status"));
		assertEquals(401, TestData.api("PUT", "/api/v3/requests/" + foreign, "ownership.own.nina", "{\"request\": {\"subject\": \"Ownership Own changed\"}}").getInt("http_status"));
		assertEquals(401, TestData.api("DELETE", "/api/v3/requests/" + foreign, "ownership.own.nina", null).getInt("http_status"));
		// The check finds ISDELETED false under the original title, which proves neither the
		// delete nor the subject change took effect.
		assertEquals(Boolean.FALSE, WebAppHarness.value("SELECT ISDELETED FROM WorkOrder WHERE WORKORDERID = ? AND TITLE = 'Ownership Own foreign'", foreign));
		// The list holds exactly one request, her own, and nothing of the other account.
		JSONArray listed = TestData.api("GET", "/api/v3/requests", "ownership.own.nina", null).getJSONArray("requests");
		assertEquals(1, listed.length(), listed.toString());
		assertEquals(mine, listed.getJSONObject(0).getLong("id"));
	}

	@Test
	void anAccountManagerReadsHisAccountsRequestsAndWorklogsAndNoOtherAccounts() throws Exception {
		long[] north = TestData.accountWithSite("Ownership Mgr North");
		long[] south = TestData.accountWithSite("Ownership Mgr South");
		// Max is an account manager who may view worklogs; both flags are passed as name-value
		// fields.
		TestData.requester(north[0], north[1], "Ownership Mgr Max", "isAccountManager", "true", "viewWorkLog", "true");
		long ours = requestOf("Ownership Mgr ours", north, TestData.requester(north[0], north[1], "Ownership Mgr Nina"));
		long theirs = requestOf("Ownership Mgr theirs", south, TestData.requester(south[0], south[1], "Ownership Mgr Sam"));
		// Each request gets one worklog, so the failed read of theirs comes from the account check
		// and not from an empty list.
		for (long request : new long[] { ours, theirs }) {
			TestData.add("requests/" + request + "/worklogs", "worklog", "{\"owner\": {\"id\": 1}, \"time_spent\": 600000}");
		}
		assertEquals(200, TestData.api("GET", "/api/v3/requests/" + ours, "ownership.mgr.max", null).getInt("http_status"));
		JSONObject worklogs = TestData.api("GET", "/api/v3/requests/" + ours + "/worklogs", "ownership.mgr.max", null);
		assertEquals(1, worklogs.getJSONArray("worklogs").length(), worklogs.toString());
		assertEquals(401, TestData.api("GET", "/api/v3/requests/" + theirs, "ownership.mgr.max", null).getInt("http_status"));
		assertEquals(401, TestData.api("GET", "/api/v3/requests/" + theirs + "/worklogs", "ownership.mgr.max", null).getInt("http_status"));
	}

	@Test
	void anAccountManagerWhoseRoleIsTakenAwayIsBackToHisOwnRequests() throws Exception {
		long[] north = TestData.accountWithSite("Manager Mgr North");
		// Max starts as account manager, so Nina's request in the same account is readable by him.
		long max = TestData.requester(north[0], north[1], "Manager Mgr Max", "isAccountManager", "true");
		long his = requestOf("Manager Mgr his", north, max);
		long colleagues = requestOf("Manager Mgr colleague's", north, TestData.requester(north[0], north[1], "Manager Mgr Nina"));
		assertEquals(200, TestData.api("GET", "/api/v3/requests/" + colleagues, "manager.mgr.max", null).getInt("http_status"));
		// No role pairs are passed, so the edit page is posted without isAccountManager and the
		// role is removed.
		setAccountManager(north[0], max, "Manager Mgr Max");
		assertEquals(401, TestData.api("GET", "/api/v3/requests/" + colleagues, "manager.mgr.max", null).getInt("http_status"));
		assertEquals(200, TestData.api("GET", "/api/v3/requests/" + his, "manager.mgr.max", null).getInt("http_status"));
		JSONArray listed = TestData.api("GET", "/api/v3/requests", "manager.mgr.max", null).getJSONArray("requests");
		assertEquals(1, listed.length(), listed.toString());
		assertEquals(his, listed.getJSONObject(0).getLong("id"));
		// Posting isAccountManager true again restores access to the colleague's request.
		setAccountManager(north[0], max, "Manager Mgr Max", "isAccountManager", "true");
		assertEquals(200, TestData.api("GET", "/api/v3/requests/" + colleagues, "manager.mgr.max", null).getInt("http_status"));
	}

	/** The requester updated on his edit page; without isAccountManager he loses the role. */
	private static void setAccountManager(long account, long requester, String name, String... role) throws Exception {
		// Form fields are alternating names and values. List.of is copied into an ArrayList
		// because List.of cannot grow, and the role pairs are appended to it.
		List<String> form = new ArrayList<>(List.of("userID", String.valueOf(requester), "userName", name, "updateButton", "Update"));
		form.addAll(List.of(role));
		WebAppHarness.send("POST", "/MSPRequesterDef.do?mode=edit&persistentAccountId=" + account, "administrator", form.toArray(new String[0]));
	}

	@Test
	void aReferenceToAnIdNotStoredIsRefused() throws Exception {
		// Added under the default contract, so its status starts as Open.
		long id = TestData.request("Ownership Unknown status", site, defaultContract);
		// The refusal must name the status field, and the stored status must stay Open, so the
		// unknown id changed nothing.
		JSONObject reply = api("PUT", "/api/v3/requests/" + id, "{\"request\": {\"status\": {\"id\": 999}}}");
		JSONObject message = reply.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		assertEquals(4001, message.getInt("status_code"), reply.toString());
		assertEquals("status", message.getString("field"));
		assertEquals(number("SELECT STATUSID FROM StatusDefinition WHERE STATUSNAME = 'Open'"), number("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", id));
	}

	@Test
	void deletingAnAccountRemovesItItsSitesRequestsAndReportSchedules() throws Exception {
		long closing = TestData.account("ReqApi Closing");
		long closingSite = TestData.site(closing, "ReqApi Closing Site");
		long request = TestData.add("requests", "request", "{\"subject\": \"ReqApi of a closing account\", \"site\": {\"id\": " + closingSite + "}}");
		// no entry makes a scheduled report: the report scheduler is not rebuilt
		long report = nextId();
		long schedule = nextId();
		// The report task is tied to the closing account through ScheduleSiteMapping and to its
		// schedule through Task_Input, and deleting the account must follow that chain to the
		// Schedule row.
		WebAppHarness.sql("INSERT INTO ReportScheduleTask (TASKID, REPORT_TYPE) VALUES (?, 'Custom')", report);
		WebAppHarness.sql("INSERT INTO ScheduleSiteMapping (TASKID, ACCOUNTID) VALUES (?, ?)", report, closing);
		WebAppHarness.sql("INSERT INTO Schedule (SCHEDULE_ID) VALUES (?)", schedule);
		WebAppHarness.sql("INSERT INTO Task_Input (SCHEDULE_ID, INSTANCE_ID) VALUES (?, ?)", schedule, report);
		// a technician of the account who may modify accounts, not delete them
		String technician = TestData.technician("ReqApi Tech", "ModifyAccounts", closingSite);
		JSONObject refused = TestData.api("DELETE", "/api/v3/accounts/" + closing, technician, null);
		assertEquals(401, refused.getInt("http_status"), refused.toString());
		// The refused delete must leave the account's AccountDefinition row in place.
		assertEquals(1L, number("SELECT COUNT(*) FROM AccountDefinition WHERE ORG_ID = ?", closing));
		JSONObject reply = api("DELETE", "/api/v3/accounts/" + closing, null);
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		// The account and its site are both SDOrganization rows, so one query checks both are
		// gone.
		assertEquals(0L, number("SELECT COUNT(*) FROM SDOrganization WHERE ORG_ID IN (?, ?)", closing, closingSite));
		assertEquals(0L, number("SELECT COUNT(*) FROM AccountSiteMapping WHERE ACCOUNTID = ?", closing));
		assertEquals(0L, number("SELECT COUNT(*) FROM WorkOrderAccountMapping WHERE WORKORDERID = ?", request));
		// No WORKORDERID is found, so the request row itself is removed, not only flagged as
		// deleted.
		assertNull(WebAppHarness.value("SELECT WORKORDERID FROM WorkOrder WHERE WORKORDERID = ?", request));
		assertEquals(0L, number("SELECT COUNT(*) FROM Schedule WHERE SCHEDULE_ID = ?", schedule));
	}
}
