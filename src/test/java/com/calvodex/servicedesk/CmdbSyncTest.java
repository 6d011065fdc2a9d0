/*
 * Exercises the running web application through WebAppHarness: plain form posts, a hand-built
 * multipart upload, the v3 API through the ListViewTest helpers, and direct SQL reads that check
 * what each page stored. The first test links a licence and a maintenance contract to one account.
 * The second imports CIs from a CSV and follows where each CI ends up as a requester moves between
 * sites. The third points the system property sdp.dc.server.url at a local DC server for its
 * length, then restores that property and switches bundling off in finally, so later tests find
 * the settings as before.
 */
package com.calvodex.servicedesk;

import static com.calvodex.servicedesk.ListViewTest.add;
import static com.calvodex.servicedesk.ListViewTest.api;
import static com.calvodex.servicedesk.ListViewTest.find;
import static com.calvodex.servicedesk.ListViewTest.first;
import static com.calvodex.servicedesk.ListViewTest.site;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.standin.dc.DCServerStandIn;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** CMDB helpers, the desktop-management sync, and licences and maintenance contracts made through the program. */
class CmdbSyncTest {

	@BeforeAll
	static void start() throws Exception {
		// Every test sends requests to the harness, so it must be running before the first one.
		WebAppHarness.start();
	}

	@Test
	void licenceAndMaintenanceContractMadeThroughTheProgramShowOnTheirPages() throws Exception {
		// The account, an asset of it, a software title and a product of that title are made
		// through the API; the licence form needs the product's id, and the account goes in as
		// persistentAccountId.
		long account = add("accounts", "account", "{\"name\": \"Assets Licence Co\"}");
		long desk = add("assets", "asset", "{\"name\": \"Assets Care Desk\", \"account\": {\"id\": " + account + "}}");
		long software = add("software", "software", "{\"name\": \"Assets Suite\"}");
		long product = add("products", "product", "{\"name\": \"Assets Suite Pro\", \"software\": {\"id\": " + software + "}}");

		// A licence name of a single space is expected to be refused with the name message rather
		// than saved, so a blank name counts as no name here.
		WebAppHarness.Reply unnamed = WebAppHarness.send("POST", "/MSPSoftwareLicense.do?persistentAccountId=" + account, "administrator",
				"licenseName", " ", "productID", String.valueOf(product), "site", "-1", "saveButton", "Save");
		assertTrue(unnamed.body.contains("The license needs a name"), unnamed.body);
		WebAppHarness.Reply saved = WebAppHarness.send("POST", "/MSPSoftwareLicense.do?persistentAccountId=" + account, "administrator",
				"licenseName", "Assets Suite Licence", "productID", String.valueOf(product), "licenseTypeID", "1",
				"installationsCount", "5", "site", "-1", "saveButton", "Save");
		assertEquals(200, saved.status, saved.body);
		// The new licence's id is read from the hidden licenseID field of the saved page and used
		// to open the edit page.
		String licence = first("name=\"licenseID\" value=\"(\\d+)\"", saved.body);
		WebAppHarness.Reply page = WebAppHarness.send("GET", "/MSPSoftwareLicense.do?operation=edit&site=-1&licenseID=" + licence, "administrator");
		// The edit page must carry the account's name and the licence's name and installation
		// count, which shows the licence was tied to the account it was posted under.
		assertTrue(page.body.contains("organizationName = Assets Licence Co"), page.body);
		assertTrue(page.body.contains("RESOURCENAME=Assets Suite Licence"), page.body);
		assertTrue(page.body.contains("INSTALLATIONSCOUNT=5"), page.body);

		// A contract of the same account with the desk asset attached through the API; the
		// contract's resources page must then list that asset by name.
		long contract = add("maintenance_contracts", "maintenance_contract", "{\"name\": \"Assets Care\", \"account\": {\"id\": " + account + "}}");
		add("maintenance_contracts/" + contract + "/assets", "contract_asset", "{\"asset\": {\"id\": " + desk + "}}");
		WebAppHarness.Reply resources = WebAppHarness.send("GET", "/MSPContractResources.do?contractID=" + contract, "administrator");
		assertEquals(200, resources.status, resources.body);
		assertTrue(resources.body.contains("Assets Care Desk"), resources.body);
	}

	/**
	 * Casting through Number lets whatever numeric type the single-value query yields be compared
	 * with long ids; a null result throws here instead of returning a value.
	 */
	private static long count(String query, Object... values) throws Exception {
		return ((Number) WebAppHarness.value(query, values)).longValue();
	}

	/** Posts the fields and the CSV file "importFile" as a multipart form to the CI page; the reply's body. */
	private static String importCsv(String csv, String... fields) throws Exception {
		// A raw connection is used because this request needs a multipart body with a file part.
		HttpURLConnection http = (HttpURLConnection) new URL(WebAppHarness.url("/CI.do")).openConnection();
		// The boundary must not occur in any field value or in the CSV, or the server would split
		// the body in the wrong place.
		String boundary = "----assetsboundary";
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		// Basic authentication as administrator with an empty password: the encoded text is the
		// user name, a colon and nothing after it.
		http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:".getBytes(StandardCharsets.UTF_8)));
		http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		StringBuilder body = new StringBuilder();
		// Fields are read as name and value pairs; the test i + 1 < length stops before a lone
		// trailing name, so an odd last element is never sent.
		for (int i = 0; i + 1 < fields.length; i += 2) {
			body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
		}
		// The file part goes last, followed by the closing boundary with its two trailing dashes,
		// which ends the multipart body.
		body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"importFile\"; filename=\"cis.csv\"\r\nContent-Type: text/csv\r\n\r\n")
				.append(csv).append("\r\n--").append(boundary).append("--\r\n");
		try (OutputStream out = http.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// Any status but 200 fails the test here, before the body is read.
		assertEquals(200, http.getResponseCode());
		return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	void ciImportMakesANewSiteInItsAccountAndTheCIHelpersRun() throws Exception {
		long account = add("accounts", "account", "{\"name\": \"Assets Cmdb Co\"}");
		long oldSite = site(account, "Assets Cmdb Old");
		// The CSV has a header, one row with a name and one without; column numbers count from 0,
		// so name is column 0 and site column 1. Only the named row is expected in ciList, so the
		// nameless row is skipped.
		String imported = importCsv("name,site,account\nAssets CI One,Assets Cmdb New,Assets Cmdb Co\n,Assets Cmdb Nameless,Assets Cmdb Co\n",
				"nameColumn", "0", "siteColumn", "1", "siteSelect", "2", "accountId", "2");
		assertTrue(imported.contains("ciList = [Assets CI One]"), imported);
		// Without nameColumn and siteColumn the import is expected to stop with the message asking
		// for them.
		assertTrue(importCsv("name,site\nAssets CI Two,Assets Cmdb Old\n").contains("Give the numbers of the name and site columns."));
		// The CSV's site did not exist before, so the import created it; its AccountSiteMapping
		// row shows it was put in the account named in the row.
		long newSite = find("sites", "name", "Assets Cmdb New");
		assertEquals(account, count("SELECT ACCOUNTID FROM AccountSiteMapping WHERE SITEID = ?", newSite));
		// The imported CI is expected in the list filtered by the new site and in the list
		// filtered by the account.
		assertTrue(WebAppHarness.send("GET", "/CI.do?siteId=" + newSite, "administrator").body.contains("=Assets CI One"));
		assertTrue(WebAppHarness.send("GET", "/CI.do?accountIds=" + account, "administrator").body.contains("=Assets CI One"));

		long ci = count("SELECT CIID FROM CI WHERE CINAME = 'Assets CI One'");
		// Renaming by ciId keeps the CI's account and site, as the reply shows, and the CI's
		// history is expected to hold two rows afterwards.
		WebAppHarness.Reply renamed = WebAppHarness.send("POST", "/CI.do", "administrator", "ciId", String.valueOf(ci), "ciName", "Assets CI Renamed");
		assertTrue(renamed.body.contains("accountName = Assets Cmdb Co") && renamed.body.contains("siteName = Assets Cmdb New"), renamed.body);
		assertEquals(2, count("SELECT COUNT(*) FROM CIHistory WHERE CIID = ?", ci));

		// A requester added at the old site gets a CI of its own, found through SDUser.CIID and
		// placed at that same site.
		WebAppHarness.Reply added = WebAppHarness.send("POST", "/MSPRequesterDef.do?persistentAccountId=" + account, "administrator",
				"userName", "Assets Rhea", "loginName", "assetsrhea", "siteID", String.valueOf(oldSite), "addButton", "Add");
		assertTrue(added.body.contains("The requester has been added."), added.body);
		long rhea = find("users", "name", "Assets Rhea");
		long rheasCI = count("SELECT CIID FROM SDUser WHERE USERID = ?", rhea);
		assertEquals(oldSite, count("SELECT SITEID FROM CI WHERE CIID = ?", rheasCI));
		// This requester belongs only to the old site, so the new site's CI answers 403 for them
		// and appears in neither filtered list.
		assertEquals(403, WebAppHarness.send("GET", "/CI.do?ciId=" + ci, "assetsrhea").status);
		assertFalse(WebAppHarness.send("GET", "/CI.do?siteId=" + newSite, "assetsrhea").body.contains("=Assets CI Renamed"));
		assertFalse(WebAppHarness.send("GET", "/CI.do?accountIds=" + account, "assetsrhea").body.contains("=Assets CI Renamed"));

		// Moving the requester into a department of the new site moves their CI there as well, and
		// the new site's CI then opens for them with 200.
		long newDept = add("departments", "department", "{\"name\": \"Assets Cmdb Dept\", \"site\": {\"id\": " + newSite + "}}");
		WebAppHarness.send("POST", "/MSPRequesterDef.do?mode=edit&persistentAccountId=" + account, "administrator",
				"userID", String.valueOf(rhea), "userName", "Assets Rhea", "deptName", String.valueOf(newDept), "updateButton", "Update");
		assertEquals(newSite, count("SELECT SITEID FROM CI WHERE CIID = ?", rheasCI));
		assertEquals(200, WebAppHarness.send("GET", "/CI.do?ciId=" + ci, "assetsrhea").status);

		// A name change through the v3 API is expected to leave exactly one history row on the
		// requester's CI.
		assertEquals(200, api("PUT", "/api/v3/users/" + rhea, "{\"user\": {\"name\": \"Assets Rhea B\"}}").getInt("http_status"));
		assertEquals(1, count("SELECT COUNT(*) FROM CIHistory WHERE CIID = ?", rheasCI));
	}

	/** The server's customer mapped to the account, or null. */
	private static JSONObject customerOf(DCServerStandIn dc, long accountId) {
		JSONArray customers = dc.getCustomers();
		for (int i = 0; i < customers.length(); i++) {
			// accountID is compared as text, and optString gives null when the key is missing, so
			// customers without an account never match; the first match is returned.
			if (String.valueOf(accountId).equals(customers.getJSONObject(i).optString("accountID", null))) {
				return customers.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * Posts the name and value pairs to the DC integration page as administrator and returns the
	 * reply.
	 */
	private static WebAppHarness.Reply integration(String... form) throws Exception {
		return WebAppHarness.send("POST", "/DCIntegration.do", "administrator", form);
	}

	@Test
	void serviceTurnedOnOnTheAccountPageMapsACustomerThatFollowsItsSites() throws Exception {
		// The server is built with the same key that the settings below save, which lets syncs
		// succeed until the wrong key is saved further down.
		DCServerStandIn dc = new DCServerStandIn("assets-dc-key", 114250401);
		// The earlier URL is kept so finally can put it back, or clear the property if it was
		// unset.
		String previousUrl = System.getProperty("sdp.dc.server.url");
		// start returns the base URL that the application reads from this property to reach the
		// server.
		System.setProperty("sdp.dc.server.url", dc.start());
		try {
			// The saved settings page must echo the key in its field and show bundling as true.
			WebAppHarness.Reply saved = integration("apiKey", "assets-dc-key", "bundling", "true", "saveSettings", "Save");
			assertTrue(saved.body.contains("name=\"apiKey\" value=\"assets-dc-key\"") && saved.body.contains("bundling = true"), saved.body);

			// An account added with a named default site; the account's id is read from the reply
			// and the site's id by its name.
			WebAppHarness.Reply added = WebAppHarness.send("POST", "/AccountDef.do", "administrator", "accountName", "Assets Dc Co",
					"defaultSiteName", "Assets Dc HQ", "addButton", "Add");
			long account = Long.parseLong(first("<li>accountID = (\\d+)</li>", added.body));
			long hq = find("sites", "name", "Assets Dc HQ");
			// Turning the service on maps the account to a customer whose remoteOffices object is
			// keyed by site id and holds each site's name.
			WebAppHarness.Reply on = WebAppHarness.send("POST", "/AccountDef.do", "administrator", "accountID", String.valueOf(account),
					"accountName", "Assets Dc Co", "DCServiceEnabled", "true", "updateButton", "Update");
			assertTrue(on.body.contains("The account was updated."), on.body);
			JSONObject customer = customerOf(dc, account);
			assertEquals("Assets Dc HQ", customer.getJSONObject("remoteOffices").getString(String.valueOf(hq)), dc.getCustomers().toString());

			// Renaming HQ and adding a branch both reach the server: the offices then hold the new
			// name and the branch.
			WebAppHarness.send("POST", "/MSPSiteDef.do?persistentAccountId=" + account, "administrator",
					"itemID", String.valueOf(hq), "siteName", "Assets Dc Head Office", "updateButton", "Update");
			long branch = site(account, "Assets Dc Branch");
			JSONObject offices = customerOf(dc, account).getJSONObject("remoteOffices");
			assertEquals("Assets Dc Head Office", offices.getString(String.valueOf(hq)), offices.toString());
			assertEquals("Assets Dc Branch", offices.getString(String.valueOf(branch)), offices.toString());
			// Moving the default site to the branch while keeping the service on; the reply shows
			// the new default site id.
			WebAppHarness.Reply moved = WebAppHarness.send("POST", "/AccountDef.do", "administrator", "accountID", String.valueOf(account),
					"accountName", "Assets Dc Co", "defaultSite", String.valueOf(branch), "DCServiceEnabled", "true", "updateButton", "Update");
			assertTrue(moved.body.contains("<li>defaultSiteID = " + branch + "</li>"), moved.body);

			// Deleting the branch's mapping on the integration page removes that office from the
			// customer.
			assertTrue(integration("siteId", String.valueOf(branch), "deleteMapping", "Delete").body.contains("result = true"));
			assertFalse(customerOf(dc, account).getJSONObject("remoteOffices").has(String.valueOf(branch)));
			// With a wrong key saved, the account sync reports false; once the right key is back,
			// it reports true and the plugin accounts include the account.
			integration("apiKey", "assets-wrong-key", "bundling", "true", "saveSettings", "Save");
			assertTrue(integration("syncAccounts", "Sync").body.contains("result = false"));
			integration("apiKey", "assets-dc-key", "bundling", "true", "saveSettings", "Save");
			assertTrue(integration("syncAccounts", "Sync").body.contains("result = true"));
			assertTrue(dc.getPluginAccounts().toString().contains("Assets Dc Co"), dc.getPluginAccounts().toString());
			// A site sync adds back the branch office removed above.
			assertTrue(integration("syncSites", "Sync").body.contains("result = true"));
			assertEquals("Assets Dc Branch", customerOf(dc, account).getJSONObject("remoteOffices").getString(String.valueOf(branch)));

			// the API hands the caller's dcmsp and dc_customer on to the mapping
			api("PUT", "/api/v3/accounts/" + account, "{\"account\": {\"dcmsp\": false}}");
			// Setting dcmsp to false through the API deactivates the customer; true together with
			// a dc_customer object activates it again.
			assertFalse(customerOf(dc, account).getBoolean("isActive"));
			JSONObject back = api("PUT", "/api/v3/accounts/" + account, "{\"account\": {\"dcmsp\": true, \"dc_customer\": {\"customer_name\": \"Assets Dc Co\", \"service_type\": 1}}}");
			assertEquals(200, back.getInt("http_status"), back.toString());
			assertTrue(customerOf(dc, account).getBoolean("isActive"), dc.getCustomers().toString());
		} finally {
			// Runs even when an assertion fails: bundling goes back off, the server stops, and the
			// URL property returns to its earlier value.
			integration("apiKey", "assets-dc-key", "bundling", "false", "saveSettings", "Save");
			dc.stop();
			if (previousUrl == null) {
				System.clearProperty("sdp.dc.server.url");
			} else {
				System.setProperty("sdp.dc.server.url", previousUrl);
			}
		}
	}
}
