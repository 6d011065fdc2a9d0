/*
 * Drives the account endpoints through WebAppHarness as different users and checks both the JSON
 * replies and the database rows they leave. start builds one shared fixture once for the class: an
 * account with a site, a contract and a login web url, a second account for the merge refusals,
 * and two technicians. The tests read these static ids, and tests that need rows of their own
 * build them locally so the shared account is not disturbed. count runs a scalar query on the
 * harness database and is the usual way to read those rows.
 */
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

	/**
	 * Ids of the shared fixture. Several tests assert on the shared account's name, login web url
	 * and single site, so a test that changed these would break the others.
	 */
	private static long account;
	private static long site;
	private static long merged;
	/**
	 * Login names, used both as the acting user of a request and as AaaLogin.NAME.
	 */
	private static String noRole;
	private static String modifier;

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		// an account with its site, contract and login web url; an account to merge
		account = TestData.add("accounts", "account", "{\"name\": \"OrgApi Site Account\", \"loginweburl\": \"orgapisite\"}");
		site = TestData.site(account, "OrgApi North Site");
		merged = TestData.account("OrgApi Merged Account");
		TestData.contract("OrgApi Contract", account, TestData.plan("OrgApi Plan", "Charge Per Hour"));
		// a technician with no role and no account; one with ModifyAccounts (not SDAdmin) and
		// ViewAssociatedAccountData (sees only its accounts) on the account's site
		noRole = TestData.technician("OrgApi Tech None", "");
		// Tied to the shared site, which makes this technician the one listed by get_technicians
		// and limits its account list to the shared account.
		modifier = TestData.technician("OrgApi Tech Modifier", "ModifyAccounts,ViewAssociatedAccountData", site);
	}

	private static long count(String query, Object... values) throws Exception {
		// Going through Number accepts whatever integer type the driver returns. A query that
		// finds no row gives null and fails here with a NullPointerException.
		return ((Number) WebAppHarness.value(query, values)).longValue();
	}

	@Test
	void addedAccountGetsItsPortalRowAddressContactAndSuperGroup() throws Exception {
		WebAppHarness.Reply added = WebAppHarness.send("POST", "/api/v3/accounts", "administrator",
				"input_data", "{\"account\":{\"name\":\"OrgApi Added Account\"}}");
		assertEquals(200, added.status, added.body);
		long id = new JSONObject(added.body).getJSONObject("account").getLong("id");
		// Adding the account also makes one active portal row on helpdesk 1.
		assertEquals(1L, count("SELECT COUNT(*) FROM PortalAccounts WHERE ACCOUNTID = ? AND STATUSID = 1 AND HELPDESKID = 1", id));
		assertEquals(1L, count("SELECT COUNT(*) FROM SDOrgPostalAddr WHERE ORG_ID = ?", id));
		assertEquals(1L, count("SELECT COUNT(*) FROM SDOrgContactInfo WHERE ORG_ID = ?", id));
		assertEquals("Default", WebAppHarness.value("SELECT HEAD_LOGO FROM AccountDefinition WHERE ORG_ID = ?", id));
		// The super group name is the account name, then its id, then _1; for id 42 it would read
		// Super Group for OrgApi Added Account_42_1.
		assertEquals("Super Group for OrgApi Added Account_" + id + "_1",
				WebAppHarness.value("SELECT G.NAME FROM UserGroups G JOIN UserGroupsAccMapping M ON M.USERGROUPID = G.ID WHERE M.ACCOUNTID = ? AND M.ISSUPERGROUP = TRUE", id));
		// no default site: the MSP licence check refuses
		assertNull(WebAppHarness.value("SELECT DEFAULTSITEID FROM AccountDefinition WHERE ORG_ID = ?", id));
	}

	/** An account added through the API has its CI: the account page saves it, and it is given a solution. */
	@Test
	void accountAddedThroughTheApiIsSavedOnTheAccountPageAndGivenASolution() throws Exception {
		long id = TestData.account("Deletion Api Co");
		// This local site shadows the shared field of the same name.
		long site = TestData.site(id, "Deletion Api Site");
		WebAppHarness.Reply updated = WebAppHarness.send("POST", "/AccountDef.do", "administrator", "accountID", String.valueOf(id),
				"accountName", "Deletion Api Co Renamed", "defaultSite", String.valueOf(site), "updateButton", "Update");
		assertTrue(updated.body.contains("The account was updated."), updated.body);
		assertEquals("Deletion Api Co Renamed", WebAppHarness.value("SELECT ORG_NAME FROM AccountDefinition WHERE ORG_ID = ?", id));
		assertEquals(site, count("SELECT DEFAULTSITEID FROM AccountDefinition WHERE ORG_ID = ?", id));
		// Saving on the page must not add a second portal row for an account made through the API.
		assertEquals(1L, count("SELECT COUNT(*) FROM PortalAccounts WHERE ACCOUNTID = ?", id));
		// The account's CI is found through EntityInstanceAssociation, where the account id is the
		// associated instance. The CI id is what the solution assignment takes as accid.
		long ci = count("SELECT INSTANCE_ID FROM EntityInstanceAssociation WHERE ASSOCIATED_INSTANCE_ID = ?", id);
		WebAppHarness.Reply assigned = WebAppHarness.send("POST", "/AccountView.do?mode=assignSolutionsToAccount", "administrator",
				"accid", String.valueOf(ci), "itemId", "1101");
		assertTrue(assigned.body.startsWith("Success"), assigned.body);
	}

	@Test
	void theOrganisationIsNotDeletedOnEitherEntry() throws Exception {
		// Account 1 is refused both through the API and on the page. Its mapping to site 2 and its
		// API read must stay intact afterwards.
		WebAppHarness.Reply api = WebAppHarness.send("DELETE", "/api/v3/accounts/1", "administrator");
		assertTrue(api.body.contains("\"status_code\":4001") && api.body.contains("MSP Account cannot be deleted"), api.body);
		WebAppHarness.Reply page = WebAppHarness.send("POST", "/AccountDef.do", "administrator", "accountID", "1", "mode", "delete");
		assertTrue(page.body.contains("MSP Account cannot be deleted"), page.body);
		assertEquals(1L, count("SELECT COUNT(*) FROM AccountSiteMapping WHERE ACCOUNTID = 1 AND SITEID = 2"));
		assertEquals(200, WebAppHarness.send("GET", "/api/v3/accounts/1", "administrator").status);
	}

	@Test
	void technicianWithoutSDAdminKeepsTheLoginWebUrlAndReadsOnlyIdAndName() throws Exception {
		WebAppHarness.Reply updated = WebAppHarness.send("PUT", "/api/v3/accounts/" + account, modifier,
				"input_data", "{\"account\":{\"loginweburl\":\"orgapiother\",\"sender_name\":\"OrgApi Desk\"}}");
		assertEquals(200, updated.status, updated.body);
		// A technician without SDAdmin has the login web url dropped from the update, while the
		// sender name in the same body is saved.
		assertEquals("orgapisite", WebAppHarness.value("SELECT LOGIN_WEBURI FROM AccountDefinition WHERE ORG_ID = ?", account));
		assertEquals("OrgApi Desk", WebAppHarness.value("SELECT SENDERNAME FROM AccountDefinition WHERE ORG_ID = ?", account));
		JSONObject read = new JSONObject(WebAppHarness.send("GET", "/api/v3/accounts/" + account, modifier).body).getJSONObject("account");
		assertEquals("OrgApi Site Account", read.getString("name"));
		// The read returns the name but not fields such as sender_name, even though that field was
		// just written.
		assertFalse(read.has("sender_name"), read.toString());
	}

	@Test
	void listShowsATechnicianOnlyTheirAccounts() throws Exception {
		WebAppHarness.Reply list = WebAppHarness.send("GET", "/api/v3/accounts", modifier);
		assertEquals(200, list.status, list.body);
		JSONArray accounts = new JSONObject(list.body).getJSONArray("accounts");
		// The technician's only site lies in the shared account, so exactly one account comes
		// back.
		assertEquals(1, accounts.length(), list.body);
		assertEquals(account, accounts.getJSONObject(0).getLong("id"));
	}

	@Test
	void getSitesListsTheSitesOfTheAccount() throws Exception {
		WebAppHarness.Reply sites = WebAppHarness.send("GET", "/api/v3/accounts/" + account + "/get_sites", "administrator");
		assertEquals(200, sites.status, sites.body);
		JSONArray list = new JSONObject(sites.body).getJSONArray("get_sites");
		assertEquals(1, list.length(), sites.body);
		assertEquals("OrgApi North Site", list.getJSONObject(0).getString("name"));
		assertEquals(site, list.getJSONObject(0).getLong("id"));
	}

	@Test
	void getTechniciansListsTheTechniciansOfTheAccount() throws Exception {
		WebAppHarness.Reply techs = WebAppHarness.send("GET", "/api/v3/accounts/" + account + "/get_technicians", "administrator");
		assertEquals(200, techs.status, techs.body);
		JSONArray list = new JSONObject(techs.body).getJSONArray("get_technicians");
		assertEquals(1, list.length(), techs.body);
		// Only the modifier is tied to the account's site; noRole has no site and so is not
		// listed.
		assertEquals(TestData.number("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", modifier), list.getJSONObject(0).getLong("id"));
	}

	@Test
	void accountcontractsListsTheContractsOfTheAccount() throws Exception {
		WebAppHarness.Reply contracts = WebAppHarness.send("GET", "/api/v3/accounts/" + account + "/accountcontracts", "administrator");
		assertEquals(200, contracts.status, contracts.body);
		JSONArray list = new JSONObject(contracts.body).getJSONArray("accountcontracts");
		assertEquals(1, list.length(), contracts.body);
		assertEquals("OrgApi Contract", list.getJSONObject(0).getString("name"));
	}

	@Test
	void getSitesIsRefusedToATechnicianOutsideTheAccount() throws Exception {
		WebAppHarness.Reply refused = WebAppHarness.send("GET", "/api/v3/accounts/" + account + "/get_sites", noRole);
		assertEquals(401, refused.status, refused.body);
		assertTrue(refused.body.contains("4002"), refused.body);
	}

	@Test
	void markAsInactiveWrongMethodAndUnknownOperationAreRefused() throws Exception {
		// mark_as_inactive is admitted only under the SCP licence, whose check refuses
		WebAppHarness.Reply inactive = WebAppHarness.send("PUT", "/api/v3/accounts/" + account + "/mark_as_inactive", "administrator", "input_data", "{}");
		assertEquals(404, inactive.status, inactive.body);
		assertTrue(inactive.body.contains("4004"), inactive.body);
		// The refused call changed nothing: the portal row still has STATUSID 1.
		assertEquals(1L, count("SELECT STATUSID FROM PortalAccounts WHERE ACCOUNTID = ?", account));
		WebAppHarness.Reply wrongMethod = WebAppHarness.send("PUT", "/api/v3/accounts/" + account + "/get_sites", "administrator", "input_data", "{}");
		// get_sites exists only for GET, so a PUT gets the same 404 as an unknown operation.
		assertEquals(404, wrongMethod.status, wrongMethod.body);
		WebAppHarness.Reply unknown = WebAppHarness.send("GET", "/api/v3/accounts/" + account + "/no_such_operation", "administrator");
		assertEquals(404, unknown.status, unknown.body);
	}

	@Test
	void mergeIsRefusedIntoItselfAndToANonAdministrator() throws Exception {
		WebAppHarness.Reply self = WebAppHarness.send("PUT", "/api/v3/accounts/_merge", "administrator",
				"input_data", "{\"parent_account_id\":" + account + ",\"child_account_ids\":[" + account + "]}");
		// Using the same id as both parent and child is rejected with 400.
		assertEquals(400, self.status, self.body);
		assertTrue(self.body.contains("An account cannot be merged into itself."), self.body);
		WebAppHarness.Reply notAdmin = WebAppHarness.send("PUT", "/api/v3/accounts/_merge", modifier,
				"input_data", "{\"parent_account_id\":" + account + ",\"child_account_ids\":[" + merged + "]}");
		// ModifyAccounts is not enough to merge, and the account offered as a child must still
		// exist afterwards.
		assertEquals(401, notAdmin.status, notAdmin.body);
		assertEquals(1L, count("SELECT COUNT(*) FROM AccountDefinition WHERE ORG_ID = ?", merged));
	}

	@Test
	void mergeMovesTheChildAccountsRowsToTheParentAndRecordsTheMerge() throws Exception {
		// parent and child, each with its super group; the child has a site, a requester (with his CI),
		// a note, a logo row and a history row
		long parent = TestData.account("OrgApi Merge Parent");
		long child = TestData.account("OrgApi Merge Child");
		// The child's super group id and postal address id are read before the merge, because the
		// merge deletes both rows and they could not be looked up afterwards.
		long childGroup = count("SELECT USERGROUPID FROM UserGroupsAccMapping WHERE ACCOUNTID = ? AND ISSUPERGROUP = TRUE", child);
		long childSite = TestData.site(child, "OrgApi Child Site");
		long address = count("SELECT POSTALADDR_ID FROM SDOrgPostalAddr WHERE ORG_ID = ?", child);
		long ci = count("SELECT CIID FROM SDUser WHERE USERID = ?", TestData.requester(child, childSite, "OrgApi Child Requester"));
		// no entry maps a CI to an account, writes an account note or history row, or (without the MSP licence) a logo row
		WebAppHarness.sql("INSERT INTO CIAccountMapping (CIID, ACCOUNTID) VALUES (?, ?)", ci, child);
		WebAppHarness.sql("INSERT INTO AccountNotes (DESCRIPTION) VALUES ('OrgApi child note')");
		long note = count("SELECT NOTESID FROM AccountNotes WHERE DESCRIPTION = 'OrgApi child note'");
		WebAppHarness.sql("INSERT INTO AccountToNotes (ACCOUNTID, NOTESID) VALUES (?, ?)", child, note);
		WebAppHarness.sql("INSERT INTO AccountLogoImages (ACCOUNTID, HEADERID) VALUES (?, 1)", child);
		WebAppHarness.sql("INSERT INTO AccountHistory (ORG_ID, OPERATION) VALUES (?, 'UPDATE')", child);

		// Within this method, merged names the reply and shadows the static merged account id.
		WebAppHarness.Reply merged = WebAppHarness.send("PUT", "/api/v3/accounts/_merge", "administrator",
				"input_data", "{\"parent_account_id\":" + parent + ",\"child_account_ids\":[" + child + "]}");
		assertEquals(200, merged.status, merged.body);
		assertEquals("Success", new JSONObject(merged.body).getJSONObject("_merge").getString("status"), merged.body);
		assertEquals(0L, count("SELECT COUNT(*) FROM AccountDefinition WHERE ORG_ID = ?", child));
		assertEquals(0L, count("SELECT COUNT(*) FROM SDOrganization WHERE ORG_ID = ?", child));
		// The site, the CI mapping and the note move to the parent. The logo row, the history row,
		// the postal address and the super group are deleted with the child.
		assertEquals(parent, count("SELECT ACCOUNTID FROM AccountSiteMapping WHERE SITEID = ?", childSite));
		assertEquals(parent, count("SELECT ACCOUNTID FROM CIAccountMapping WHERE CIID = ?", ci));
		assertEquals(parent, count("SELECT ACCOUNTID FROM AccountToNotes WHERE NOTESID = ?", note));
		assertEquals(0L, count("SELECT COUNT(*) FROM AccountLogoImages WHERE ACCOUNTID = ?", child));
		assertEquals(0L, count("SELECT COUNT(*) FROM AccountHistory WHERE ORG_ID = ?", child));
		assertEquals(0L, count("SELECT COUNT(*) FROM AaaPostalAddress WHERE POSTALADDR_ID = ?", address));
		assertEquals(0L, count("SELECT COUNT(*) FROM UserGroups WHERE ID = ?", childGroup));
		// CHILD_ACCOUNT_IDS holds the array text of the request, so for child 57 the row must read
		// [57].
		assertEquals(1L, count("SELECT COUNT(*) FROM AccountMergeDetails WHERE STATUS = 'Success' AND PARENT_ACCOUNT_ID = ? AND CHILD_ACCOUNT_IDS = ?"
				+ " AND INITIATOR IS NOT NULL AND ERRORLOGID IS NOT NULL", parent, "[" + child + "]"));
	}

	@Test
	void infoShowsTheAccountToATechnicianWithViewAccountInfo() throws Exception {
		// A fresh technician whose only role is ViewAccountInfo is enough to read info.
		WebAppHarness.Reply info = WebAppHarness.send("GET", "/api/v3/accounts/" + account + "/info", TestData.technician("OrgApi Tech Info", "ViewAccountInfo"));
		assertEquals(200, info.status, info.body);
		JSONObject read = new JSONObject(info.body).getJSONObject("info");
		assertEquals(account, read.getLong("id"), info.body);
		assertEquals("OrgApi Site Account", read.getString("name"));
	}
}
