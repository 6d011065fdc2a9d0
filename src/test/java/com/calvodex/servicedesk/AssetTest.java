package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Assets and domains over the API, and the contract resources, workstation history and licence pages. */
class AssetTest {

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		WebAppHarness.sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (660, 'Asset Co')");
		WebAppHarness.sql("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (660, 'Asset Co')");
		WebAppHarness.sql("INSERT INTO PortalAccounts (ID, ACCOUNTID, STATUSID, HELPDESKID) VALUES (660, 660, 1, 1)");
		WebAppHarness.sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (661, 'Asset Site')");
		WebAppHarness.sql("INSERT INTO SiteDefinition (SITEID) VALUES (661)");
		WebAppHarness.sql("INSERT INTO AccountSiteMapping (ACCOUNTID, SITEID) VALUES (660, 661)");
		WebAppHarness.sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (662, 'Other Co')");
		WebAppHarness.sql("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (662, 'Other Co')");
		WebAppHarness.sql("INSERT INTO PortalAccounts (ID, ACCOUNTID, STATUSID, HELPDESKID) VALUES (662, 662, 1, 1)");
		// An asset of the service provider itself (account 1) and one of the customer.
		WebAppHarness.sql("INSERT INTO Resources (RESOURCEID, RESOURCENAME) VALUES (663, 'Shared Printer')");
		WebAppHarness.sql("INSERT INTO ResourceAccountMapping (RESOURCEID, ACCOUNTID) VALUES (663, 1)");
		WebAppHarness.sql("INSERT INTO Resources (RESOURCEID, RESOURCENAME, SITEID) VALUES (664, 'Asset Co Desktop', 661)");
		WebAppHarness.sql("INSERT INTO ResourceAccountMapping (RESOURCEID, ACCOUNTID) VALUES (664, 660)");
		// Domains: one of the customer, one shared with it, one of the other account.
		WebAppHarness.sql("INSERT INTO DomainInfo (DOMAINID, DOMAINNAME) VALUES (665, 'assetco.local')");
		WebAppHarness.sql("INSERT INTO DomainAccountMapping (DOMAINID, ACCOUNTID) VALUES (665, 660)");
		WebAppHarness.sql("INSERT INTO DomainInfo (DOMAINID, DOMAINNAME) VALUES (666, 'shared.local')");
		WebAppHarness.sql("INSERT INTO SharedDomainAccMapping (MAPPINGID, DOMAINID, ACCOUNTID) VALUES (666, 666, 660)");
		WebAppHarness.sql("INSERT INTO DomainInfo (DOMAINID, DOMAINNAME) VALUES (667, 'otherco.local')");
		WebAppHarness.sql("INSERT INTO DomainAccountMapping (DOMAINID, ACCOUNTID) VALUES (667, 662)");
		// A maintenance contract of the customer covering its desktop.
		WebAppHarness.sql("INSERT INTO MaintenanceContract (CONTRACTID, CONTRACTNAME) VALUES (668, 'Desktop Care')");
		WebAppHarness.sql("INSERT INTO ContractAccountMapping (CONTRACTID, ACCOUNTID) VALUES (668, 660)");
		WebAppHarness.sql("INSERT INTO ContractResources (CONTRACTID, RESOURCEID) VALUES (668, 664)");
		// A technician who sees only the data of his associated sites (none of the customer's).
		WebAppHarness.sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (669, 'Scoped Tech')");
		WebAppHarness.sql("INSERT INTO SDUser (USERID, USERTYPE, STATUS) VALUES (669, 'Technician', 'ACTIVE')");
		WebAppHarness.sql("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (669, 669, 'assetscoped', '-')");
		WebAppHarness.sql("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (669, 669)");
		WebAppHarness.sql("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (669, 16)");
		WebAppHarness.sql("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (669, 20)");
		// A licence of the whole organisation (no site), tracked by user, and a requester of the customer.
		WebAppHarness.sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (672, 'Asset Requester')");
		WebAppHarness.sql("INSERT INTO SDUser (USERID, USERTYPE, STATUS) VALUES (672, 'Requester', 'ACTIVE')");
		WebAppHarness.sql("INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (672, 660)");
		WebAppHarness.sql("INSERT INTO Resources (RESOURCEID, RESOURCENAME) VALUES (671, 'Office Suite')");
		WebAppHarness.sql("INSERT INTO SoftwareLicenseTypes (LICENSETYPEID, LICENSETYPE, TRACKBYID) VALUES (694, 'Per User', 2)");
		WebAppHarness.sql("INSERT INTO SoftwareLicenses (RESOURCEID, LICENSETYPEID) VALUES (671, 694)");
		// A licence of the whole organisation tracked by workstation.
		WebAppHarness.sql("INSERT INTO SoftwareLicenseTypes (LICENSETYPEID, LICENSETYPE, TRACKBYID) VALUES (695, 'Per Workstation', 1)");
		WebAppHarness.sql("INSERT INTO Resources (RESOURCEID, RESOURCENAME) VALUES (696, 'Backup Agent')");
		WebAppHarness.sql("INSERT INTO SoftwareLicenses (RESOURCEID, LICENSETYPEID) VALUES (696, 695)");
		WebAppHarness.sql("INSERT INTO SWLicenseAccountMapping (RESOURCEID, ACCOUNTID) VALUES (696, 660)");
		// A site of the other account, and a desktop of the customer to be moved there.
		WebAppHarness.sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (697, 'Other Site')");
		WebAppHarness.sql("INSERT INTO SiteDefinition (SITEID) VALUES (697)");
		WebAppHarness.sql("INSERT INTO AccountSiteMapping (ACCOUNTID, SITEID) VALUES (662, 697)");
		WebAppHarness.sql("INSERT INTO Resources (RESOURCEID, RESOURCENAME, SITEID) VALUES (698, 'Moving Desktop', 661)");
		WebAppHarness.sql("INSERT INTO ResourceAccountMapping (RESOURCEID, ACCOUNTID) VALUES (698, 660)");
		WebAppHarness.sql("INSERT INTO SWLicenseAccountMapping (RESOURCEID, ACCOUNTID) VALUES (671, 660)");
	}

	private static JSONObject api(String method, String path, String inputData) throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send(method, path, "administrator", "input_data", inputData);
		return new JSONObject(reply.body).put("http_status", reply.status);
	}

	private static int code(JSONObject reply) {
		return reply.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code");
	}

	@Test
	void assetAddedWithASiteGetsTheSitesAccount() throws Exception {
		JSONObject reply = api("POST", "/api/v3/assets", "{\"asset\": {\"name\": \"Asset Co Laptop\", \"site\": {\"id\": 661}}}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		long id = reply.getJSONObject("asset").getLong("id");
		assertEquals(660L, ((Number) WebAppHarness.value("SELECT ACCOUNTID FROM ResourceAccountMapping WHERE RESOURCEID = ?", id)).longValue());
		JSONObject unnamed = api("POST", "/api/v3/assets", "{\"asset\": {\"site\": {\"id\": 661}}}");
		assertEquals(4012, code(unnamed), unnamed.toString());
	}

	@Test
	void assetMovedToAnotherAccountsSiteGetsThatAccount() throws Exception {
		JSONObject reply = api("PUT", "/api/v3/assets/698", "{\"asset\": {\"site\": {\"id\": 697}}}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		assertEquals(662L, ((Number) WebAppHarness.value("SELECT ACCOUNTID FROM ResourceAccountMapping WHERE RESOURCEID = 698")).longValue());
		assertEquals("662", reply.getJSONObject("asset").getJSONObject("account").getString("id"), reply.toString());
		JSONObject missing = api("PUT", "/api/v3/assets/699", "{\"asset\": {\"site\": {\"id\": 697}}}");
		assertEquals(4004, code(missing), missing.toString());
		assertEquals(0L, ((Number) WebAppHarness.value("SELECT COUNT(*) FROM ResourceAccountMapping WHERE RESOURCEID = 699")).longValue());
	}

	@Test
	void providerAssetIsSharedWithTheGivenAccountsOnly() throws Exception {
		JSONObject reply = api("PUT", "/api/v3/assets/663/_share_asset_to_accounts", "{\"account_ids\": [660, 662]}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		reply = api("PUT", "/api/v3/assets/663/_share_asset_to_accounts", "{\"account_ids\": [660]}");
		assertEquals(200, reply.getInt("http_status"), reply.toString());
		assertEquals(1L, ((Number) WebAppHarness.value("SELECT COUNT(*) FROM ShareAssetsToAccountMapping WHERE RESOURCEID = 663")).longValue());
		assertEquals(660L, ((Number) WebAppHarness.value("SELECT ACCOUNTID FROM ShareAssetsToAccountMapping WHERE RESOURCEID = 663")).longValue());
	}

	@Test
	void sharingNeedsAProviderAssetAndAtLeastOneAccount() throws Exception {
		JSONObject empty = api("PUT", "/api/v3/assets/663/_share_asset_to_accounts", "{\"account_ids\": []}");
		assertEquals(4012, code(empty), empty.toString());
		JSONObject customerAsset = api("PUT", "/api/v3/assets/664/_share_asset_to_accounts", "{\"account_ids\": [662]}");
		assertEquals(4001, code(customerAsset), customerAsset.toString());
		assertEquals(0L, ((Number) WebAppHarness.value("SELECT COUNT(*) FROM ShareAssetsToAccountMapping WHERE RESOURCEID = 664")).longValue());
	}

	@Test
	void domainsOfTheChosenAccount() throws Exception {
		WebAppHarness.Reply list = WebAppHarness.send("GET", "/api/v3/domains?persistentAccountId=660", "administrator");
		assertEquals(200, list.status, list.body);
		assertTrue(list.body.contains("shared.local"), list.body);
		assertFalse(list.body.contains("otherco.local"), list.body);
		WebAppHarness.Reply allowed = WebAppHarness.send("GET", "/api/v3/domains/allowed_values?persistentAccountId=660", "administrator");
		assertEquals(200, allowed.status, allowed.body);
		assertTrue(allowed.body.contains("assetco.local") && allowed.body.contains("shared.local"), allowed.body);
		assertFalse(allowed.body.contains("otherco.local"), allowed.body);
		WebAppHarness.Reply refused = WebAppHarness.send("GET", "/api/v3/domains?persistentAccountId=660", "assetscoped");
		assertEquals(401, refused.status, refused.body);
	}

	@Test
	void contractResourcesListTheContractsAssets() throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send("GET", "/MSPContractResources.do?contractID=668", "administrator");
		assertEquals(200, reply.status, reply.body);
		assertTrue(reply.body.contains("Asset Co Desktop"), reply.body);
		WebAppHarness.Reply refused = WebAppHarness.send("GET", "/MSPContractResources.do?contractID=668", "assetscoped");
		assertEquals(403, refused.status, refused.body);
	}

	@Test
	void workstationHistoryShowsItsRequestsToPermittedUsersOnly() throws Exception {
		WebAppHarness.sql("INSERT INTO WorkOrder (WORKORDERID, SITEID, TITLE, CREATEDTIME) VALUES (670, 661, 'Desktop will not boot', 1)");
		WebAppHarness.sql("INSERT INTO WorkOrderToCI (WORKORDERID, CIID) VALUES (670, 664)");
		WebAppHarness.Reply reply = WebAppHarness.send("GET", "/MSPWsRequestHistory.do?wsId=664", "administrator");
		assertEquals(200, reply.status, reply.body);
		assertTrue(reply.body.contains("Desktop will not boot"), reply.body);
		WebAppHarness.Reply refused = WebAppHarness.send("GET", "/MSPWsRequestHistory.do?wsId=664", "assetscoped");
		assertEquals(403, refused.status, refused.body);
	}

	@Test
	void organisationLicenceShowsItsAccountAndUsers() throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send("GET", "/MSPSoftwareLicense.do?licenseID=671&operation=edit&site=-1", "administrator");
		assertEquals(200, reply.status, reply.body);
		assertTrue(reply.body.contains("organizationName = Asset Co"), reply.body);
		assertTrue(reply.body.contains("allusers = {672=Asset Requester}"), reply.body);
	}

	@Test
	void workstationLicenceListsNoUsers() throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send("GET", "/MSPSoftwareLicense.do?licenseID=696&operation=edit&site=-1", "administrator");
		assertEquals(200, reply.status, reply.body);
		assertTrue(reply.body.contains("organizationName = Asset Co"), reply.body);
		assertFalse(reply.body.contains("allusers"), reply.body);
	}
}
