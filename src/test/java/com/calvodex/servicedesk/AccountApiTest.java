package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The account handler: the account rules on add, update, read and list, and the convenience operations. */
class AccountApiTest {

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		// Account 750 with its site 751; account 752 to merge.
		WebAppHarness.sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (750, 'Site Account 750')");
		WebAppHarness.sql("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME, LOGIN_WEBURI) VALUES (750, 'Site Account 750', 'site750')");
		WebAppHarness.sql("INSERT INTO PortalAccounts (ID, ACCOUNTID, STATUSID, HELPDESKID) VALUES (750, 750, 1, 1)");
		WebAppHarness.sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (751, 'North Site 751')");
		WebAppHarness.sql("INSERT INTO SiteDefinition (SITEID, ISDELETED) VALUES (751, FALSE)");
		WebAppHarness.sql("INSERT INTO AccountSiteMapping (ACCOUNTID, SITEID) VALUES (750, 751)");
		WebAppHarness.sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (752, 'Merged Account 752')");
		WebAppHarness.sql("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (752, 'Merged Account 752')");
		WebAppHarness.sql("INSERT INTO PortalAccounts (ID, ACCOUNTID, STATUSID, HELPDESKID) VALUES (752, 752, 1, 1)");
		WebAppHarness.sql("INSERT INTO ServicePlan (SERVICEPLANID, SERVICEPLANNAME, PLANTYPE) VALUES (755, 'SP755', 'Charge Per Hour')");
		WebAppHarness.sql("INSERT INTO AccountContract (CONTRACTID, ACCOUNTID, SERVICEPLANID, CONTRACTNAME) VALUES (756, 750, 755, 'C756')");
		// Technician 760 holds no role and no account; technician 761 holds ModifyAccounts (not SDAdmin) and
		// ViewAssociatedAccountData (sees only its accounts) on account 750.
		for (int id = 760; id <= 761; id++) {
			WebAppHarness.sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (?, ?)", id, "Tech " + id);
			WebAppHarness.sql("INSERT INTO SDUser (USERID, USERTYPE, STATUS) VALUES (?, 'Technician', 'ACTIVE')", id);
			WebAppHarness.sql("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (?, ?, ?)", id, id, "tech" + id);
			WebAppHarness.sql("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (?, ?)", id, id);
		}
		WebAppHarness.sql("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (761, 9)");
		WebAppHarness.sql("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (761, 19)");
		WebAppHarness.sql("INSERT INTO TechnicianAccountMapping (TECHNICIANID, ACCOUNTID) VALUES (761, 750)");
		WebAppHarness.sql("INSERT INTO TechnicianSiteMapping (MAPPINGID, TECHNICIANID, SITEID) VALUES (761, 761, 751)");
	}

	private static long count(String query, Object... values) throws Exception {
		return ((Number) WebAppHarness.value(query, values)).longValue();
	}

	@Test
	void addedAccountGetsItsPortalRowAddressContactAndSuperGroup() throws Exception {
		WebAppHarness.Reply added = WebAppHarness.send("POST", "/api/v3/accounts", "administrator",
				"input_data", "{\"account\":{\"name\":\"Api Account 753\"}}");
		assertEquals(200, added.status, added.body);
		long id = new JSONObject(added.body).getJSONObject("account").getLong("id");
		assertEquals(1L, count("SELECT COUNT(*) FROM PortalAccounts WHERE ACCOUNTID = ? AND STATUSID = 1 AND HELPDESKID = 1", id));
		assertEquals(1L, count("SELECT COUNT(*) FROM SDOrgPostalAddr WHERE ORG_ID = ?", id));
		assertEquals(1L, count("SELECT COUNT(*) FROM SDOrgContactInfo WHERE ORG_ID = ?", id));
		assertEquals("Default", WebAppHarness.value("SELECT HEAD_LOGO FROM AccountDefinition WHERE ORG_ID = ?", id));
		assertEquals("Super Group for Api Account 753_" + id + "_1",
				WebAppHarness.value("SELECT G.NAME FROM UserGroups G JOIN UserGroupsAccMapping M ON M.USERGROUPID = G.ID WHERE M.ACCOUNTID = ? AND M.ISSUPERGROUP = TRUE", id));
		// no default site: the MSP licence check refuses
		assertNull(WebAppHarness.value("SELECT DEFAULTSITEID FROM AccountDefinition WHERE ORG_ID = ?", id));
	}

	@Test
	void technicianWithoutSDAdminKeepsTheLoginWebUrlAndReadsOnlyIdAndName() throws Exception {
		WebAppHarness.Reply updated = WebAppHarness.send("PUT", "/api/v3/accounts/750", "tech761",
				"input_data", "{\"account\":{\"loginweburl\":\"other754\",\"sender_name\":\"Desk 750\"}}");
		assertEquals(200, updated.status, updated.body);
		assertEquals("site750", WebAppHarness.value("SELECT LOGIN_WEBURI FROM AccountDefinition WHERE ORG_ID = 750"));
		assertEquals("Desk 750", WebAppHarness.value("SELECT SENDERNAME FROM AccountDefinition WHERE ORG_ID = 750"));
		JSONObject read = new JSONObject(WebAppHarness.send("GET", "/api/v3/accounts/750", "tech761").body).getJSONObject("account");
		assertEquals("Site Account 750", read.getString("name"));
		assertFalse(read.has("sender_name"), read.toString());
	}

	@Test
	void listShowsATechnicianOnlyTheirAccounts() throws Exception {
		WebAppHarness.Reply list = WebAppHarness.send("GET", "/api/v3/accounts", "tech761");
		assertEquals(200, list.status, list.body);
		JSONArray accounts = new JSONObject(list.body).getJSONArray("accounts");
		assertEquals(1, accounts.length(), list.body);
		assertEquals(750L, accounts.getJSONObject(0).getLong("id"));
	}

	@Test
	void getSitesListsTheSitesOfTheAccount() throws Exception {
		WebAppHarness.Reply sites = WebAppHarness.send("GET", "/api/v3/accounts/750/get_sites", "administrator");
		assertEquals(200, sites.status, sites.body);
		JSONArray list = new JSONObject(sites.body).getJSONArray("get_sites");
		assertEquals(1, list.length(), sites.body);
		assertEquals("North Site 751", list.getJSONObject(0).getString("name"));
		assertEquals(751L, list.getJSONObject(0).getLong("id"));
	}

	@Test
	void getTechniciansListsTheTechniciansOfTheAccount() throws Exception {
		WebAppHarness.Reply techs = WebAppHarness.send("GET", "/api/v3/accounts/750/get_technicians", "administrator");
		assertEquals(200, techs.status, techs.body);
		JSONArray list = new JSONObject(techs.body).getJSONArray("get_technicians");
		assertEquals(1, list.length(), techs.body);
		assertEquals(761L, list.getJSONObject(0).getLong("id"));
	}

	@Test
	void accountcontractsListsTheContractsOfTheAccount() throws Exception {
		WebAppHarness.Reply contracts = WebAppHarness.send("GET", "/api/v3/accounts/750/accountcontracts", "administrator");
		assertEquals(200, contracts.status, contracts.body);
		JSONArray list = new JSONObject(contracts.body).getJSONArray("accountcontracts");
		assertEquals(1, list.length(), contracts.body);
		assertEquals("C756", list.getJSONObject(0).getString("name"));
	}

	@Test
	void getSitesIsRefusedToATechnicianOutsideTheAccount() throws Exception {
		WebAppHarness.Reply refused = WebAppHarness.send("GET", "/api/v3/accounts/750/get_sites", "tech760");
		assertEquals(401, refused.status, refused.body);
		assertTrue(refused.body.contains("4002"), refused.body);
	}

	@Test
	void markAsInactiveWrongMethodAndUnknownOperationAreRefused() throws Exception {
		// mark_as_inactive is admitted only under the SCP licence, whose check refuses
		WebAppHarness.Reply inactive = WebAppHarness.send("PUT", "/api/v3/accounts/750/mark_as_inactive", "administrator", "input_data", "{}");
		assertEquals(404, inactive.status, inactive.body);
		assertTrue(inactive.body.contains("4004"), inactive.body);
		assertEquals(1L, count("SELECT STATUSID FROM PortalAccounts WHERE ACCOUNTID = 750"));
		WebAppHarness.Reply wrongMethod = WebAppHarness.send("PUT", "/api/v3/accounts/750/get_sites", "administrator", "input_data", "{}");
		assertEquals(404, wrongMethod.status, wrongMethod.body);
		WebAppHarness.Reply unknown = WebAppHarness.send("GET", "/api/v3/accounts/750/no_such_operation", "administrator");
		assertEquals(404, unknown.status, unknown.body);
	}

	@Test
	void mergeIsRefusedIntoItselfAndToANonAdministrator() throws Exception {
		WebAppHarness.Reply self = WebAppHarness.send("PUT", "/api/v3/accounts/_merge", "administrator",
				"input_data", "{\"parent_account_id\":750,\"child_account_ids\":[750]}");
		assertEquals(400, self.status, self.body);
		assertTrue(self.body.contains("An account cannot be merged into itself."), self.body);
		WebAppHarness.Reply notAdmin = WebAppHarness.send("PUT", "/api/v3/accounts/_merge", "tech761",
				"input_data", "{\"parent_account_id\":750,\"child_account_ids\":[752]}");
		assertEquals(401, notAdmin.status, notAdmin.body);
		assertEquals(1L, count("SELECT COUNT(*) FROM AccountDefinition WHERE ORG_ID = 752"));
	}

	@Test
	void mergeMovesTheChildAccountsRowsToTheParentAndRecordsTheMerge() throws Exception {
		// Parent 762 and child 763, each with its super group (766, 767); the child has a site (768),
		// a CI (769), a note (770), a logo row and a history row.
		for (long id = 762; id <= 763; id++) {
			WebAppHarness.sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (?, ?)", id, "Merge Account " + id);
			WebAppHarness.sql("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (?, ?)", id, "Merge Account " + id);
			WebAppHarness.sql("INSERT INTO PortalAccounts (ID, ACCOUNTID, STATUSID, HELPDESKID) VALUES (?, ?, 1, 1)", id, id);
			WebAppHarness.sql("INSERT INTO UserGroups (ID, NAME) VALUES (?, ?)", id + 4, "Super Group " + id);
			WebAppHarness.sql("INSERT INTO UserGroupsAccMapping (USERGROUPID, ACCOUNTID, ISSUPERGROUP) VALUES (?, ?, TRUE)", id + 4, id);
		}
		WebAppHarness.sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (768, 'Child Site 768')");
		WebAppHarness.sql("INSERT INTO SiteDefinition (SITEID, ISDELETED) VALUES (768, FALSE)");
		WebAppHarness.sql("INSERT INTO AccountSiteMapping (ACCOUNTID, SITEID) VALUES (763, 768)");
		WebAppHarness.sql("INSERT INTO CI (CIID, CINAME) VALUES (769, 'Child CI 769')");
		WebAppHarness.sql("INSERT INTO CIAccountMapping (CIID, ACCOUNTID) VALUES (769, 763)");
		WebAppHarness.sql("INSERT INTO AccountNotes (NOTESID, DESCRIPTION) VALUES (770, 'Child note')");
		WebAppHarness.sql("INSERT INTO AccountToNotes (ACCOUNTID, NOTESID) VALUES (763, 770)");
		WebAppHarness.sql("INSERT INTO AccountLogoImages (ACCOUNTID, HEADERID) VALUES (763, 771)");
		WebAppHarness.sql("INSERT INTO AccountHistory (HISTORYID, ORG_ID, OPERATION) VALUES (772, 763, 'UPDATE')");

		WebAppHarness.Reply merged = WebAppHarness.send("PUT", "/api/v3/accounts/_merge", "administrator",
				"input_data", "{\"parent_account_id\":762,\"child_account_ids\":[763]}");
		assertEquals(200, merged.status, merged.body);
		assertEquals("Success", new JSONObject(merged.body).getJSONObject("_merge").getString("status"), merged.body);
		assertEquals(0L, count("SELECT COUNT(*) FROM AccountDefinition WHERE ORG_ID = 763"));
		assertEquals(0L, count("SELECT COUNT(*) FROM SDOrganization WHERE ORG_ID = 763"));
		assertEquals(762L, count("SELECT ACCOUNTID FROM AccountSiteMapping WHERE SITEID = 768"));
		assertEquals(762L, count("SELECT ACCOUNTID FROM CIAccountMapping WHERE CIID = 769"));
		assertEquals(762L, count("SELECT ACCOUNTID FROM AccountToNotes WHERE NOTESID = 770"));
		assertEquals(0L, count("SELECT COUNT(*) FROM AccountLogoImages WHERE ACCOUNTID = 763"));
		assertEquals(0L, count("SELECT COUNT(*) FROM AccountHistory WHERE ORG_ID = 763"));
		assertEquals(0L, count("SELECT COUNT(*) FROM UserGroups WHERE ID = 767"));
		assertEquals(1L, count("SELECT COUNT(*) FROM AccountMergeDetails WHERE STATUS = 'Success' AND PARENT_ACCOUNT_ID = 762 AND CHILD_ACCOUNT_IDS = '[763]' AND INITIATOR IS NOT NULL AND ERRORLOGID IS NOT NULL"));
	}

	@Test
	void infoShowsTheAccountToATechnicianWithViewAccountInfo() throws Exception {
		// Technician 773 holds only ViewAccountInfo.
		WebAppHarness.sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (773, 'Tech 773')");
		WebAppHarness.sql("INSERT INTO SDUser (USERID, USERTYPE, STATUS) VALUES (773, 'Technician', 'ACTIVE')");
		WebAppHarness.sql("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (773, 773, 'tech773')");
		WebAppHarness.sql("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (773, 773)");
		WebAppHarness.sql("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (773, 13)");
		WebAppHarness.Reply info = WebAppHarness.send("GET", "/api/v3/accounts/750/info", "tech773");
		assertEquals(200, info.status, info.body);
		JSONObject account = new JSONObject(info.body).getJSONObject("info");
		assertEquals(750L, account.getLong("id"), info.body);
		assertEquals("Site Account 750", account.getString("name"));
	}
}
