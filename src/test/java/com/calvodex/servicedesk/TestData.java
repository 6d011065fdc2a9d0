/*
 * Helpers that create records the way a user would, by posting forms and API calls through
 * WebAppHarness as the administrator and then reading the new id back. Each maker first asserts
 * the page's success text or the API's 200 status, with the reply body as the message, so a failed
 * setup stops the test at once. Form makers merge their default fields with the caller's overrides
 * in form, flatten them into name, value pairs in pairs for WebAppHarness.send, and read the id
 * back from the database by the name just used, so each name passed in should be new or the lookup
 * may find another record.
 */
package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Test data made the way a user makes it: through the program's pages and API, signed in as the
 * administrator. Each maker checks the page's or API's answer and returns the new record's id.
 */
final class TestData {

	/**
	 * Only static helpers; the class is never instantiated.
	 */
	private TestData() {
	}

	/** An API call; its JSON reply with the HTTP status under "http_status". */
	static JSONObject api(String method, String path, String login, String inputData) throws Exception {
		// With no input data the call carries no fields at all; otherwise the JSON goes in the
		// input_data field.
		WebAppHarness.Reply reply = inputData == null ? WebAppHarness.send(method, path, login)
				: WebAppHarness.send(method, path, login, "input_data", inputData);
		// The body must be JSON or the JSONObject constructor throws; the status is added under
		// http_status so callers assert on one object.
		JSONObject json = new JSONObject(reply.body);
		json.put("http_status", reply.status);
		return json;
	}

	/** A record added through the API by the administrator ({"entity": json} posted to the path); its id. */
	static long add(String path, String entity, String json) throws Exception {
		// The entity wraps the JSON: add("accounts", "account", "{\"name\": \"X\"}") posts
		// {"account": {"name": "X"}} to /api/v3/accounts and returns reply.account.id.
		JSONObject reply = api("POST", "/api/v3/" + path, "administrator", "{\"" + entity + "\": " + json + "}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		return reply.getJSONObject(entity).getLong("id");
	}

	/** The first column of the first row of a query, as a number. */
	static long number(String query, Object... values) throws Exception {
		// WebAppHarness.value gives null when the query finds no row, and longValue on that null
		// throws a NullPointerException.
		return ((Number) WebAppHarness.value(query, values)).longValue();
	}

	/** An account added through the API. */
	static long account(String name) throws Exception {
		// JSONObject.quote adds the quotes and escapes the name, so names with quotes or
		// backslashes stay valid JSON.
		return add("accounts", "account", "{\"name\": " + JSONObject.quote(name) + "}");
	}

	/** A site of the account added on the site page. */
	static long site(long account, String name) throws Exception {
		// Both the persistentAccountId parameter and the accountName field name the account.
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/MSPSiteDef.do?persistentAccountId=" + account, "administrator",
				"siteName", name, "accountName", String.valueOf(account), "addButton", "Add");
		assertTrue(reply.body.contains("The site has been added."), reply.body);
		// The id is found by site name across all accounts, so the name has to be unique in the
		// whole database for the lookup to be certain.
		return number("SELECT ORG_ID FROM SDOrganization WHERE NAME = ?", name);
	}

	/** An account added through the API with a site "<name> Site" added on the site page: {account, site}. */
	static long[] accountWithSite(String name) throws Exception {
		// The account is made first because the site page needs its id.
		long account = account(name);
		return new long[] { account, site(account, name + " Site") };
	}

	/**
	 * A requester of the site added on the requester form, his login name his name in lower case with
	 * dots for blanks; more form fields as name, value pairs. His user id.
	 */
	static long requester(long account, long site, String name, String... more) throws Exception {
		// Defaults go in first and the caller's pairs after, so more can replace any of them,
		// siteID and loginName included.
		Map<String, String> form = form(more, "userName", name, "loginName", login(name), "siteID", String.valueOf(site), "addButton", "Add");
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/MSPRequesterDef.do?persistentAccountId=" + account, "administrator", pairs(form));
		assertTrue(reply.body.contains("The requester has been added."), reply.body);
		// The lookup takes the whole name as FIRST_NAME.
		return number("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = ?", name);
	}

	/** A technician added on the technician page with the roles (comma separated) and sites; his login name. */
	static String technician(String name, String roles, long... sites) throws Exception {
		// A list rather than a map, since techSites repeats once per site and a map would keep
		// only the last.
		List<String> form = new ArrayList<>(List.of("userName", name, "loginName", login(name), "roles", roles, "addButton", "Add"));
		for (long site : sites) {
			form.add("techSites");
			form.add(String.valueOf(site));
		}
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/TechnicianDef.do", "administrator", form.toArray(new String[0]));
		assertTrue(reply.body.contains("The technician has been saved."), reply.body);
		// Returns the login name, not an id, so tests can send requests as the new technician.
		return login(name);
	}

	/** A monthly plan of the type added on the service plan page: 2 units, 100 a month, 25 a unit; more fields override. */
	static long plan(String name, String planType, String... more) throws Exception {
		// Every default can be replaced through more; passing "fixedMonthlyUnits", "10" changes
		// only the unit count and keeps the rest.
		Map<String, String> form = form(more, "addButton", "Add", "name", name, "planType", planType, "billingMode", "1",
				"timePeriod", "Monthly", "fixedMonthlyUnits", "2", "fixedMonthlyCharges", "100", "fixedCost", "25");
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/ServicePlan.do", "administrator", pairs(form));
		assertTrue(reply.body.contains("The service plan was saved."), reply.body);
		return number("SELECT SERVICEPLANID FROM ServicePlan WHERE SERVICEPLANNAME = ?", name);
	}

	/** A contract of the account on the plan, from today for six months, saved on the contract page; more fields override. */
	static long contract(String name, long account, long plan, String... more) throws Exception {
		// The dates come from LocalDate.now; plusMonths keeps the day of month where it can and
		// moves it back to the month's last day when it cannot.
		Map<String, String> form = form(more, "addButton", "Save", "itemID", "", "persistentAccountId", String.valueOf(account),
				"contractName", name, "servicePlanId", String.valueOf(plan), "startDate", LocalDate.now().toString(),
				"expiryDate", LocalDate.now().plusMonths(6).toString(), "billingDate", "1", "currency", "USD", "discountRate", "0",
				"usageLimit", "80", "preExpiryDays", "7", "postExpiryDays", "1");
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/AccountContract.do", "administrator", pairs(form));
		assertTrue(reply.body.contains("The contract was saved."), reply.body);
		return number("SELECT CONTRACTID FROM AccountContract WHERE CONTRACTNAME = ?", name);
	}

	/** The outgoing mail server of the account (0: the default one) set on the mail server page, SMTP on loopback. */
	static void mailServer(long account, int smtpPort, String fromAddress) throws Exception {
		// The SMTP host is always loopback; only the port and sender address vary, and nothing is
		// returned.
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/MailServerSettings.do?persistentAccountId=" + account, "administrator",
				"saveOutgoing", "save", "host", "127.0.0.1", "port", String.valueOf(smtpPort), "protocol", "smtp", "fromAddress", fromAddress);
		assertTrue(reply.body.contains("The mail server settings have been saved."), reply.body);
	}

	/** A bill rule of 30 an hour added on the bill rule page, its criterion 4 (condition 3, value 1) unless more fields override; its id. */
	static long billRule(String name, String... more) throws Exception {
		// The criterion, condition, value and relation fields are sent as given; more can replace
		// any of them.
		Map<String, String> form = form(more, "saveButton", "Save", "billRuleName", name, "fixedCostPerHour", "30", "criteria", "4",
				"condition", "3", "value", "1", "relation", "0");
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/BillRule.do", "administrator", pairs(form));
		assertTrue(reply.body.contains("The bill rule was added."), reply.body);
		return number("SELECT BILLRULEID FROM BillRule WHERE NAME = ?", name);
	}

	/** A request of the site under the contract added through the API; its id. */
	static long request(String subject, long site, long contract) throws Exception {
		// Both site and contract go in as {"id": n} objects inside the request.
		return add("requests", "request", "{\"subject\": " + JSONObject.quote(subject) + ", \"site\": {\"id\": " + site
				+ "}, \"accountcontract\": {\"id\": " + contract + "}}");
	}

	/** The contract terminated on the contract page (its bill is made). */
	static void terminate(long contract) throws Exception {
		// Terminating is a POST with mode=terminateContract; success is judged only by the page
		// text.
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/AccountContract.do", "administrator", "mode", "terminateContract",
				"contractId", String.valueOf(contract));
		assertTrue(reply.body.contains("The contract was terminated."), reply.body);
	}

	private static String login(String name) {
		// Lower-cases the name and turns each blank into a dot: "UserAdm Pat Contact" becomes
		// "useradm.pat.contact"; other characters are kept.
		return name.toLowerCase().replace(' ', '.');
	}

	/**
	 * Builds an insertion-ordered map: defaults first, then more, so a name in more keeps its
	 * default's place with the new value and a new name goes at the end. The i + 1 < length bound
	 * drops a trailing element without a partner.
	 */
	private static Map<String, String> form(String[] more, String... defaults) {
		Map<String, String> form = new LinkedHashMap<>();
		for (int i = 0; i + 1 < defaults.length; i += 2) {
			form.put(defaults[i], defaults[i + 1]);
		}
		for (int i = 0; i + 1 < more.length; i += 2) {
			form.put(more[i], more[i + 1]);
		}
		return form;
	}

	/**
	 * Flattens the map back into name, value, name, value in map order, the shape
	 * WebAppHarness.send takes.
	 */
	private static String[] pairs(Map<String, String> form) {
		List<String> pairs = new ArrayList<>();
		form.forEach((name, value) -> {
			pairs.add(name);
			pairs.add(value);
		});
		return pairs.toArray(new String[0]);
	}
}
