/*
 * Checks how /CustomReport.do scopes custom reports by role and by account. start() makes three
 * accounts, each with one site and one request named after it, a technician who sees North and
 * South, another who sees only West, and an account manager of North. Each check posts a form as
 * one login and reads a single "<li>name = ...</li>" line of the reply through attribute, so the
 * assertions work on plain text. persistentAccountId 0 stands for no chosen account, and a real
 * account id narrows the result to that account.
 */
package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Custom reports on /CustomReport.do: modules and reports per role, filter values and rows per account, query reports. */
class CustomReportTest {

	private static long north;
	private static long south;
	private static long west;
	/**
	 * Login returned for "Billing Tech", used for the technician's requests.
	 */
	private static String tech;
	/**
	 * Login used for the account manager's requests.
	 */
	private static final String MANAGER = "billing.manager";

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		north = TestData.account("Billing North");
		long northSite = siteAndRequest(north, "Billing North");
		south = TestData.account("Billing South");
		long southSite = siteAndRequest(south, "Billing South");
		west = TestData.account("Billing West");
		long westSite = siteAndRequest(west, "Billing West");
		// Technicians who see the data of their accounts: "Billing Tech" works for North and South, "Billing Tech West" for West.
		tech = TestData.technician("Billing Tech", "ViewAssociatedAccountData", northSite, southSite);
		TestData.technician("Billing Tech West", "ViewAssociatedAccountData", westSite);
		// An account manager: a requester of North with a login, made account manager on the requester page.
		TestData.requester(north, northSite, "Billing Manager", "isAccountManager", "true", "viewWorkLog", "true");
	}

	/** A site of the account and one request of the account, both named for it; the site's id. */
	private static long siteAndRequest(long account, String name) throws Exception {
		long site = TestData.site(account, name + " Site");
		// The name goes into the JSON text unescaped, so the names used here contain no quotes.
		TestData.add("requests", "request", "{\"subject\": \"" + name + " request\", \"account\": {\"id\": " + account + "}}");
		return site;
	}

	private static String page(String login, String... form) throws Exception {
		// The form is given as name, value pairs and posted under the given login; only the body
		// is kept.
		return WebAppHarness.send("POST", "/CustomReport.do", login, form).body;
	}

	/** The text of the request attribute's line on the page. */
	private static String attribute(String body, String name) {
		int at = body.indexOf("<li>" + name + " = ");
		// The result runs from the "<li>" marker up to the closing tag, so "<li>modules = a,
		// b</li>" gives "<li>modules = a, b"; an absent line gives "", which makes the contains
		// checks fail with the page as message.
		return at < 0 ? "" : body.substring(at, body.indexOf("</li>", at));
	}

	@Test
	void reportsAreScopedByRoleAndAccount() throws Exception {
		// Modules: the administrator sees every one, the account manager fewer.
		String admin = attribute(page("administrator", "persistentAccountId", "0"), "modules");
		assertTrue(admin.contains("common.account") && admin.contains("sdp.requests.common.worklog") && admin.contains("sdp.reports.tasks"), admin);
		String manager = attribute(page(MANAGER, "persistentAccountId", "0"), "modules");
		assertTrue(manager.contains("sdp.home.summary.allRequestsTitle"), manager);
		// The manager sees the requests summary module, but none of the account, worklog or task
		// modules.
		assertFalse(manager.contains("common.account") || manager.contains("sdp.requests.common.worklog") || manager.contains("sdp.reports.tasks"), manager);

		// Filter values for the technician: his accounts; with North chosen, North's technicians only.
		String accounts = attribute(page(tech, "module", "filter", "columnID", "203", "persistentAccountId", "0"), "filterValues");
		// The technician is assigned to North and South only, so West is not offered.
		assertTrue(accounts.contains("Billing North") && accounts.contains("Billing South") && !accounts.contains("Billing West"), accounts);
		String technicians = attribute(page(tech, "module", "datapickerADVFilter", "columnID", "206", "persistentAccountId", String.valueOf(north)), "filterValues");
		// "Billing Tech" is also a substring of "Billing Tech West", so only the second check
		// proves the West technician is left out.
		assertTrue(technicians.contains("Billing Tech") && !technicians.contains("Billing Tech West"), technicians);

		// Rows: the chosen account's only, and without one the technician's accounts only.
		String run = page(tech, "module", "run", "moduleID", "1", "columnIDs", "202,203", "filterColumnID", "203",
				"filterValue", "Billing North", "reportTitle", "Requests", "persistentAccountId", String.valueOf(north));
		String rows = attribute(run, "reportRows");
		assertTrue(rows.contains("Billing North request") && !rows.contains("Billing South request"), rows);
		assertTrue(attribute(run, "reportTitle").contains("Requests for Billing North"), run);
		// No filter and account 0: the rows cover every account of the technician, and no other
		// account's rows appear.
		String all = attribute(page(tech, "module", "run", "moduleID", "1", "columnIDs", "202", "persistentAccountId", "0"), "reportRows");
		assertTrue(all.contains("Billing North request") && all.contains("Billing South request") && !all.contains("Billing West request"), all);

		// Query reports: $Account becomes the technician's accounts; a column hidden from the account manager is refused.
		String query = attribute(page(tech, "module", "query", "persistentAccountId", "0", "query", "SELECT W.TITLE FROM WorkOrder W"
				+ " JOIN WorkOrderAccountMapping M ON M.WORKORDERID = W.WORKORDERID WHERE M.ACCOUNTID IN ($Account)"), "reportRows");
		assertTrue(query.contains("Billing South request") && !query.contains("Billing West request"), query);
		String contracts = "SELECT CONTRACTNAME FROM AccountContract";
		// The manager is refused one column of AccountContract, while the administrator gets the
		// CONTRACTNAME column back for the same query.
		assertTrue(page(MANAGER, "module", "query", "query", contracts).contains("The query names a column you may not report on: AccountContract.CONTRACTNAME"));
		assertTrue(attribute(page("administrator", "module", "query", "query", contracts), "reportRows").contains("CONTRACTNAME"));
	}

	@Test
	void aModuleHiddenFromTheUserAndAWriteQueryAreRefused() throws Exception {
		assertTrue(page(MANAGER, "module", "run", "moduleID", "6", "columnIDs", "201").contains("This module is not available to you."));
		assertTrue(page("administrator", "module", "query", "query", "DELETE FROM WorkOrder").contains("Only one SELECT query can be run."));
		// A run without columnIDs is refused with the missing-input message.
		assertTrue(page("administrator", "module", "run", "moduleID", "1").contains("A module, a column or a query is missing or not a number."));
	}

	@Test
	void aRunAnswersWithAPINamesAndTheColumnsOfItsModuleOnly() throws Exception {
		// The account and contract columns by the MSP's v3 names; a request without contract gives "accountcontract".
		String run = page("administrator", "module", "run", "moduleID", "1", "columnIDs", "202,203,204", "filterColumnID", "203",
				"filterValue", "Billing North", "persistentAccountId", String.valueOf(north));
		String data = attribute(run, "reportData");
		// One row per request, given as name=value pairs under the API names; with no contract the
		// key stays "accountcontract" and the value is null.
		assertTrue(data.contains("subject=Billing North request, account.name=Billing North, accountcontract=null"), run);
		// Column 202 belongs to module 1 and module 3 does not inherit it, so the run is refused.
		assertTrue(page("administrator", "module", "run", "moduleID", "3", "columnIDs", "210,202").contains("Column 202 is not of this module or a parent module."));
		// The technician cost sub report of the requests summary is the technicians' only.
		String manager = attribute(page(MANAGER, "module", "columns", "moduleID", "1"), "subReports");
		// The manager's sub-reports list the technician report but not the cost one, which the
		// administrator's list has.
		assertTrue(manager.contains("sdp.reports.request.technician") && !manager.contains("costinfo"), manager);
		assertTrue(attribute(page("administrator", "module", "columns", "moduleID", "1"), "subReports").contains("sdp.admin.technician.addtechnician.costinfo"));
	}
}
