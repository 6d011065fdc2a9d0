/*
 * Checks that list pages filtered by account show only that account's rows, using a running web
 * app. start makes two accounts, each with one site and one workstation. The helpers api, add and
 * find go through the JSON API. site and requester post forms to the pages and then look up the
 * new id by name through find. The static ids are shared by every test, so start has to run first,
 * and it starts the harness before anything else because every helper sends through it.
 */
package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The site, workstation and unlicensed-installation lists, the requester reference check and discovery. */
class ListViewTest {

	/**
	 * Ids made once in start and read by every test. Every A record hangs off accountA and every B
	 * record off accountB, and each include/exclude assertion depends on that split.
	 */
	private static long accountA;
	private static long accountB;
	private static long siteA;
	private static long siteB;
	private static long deskA;
	private static long deskB;

	@BeforeAll
	static void start() throws Exception {
		// Must come before the first add or site call, since those send their requests through the
		// harness.
		WebAppHarness.start();
		accountA = add("accounts", "account", "{\"name\": \"Assets List A\"}");
		accountB = add("accounts", "account", "{\"name\": \"Assets List B\"}");
		// Sites are added on the site page rather than through the API, so site() has to find each
		// new id by name afterwards.
		siteA = site(accountA, "Assets List Site A");
		siteB = site(accountB, "Assets List Site B");
		// A desk belongs to an account only through its site, because the asset JSON has no
		// account field.
		deskA = add("assets", "asset", "{\"name\": \"Assets Desk A\", \"site\": {\"id\": " + siteA + "}}");
		deskB = add("assets", "asset", "{\"name\": \"Assets Desk B\", \"site\": {\"id\": " + siteB + "}}");
	}

	/** The reply of an API call by the administrator, with its HTTP status as "http_status". */
	static JSONObject api(String method, String path, String inputData) throws Exception {
		// The whole JSON payload travels as the single form field input_data.
		WebAppHarness.Reply reply = WebAppHarness.send(method, path, "administrator", "input_data", inputData);
		// Putting the status into the parsed body lets callers check the status and read messages
		// from one object. A body key already named http_status would be overwritten.
		return new JSONObject(reply.body).put("http_status", reply.status);
	}

	/** The id of the record an API add answers with. */
	static long add(String plural, String entity, String fields) throws Exception {
		// Wraps the fields under the singular key. For example, add("accounts", "account",
		// "{...}") posts {"account": {...}} to /api/v3/accounts.
		JSONObject reply = api("POST", "/api/v3/" + plural, "{\"" + entity + "\": " + fields + "}");
		// A non-200 reply fails here with the whole reply as the message, before getJSONObject can
		// throw a vaguer error.
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		return reply.getJSONObject(entity).getLong("id");
	}

	/** A new site of the account, added on the site page; its id. */
	static long site(long accountId, String name) throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/MSPSiteDef.do?persistentAccountId=" + accountId, "administrator",
				"siteName", name, "addButton", "Add");
		assertEquals(200, reply.status, reply.body);
		// The id is found by name, so this relies on names being unique across runs: find takes
		// the first match.
		return find("sites", "name", name);
	}

	/**
	 * Returns capture group 1 of the first match, so the regex needs at least one group. If
	 * nothing matches, the test fails and shows the searched text.
	 */
	static String first(String regex, String text) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		assertTrue(matcher.find(), text);
		return matcher.group(1);
	}

	@Test
	void listsShowEditLinksAndOnlyTheChosenAccountsRows() throws Exception {
		// The unfiltered site list has to show both sites with their ids in the edit URLs: site A
		// as a name link and site B in an Edit cell.
		WebAppHarness.Reply sites = WebAppHarness.send("GET", "/MSPSiteDef.do?msp=true", "administrator");
		assertEquals(200, sites.status, sites.body);
		assertTrue(sites.body.contains("<a  href='/MSPSiteDef.do?mode=edit&id=" + siteA + "' >Assets List Site A </a>"), sites.body);
		assertTrue(sites.body.contains("<td class=\"Edit\"><a href='/MSPSiteDef.do?mode=edit&id=" + siteB + "'"), sites.body);

		// Filtered to accountA, so desk A has to appear and desk B, on accountB's site, must not.
		WebAppHarness.Reply workstations = WebAppHarness.send("GET", "/WorkstationList.do?persistentAccountId=" + accountA, "administrator");
		assertEquals(200, workstations.status, workstations.body);
		assertTrue(workstations.body.contains("Assets Desk A"), workstations.body);
		assertFalse(workstations.body.contains("Assets Desk B"), workstations.body);

		long software = add("software", "software", "{\"name\": \"Assets Viewer\"}");
		long product = add("products", "product", "{\"name\": \"Assets Viewer Pro\", \"software\": {\"id\": " + software + "}}");
		WebAppHarness.Reply saved = WebAppHarness.send("POST", "/MSPSoftwareLicense.do?persistentAccountId=" + accountA, "administrator",
				"licenseName", "Assets Viewer Licence", "productID", String.valueOf(product), "licenseTypeID", "1", "site", "-1", "saveButton", "Save");
		// The save reply carries the new licence id in a hidden licenseID input, and first pulls
		// it out.
		String licence = first("name=\"licenseID\" value=\"(\\d+)\"", saved.body);
		// Both desks get the same software, so each account has a candidate row. Only desk A may
		// show up under accountA's licence.
		add("software_installations", "software_installation", "{\"workstation\": {\"id\": " + deskA + "}, \"software\": {\"id\": " + software + "}}");
		add("software_installations", "software_installation", "{\"workstation\": {\"id\": " + deskB + "}, \"software\": {\"id\": " + software + "}}");
		WebAppHarness.Reply unlicensed = WebAppHarness.send("GET", "/UnLicencedSWList.do?licenseId=" + licence, "administrator");
		assertEquals(200, unlicensed.status, unlicensed.body);
		assertTrue(unlicensed.body.contains("Assets Desk A"), unlicensed.body);
		assertFalse(unlicensed.body.contains("Assets Desk B"), unlicensed.body);
	}

	/** The id of the first record of the list whose fields are the values (field, value, field, value ...). */
	static long find(String plural, Object... fieldsAndValues) throws Exception {
		// Builds one "is" condition per pair. For example, ("site.id", siteA, "name",
		// "Unassigned") gives [{field: site.id, condition: is, value: siteA}, {field: name,
		// condition: is, value: Unassigned}].
		JSONArray criteria = new JSONArray();
		// Arguments must come in pairs; an odd count throws ArrayIndexOutOfBoundsException when
		// reading the last value.
		for (int i = 0; i < fieldsAndValues.length; i += 2) {
			criteria.put(new JSONObject().put("field", fieldsAndValues[i]).put("condition", "is").put("value", fieldsAndValues[i + 1]));
		}
		String search = new JSONObject().put("list_info", new JSONObject().put("search_criteria", criteria)).toString();
		// The search goes URL-encoded in the query string because this is a GET. There is no
		// status check, so an error reply or an empty list throws from getJSONArray or
		// getJSONObject(0).
		JSONObject list = new JSONObject(WebAppHarness.send("GET", "/api/v3/" + plural + "?input_data=" + URLEncoder.encode(search, StandardCharsets.UTF_8), "administrator").body);
		return list.getJSONArray(plural).getJSONObject(0).getLong("id");
	}

	/** A requester added on the requester page in the site's department; its id. */
	static long requester(long accountId, long siteId, String name) throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/MSPRequesterDef.do?persistentAccountId=" + accountId, "administrator",
				"userName", name, "siteID", String.valueOf(siteId), "addButton", "Add");
		// A successful add is recognised by the message on the page, not by the HTTP status.
		assertTrue(reply.body.contains("The requester has been added."), reply.body);
		return find("users", "name", name);
	}

	@Test
	void requestWithAnAssetOfAnotherDepartmentIsRefused() throws Exception {
		long anna = requester(accountA, siteA, "Assets Ref Anna");
		long ben = requester(accountB, siteB, "Assets Ref Ben");
		// The Unassigned department of siteA is looked up rather than created. The laptop is
		// placed in it so that it sits in Anna's department and not Ben's.
		long annasDepartment = find("departments", "site.id", siteA, "name", "Unassigned");
		long laptop = add("assets", "asset", "{\"name\": \"Assets Anna Laptop\", \"site\": {\"id\": " + siteA + "}, \"department\": {\"id\": " + annasDepartment + "}}");

		// Ben belongs to another account's site. His request naming Anna's laptop is expected to
		// fail with code 4001 on the asset field, in the first message.
		JSONObject refused = api("POST", "/api/v3/requests", "{\"request\": {\"subject\": \"Assets Ben's laptop\", \"requester\": {\"id\": " + ben + "}, \"asset\": {\"id\": " + laptop + "}}}");
		assertEquals(4001, refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), refused.toString());
		assertEquals("asset", refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"), refused.toString());
		JSONObject added = api("POST", "/api/v3/requests", "{\"request\": {\"subject\": \"Assets Anna's laptop\", \"requester\": {\"id\": " + anna + "}, \"asset\": {\"id\": " + laptop + "}}}");
		assertEquals(200, added.getInt("http_status"), added.toString());
		// The reply gives the asset id as a string, so the expected value is converted with
		// String.valueOf.
		assertEquals(String.valueOf(laptop), added.getJSONObject("request").getJSONObject("asset").getString("id"));
	}

	@Test
	void discoveryListsTheWorkstationAccountsDomainsAndNetworks() throws Exception {
		// Only one of accountA's two domains has a login_name, and only that one is expected on
		// the page.
		add("domains", "domain", "{\"name\": \"assetsa.local\", \"account\": {\"id\": " + accountA + "}, \"login_name\": \"scan\"}");
		add("domains", "domain", "{\"name\": \"assets-nologin.local\", \"account\": {\"id\": " + accountA + "}}");
		add("domains", "domain", "{\"name\": \"assetsb.local\", \"account\": {\"id\": " + accountB + "}, \"login_name\": \"scan\"}");
		add("networks", "network", "{\"address\": \"10.13.1.0/24\", \"account\": {\"id\": " + accountA + "}}");
		add("networks", "network", "{\"address\": \"10.13.2.0/24\", \"account\": {\"id\": " + accountB + "}}");

		// Opened for desk A under accountA, so accountB's domain and network must stay hidden.
		WebAppHarness.Reply page = WebAppHarness.send("GET", "/Discovery.do?wsId=" + deskA + "&persistentAccountId=" + accountA, "administrator");
		assertEquals(200, page.status, page.body);
		assertTrue(page.body.contains("<li>assetsa.local</li>"), page.body);
		assertFalse(page.body.contains("assets-nologin.local"), page.body);
		assertFalse(page.body.contains("assetsb.local"), page.body);
		assertTrue(page.body.contains("<li>10.13.1.0/24</li>"), page.body);
		assertFalse(page.body.contains("10.13.2.0/24"), page.body);
	}
}
