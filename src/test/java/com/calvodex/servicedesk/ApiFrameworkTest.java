/*
 * Checks what the API layer adds around its handlers, calling it through WebAppHarness as
 * administrator and reading every reply as JSON. The api helper folds the HTTP status into the
 * parsed body as http_status, so each assertion reads status and payload from one object. get
 * sends input_data as a URL-encoded query parameter instead of a form field. Each test builds its
 * own accounts, sites, plans and contracts through the API or the program's form pages, so the
 * tests do not depend on one another. The worklog test points the desktop-management setting at a
 * DCServerStandIn, then restores the system property and the setting in a finally block.
 */
package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.standin.dc.DCServerStandIn;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The API framework around the handlers: _metadata, blank mandatory values, calls from a browser
 * page, the referring-field hook of allowed_values, messages a handler adds to the call's reply, and
 * the asset allowed_values narrowed by a site.
 */
class ApiFrameworkTest {

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
	}

	/**
	 * Sends input_data as a form field when it is given; a null inputData sends the call without
	 * one. The reply body must be JSON, or the JSONObject constructor throws.
	 */
	private static JSONObject api(String method, String path, String inputData) throws Exception {
		WebAppHarness.Reply reply = inputData == null ? WebAppHarness.send(method, path, "administrator")
				: WebAppHarness.send(method, path, "administrator", "input_data", inputData);
		return new JSONObject(reply.body).put("http_status", reply.status);
	}

	private static JSONObject get(String path, String inputData) throws Exception {
		// Encodes input_data as UTF-8 into the query string, so GET calls carry their criteria
		// without a body.
		return api("GET", path + "?input_data=" + java.net.URLEncoder.encode(inputData, "UTF-8"), null);
	}

	private static int code(JSONObject reply) {
		// Status code of the first message in response_status. This throws if the reply carries no
		// messages.
		return reply.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code");
	}

	private static String addAccount(String name) throws Exception {
		JSONObject reply = api("POST", "/api/v3/accounts", "{\"account\": {\"name\": \"" + name + "\"}}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		// The id is read as a string so it can be pasted unquoted into paths and JSON text.
		return reply.getJSONObject("account").getString("id");
	}

	/** A site of the account, added on the site page; its id. */
	private static String addSite(String accountId, String name) throws Exception {
		// The site page's reply is ignored. Success is judged afterwards by finding the name in
		// get_sites.
		WebAppHarness.send("POST", "/MSPSiteDef.do?persistentAccountId=" + accountId, "administrator", "siteName", name, "accountName", accountId, "addButton", "Add");
		JSONArray sites = api("GET", "/api/v3/accounts/" + accountId + "/get_sites", null).getJSONArray("get_sites");
		for (int i = 0; i < sites.length(); i++) {
			if (name.equals(sites.getJSONObject(i).getString("name"))) {
				return sites.getJSONObject(i).getString("id");
			}
		}
		// Getting here means no site has the name, so the test fails and shows the list it saw.
		throw new AssertionError("site " + name + " not added: " + sites);
	}

	private static String names(JSONArray records) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < records.length(); i++) {
			// Every name is followed by a semicolon, so a check for 'X;' does not match a name
			// that merely starts with X.
			names.append(records.getJSONObject(i).getString("name")).append(';');
		}
		return names.toString();
	}

	@Test
	void metadataBlankNamesAndBrowserPageCalls() throws Exception {
		JSONObject metadata = api("GET", "/api/v3/assets/_metadata", null);
		assertEquals(200, metadata.getInt("http_status"), metadata.toString());
		JSONObject fields = metadata.getJSONObject("metainfo").getJSONObject("fields");
		// The asset name is reported as mandatory and the account as not mandatory.
		assertTrue(fields.getJSONObject("name").getBoolean("mandatory"), fields.toString());
		assertFalse(fields.getJSONObject("account").getBoolean("mandatory"), fields.toString());

		// A whitespace-only name counts as blank and is refused with code 4012, on an add and on
		// an update alike.
		JSONObject blank = api("POST", "/api/v3/accounts", "{\"account\": {\"name\": \"  \"}}");
		assertEquals(4012, code(blank), blank.toString());
		String id = addAccount("DataLayerB Blank Co");
		JSONObject blanked = api("PUT", "/api/v3/accounts/" + id, "{\"account\": {\"name\": \" \"}}");
		assertEquals(4012, code(blanked), blanked.toString());
		// The refused update left the stored name unchanged.
		assertEquals("DataLayerB Blank Co", api("GET", "/api/v3/accounts/" + id, null).getJSONObject("account").getString("name"));

		// get_all_accounts is for the program's browser pages only
		WebAppHarness.Reply page = WebAppHarness.sendFromPage("GET", "/api/v3/accounts/get_all_accounts", "administrator");
		assertEquals(200, page.status, page.body);
		assertTrue(new JSONObject(page.body).has("get_all_accounts"), page.body);
		// Sent without the browser-page marks, the same call gets code 4004.
		JSONObject client = api("GET", "/api/v3/accounts/get_all_accounts", null);
		assertEquals(4004, code(client), client.toString());
	}

	@Test
	void worklogContractValuesAndHandlerMessages() throws Exception {
		String account = addAccount("DataLayerB Hook Co");
		// An hourly plan with ten monthly units is added on the form page, and its id is then
		// found by an exact name search.
		WebAppHarness.send("POST", "/ServicePlan.do", "administrator", "addButton", "Add", "name", "DataLayerB Hours", "planType", "Charge Per Hour", "billingMode", "1",
				"timePeriod", "Monthly", "fixedMonthlyUnits", "10", "fixedMonthlyCharges", "100", "fixedCost", "25");
		String planId = get("/api/v3/serviceplans", "{\"list_info\": {\"search_criteria\": {\"field\": \"name\", \"condition\": \"is\", \"value\": \"DataLayerB Hours\"}}}")
				.getJSONArray("serviceplans").getJSONObject(0).getString("id");
		for (String name : new String[] { "DataLayerB Used", "DataLayerB Spare" }) {
			// Two contracts are made under the same plan and account, so the allowed values have a
			// contract to leave out.
			WebAppHarness.Reply saved = WebAppHarness.send("POST", "/AccountContract.do", "administrator", "addButton", "Save", "itemID", "",
					"contractName", name, "servicePlanId", planId, "startDate", LocalDate.now().toString(), "expiryDate", LocalDate.now().plusMonths(6).toString(),
					"billingDate", "1", "currency", "USD", "discountRate", "0", "usageLimit", "80", "preExpiryDays", "7", "postExpiryDays", "1", "persistentAccountId", account);
			assertTrue(saved.body.contains("The contract was saved."), saved.body);
		}
		String search = "{\"list_info\": {\"search_criteria\": {\"field\": \"account.id\", \"condition\": \"is\", \"value\": " + account + "}}}";
		JSONArray contracts = get("/api/v3/accountcontracts", search).getJSONArray("accountcontracts");
		assertEquals(2, contracts.length(), contracts.toString());
		// The first contract listed becomes the request's contract. The names check below expects
		// it to be the one named Used, so the test relies on this list order.
		String used = contracts.getJSONObject(0).getString("id");
		JSONObject request = api("POST", "/api/v3/requests", "{\"request\": {\"subject\": \"DataLayerB printer\", \"account\": {\"id\": " + account + "}, \"accountcontract\": {\"id\": " + used + "}}}");
		String requestId = request.getJSONObject("request").getString("id");

		// a new worklog of the request may take the request's contract only
		JSONObject allowed = get("/api/v3/requests/" + requestId + "/worklogs/allowed_values", "{\"field\": \"accountcontract\"}");
		assertEquals(200, allowed.getInt("http_status"), allowed.toString());
		assertEquals("DataLayerB Used;", names(allowed.getJSONArray("accountcontracts")), allowed.toString());
		// An unknown worklog id under the same request gets code 4004.
		JSONObject missing = get("/api/v3/requests/" + requestId + "/worklogs/999999/allowed_values", "{\"field\": \"accountcontract\"}");
		assertEquals(4004, code(missing), missing.toString());

		// the account's update runs on while the desktop-management server refuses it; its message is in the reply
		DCServerStandIn dc = new DCServerStandIn("DataLayerB-key", 114250401);
		// Kept so the finally block can restore the property, or clear it if it was unset.
		String previousUrl = System.getProperty("sdp.dc.server.url");
		System.setProperty("sdp.dc.server.url", dc.start());
		WebAppHarness.send("POST", "/DCIntegration.do", "administrator", "apiKey", "DataLayerB-refused-key", "bundling", "true", "saveSettings", "Save");
		try {
			JSONObject association = api("POST", "/api/v3/dcassociations",
					"{\"dcassociation\": {\"account\": {\"id\": " + account + "}, \"customer_id\": 16002, \"customer_name\": \"DataLayerB Hook Co\", \"service_type\": 1}}");
			// The association itself is accepted with 200.
			assertEquals(200, association.getInt("http_status"), association.toString());
			JSONObject renamed = api("PUT", "/api/v3/accounts/" + account, "{\"account\": {\"name\": \"DataLayerB Hook Co Renamed\"}}");
			// The rename is applied and returned, even though the reply's first message carries
			// the server's refusal.
			assertEquals("DataLayerB Hook Co Renamed", renamed.getJSONObject("account").getString("name"), renamed.toString());
			JSONObject message = renamed.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
			assertEquals("Update Customer Action Failed in ECMSP.", message.getString("message"), renamed.toString());
			assertEquals("DataLayerB Hook Co Renamed", api("GET", "/api/v3/accounts/" + account, null).getJSONObject("account").getString("name"));
		} finally {
			// Bundling is switched off before the property is reset and the server stopped, so
			// later calls no longer reach it.
			WebAppHarness.send("POST", "/DCIntegration.do", "administrator", "apiKey", "DataLayerB-refused-key", "bundling", "false", "saveSettings", "Save");
			if (previousUrl == null) {
				System.clearProperty("sdp.dc.server.url");
			} else {
				System.setProperty("sdp.dc.server.url", previousUrl);
			}
			dc.stop();
		}
	}

	@Test
	void assetValuesOfASiteGivenInASearchCriteriaArray() throws Exception {
		String siteA = addSite(addAccount("DataLayerB Site Co"), "DataLayerB Site A");
		String siteB = addSite(addAccount("DataLayerB Far Co"), "DataLayerB Site B");
		// One asset is placed on a site of each of the two accounts.
		for (String[] asset : new String[][] { { "DataLayerB PC A", siteA }, { "DataLayerB PC B", siteB } }) {
			JSONObject added = api("POST", "/api/v3/assets", "{\"asset\": {\"name\": \"" + asset[0] + "\", \"site\": {\"id\": " + asset[1] + "}}}");
			assertEquals(200, added.getInt("http_status"), added.toString());
		}
		// search_criteria is given as an array, not an object. row_count 1000 keeps paging from
		// hiding the asset.
		JSONObject reply = get("/api/v3/assets/allowed_values", "{\"request\": {}, \"list_info\": {\"row_count\": 1000, \"search_criteria\": [{\"field\": \"site.id\", \"condition\": \"is\", \"value\": " + siteA + "}]}}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		String names = names(reply.getJSONArray("assets"));
		assertTrue(names.contains("DataLayerB PC A;"), names);
		// The asset on the other account's site is left out of the list.
		assertFalse(names.contains("DataLayerB PC B;"), names);
	}
}
