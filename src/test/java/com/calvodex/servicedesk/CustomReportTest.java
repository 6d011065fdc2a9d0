package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Custom reports on /CustomReport.do: modules and reports per role, filter values and rows per account, query reports. */
class CustomReportTest {

	private static long north;
	private static long south;
	private static long west;

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		north = account("I14 North");
		south = account("I14 South");
		west = account("I14 West");
		// No page makes a technician or a login: technician "I14 Tech" works for North and South, "I14 Tech West" for West.
		technician("I14 Tech", "i14tech", north, south);
		technician("I14 Tech West", "i14techwest", west);
		// An account manager: a requester of North with a login, made account manager on the requester page.
		Object site = siteOf(north);
		WebAppHarness.send("POST", "/MSPRequesterDef.do?persistentAccountId=" + north, "administrator", "userName", "I14 Manager",
				"siteID", site.toString(), "addButton", "Add");
		Object manager = WebAppHarness.value("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = 'I14 Manager'");
		login(manager, "i14manager");
		WebAppHarness.send("POST", "/MSPRequesterDef.do?mode=edit&persistentAccountId=" + north, "administrator", "userID", manager.toString(),
				"site", site.toString(), "isAccountManager", "true", "viewWorkLog", "true", "updateButton", "Update");
	}

	/** An account with a site and one request. */
	private static long account(String name) throws Exception {
		JSONObject added = new JSONObject(WebAppHarness.send("POST", "/api/v3/accounts", "administrator",
				"input_data", "{\"account\":{\"name\":\"" + name + "\"}}").body);
		long id = added.getJSONObject("account").getLong("id");
		WebAppHarness.send("POST", "/MSPSiteDef.do?persistentAccountId=" + id, "administrator", "siteName", name + " Site", "addButton", "Add");
		WebAppHarness.send("POST", "/api/v3/requests", "administrator", "input_data",
				"{\"request\":{\"subject\":\"" + name + " request\",\"account\":{\"id\":" + id + "}}}");
		return id;
	}

	private static Object siteOf(long account) throws Exception {
		return WebAppHarness.value("SELECT SITEID FROM AccountSiteMapping WHERE ACCOUNTID = ?", account);
	}

	private static void login(Object user, String name) throws Exception {
		WebAppHarness.sql("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (NEXT VALUE FOR UVH_SEQ, ?, ?)", user, name);
		WebAppHarness.sql("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) SELECT NEXT VALUE FOR UVH_SEQ, LOGIN_ID FROM AaaLogin WHERE NAME = ?", name);
	}

	/** A technician who sees the data of his accounts (ViewAssociatedAccountData) and their sites. */
	private static void technician(String name, String loginName, long... accounts) throws Exception {
		WebAppHarness.sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (NEXT VALUE FOR UVH_SEQ, ?)", name);
		Object user = WebAppHarness.value("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = ?", name);
		WebAppHarness.sql("INSERT INTO SDUser (USERID, USERTYPE, STATUS) VALUES (?, 'Technician', 'ACTIVE')", user);
		login(user, loginName);
		WebAppHarness.sql("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT A.ACCOUNT_ID, R.ROLE_ID FROM AaaAccount A, AaaLogin L, AaaRole R"
				+ " WHERE A.LOGIN_ID = L.LOGIN_ID AND L.NAME = ? AND R.NAME = 'ViewAssociatedAccountData'", loginName);
		for (long account : accounts) {
			WebAppHarness.sql("INSERT INTO TechnicianAccountMapping (TECHNICIANID, ACCOUNTID) VALUES (?, ?)", user, account);
			WebAppHarness.sql("INSERT INTO TechnicianSiteMapping (MAPPINGID, TECHNICIANID, SITEID) VALUES (NEXT VALUE FOR UVH_SEQ, ?, ?)", user, siteOf(account));
		}
	}

	private static String page(String login, String... form) throws Exception {
		return WebAppHarness.send("POST", "/CustomReport.do", login, form).body;
	}

	/** The text of the request attribute's line on the page. */
	private static String attribute(String body, String name) {
		int at = body.indexOf("<li>" + name + " = ");
		return at < 0 ? "" : body.substring(at, body.indexOf("</li>", at));
	}

	@Test
	void reportsAreScopedByRoleAndAccount() throws Exception {
		// Modules: the administrator sees every one, the account manager fewer.
		String admin = attribute(page("administrator", "persistentAccountId", "0"), "modules");
		assertTrue(admin.contains("common.account") && admin.contains("sdp.requests.common.worklog") && admin.contains("sdp.reports.tasks"), admin);
		String manager = attribute(page("i14manager", "persistentAccountId", "0"), "modules");
		assertTrue(manager.contains("sdp.home.summary.allRequestsTitle"), manager);
		assertFalse(manager.contains("common.account") || manager.contains("sdp.requests.common.worklog") || manager.contains("sdp.reports.tasks"), manager);

		// Filter values for the technician: his accounts; with North chosen, North's technicians only.
		String accounts = attribute(page("i14tech", "module", "filter", "columnID", "203", "persistentAccountId", "0"), "filterValues");
		assertTrue(accounts.contains("I14 North") && accounts.contains("I14 South") && !accounts.contains("I14 West"), accounts);
		String technicians = attribute(page("i14tech", "module", "datapickerADVFilter", "columnID", "206", "persistentAccountId", String.valueOf(north)), "filterValues");
		assertTrue(technicians.contains("I14 Tech") && !technicians.contains("I14 Tech West"), technicians);

		// Rows: the chosen account's only, and without one the technician's accounts only.
		String run = page("i14tech", "module", "run", "moduleID", "1", "columnIDs", "202,203", "filterColumnID", "203",
				"filterValue", "I14 North", "reportTitle", "Requests", "persistentAccountId", String.valueOf(north));
		String rows = attribute(run, "reportRows");
		assertTrue(rows.contains("I14 North request") && !rows.contains("I14 South request"), rows);
		assertTrue(attribute(run, "reportTitle").contains("Requests for I14 North"), run);
		String all = attribute(page("i14tech", "module", "run", "moduleID", "1", "columnIDs", "202", "persistentAccountId", "0"), "reportRows");
		assertTrue(all.contains("I14 North request") && all.contains("I14 South request") && !all.contains("I14 West request"), all);

		// Query reports: $Account becomes the technician's accounts; a column hidden from the account manager is refused.
		String query = attribute(page("i14tech", "module", "query", "persistentAccountId", "0", "query", "SELECT W.TITLE FROM WorkOrder W"
				+ " JOIN WorkOrderAccountMapping M ON M.WORKORDERID = W.WORKORDERID WHERE M.ACCOUNTID IN ($Account)"), "reportRows");
		assertTrue(query.contains("I14 South request") && !query.contains("I14 West request"), query);
		String contracts = "SELECT CONTRACTNAME FROM AccountContract";
		assertTrue(page("i14manager", "module", "query", "query", contracts).contains("The query names a column you may not report on: AccountContract.CONTRACTNAME"));
		assertTrue(attribute(page("administrator", "module", "query", "query", contracts), "reportRows").contains("CONTRACTNAME"));
	}

	@Test
	void aModuleHiddenFromTheUserAndAWriteQueryAreRefused() throws Exception {
		assertTrue(page("i14manager", "module", "run", "moduleID", "6", "columnIDs", "201").contains("This module is not available to you."));
		assertTrue(page("administrator", "module", "query", "query", "DELETE FROM WorkOrder").contains("Only one SELECT query can be run."));
		assertTrue(page("administrator", "module", "run", "moduleID", "1").contains("A module, a column or a query is missing or not a number."));
	}

	@Test
	void aRunAnswersWithAPINamesAndTheColumnsOfItsModuleOnly() throws Exception {
		// The account and contract columns by the MSP's v3 names; a request without contract gives "accountcontract".
		String run = page("administrator", "module", "run", "moduleID", "1", "columnIDs", "202,203,204", "filterColumnID", "203",
				"filterValue", "I14 North", "persistentAccountId", String.valueOf(north));
		String data = attribute(run, "reportData");
		assertTrue(data.contains("subject=I14 North request, account.name=I14 North, accountcontract=null"), run);
		assertTrue(page("administrator", "module", "run", "moduleID", "3", "columnIDs", "210,202").contains("Column 202 is not of this module or a parent module."));
		// The technician cost sub report of the requests summary is the technicians' only.
		String manager = attribute(page("i14manager", "module", "columns", "moduleID", "1"), "subReports");
		assertTrue(manager.contains("sdp.reports.request.technician") && !manager.contains("costinfo"), manager);
		assertTrue(attribute(page("administrator", "module", "columns", "moduleID", "1"), "subReports").contains("sdp.admin.technician.addtechnician.costinfo"));
	}
}
