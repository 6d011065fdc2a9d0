package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The first-commit hooks the API handlers call: site delete checks, the service-plan bill-rule
 * listener and checks, the contract's allowance on a read, and the worklog billing and
 * authorization hooks.
 */
class ApiHooksTest {

	private static final long DAY = 86_400_000L;

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		long now = System.currentTimeMillis();
		// Account 800: default site 801 and site 802. Account 803: its only site 804.
		account(800, "Hooks Co");
		site(800, 801, "Hooks Main");
		site(800, 802, "Hooks Spare");
		WebAppHarness.sql("UPDATE AccountDefinition SET DEFAULTSITEID = 801 WHERE ORG_ID = 800");
		account(803, "Hooks Lone");
		site(803, 804, "Hooks Only");
		// Account 806: site 807 deactivated, site 808 in use; technician 1 mapped to the account.
		account(806, "Hooks Closing");
		site(806, 807, "Hooks Closed");
		site(806, 808, "Hooks Open");
		WebAppHarness.sql("UPDATE SiteDefinition SET ISDELETED = TRUE WHERE SITEID = 807");
		WebAppHarness.sql("INSERT INTO TechnicianAccountMapping (TECHNICIANID, ACCOUNTID) VALUES (1, 806)");
		WebAppHarness.sql("INSERT INTO BillRule (BILLRULEID, NAME, FIXEDCOSTPERREQ, FIXEDCOSTPERHOUR, OPHOURCOST, NONOPHOURCOST, WEEKENDHOURCOST, HOLIDAYHOURCOST)"
				+ " VALUES (805, 'BR805 Nights', 0, 40, 0, 0, 0, 0)");
		// An hourly contract 811 of account 800 with a closed request 812 under it.
		WebAppHarness.sql("INSERT INTO ServicePlan (SERVICEPLANID, SERVICEPLANNAME, PLANTYPE, TIMEPERIOD, FIXEDMONTHLYUNITS, FIXEDHOURCOST)"
				+ " VALUES (810, 'Hooks Hours', 'Charge Per Hour', 'Monthly', 10, 50)");
		WebAppHarness.sql("INSERT INTO ServicePlanToBillRule (SPBRID, SERVICEPLANID, FIXEDCOSTPERHOUR, OPHOURCOST, NONOPHOURCOST, WEEKENDHOURCOST, HOLIDAYHOURCOST)"
				+ " VALUES (810, 810, 50, 0, 0, 0, 0)");
		for (long id = 813; id <= 816; id++) {
			WebAppHarness.sql("INSERT INTO AccContNotification (CONTRACTNOTIFICATIONID, NOTIFYTYPE, NOTIFYDAYS) VALUES (?, 'usageNotify', 1)", id);
		}
		WebAppHarness.sql("INSERT INTO AccountContract (CONTRACTID, ACCOUNTID, SERVICEPLANID, CONTRACTNAME, STARTDATE, EXPIRYDATE, CLOSEDDATE, BILLINGDATE,"
				+ " DISCOUNTRATE, ISACTIVECONTRACT, POSTNOTIFICATIONID, PRENOTIFICATIONID, USAGENOTIFICATIONID, BILLINGNOTIFICATIONID)"
				+ " VALUES (811, 800, 810, 'Hooks Contract', ?, ?, ?, 1, 0.0, TRUE, 813, 814, 815, 816)", now - 10 * DAY, now + 300 * DAY, now + 300 * DAY);
		WebAppHarness.sql("INSERT INTO BillCycle (CONTRACTID, ACCOUNTID) VALUES (811, 800)");
		WebAppHarness.sql("INSERT INTO WorkOrder (WORKORDERID, SITEID, TITLE, CREATEDTIME) VALUES (812, 801, 'Hooks printer', ?)", now - DAY);
		WebAppHarness.sql("INSERT INTO WorkOrderStates (WORKORDERID, STATUSID) VALUES (812, 4)");
		WebAppHarness.sql("INSERT INTO WorkOrderAccountMapping (WORKORDERID, ACCOUNTID) VALUES (812, 800)");
		WebAppHarness.sql("INSERT INTO WorkorderToContract (WORKORDERID, CONTRACTID) VALUES (812, 811)");
		// A requester of the account.
		WebAppHarness.sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (820, 'Hooks Requester')");
		WebAppHarness.sql("INSERT INTO SDUser (USERID, USERTYPE, STATUS) VALUES (820, 'Requester', 'ACTIVE')");
		WebAppHarness.sql("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (820, 820, 'hooksrequester', '-')");
		WebAppHarness.sql("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (820, 820)");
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
	void deletingAnAccountsDefaultOrLastSiteIsRefused() throws Exception {
		JSONObject reply = api("DELETE", "/api/v3/sites/801", "administrator", null);
		assertEquals(400, reply.getInt("http_status"), reply.toString());
		assertTrue(reply.toString().contains("The default site of an account cannot be deleted."), reply.toString());
		JSONObject last = api("DELETE", "/api/v3/sites/804", "administrator", null);
		assertEquals(400, last.getInt("http_status"), last.toString());
		assertTrue(last.toString().contains("The last site of an account cannot be deleted."), last.toString());
		assertEquals(2L, number("SELECT COUNT(*) FROM SiteDefinition WHERE SITEID IN (801, 804)"));
	}

	@Test
	void deletingAnAccountsLastOpenSiteDropsItsTechnicianMappings() throws Exception {
		JSONObject reply = api("DELETE", "/api/v3/sites/808", "administrator", null);
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		assertEquals(0L, number("SELECT COUNT(*) FROM SiteDefinition WHERE SITEID = 808 AND ISDELETED = FALSE"));
		assertEquals(0L, number("SELECT COUNT(*) FROM TechnicianAccountMapping WHERE ACCOUNTID = 806"));
		assertEquals(404, api("DELETE", "/api/v3/sites/849", "administrator", null).getInt("http_status"));
	}

	@Test
	void servicePlanBillRulesAreOrderedStoredAndShaped() throws Exception {
		JSONObject added = api("POST", "/api/v3/serviceplans", "administrator", "{\"serviceplan\": {\"name\": \"Hooks Plan\","
				+ " \"plan_type\": \"Charge Per Hour\", \"fixed_hour_cost\": 30, \"associated_bill_rule\": [{\"billrule\": {\"id\": 805}}]}}");
		assertEquals(200, added.getInt("http_status"), added.toString());
		long id = added.getJSONObject("serviceplan").getLong("id");
		// handleBillRule: order 1, active, the bill rule's own hourly cost; plus the default mapping with the plan's cost.
		assertEquals(40.0, WebAppHarness.value("SELECT FIXEDCOSTPERHOUR FROM ServicePlanToBillRule WHERE SERVICEPLANID = ? AND BILLRULEID = 805 AND ORDERID = 1 AND ISACTIVEMAPPING", id));
		assertEquals(30.0, WebAppHarness.value("SELECT FIXEDCOSTPERHOUR FROM ServicePlanToBillRule WHERE SERVICEPLANID = ? AND BILLRULEID IS NULL", id));
		JSONObject read = api("GET", "/api/v3/serviceplans/" + id, "administrator", null).getJSONObject("serviceplan");
		assertEquals(1, read.getJSONArray("associated_bill_rule").length(), read.toString());
		assertFalse(read.getJSONArray("associated_bill_rule").getJSONObject(0).has("operational_hour_cost"), read.toString());
		// An update with an empty list leaves the stored mapping inactive.
		JSONObject updated = api("PUT", "/api/v3/serviceplans/" + id, "administrator", "{\"serviceplan\": {\"associated_bill_rule\": []}}");
		assertEquals(200, updated.getInt("http_status"), updated.toString());
		assertEquals(Boolean.FALSE, WebAppHarness.value("SELECT ISACTIVEMAPPING FROM ServicePlanToBillRule WHERE SERVICEPLANID = ? AND BILLRULEID = 805", id));
	}

	@Test
	void servicePlanRefusesARepeatedBillRuleAndCostsItDoesNotUse() throws Exception {
		JSONObject twice = api("POST", "/api/v3/serviceplans", "administrator", "{\"serviceplan\": {\"name\": \"Hooks Twice\","
				+ " \"plan_type\": \"Charge Per Hour\", \"associated_bill_rule\": [{\"billrule\": {\"id\": 805}}, {\"billrule\": {\"id\": 805}}]}}");
		assertEquals(400, twice.getInt("http_status"), twice.toString());
		assertTrue(twice.toString().contains("The bill rule is already part of the service plan."), twice.toString());
		JSONObject cost = api("POST", "/api/v3/serviceplans", "administrator", "{\"serviceplan\": {\"name\": \"Hooks Incident\","
				+ " \"plan_type\": \"Charge Per Incident\", \"fixed_hour_cost\": 10}}");
		assertEquals("fixed_hour_cost", cost.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"), cost.toString());
		assertEquals(0L, number("SELECT COUNT(*) FROM ServicePlan WHERE SERVICEPLANNAME IN ('Hooks Twice', 'Hooks Incident')"));
	}

	@Test
	void worklogBillabilityAndDeleteMoveTheContractsConsumedUnits() throws Exception {
		JSONObject added = api("POST", "/api/v3/requests/812/worklogs", "administrator", "{\"worklog\": {\"owner\": {\"id\": 1}, \"time_spent\": 3600000,"
				+ " \"start_time\": {\"value\": \"" + (System.currentTimeMillis() - DAY) + "\"}}}");
		assertEquals(200, added.getInt("http_status"), added.toString());
		long id = added.getJSONObject("worklog").getLong("id");
		assertEquals(3600000L, number("SELECT CONSUMEDUNITS FROM BillCycle WHERE CONTRACTID = 811"));
		JSONObject unbilled = api("PUT", "/api/v3/requests/812/worklogs/" + id, "administrator", "{\"worklog\": {\"is_billable\": false}}");
		assertEquals(200, unbilled.getInt("http_status"), unbilled.toString());
		assertEquals(0L, number("SELECT CONSUMEDUNITS FROM BillCycle WHERE CONTRACTID = 811"));
		assertEquals(3600000L, number("SELECT SUM(NONBILLABLETIME) FROM WorkLogMetaData WHERE CONTRACTID = 811"));
		assertEquals(0L, number("SELECT SUM(BILLABLETIME) FROM WorkLogMetaData WHERE CONTRACTID = 811"));
		assertEquals(200, api("PUT", "/api/v3/requests/812/worklogs/" + id, "administrator", "{\"worklog\": {\"is_billable\": true}}").getInt("http_status"));
		assertEquals(3600000L, number("SELECT CONSUMEDUNITS FROM BillCycle WHERE CONTRACTID = 811"));
		assertEquals(200, api("DELETE", "/api/v3/requests/812/worklogs/" + id, "administrator", null).getInt("http_status"));
		assertEquals(0L, number("SELECT CONSUMEDUNITS FROM BillCycle WHERE CONTRACTID = 811"));
		assertEquals(0L, number("SELECT SUM(BILLABLETIME) + SUM(NONBILLABLETIME) FROM WorkLogMetaData WHERE CONTRACTID = 811"));
	}

	@Test
	void requesterMayReadButNotChangeWorklogs() throws Exception {
		JSONObject added = api("POST", "/api/v3/requests/812/worklogs", "administrator", "{\"worklog\": {\"owner\": {\"id\": 1}, \"description\": \"Hooks toner\"}}");
		long id = added.getJSONObject("worklog").getLong("id");
		assertEquals(200, api("GET", "/api/v3/requests/812/worklogs/" + id, "hooksrequester", null).getInt("http_status"));
		JSONObject changed = api("PUT", "/api/v3/requests/812/worklogs/" + id, "hooksrequester", "{\"worklog\": {\"description\": \"Changed\"}}");
		assertEquals(401, changed.getInt("http_status"), changed.toString());
		assertEquals("Hooks toner", WebAppHarness.value("SELECT DESCRIPTION FROM ChargesTable WHERE CHARGEID = ?", id));
	}

	@Test
	void contractReadGivesItsAllowance() throws Exception {
		JSONObject contract = api("GET", "/api/v3/accountcontracts/811", "administrator", null).getJSONObject("accountcontract");
		assertEquals(36000000L, contract.getLong("total_allowance"), contract.toString());
		assertEquals(contract.getLong("total_allowance") - contract.getLong("consumed_units"), contract.getLong("remaining_allowance"), contract.toString());
		assertFalse(contract.getBoolean("block_further_usage"));
	}
}
