package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Requesters with logins and roles, directory import, unblocking, the technician page and the admin home. */
class UserAdminTest {

	private static long account;
	private static long site;

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		account = newAccount("I12 Users");
		site = newSite(account, "I12 Users Site");
	}

	/** An account made through the API; its id. */
	static long newAccount(String name) throws Exception {
		WebAppHarness.Reply added = WebAppHarness.send("POST", "/api/v3/accounts", "administrator",
				"input_data", "{\"account\":{\"name\":\"" + name + "\"}}");
		assertEquals(200, added.status, added.body);
		return new JSONObject(added.body).getJSONObject("account").getLong("id");
	}

	/** A site of the account made on the site page; its id. */
	static long newSite(long accountId, String name) throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/MSPSiteDef.do?persistentAccountId=" + accountId, "administrator",
				"siteName", name, "accountName", String.valueOf(accountId), "addButton", "Add");
		assertTrue(reply.body.contains("The site has been added."), reply.body);
		return ((Number) WebAppHarness.value("SELECT ORG_ID FROM SDOrganization WHERE NAME = ?", name)).longValue();
	}

	/** A requester of the site made on the requester form with a login name; his user id. */
	static long newRequester(long accountId, long siteId, String name, String... more) throws Exception {
		String[] form = new String[8 + more.length];
		System.arraycopy(new String[] { "userName", name, "loginName", name.toLowerCase().replace(' ', '.'), "siteID", String.valueOf(siteId),
				"addButton", "Add" }, 0, form, 0, 8);
		System.arraycopy(more, 0, form, 8, more.length);
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/MSPRequesterDef.do?persistentAccountId=" + accountId, "administrator", form);
		assertTrue(reply.body.contains("The requester has been added."), reply.body);
		return ((Number) WebAppHarness.value("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = ?", name)).longValue();
	}

	@Test
	void requesterMadeOnTheFormGetsTheChosenRoles() throws Exception {
		long poc = newRequester(account, site, "I12 Pat Contact", "emailList", "i12.pat@example.com", "isPOC", "true");
		long manager = newRequester(account, site, "I12 Max Manager", "isAccountManager", "true", "viewWorkLog", "true");
		assertEquals(poc, ((Number) WebAppHarness.value("SELECT POCID FROM AccountDefinition WHERE ORG_ID = ?", account)).longValue());
		WebAppHarness.Reply pocPage = WebAppHarness.send("GET", "/MSPRequesterDef.do?mode=edit&id=" + poc, "administrator");
		assertTrue(pocPage.body.contains("name=\"isPOC\" value=\"true\""), pocPage.body);
		assertTrue(pocPage.body.contains("name=\"loginName\" value=\"i12.pat.contact\""), pocPage.body);
		assertTrue(pocPage.body.contains("emailId=i12.pat@example.com"), pocPage.body);
		WebAppHarness.Reply managerPage = WebAppHarness.send("GET", "/MSPRequesterDef.do?mode=edit&id=" + manager, "administrator");
		assertTrue(managerPage.body.contains("name=\"isAccountManager\" value=\"true\""), managerPage.body);
		assertTrue(managerPage.body.contains("name=\"viewWorkLog\" value=\"true\""), managerPage.body);
		assertTrue(managerPage.body.contains("name=\"isPOC\" value=\"false\""), managerPage.body);
		// the account manager signs in with his login name and searches his account's requesters
		assertEquals(200, WebAppHarness.send("GET", "/MSPSearchUser.do?searchText=I12&persistentAccountId=" + account, "i12.max.manager").status);
	}
}
