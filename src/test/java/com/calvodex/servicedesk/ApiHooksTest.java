/*
 * Exercises the hooks that API handlers run on commit, using fixtures built once in start. The
 * fixtures are an account with a default and a spare site, an account with a single site, and an
 * account with one deleted and one open site plus a technician mapped to it. They also include a
 * bill rule and an hourly contract with a closed request. The tests call TestData.api as
 * administrator or as the requester. They check the JSON reply and also the tables the hooks
 * write: SiteDefinition, TechnicianAccountMapping, ServicePlanToBillRule, BillCycle,
 * WorkLogMetaData and ChargesTable. The worklog tests share one request and contract, and the
 * billing test deletes its worklog at the end so the consumed units go back to zero.
 */
package com.calvodex.servicedesk;

import static com.calvodex.servicedesk.TestData.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The first-commit hooks the API handlers call: site delete checks, the service-plan bill-rule
 * listener and checks, the contract's allowance on a read, and the worklog billing and
 * authorization hooks.
 */
class ApiHooksTest {

	/**
	 * One day in milliseconds. Worklog start times are set one day back, which places them after
	 * the contract's start ten days back.
	 */
	private static final long DAY = 86_400_000L;

	/**
	 * Default site of Hooks Co, whose deletion must be refused.
	 */
	private static long mainSite;
	/**
	 * The only site of its account, refused as the last site.
	 */
	private static long loneSite;
	private static long closingAccount;
	/**
	 * The one undeleted site of closingAccount, and the site the technician holds.
	 */
	private static long openSite;
	private static long billRule;
	private static long contract;
	/**
	 * The request under the contract, closed in start; its worklogs drive the billing hooks.
	 */
	private static long request;

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		long account = TestData.account("Hooks Co");
		mainSite = TestData.site(account, "Hooks Main");
		// A second site, so that mainSite is refused as the default site rather than as the last
		// site.
		TestData.site(account, "Hooks Spare");
		assertEquals(200, api("PUT", "/api/v3/accounts/" + account, "administrator", "{\"account\": {\"default_site\": {\"id\": " + mainSite + "}}}").getInt("http_status"));
		loneSite = TestData.site(TestData.account("Hooks Lone"), "Hooks Only");
		// An account with one site deleted and one in use, whose technician has that site.
		closingAccount = TestData.account("Hooks Closing");
		long closedSite = TestData.site(closingAccount, "Hooks Closed");
		openSite = TestData.site(closingAccount, "Hooks Open");
		// Deleting closedSite first leaves openSite as the account's last open site, which the
		// technician-mapping test relies on.
		assertEquals(200, api("DELETE", "/api/v3/sites/" + closedSite, "administrator", null).getInt("http_status"));
		// Gives closingAccount a TechnicianAccountMapping row, which the delete of openSite must
		// remove.
		TestData.technician("Hooks Tech", "ViewContract", openSite);
		billRule = TestData.add("billrules", "billrule", "{\"name\": \"Hooks Nights\", \"fixed_hour_cost\": 40}");
		// An hourly contract of the account, 10 hours a month, with a closed request under it.
		long plan = TestData.plan("Hooks Hours", "Charge Per Hour", "fixedMonthlyUnits", "10");
		// The contract starts ten days back, so the billing cycle is already running when worklogs
		// are added.
		contract = TestData.contract("Hooks Contract", account, plan, "startDate", LocalDate.now().minusDays(10).toString());
		request = TestData.add("requests", "request", "{\"subject\": \"Hooks printer\", \"site\": {\"id\": " + mainSite
				+ "}, \"accountcontract\": {\"id\": " + contract + "}}");
		JSONObject closed = api("PUT", "/api/v3/requests/" + request, "administrator", "{\"request\": {\"status\": {\"name\": \"Closed\"}}}");
		assertEquals(200, closed.getInt("http_status"), closed.toString());
		TestData.requester(account, mainSite, "Hooks Requester");
	}

	@Test
	void deletingAnAccountsDefaultOrLastSiteIsRefused() throws Exception {
		JSONObject reply = api("DELETE", "/api/v3/sites/" + mainSite, "administrator", null);
		assertEquals(400, reply.getInt("http_status"), reply.toString());
		assertTrue(reply.toString().contains("The default site of an account cannot be deleted."), reply.toString());
		JSONObject last = api("DELETE", "/api/v3/sites/" + loneSite, "administrator", null);
		assertEquals(400, last.getInt("http_status"), last.toString());
		assertTrue(last.toString().contains("The last site of an account cannot be deleted."), last.toString());
		// Zero rows means both refused deletes left the sites undeleted.
		assertEquals(0L, TestData.number("SELECT COUNT(*) FROM SiteDefinition WHERE SITEID IN (?, ?) AND ISDELETED", mainSite, loneSite));
	}

	@Test
	void deletingAnAccountsLastOpenSiteDropsItsTechnicianMappings() throws Exception {
		JSONObject reply = api("DELETE", "/api/v3/sites/" + openSite, "administrator", null);
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		assertEquals(0L, TestData.number("SELECT COUNT(*) FROM SiteDefinition WHERE SITEID = ? AND ISDELETED = FALSE", openSite));
		assertEquals(0L, TestData.number("SELECT COUNT(*) FROM TechnicianAccountMapping WHERE ACCOUNTID = ?", closingAccount));
		// An id far beyond any created site is answered with 404.
		assertEquals(404, api("DELETE", "/api/v3/sites/" + (openSite + 100000), "administrator", null).getInt("http_status"));
	}

	@Test
	void servicePlanBillRulesAreOrderedStoredAndShaped() throws Exception {
		JSONObject added = api("POST", "/api/v3/serviceplans", "administrator", "{\"serviceplan\": {\"name\": \"Hooks Plan\","
				+ " \"plan_type\": \"Charge Per Hour\", \"fixed_hour_cost\": 30, \"associated_bill_rule\": [{\"billrule\": {\"id\": " + billRule + "}}]}}");
		assertEquals(200, added.getInt("http_status"), added.toString());
		long id = added.getJSONObject("serviceplan").getLong("id");
		// handleBillRule: order 1, active, the bill rule's own hourly cost; plus the default mapping with the plan's cost.
		assertEquals(40.0, WebAppHarness.value("SELECT FIXEDCOSTPERHOUR FROM ServicePlanToBillRule WHERE SERVICEPLANID = ? AND BILLRULEID = ? AND ORDERID = 1 AND ISACTIVEMAPPING", id, billRule));
		// The default mapping, which has no bill rule, carries the plan's own fixed_hour_cost of
		// 30.
		assertEquals(30.0, WebAppHarness.value("SELECT FIXEDCOSTPERHOUR FROM ServicePlanToBillRule WHERE SERVICEPLANID = ? AND BILLRULEID IS NULL", id));
		JSONObject read = api("GET", "/api/v3/serviceplans/" + id, "administrator", null).getJSONObject("serviceplan");
		assertEquals(1, read.getJSONArray("associated_bill_rule").length(), read.toString());
		// The read shape leaves out operational_hour_cost.
		assertFalse(read.getJSONArray("associated_bill_rule").getJSONObject(0).has("operational_hour_cost"), read.toString());
		// An update with an empty list leaves the stored mapping inactive.
		JSONObject updated = api("PUT", "/api/v3/serviceplans/" + id, "administrator", "{\"serviceplan\": {\"associated_bill_rule\": []}}");
		assertEquals(200, updated.getInt("http_status"), updated.toString());
		assertEquals(Boolean.FALSE, WebAppHarness.value("SELECT ISACTIVEMAPPING FROM ServicePlanToBillRule WHERE SERVICEPLANID = ? AND BILLRULEID = ?", id, billRule));
	}

	@Test
	void servicePlanRefusesARepeatedBillRuleAndCostsItDoesNotUse() throws Exception {
		JSONObject twice = api("POST", "/api/v3/serviceplans", "administrator", "{\"serviceplan\": {\"name\": \"Hooks Twice\","
				+ " \"plan_type\": \"Charge Per Hour\", \"associated_bill_rule\": [{\"billrule\": {\"id\": " + billRule + "}}, {\"billrule\": {\"id\": " + billRule + "}}]}}");
		// Listing the same bill rule twice is refused with 400.
		assertEquals(400, twice.getInt("http_status"), twice.toString());
		assertTrue(twice.toString().contains("The bill rule is already part of the service plan."), twice.toString());
		JSONObject cost = api("POST", "/api/v3/serviceplans", "administrator", "{\"serviceplan\": {\"name\": \"Hooks Incident\","
				+ " \"plan_type\": \"Charge Per Incident\", \"fixed_hour_cost\": 10}}");
		// An hourly cost on a per-incident plan is refused with a message that names the field
		// fixed_hour_cost.
		assertEquals("fixed_hour_cost", cost.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"), cost.toString());
		// Neither refused plan was stored.
		assertEquals(0L, TestData.number("SELECT COUNT(*) FROM ServicePlan WHERE SERVICEPLANNAME IN ('Hooks Twice', 'Hooks Incident')"));
	}

	@Test
	void worklogBillabilityAndDeleteMoveTheContractsConsumedUnits() throws Exception {
		// time_spent is one hour in milliseconds, 3600000.
		JSONObject added = api("POST", "/api/v3/requests/" + request + "/worklogs", "administrator", "{\"worklog\": {\"owner\": {\"id\": 1}, \"time_spent\": 3600000,"
				+ " \"start_time\": {\"value\": \"" + (System.currentTimeMillis() - DAY) + "\"}}}");
		assertEquals(200, added.getInt("http_status"), added.toString());
		long id = added.getJSONObject("worklog").getLong("id");
		// The hour is added to the contract's consumed units in BillCycle, counted in
		// milliseconds.
		assertEquals(3600000L, TestData.number("SELECT CONSUMEDUNITS FROM BillCycle WHERE CONTRACTID = ?", contract));
		JSONObject unbilled = api("PUT", "/api/v3/requests/" + request + "/worklogs/" + id, "administrator", "{\"worklog\": {\"is_billable\": false}}");
		assertEquals(200, unbilled.getInt("http_status"), unbilled.toString());
		// Marking the worklog non-billable takes the hour back out of the consumed units. In
		// WorkLogMetaData it moves the time from billable to non-billable.
		assertEquals(0L, TestData.number("SELECT CONSUMEDUNITS FROM BillCycle WHERE CONTRACTID = ?", contract));
		assertEquals(3600000L, TestData.number("SELECT SUM(NONBILLABLETIME) FROM WorkLogMetaData WHERE CONTRACTID = ?", contract));
		assertEquals(0L, TestData.number("SELECT SUM(BILLABLETIME) FROM WorkLogMetaData WHERE CONTRACTID = ?", contract));
		assertEquals(200, api("PUT", "/api/v3/requests/" + request + "/worklogs/" + id, "administrator", "{\"worklog\": {\"is_billable\": true}}").getInt("http_status"));
		// Made billable again, the same 3600000 returns to the consumed units.
		assertEquals(3600000L, TestData.number("SELECT CONSUMEDUNITS FROM BillCycle WHERE CONTRACTID = ?", contract));
		assertEquals(200, api("DELETE", "/api/v3/requests/" + request + "/worklogs/" + id, "administrator", null).getInt("http_status"));
		// Deleting the worklog clears the consumed units and both of its metadata times.
		assertEquals(0L, TestData.number("SELECT CONSUMEDUNITS FROM BillCycle WHERE CONTRACTID = ?", contract));
		assertEquals(0L, TestData.number("SELECT SUM(BILLABLETIME) + SUM(NONBILLABLETIME) FROM WorkLogMetaData WHERE CONTRACTID = ?", contract));
	}

	@Test
	void requesterMayReadButNotChangeWorklogs() throws Exception {
		JSONObject added = api("POST", "/api/v3/requests/" + request + "/worklogs", "administrator", "{\"worklog\": {\"owner\": {\"id\": 1}, \"description\": \"Hooks toner\"}}");
		long id = added.getJSONObject("worklog").getLong("id");
		// The requester created in start may read the worklog.
		assertEquals(200, api("GET", "/api/v3/requests/" + request + "/worklogs/" + id, "hooks.requester", null).getInt("http_status"));
		JSONObject changed = api("PUT", "/api/v3/requests/" + request + "/worklogs/" + id, "hooks.requester", "{\"worklog\": {\"description\": \"Changed\"}}");
		// The requester's change is refused with 401. The description, stored in ChargesTable
		// under the worklog id as CHARGEID, stays as it was.
		assertEquals(401, changed.getInt("http_status"), changed.toString());
		assertEquals("Hooks toner", WebAppHarness.value("SELECT DESCRIPTION FROM ChargesTable WHERE CHARGEID = ?", id));
	}

	@Test
	void contractReadGivesItsAllowance() throws Exception {
		JSONObject read = api("GET", "/api/v3/accountcontracts/" + contract, "administrator", null).getJSONObject("accountcontract");
		// Ten monthly hours give 10 × 3600000 = 36000000 ms of total allowance.
		assertEquals(36000000L, read.getLong("total_allowance"), read.toString());
		// Remaining equals total minus consumed, whatever other tests have logged against the
		// contract.
		assertEquals(read.getLong("total_allowance") - read.getLong("consumed_units"), read.getLong("remaining_allowance"), read.toString());
		// Usage is not blocked on this contract.
		assertFalse(read.getBoolean("block_further_usage"));
	}
}
