/*
 * Drives the account API, the account view pages and the organisation form through WebAppHarness,
 * calling as the administrator or as a technician without account roles. Results are checked in
 * the replies and also directly in the AccountDefinition and SDOrganization tables. start must run
 * first: it starts the harness, creates the account whose name later tests try to reuse, and
 * creates the technician who must be refused. Both organisation tests work on the same row, ORG_ID
 * 1. The refused-save test expects that row's support address to be null, which is also what the
 * save test leaves behind.
 */
package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Accounts over the API, the account view (/AccountView.do) and the organisation (/MSPOrgDef.do). */
class AccountTest {

	/**
	 * Id of the account created in start. Its name is reused to provoke the duplicate-name
	 * refusals, and its id is sent as accid in the solution assignment.
	 */
	private static long taken;
	/**
	 * Login of the technician created with an empty role string, used as the caller who must get
	 * 403.
	 */
	private static String plainTech;

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		taken = TestData.account("OrgAcc Taken Account");
		// a technician without the account roles
		plainTech = TestData.technician("OrgAcc Plain Tech", "");
	}

	/**
	 * Reads one column of the organisation's own AccountDefinition row. The column name is spliced
	 * into the SQL text, so only the fixed column names from these tests are passed.
	 */
	private static Object org(String column) throws Exception {
		return WebAppHarness.value("SELECT " + column + " FROM AccountDefinition WHERE ORG_ID = 1");
	}

	@Test
	void accountIsAddedReadAndUpdatedOverTheApi() throws Exception {
		WebAppHarness.Reply added = WebAppHarness.send("POST", "/api/v3/accounts", "administrator",
				"input_data", "{\"account\":{\"name\":\"OrgAcc Api Account\",\"support_email\":\"help@orgaccapi.test\"}}");
		assertEquals(200, added.status, added.body);
		// The id comes from the reply's account object and is then used to find the row the API
		// wrote in SDOrganization.
		long id = new JSONObject(added.body).getJSONObject("account").getLong("id");
		assertEquals("OrgAcc Api Account", WebAppHarness.value("SELECT NAME FROM SDOrganization WHERE ORG_ID = ?", id));
		WebAppHarness.Reply read = WebAppHarness.send("GET", "/api/v3/accounts/" + id, "administrator");
		assertEquals("help@orgaccapi.test", new JSONObject(read.body).getJSONObject("account").getString("support_email"));
		WebAppHarness.Reply updated = WebAppHarness.send("PUT", "/api/v3/accounts/" + id, "administrator",
				"input_data", "{\"account\":{\"sender_name\":\"OrgAcc Desk\"}}");
		assertEquals(200, updated.status, updated.body);
		// The PUT carried only sender_name, so this shows that a partial update reaches
		// AccountDefinition under the same id.
		assertEquals("OrgAcc Desk", WebAppHarness.value("SELECT SENDERNAME FROM AccountDefinition WHERE ORG_ID = ?", id));
	}

	@Test
	void accountWithoutNameOrWithATakenNameIsRefused() throws Exception {
		WebAppHarness.Reply noName = WebAppHarness.send("POST", "/api/v3/accounts", "administrator",
				"input_data", "{\"account\":{\"support_email\":\"nobody@orgaccnoname.test\"}}");
		// A missing name must put code 4012 somewhere in the body; the HTTP status is not checked
		// here.
		assertTrue(noName.body.contains("4012"), noName.body);
		WebAppHarness.Reply taken = WebAppHarness.send("POST", "/api/v3/accounts", "administrator",
				"input_data", "{\"account\":{\"name\":\"OrgAcc Taken Account\"}}");
		// Any status of 400 or above passes. The count of one below proves the duplicate added no
		// second row beside the one from start.
		assertTrue(taken.status >= 400, taken.body);
		assertEquals(1L, ((Number) WebAppHarness.value("SELECT COUNT(*) FROM AccountDefinition WHERE ORG_NAME = 'OrgAcc Taken Account'")).longValue());
	}

	@Test
	void accountViewShowsItsPagesOnlyToAccountViewers() throws Exception {
		// Each mode renders its own page heading for the administrator.
		assertTrue(WebAppHarness.send("GET", "/AccountView.do?mode=detailsview", "administrator").body.contains("<h1>Account details</h1>"));
		assertTrue(WebAppHarness.send("GET", "/AccountView.do?mode=newsite", "administrator").body.contains("<h1>New site</h1>"));
		assertTrue(WebAppHarness.send("GET", "/AccountView.do?mode=assignnotif", "administrator").body.contains("<h1>Assign to accounts</h1>"));
		// The same page is refused with 403 to the technician who has no account roles.
		assertEquals(403, WebAppHarness.send("GET", "/AccountView.do?mode=detailsview", plainTech).status);
	}

	@Test
	void solutionsWithABadIdAreNotAssigned() throws Exception {
		// itemId is not a number. The call still answers 200 and reports the failure in a body
		// that begins with Failure.
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/AccountView.do?mode=assignSolutionsToAccount", "administrator",
				"accid", String.valueOf(taken), "itemId", "first");
		assertEquals(200, reply.status, reply.body);
		assertTrue(reply.body.startsWith("Failure"), reply.body);
	}

	@Test
	void organisationSaveSetsAndBlankClearsTheSupportAddress() throws Exception {
		WebAppHarness.Reply edit = WebAppHarness.send("GET", "/MSPOrgDef.do?mode=edit", "administrator");
		// The edit form comes back filled with the organisation's current name.
		assertTrue(edit.body.contains("name=\"organizationName\" value=\"Service Provider\""), edit.body);
		WebAppHarness.send("POST", "/MSPOrgDef.do", "administrator",
				"organizationName", "Service Provider", "supportMailAddress", "help@provider.test", "senderName", "SP Desk", "updateButton", "Update");
		assertEquals("help@provider.test", org("SUPPORT_EMAIL"));
		assertEquals("SP Desk", org("SENDERNAME"));
		// A whitespace-only support address and an empty sender name are stored as NULL rather
		// than as the text sent.
		WebAppHarness.send("POST", "/MSPOrgDef.do", "administrator",
				"organizationName", "Service Provider", "supportMailAddress", " ", "senderName", "", "updateButton", "Update");
		assertNull(org("SUPPORT_EMAIL"));
		assertNull(org("SENDERNAME"));
	}

	@Test
	void organisationIsNotSavedUnderATakenNameOrByGet() throws Exception {
		// The name differs from the taken account only in letter case, and it is still refused.
		WebAppHarness.Reply taken = WebAppHarness.send("POST", "/MSPOrgDef.do", "administrator",
				"organizationName", "orgacc taken account", "supportMailAddress", "help@refused.test", "updateButton", "Update");
		assertTrue(taken.body.contains("An account with this name already exists."), taken.body);
		// The same fields sent by GET are refused with 403, and the name and support address keep
		// their earlier values.
		WebAppHarness.Reply byGet = WebAppHarness.send("GET",
				"/MSPOrgDef.do?organizationName=Service+Provider&supportMailAddress=help%40sp604.test&updateButton=Update", "administrator");
		assertEquals(403, byGet.status, byGet.body);
		assertEquals("Service Provider", WebAppHarness.value("SELECT NAME FROM SDOrganization WHERE ORG_ID = 1"));
		assertNull(org("SUPPORT_EMAIL"));
	}
}
