package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The site, workstation and unlicensed-installation lists, the requester reference check and discovery. */
class ListViewTest {

	private static long accountA;
	private static long accountB;
	private static long siteA;
	private static long siteB;
	private static long deskA;
	private static long deskB;

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		accountA = add("accounts", "account", "{\"name\": \"I13 List A\"}");
		accountB = add("accounts", "account", "{\"name\": \"I13 List B\"}");
		siteA = site(accountA, "I13 List Site A");
		siteB = site(accountB, "I13 List Site B");
		deskA = add("assets", "asset", "{\"name\": \"I13 Desk A\", \"site\": {\"id\": " + siteA + "}}");
		deskB = add("assets", "asset", "{\"name\": \"I13 Desk B\", \"site\": {\"id\": " + siteB + "}}");
	}

	/** The reply of an API call by the administrator, with its HTTP status as "http_status". */
	static JSONObject api(String method, String path, String inputData) throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send(method, path, "administrator", "input_data", inputData);
		return new JSONObject(reply.body).put("http_status", reply.status);
	}

	/** The id of the record an API add answers with. */
	static long add(String plural, String entity, String fields) throws Exception {
		JSONObject reply = api("POST", "/api/v3/" + plural, "{\"" + entity + "\": " + fields + "}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		return reply.getJSONObject(entity).getLong("id");
	}

	/** A new site of the account, added on the site page; its id. */
	static long site(long accountId, String name) throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/MSPSiteDef.do?persistentAccountId=" + accountId, "administrator",
				"siteName", name, "addButton", "Add");
		assertEquals(200, reply.status, reply.body);
		String search = "{\"list_info\": {\"search_criteria\": {\"field\": \"name\", \"condition\": \"is\", \"value\": \"" + name + "\"}}}";
		JSONObject sites = new JSONObject(WebAppHarness.send("GET", "/api/v3/sites?input_data=" + URLEncoder.encode(search, StandardCharsets.UTF_8), "administrator").body);
		return sites.getJSONArray("sites").getJSONObject(0).getLong("id");
	}

	static String first(String regex, String text) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		assertTrue(matcher.find(), text);
		return matcher.group(1);
	}

	@Test
	void listsShowEditLinksAndOnlyTheChosenAccountsRows() throws Exception {
		WebAppHarness.Reply sites = WebAppHarness.send("GET", "/MSPSiteDef.do?msp=true", "administrator");
		assertEquals(200, sites.status, sites.body);
		assertTrue(sites.body.contains("<a  href='/MSPSiteDef.do?mode=edit&id=" + siteA + "' >I13 List Site A </a>"), sites.body);
		assertTrue(sites.body.contains("<td class=\"Edit\"><a href='/MSPSiteDef.do?mode=edit&id=" + siteB + "'"), sites.body);

		WebAppHarness.Reply workstations = WebAppHarness.send("GET", "/WorkstationList.do?persistentAccountId=" + accountA, "administrator");
		assertEquals(200, workstations.status, workstations.body);
		assertTrue(workstations.body.contains("I13 Desk A"), workstations.body);
		assertFalse(workstations.body.contains("I13 Desk B"), workstations.body);

		long software = add("software", "software", "{\"name\": \"I13 Viewer\"}");
		long product = add("products", "product", "{\"name\": \"I13 Viewer Pro\", \"software\": {\"id\": " + software + "}}");
		WebAppHarness.Reply saved = WebAppHarness.send("POST", "/MSPSoftwareLicense.do?persistentAccountId=" + accountA, "administrator",
				"licenseName", "I13 Viewer Licence", "productID", String.valueOf(product), "licenseTypeID", "1", "site", "-1", "saveButton", "Save");
		String licence = first("name=\"licenseID\" value=\"(\\d+)\"", saved.body);
		add("software_installations", "software_installation", "{\"workstation\": {\"id\": " + deskA + "}, \"software\": {\"id\": " + software + "}}");
		add("software_installations", "software_installation", "{\"workstation\": {\"id\": " + deskB + "}, \"software\": {\"id\": " + software + "}}");
		WebAppHarness.Reply unlicensed = WebAppHarness.send("GET", "/UnLicencedSWList.do?licenseId=" + licence, "administrator");
		assertEquals(200, unlicensed.status, unlicensed.body);
		assertTrue(unlicensed.body.contains("I13 Desk A"), unlicensed.body);
		assertFalse(unlicensed.body.contains("I13 Desk B"), unlicensed.body);
	}
}
