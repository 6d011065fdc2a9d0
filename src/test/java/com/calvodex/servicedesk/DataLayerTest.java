/*
 * Checks through the web pages and the v3 API that data-layer writes are seen by later reads: new
 * accounts, sites and requesters on other pages, a block of several requesters, plan updates, and
 * contract saves. Helpers create accounts through the API and sites through the site page, then
 * look ids up by name with idOf, so every name used is unique to its test. Each test builds its
 * own data and asserts on the reply text or on rows read back with SQL, so the tests do not depend
 * on one another or on their order.
 */
package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The data layer under the jobs: its writes keep the cached account data true, its in-memory rows and criteria. */
class DataLayerTest {

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
	}

	private static long account(String name) throws Exception {
		WebAppHarness.Reply added = WebAppHarness.send("POST", "/api/v3/accounts", "administrator",
				"input_data", "{\"account\":{\"name\":\"" + name + "\"}}");
		assertEquals(200, added.status, added.body);
		// The new id is taken from the JSON reply's account object.
		return new JSONObject(added.body).getJSONObject("account").getLong("id");
	}

	private static long site(long account, String name) throws Exception {
		// persistentAccountId in the URL tells the site page which account the site belongs to.
		WebAppHarness.Reply added = WebAppHarness.send("POST", "/MSPSiteDef.do?persistentAccountId=" + account, "administrator",
				"siteName", name, "addButton", "Add");
		assertTrue(added.body.contains("The site has been added."), added.body);
		// The site is found by name, which only works while site names are unique.
		return ((Number) WebAppHarness.value("SELECT ORG_ID FROM SDOrganization WHERE NAME = ?", name)).longValue();
	}

	private static long idOf(String query, Object... values) throws Exception {
		// Going through Number accepts either integer or long columns; a query with no row gives
		// null and then fails on longValue.
		return ((Number) WebAppHarness.value(query, values)).longValue();
	}

	/** Accounts, sites and requesters made after the cached account maps were first read are seen by every page. */
	@Test
	void accountsAddedAfterStartAreSeenByThePages() throws Exception {
		long account = account("DataLayer Harbour");
		long north = site(account, "DataLayer Harbour North");
		long south = site(account, "DataLayer Harbour South");

		// Deleting the site only marks it: the row stays with ISDELETED set to TRUE.
		WebAppHarness.Reply deleted = WebAppHarness.send("POST", "/MSPSiteDef.do?mode=delete", "administrator", "checkbox", String.valueOf(south));
		assertEquals(200, deleted.status, deleted.body);
		assertEquals(Boolean.TRUE, WebAppHarness.value("SELECT ISDELETED FROM SiteDefinition WHERE SITEID = ?", south));

		WebAppHarness.Reply requester = WebAppHarness.send("POST", "/MSPRequesterDef.do?persistentAccountId=" + account, "administrator",
				"userName", "DataLayer Rita", "siteID", String.valueOf(north), "addButton", "Add");
		assertTrue(requester.body.contains("The requester has been added."), requester.body);
		long rita = idOf("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = 'DataLayer Rita'");
		WebAppHarness.Reply details = WebAppHarness.send("GET", "/MSPRequesterDef.do?mode=showDetails&id=" + rita, "administrator");
		// The requester's details page names the account that was added after start.
		assertTrue(details.body.contains("name=\"accountName\" value=\"DataLayer Harbour\""), details.body);

		WebAppHarness.Reply asset = WebAppHarness.send("POST", "/api/v3/assets", "administrator",
				"input_data", "{\"asset\":{\"name\":\"DataLayer Desktop\",\"site\":{\"id\":" + north + "}}}");
		long desktop = new JSONObject(asset.body).getJSONObject("asset").getLong("id");
		// The history page of an asset on the new site answers 200.
		assertEquals(200, WebAppHarness.send("GET", "/MSPWsRequestHistory.do?wsId=" + desktop, "administrator").status);

		WebAppHarness.Reply plan = WebAppHarness.send("POST", "/ServicePlan.do", "administrator", "addButton", "Add", "name", "DataLayer Plan",
				"planType", "Charge Per Hour", "billingMode", "1", "timePeriod", "Monthly", "fixedMonthlyUnits", "10", "fixedMonthlyCharges", "100",
				"fixedCost", "25");
		assertTrue(plan.body.contains("The service plan was saved."), plan.body);
		// An empty itemID makes this save a new contract, not an update.
		WebAppHarness.Reply contract = WebAppHarness.send("POST", "/AccountContract.do", "administrator", "addButton", "Save",
				"persistentAccountId", String.valueOf(account), "itemID", "", "contractName", "DataLayer Harbour Care",
				"servicePlanId", String.valueOf(idOf("SELECT SERVICEPLANID FROM ServicePlan WHERE SERVICEPLANNAME = 'DataLayer Plan'")),
				"startDate", LocalDate.now().toString(), "expiryDate", LocalDate.now().plusMonths(6).toString(), "billingDate", "1",
				"discountRate", "0", "usageLimit", "80", "preExpiryDays", "7", "postExpiryDays", "1");
		assertTrue(contract.body.contains("The contract was saved."), contract.body);
		WebAppHarness.Reply report = WebAppHarness.send("POST", "/SummaryReportHandler.do", "administrator",
				"persistentAccountId", "0", "module", "show_report_page", "moduleID", "4",
				"contractId", String.valueOf(idOf("SELECT CONTRACTID FROM AccountContract WHERE CONTRACTNAME = 'DataLayer Harbour Care'")),
				"preFromDate", LocalDate.now().minusDays(30).toString(), "preToDate", LocalDate.now().toString());
		// Report module 4 for the new contract prints the new account's name under the billing
		// address.
		assertTrue(report.body.contains("Billing address<br/>&nbsp; &nbsp; DataLayer Harbour<br/>"), report.body);

		long child = account("DataLayer Harbour Annex");
		// Merges the second account into the first through the v3 merge endpoint.
		WebAppHarness.Reply merged = WebAppHarness.send("PUT", "/api/v3/accounts/_merge", "administrator",
				"input_data", "{\"parent_account_id\":" + account + ",\"child_account_ids\":[" + child + "]}");
		assertEquals("Success", new JSONObject(merged.body).getJSONObject("_merge").getString("status"), merged.body);

		WebAppHarness.Reply taken = WebAppHarness.send("POST", "/MSPOrgDef.do", "administrator",
				"organizationName", "DataLayer Harbour", "updateButton", "Update");
		// A rename to the name of the first account is refused, so the new account's name is
		// already known to the duplicate check.
		assertTrue(taken.body.contains("An account with this name already exists."), taken.body);
	}

	/** One block of two requesters blocks both: the status is set on every fetched row. */
	@Test
	void blockingTwoRequestersBlocksBoth() throws Exception {
		long account = account("DataLayer Quay");
		long site = site(account, "DataLayer Quay Main");
		for (String name : new String[] { "DataLayer Bea", "DataLayer Cal" }) {
			WebAppHarness.Reply added = WebAppHarness.send("POST", "/MSPRequesterDef.do?persistentAccountId=" + account, "administrator",
					"userName", name, "siteID", String.valueOf(site), "addButton", "Add");
			assertTrue(added.body.contains("The requester has been added."), added.body);
		}
		long bea = idOf("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = 'DataLayer Bea'");
		long cal = idOf("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = 'DataLayer Cal'");
		// delUserList is repeated, so both ids go in one block request.
		WebAppHarness.Reply blocked = WebAppHarness.send("POST", "/MSPSearchUser.do?blockButton=block", "administrator",
				"delUserList", String.valueOf(bea), "delUserList", String.valueOf(cal));
		assertEquals(200, blocked.status, blocked.body);
		// Each fetched requester row gets the BLOCKED status, not only the first.
		assertEquals("BLOCKED", WebAppHarness.value("SELECT STATUS FROM SDUser WHERE USERID = ?", bea));
		assertEquals("BLOCKED", WebAppHarness.value("SELECT STATUS FROM SDUser WHERE USERID = ?", cal));
	}

	/** A plan update deactivates the rule rows not listed, and keeps the default cost row (no bill rule) active. */
	@Test
	void planUpdateKeepsTheDefaultCostRowActive() throws Exception {
		// The same name and value pairs are used for the add and for the update.
		String[] plan = { "name", "DataLayer Hourly", "planType", "Charge Per Hour", "billingMode", "1", "timePeriod", "Monthly",
				"fixedMonthlyUnits", "10", "fixedMonthlyCharges", "100", "fixedCost", "25" };
		WebAppHarness.Reply added = WebAppHarness.send("POST", "/ServicePlan.do?addButton=Add", "administrator", plan);
		assertTrue(added.body.contains("The service plan was saved."), added.body);
		long id = idOf("SELECT SERVICEPLANID FROM ServicePlan WHERE SERVICEPLANNAME = 'DataLayer Hourly'");
		// The update resends the identical form under the new plan's id.
		WebAppHarness.Reply updated = WebAppHarness.send("POST", "/ServicePlan.do?updateButton=Update&itemID=" + id, "administrator", plan);
		assertTrue(updated.body.contains("The service plan was updated."), updated.body);
		// The default cost row is the one with no bill rule, and it stays active after the update.
		assertEquals(Boolean.TRUE, WebAppHarness.value("SELECT ISACTIVEMAPPING FROM ServicePlanToBillRule WHERE SERVICEPLANID = ? AND BILLRULEID IS NULL", id));
	}

	/**
	 * Contract saves on /AccountContract.do answer with a page: blank expiry-notice days save as 0, a date in
	 * another format gives the contract page with its failure message, and the renew page saves a renewal.
	 */
	@Test
	void contractSavesAnswerWithTheContractPage() throws Exception {
		long account = account("DataLayer Dock");
		WebAppHarness.Reply plan = WebAppHarness.send("POST", "/ServicePlan.do", "administrator", "addButton", "Add", "name", "DataLayer Dock Plan",
				"planType", "Charge Per Hour", "billingMode", "1", "timePeriod", "Monthly", "fixedMonthlyUnits", "10", "fixedMonthlyCharges", "100",
				"fixedCost", "25");
		assertTrue(plan.body.contains("The service plan was saved."), plan.body);
		String planId = String.valueOf(idOf("SELECT SERVICEPLANID FROM ServicePlan WHERE SERVICEPLANNAME = 'DataLayer Dock Plan'"));
		WebAppHarness.Reply blankDays = WebAppHarness.send("POST", "/AccountContract.do", "administrator", "addButton", "Save",
				"persistentAccountId", String.valueOf(account), "itemID", "", "contractName", "DataLayer Dock Care", "servicePlanId", planId,
				"startDate", LocalDate.now().toString(), "expiryDate", LocalDate.now().plusMonths(6).toString(), "billingDate", "1",
				"preExpiryDays", "", "postExpiryDays", "");
		assertTrue(blankDays.body.contains("The contract was saved."), blankDays.body);
		long care = idOf("SELECT CONTRACTID FROM AccountContract WHERE CONTRACTNAME = 'DataLayer Dock Care'");

		WebAppHarness.Reply wrongDate = WebAppHarness.send("POST", "/AccountContract.do", "administrator", "addButton", "Save",
				"persistentAccountId", String.valueOf(account), "itemID", "", "contractName", "DataLayer Dock Wrong", "servicePlanId", planId,
				"startDate", "15.01.2027", "expiryDate", "2027-06-30", "billingDate", "1");
		assertEquals(200, wrongDate.status, wrongDate.body);
		// The failed save still answers 200 with the contract page and its failure message.
		assertTrue(wrongDate.body.contains("<h1>Account contract</h1>") && wrongDate.body.contains("The contract could not be saved."), wrongDate.body);

		// The renew page as it is given, with the expiry date it leaves blank filled in.
		WebAppHarness.Reply renewPage = WebAppHarness.send("GET", "/AccountContract.do?mode=renew&contractId=" + care, "administrator");
		// Takes the renew page from its first post form onward.
		String form = renewPage.body.substring(renewPage.body.indexOf("<form method=\"post\""));
		List<String> fields = new ArrayList<>();
		// Each match is one name="..." value="..." pair inside the form, in page order, including
		// pairs whose value is empty.
		Matcher field = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(form.substring(0, form.indexOf("</form>")));
		while (field.find()) {
			fields.add(field.group(1));
			// Every value is kept as given except expiryDate, which the page leaves blank and is
			// set here to one year from today.
			fields.add(field.group(1).equals("expiryDate") ? LocalDate.now().plusYears(1).toString() : field.group(2));
		}
		// The renew form's own fields are posted back as name, value pairs.
		WebAppHarness.Reply renewed = WebAppHarness.send("POST", "/AccountContract.do", "administrator", fields.toArray(new String[0]));
		assertTrue(renewed.body.contains("The contract was saved."), renewed.body);
		// The renewal is a second contract of the same name and account, next to the original.
		assertEquals(2L, idOf("SELECT COUNT(*) FROM AccountContract WHERE CONTRACTNAME = 'DataLayer Dock Care' AND ACCOUNTID = ?", account));
	}
}
