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
		WebAppHarness.start();
	}

	@Test
	void licenceAndMaintenanceContractMadeThroughTheProgramShowOnTheirPages() throws Exception {
		long account = add("accounts", "account", "{\"name\": \"I13 Licence Co\"}");
		long desk = add("assets", "asset", "{\"name\": \"I13 Care Desk\", \"account\": {\"id\": " + account + "}}");
		long software = add("software", "software", "{\"name\": \"I13 Suite\"}");
		long product = add("products", "product", "{\"name\": \"I13 Suite Pro\", \"software\": {\"id\": " + software + "}}");

		WebAppHarness.Reply unnamed = WebAppHarness.send("POST", "/MSPSoftwareLicense.do?persistentAccountId=" + account, "administrator",
				"licenseName", " ", "productID", String.valueOf(product), "site", "-1", "saveButton", "Save");
		assertTrue(unnamed.body.contains("The license needs a name"), unnamed.body);
		WebAppHarness.Reply saved = WebAppHarness.send("POST", "/MSPSoftwareLicense.do?persistentAccountId=" + account, "administrator",
				"licenseName", "I13 Suite Licence", "productID", String.valueOf(product), "licenseTypeID", "1",
				"installationsCount", "5", "site", "-1", "saveButton", "Save");
		assertEquals(200, saved.status, saved.body);
		String licence = first("name=\"licenseID\" value=\"(\\d+)\"", saved.body);
		WebAppHarness.Reply page = WebAppHarness.send("GET", "/MSPSoftwareLicense.do?operation=edit&site=-1&licenseID=" + licence, "administrator");
		assertTrue(page.body.contains("organizationName = I13 Licence Co"), page.body);
		assertTrue(page.body.contains("RESOURCENAME=I13 Suite Licence"), page.body);
		assertTrue(page.body.contains("INSTALLATIONSCOUNT=5"), page.body);

		long contract = add("maintenance_contracts", "maintenance_contract", "{\"name\": \"I13 Care\", \"account\": {\"id\": " + account + "}}");
		add("maintenance_contracts/" + contract + "/assets", "contract_asset", "{\"asset\": {\"id\": " + desk + "}}");
		WebAppHarness.Reply resources = WebAppHarness.send("GET", "/MSPContractResources.do?contractID=" + contract, "administrator");
		assertEquals(200, resources.status, resources.body);
		assertTrue(resources.body.contains("I13 Care Desk"), resources.body);
	}

	private static long count(String query, Object... values) throws Exception {
		return ((Number) WebAppHarness.value(query, values)).longValue();
	}

	/** Posts the fields and the CSV file "importFile" as a multipart form to the CI page; the reply's body. */
	private static String importCsv(String csv, String... fields) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(WebAppHarness.url("/CI.do")).openConnection();
		String boundary = "----i13boundary";
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:".getBytes(StandardCharsets.UTF_8)));
		http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		StringBuilder body = new StringBuilder();
		for (int i = 0; i + 1 < fields.length; i += 2) {
			body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
		}
		body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"importFile\"; filename=\"cis.csv\"\r\nContent-Type: text/csv\r\n\r\n")
				.append(csv).append("\r\n--").append(boundary).append("--\r\n");
		try (OutputStream out = http.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, http.getResponseCode());
		return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	void ciImportMakesANewSiteInItsAccountAndTheCIHelpersRun() throws Exception {
		long account = add("accounts", "account", "{\"name\": \"I13 Cmdb Co\"}");
		long oldSite = site(account, "I13 Cmdb Old");
		String imported = importCsv("name,site,account\nI13 CI One,I13 Cmdb New,I13 Cmdb Co\n,I13 Cmdb Nameless,I13 Cmdb Co\n",
				"nameColumn", "0", "siteColumn", "1", "siteSelect", "2", "accountId", "2");
		assertTrue(imported.contains("ciList = [I13 CI One]"), imported);
		assertTrue(importCsv("name,site\nI13 CI Two,I13 Cmdb Old\n").contains("Give the numbers of the name and site columns."));
		long newSite = find("sites", "name", "I13 Cmdb New");
		assertEquals(account, count("SELECT ACCOUNTID FROM AccountSiteMapping WHERE SITEID = ?", newSite));
		assertTrue(WebAppHarness.send("GET", "/CI.do?siteId=" + newSite, "administrator").body.contains("=I13 CI One"));
		assertTrue(WebAppHarness.send("GET", "/CI.do?accountIds=" + account, "administrator").body.contains("=I13 CI One"));

		long ci = count("SELECT CIID FROM CI WHERE CINAME = 'I13 CI One'");
		WebAppHarness.Reply renamed = WebAppHarness.send("POST", "/CI.do", "administrator", "ciId", String.valueOf(ci), "ciName", "I13 CI Renamed");
		assertTrue(renamed.body.contains("accountName = I13 Cmdb Co") && renamed.body.contains("siteName = I13 Cmdb New"), renamed.body);
		assertEquals(2, count("SELECT COUNT(*) FROM CIHistory WHERE CIID = ?", ci));

		WebAppHarness.Reply added = WebAppHarness.send("POST", "/MSPRequesterDef.do?persistentAccountId=" + account, "administrator",
				"userName", "I13 Rhea", "loginName", "i13rhea", "siteID", String.valueOf(oldSite), "addButton", "Add");
		assertTrue(added.body.contains("The requester has been added."), added.body);
		long rhea = find("users", "name", "I13 Rhea");
		long rheasCI = count("SELECT CIID FROM SDUser WHERE USERID = ?", rhea);
		assertEquals(oldSite, count("SELECT SITEID FROM CI WHERE CIID = ?", rheasCI));
		assertEquals(403, WebAppHarness.send("GET", "/CI.do?ciId=" + ci, "i13rhea").status);

		long newDept = add("departments", "department", "{\"name\": \"I13 Cmdb Dept\", \"site\": {\"id\": " + newSite + "}}");
		WebAppHarness.send("POST", "/MSPRequesterDef.do?mode=edit&persistentAccountId=" + account, "administrator",
				"userID", String.valueOf(rhea), "userName", "I13 Rhea", "deptName", String.valueOf(newDept), "updateButton", "Update");
		assertEquals(newSite, count("SELECT SITEID FROM CI WHERE CIID = ?", rheasCI));
		assertEquals(200, WebAppHarness.send("GET", "/CI.do?ciId=" + ci, "i13rhea").status);

		assertEquals(200, api("PUT", "/api/v3/users/" + rhea, "{\"user\": {\"name\": \"I13 Rhea B\"}}").getInt("http_status"));
		assertEquals(1, count("SELECT COUNT(*) FROM CIHistory WHERE CIID = ?", rheasCI));
	}

	/** The server's customer mapped to the account, or null. */
	private static JSONObject customerOf(DCServerStandIn dc, long accountId) {
		JSONArray customers = dc.getCustomers();
		for (int i = 0; i < customers.length(); i++) {
			if (String.valueOf(accountId).equals(customers.getJSONObject(i).optString("accountID", null))) {
				return customers.getJSONObject(i);
			}
		}
		return null;
	}

	private static WebAppHarness.Reply integration(String... form) throws Exception {
		return WebAppHarness.send("POST", "/DCIntegration.do", "administrator", form);
	}

	@Test
	void serviceTurnedOnOnTheAccountPageMapsACustomerThatFollowsItsSites() throws Exception {
		DCServerStandIn dc = new DCServerStandIn("i13-dc-key", 114250401);
		String previousUrl = System.getProperty("sdp.dc.server.url");
		System.setProperty("sdp.dc.server.url", dc.start());
		try {
			WebAppHarness.Reply saved = integration("apiKey", "i13-dc-key", "bundling", "true", "saveSettings", "Save");
			assertTrue(saved.body.contains("name=\"apiKey\" value=\"i13-dc-key\"") && saved.body.contains("bundling = true"), saved.body);

			WebAppHarness.Reply added = WebAppHarness.send("POST", "/AccountDef.do", "administrator", "accountName", "I13 Dc Co",
					"defaultSiteName", "I13 Dc HQ", "addButton", "Add");
			long account = Long.parseLong(first("<li>accountID = (\\d+)</li>", added.body));
			long hq = find("sites", "name", "I13 Dc HQ");
			WebAppHarness.Reply on = WebAppHarness.send("POST", "/AccountDef.do", "administrator", "accountID", String.valueOf(account),
					"accountName", "I13 Dc Co", "DCServiceEnabled", "true", "updateButton", "Update");
			assertTrue(on.body.contains("The account was updated."), on.body);
			JSONObject customer = customerOf(dc, account);
			assertEquals("I13 Dc HQ", customer.getJSONObject("remoteOffices").getString(String.valueOf(hq)), dc.getCustomers().toString());

			WebAppHarness.send("POST", "/MSPSiteDef.do?persistentAccountId=" + account, "administrator",
					"itemID", String.valueOf(hq), "siteName", "I13 Dc Head Office", "updateButton", "Update");
			long branch = site(account, "I13 Dc Branch");
			JSONObject offices = customerOf(dc, account).getJSONObject("remoteOffices");
			assertEquals("I13 Dc Head Office", offices.getString(String.valueOf(hq)), offices.toString());
			assertEquals("I13 Dc Branch", offices.getString(String.valueOf(branch)), offices.toString());
			WebAppHarness.Reply moved = WebAppHarness.send("POST", "/AccountDef.do", "administrator", "accountID", String.valueOf(account),
					"accountName", "I13 Dc Co", "defaultSite", String.valueOf(branch), "DCServiceEnabled", "true", "updateButton", "Update");
			assertTrue(moved.body.contains("<li>defaultSiteID = " + branch + "</li>"), moved.body);

			assertTrue(integration("siteId", String.valueOf(branch), "deleteMapping", "Delete").body.contains("result = true"));
			assertFalse(customerOf(dc, account).getJSONObject("remoteOffices").has(String.valueOf(branch)));
			integration("apiKey", "i13-wrong-key", "bundling", "true", "saveSettings", "Save");
			assertTrue(integration("syncAccounts", "Sync").body.contains("result = false"));
			integration("apiKey", "i13-dc-key", "bundling", "true", "saveSettings", "Save");
			assertTrue(integration("syncAccounts", "Sync").body.contains("result = true"));
			assertTrue(dc.getPluginAccounts().toString().contains("I13 Dc Co"), dc.getPluginAccounts().toString());
			assertTrue(integration("syncSites", "Sync").body.contains("result = true"));
			assertEquals("I13 Dc Branch", customerOf(dc, account).getJSONObject("remoteOffices").getString(String.valueOf(branch)));

			// the API hands the caller's dcmsp and dc_customer on to the mapping
			api("PUT", "/api/v3/accounts/" + account, "{\"account\": {\"dcmsp\": false}}");
			assertFalse(customerOf(dc, account).getBoolean("isActive"));
			JSONObject back = api("PUT", "/api/v3/accounts/" + account, "{\"account\": {\"dcmsp\": true, \"dc_customer\": {\"customer_name\": \"I13 Dc Co\", \"service_type\": 1}}}");
			assertEquals(200, back.getInt("http_status"), back.toString());
			assertTrue(customerOf(dc, account).getBoolean("isActive"), dc.getCustomers().toString());
		} finally {
			integration("apiKey", "i13-dc-key", "bundling", "false", "saveSettings", "Save");
			dc.stop();
			if (previousUrl == null) {
				System.clearProperty("sdp.dc.server.url");
			} else {
				System.setProperty("sdp.dc.server.url", previousUrl);
			}
		}
	}
}
