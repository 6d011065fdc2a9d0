/*
 * Starts the web application once through WebAppHarness and seeds two accounts with sites, assets,
 * domains, a maintenance contract, a scoped technician, a requester and a software product. The
 * tests then check asset account mapping and sharing, domain lists, and access to the contract,
 * workstation history and licence pages. Seeded ids live in static fields, and results are
 * confirmed both from replies and from direct SQL through TestData.number. Each test asserts only
 * on rows it creates itself or on seeds that no other test changes, so the tests do not depend on
 * one another's order.
 */
package com.calvodex.servicedesk;

import static com.calvodex.servicedesk.TestData.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Assets and domains over the API, and the contract resources, workstation history and licence pages. */
class AssetTest {

	private static long assetCo;
	private static long assetSite;
	private static long otherCo;
	private static long otherSite;
	private static long printer;
	private static long desktop;
	private static long moving;
	private static long careContract;
	private static long requester;
	private static long product;

	@BeforeAll
	static void start() throws Exception {
		// The harness must be running before TestData makes any rows.
		WebAppHarness.start();
		assetCo = TestData.account("Asset Co");
		assetSite = TestData.site(assetCo, "Asset Site");
		otherCo = TestData.account("Asset Other Co");
		otherSite = TestData.site(otherCo, "Asset Other Site");
		// An asset of the service provider itself (the seeded account 1) and two of the customer.
		printer = TestData.add("assets", "asset", "{\"name\": \"Asset Shared Printer\", \"account\": {\"id\": 1}}");
		desktop = TestData.add("assets", "asset", "{\"name\": \"Asset Co Desktop\", \"site\": {\"id\": " + assetSite + "}}");
		moving = TestData.add("assets", "asset", "{\"name\": \"Asset Moving Desktop\", \"site\": {\"id\": " + assetSite + "}}");
		// Domains: one of the customer, one shared with it, one of the other account.
		TestData.add("domains", "domain", "{\"name\": \"assetco.local\", \"account\": {\"id\": " + assetCo + "}}");
		TestData.add("domains", "domain", "{\"name\": \"assetshared.local\", \"sharedaccount\": {\"id\": " + assetCo + "}}");
		TestData.add("domains", "domain", "{\"name\": \"assetother.local\", \"account\": {\"id\": " + otherCo + "}}");
		// A maintenance contract of the customer covering its desktop.
		careContract = TestData.add("maintenance_contracts", "maintenance_contract", "{\"name\": \"Asset Desktop Care\", \"account\": {\"id\": " + assetCo + "}}");
		TestData.add("maintenance_contracts/" + careContract + "/assets", "contract_asset", "{\"asset\": {\"id\": " + desktop + "}}");
		// A technician who sees only the data of his associated sites (none of the customer's).
		TestData.technician("Asset Scoped", "ViewContract,ViewAssociatedSiteData");
		// This is the account's only requester; the organisation licence test expects exactly this
		// one in allusers.
		requester = TestData.requester(assetCo, assetSite, "Asset Requester");
		long software = TestData.add("software", "software", "{\"name\": \"Asset Suite\"}");
		// This is the product of every licence that the licence helper saves.
		product = TestData.add("products", "product", "{\"name\": \"Asset Suite Pro\", \"software\": {\"id\": " + software + "}}");
	}

	/** A licence of the product for the whole organisation of the account, saved on the licence page; its id. */
	private static String licence(long account, String name, String licenseType) throws Exception {
		// persistentAccountId picks the account the licence is saved under, and saveButton makes
		// the page save; any status other than 200 fails the calling test.
		WebAppHarness.Reply saved = WebAppHarness.send("POST", "/MSPSoftwareLicense.do?persistentAccountId=" + account, "administrator",
				"licenseName", name, "productID", String.valueOf(product), "licenseTypeID", licenseType, "site", "-1", "saveButton", "Save");
		assertEquals(200, saved.status, saved.body);
		// The id is looked up by name in Resources, so each licence name must be unique; it is
		// returned as a String for the edit URL.
		return String.valueOf(TestData.number("SELECT RESOURCEID FROM Resources WHERE RESOURCENAME = ?", name));
	}

	private static int code(JSONObject reply) {
		// This is the status_code of the first message in response_status, used wherever the API
		// refuses a request.
		return reply.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code");
	}

	@Test
	void assetAddedWithASiteGetsTheSitesAccount() throws Exception {
		JSONObject reply = api("POST", "/api/v3/assets", "administrator", "{\"asset\": {\"name\": \"Asset Co Laptop\", \"site\": {\"id\": " + assetSite + "}}}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		long id = reply.getJSONObject("asset").getLong("id");
		// The site belongs to assetCo, so the new asset's ResourceAccountMapping row must name
		// assetCo.
		assertEquals(assetCo, TestData.number("SELECT ACCOUNTID FROM ResourceAccountMapping WHERE RESOURCEID = ?", id));
		// The same call without a name must be refused with 4012.
		JSONObject unnamed = api("POST", "/api/v3/assets", "administrator", "{\"asset\": {\"site\": {\"id\": " + assetSite + "}}}");
		assertEquals(4012, code(unnamed), unnamed.toString());
	}

	@Test
	void assetMovedToAnotherAccountsSiteGetsThatAccount() throws Exception {
		JSONObject reply = api("PUT", "/api/v3/assets/" + moving, "administrator", "{\"asset\": {\"site\": {\"id\": " + otherSite + "}}}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		// After the move, both the mapping row and the reply's account (whose id is given as a
		// string) name otherCo.
		assertEquals(otherCo, TestData.number("SELECT ACCOUNTID FROM ResourceAccountMapping WHERE RESOURCEID = ?", moving));
		assertEquals(String.valueOf(otherCo), reply.getJSONObject("asset").getJSONObject("account").getString("id"), reply.toString());
		// An id 1000 above the largest resource cannot exist, so the PUT must fail with 4004 and
		// leave no mapping row.
		long none = TestData.number("SELECT MAX(RESOURCEID) + 1000 FROM Resources");
		JSONObject missing = api("PUT", "/api/v3/assets/" + none, "administrator", "{\"asset\": {\"site\": {\"id\": " + otherSite + "}}}");
		assertEquals(4004, code(missing), missing.toString());
		assertEquals(0L, TestData.number("SELECT COUNT(*) FROM ResourceAccountMapping WHERE RESOURCEID = ?", none));
	}

	@Test
	void providerAssetIsSharedWithTheGivenAccountsOnly() throws Exception {
		String path = "/api/v3/assets/" + printer + "/_share_asset_to_accounts";
		JSONObject reply = api("PUT", path, "administrator", "{\"account_ids\": [" + assetCo + ", " + otherCo + "]}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		// The second PUT replaces the first set instead of adding to it: one row for printer
		// remains, and it names assetCo.
		reply = api("PUT", path, "administrator", "{\"account_ids\": [" + assetCo + "]}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		assertEquals(1L, TestData.number("SELECT COUNT(*) FROM ShareAssetsToAccountMapping WHERE RESOURCEID = ?", printer));
		assertEquals(assetCo, TestData.number("SELECT ACCOUNTID FROM ShareAssetsToAccountMapping WHERE RESOURCEID = ?", printer));
	}

	@Test
	void sharingNeedsAProviderAssetAndAtLeastOneAccount() throws Exception {
		// An empty account list is refused with 4012.
		JSONObject empty = api("PUT", "/api/v3/assets/" + printer + "/_share_asset_to_accounts", "administrator", "{\"account_ids\": []}");
		assertEquals(4012, code(empty), empty.toString());
		// desktop belongs to the customer, not to account 1, so sharing it is refused with 4001
		// and no mapping row is written.
		JSONObject customerAsset = api("PUT", "/api/v3/assets/" + desktop + "/_share_asset_to_accounts", "administrator", "{\"account_ids\": [" + otherCo + "]}");
		assertEquals(4001, code(customerAsset), customerAsset.toString());
		assertEquals(0L, TestData.number("SELECT COUNT(*) FROM ShareAssetsToAccountMapping WHERE RESOURCEID = ?", desktop));
	}

	@Test
	void domainsOfTheChosenAccount() throws Exception {
		// The list for assetCo holds the domain shared with it but not otherCo's; allowed_values
		// also holds assetCo's own domain.
		WebAppHarness.Reply list = WebAppHarness.send("GET", "/api/v3/domains?persistentAccountId=" + assetCo, "administrator");
		assertEquals(200, list.status, list.body);
		assertTrue(list.body.contains("assetshared.local"), list.body);
		assertFalse(list.body.contains("assetother.local"), list.body);
		WebAppHarness.Reply allowed = WebAppHarness.send("GET", "/api/v3/domains/allowed_values?persistentAccountId=" + assetCo, "administrator");
		assertEquals(200, allowed.status, allowed.body);
		assertTrue(allowed.body.contains("assetco.local") && allowed.body.contains("assetshared.local"), allowed.body);
		assertFalse(allowed.body.contains("assetother.local"), allowed.body);
		// The scoped technician is refused with 401 here, while the .do pages below answer 403.
		WebAppHarness.Reply refused = WebAppHarness.send("GET", "/api/v3/domains?persistentAccountId=" + assetCo, "asset.scoped");
		assertEquals(401, refused.status, refused.body);
	}

	@Test
	void contractResourcesListTheContractsAssets() throws Exception {
		// The contract's page must list the desktop that the contract covers.
		WebAppHarness.Reply reply = WebAppHarness.send("GET", "/MSPContractResources.do?contractID=" + careContract, "administrator");
		assertEquals(200, reply.status, reply.body);
		assertTrue(reply.body.contains("Asset Co Desktop"), reply.body);
		WebAppHarness.Reply refused = WebAppHarness.send("GET", "/MSPContractResources.do?contractID=" + careContract, "asset.scoped");
		assertEquals(403, refused.status, refused.body);
	}

	@Test
	void workstationHistoryShowsItsRequestsToPermittedUsersOnly() throws Exception {
		long department = TestData.number("SELECT DEPTID FROM UserDepartment WHERE USERID = ?", requester);
		// The workstation sits in the requester's department, and the request names it as its
		// asset, which is the WorkOrder.ASSETID that WsRequestHistoryAction filters on.
		long workstation = TestData.add("assets", "asset", "{\"name\": \"Asset Requester Desktop\", \"site\": {\"id\": " + assetSite + "}, \"department\": {\"id\": " + department + "}}");
		TestData.add("requests", "request", "{\"subject\": \"Asset desktop will not boot\", \"site\": {\"id\": " + assetSite + "}, \"requester\": {\"id\": " + requester
				+ "}, \"asset\": {\"id\": " + workstation + "}}");
		WebAppHarness.Reply reply = WebAppHarness.send("GET", "/MSPWsRequestHistory.do?wsId=" + workstation, "administrator");
		assertEquals(200, reply.status, reply.body);
		assertTrue(reply.body.contains("Asset desktop will not boot"), reply.body);
		// Neither the scoped technician nor the requester holds ViewInventoryWS, which the action
		// checks first, so both get AuthError, which answers 403 here.
		WebAppHarness.Reply refused = WebAppHarness.send("GET", "/MSPWsRequestHistory.do?wsId=" + workstation, "asset.scoped");
		assertEquals(403, refused.status, refused.body);
		// a requester, whom no account scope limits, lacks the workstation view role
		assertEquals(403, WebAppHarness.send("GET", "/MSPWsRequestHistory.do?wsId=" + workstation, "asset.requester").status);
	}

	@Test
	void organisationLicenceShowsItsAccountAndUsers() throws Exception {
		// The edit page for this licence must name assetCo and list its users as id=name, here
		// only the requester.
		String licence = licence(assetCo, "Asset Office Suite", "2");
		WebAppHarness.Reply reply = WebAppHarness.send("GET", "/MSPSoftwareLicense.do?licenseID=" + licence + "&operation=edit&site=-1", "administrator");
		assertEquals(200, reply.status, reply.body);
		assertTrue(reply.body.contains("organizationName = Asset Co"), reply.body);
		assertTrue(reply.body.contains("allusers = {" + requester + "=Asset Requester}"), reply.body);
	}

	@Test
	void workstationLicenceListsNoUsers() throws Exception {
		// When saved with type 1 instead, the same page still names the account but prints no
		// allusers at all.
		String licence = licence(assetCo, "Asset Backup Agent", "1");
		WebAppHarness.Reply reply = WebAppHarness.send("GET", "/MSPSoftwareLicense.do?licenseID=" + licence + "&operation=edit&site=-1", "administrator");
		assertEquals(200, reply.status, reply.body);
		assertTrue(reply.body.contains("organizationName = Asset Co"), reply.body);
		assertFalse(reply.body.contains("allusers"), reply.body);
	}
}
