/*
 * Drives the site page of an account through the running web application as the administrator, and
 * checks both the page text and the database rows behind it. start builds the fixtures once for
 * all tests: an account whose default site is set through the API, a spare site, a site held by an
 * asset, a site to rename, the only site of a second account, and a third account with no site.
 * The tests share these fields and one database, so each test uses names of its own to keep its
 * row counts exact.
 */
package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sites of an account on /MSPSiteDef.do: add, edit, the account-scoped name rule and the delete rules. */
class SiteTest {

	/**
	 * The account that owns main, spare, stock and old; it is sent as persistentAccountId so the
	 * page works within it.
	 */
	private static long account;
	/**
	 * Made the account's default site through the API right after it is added, which is why the
	 * delete test expects it kept as the default.
	 */
	private static long main;
	/**
	 * A site nothing points at; it is the only site the delete test expects to be flagged as
	 * deleted.
	 */
	private static long spare;
	/**
	 * Held by the asset added in start, which is what makes it a site in use.
	 */
	private static long stock;
	/**
	 * The site the edit tests rename or redescribe; its stored name must survive a refused rename.
	 */
	private static long old;
	/**
	 * The sole site of a second account, so deleting it would leave that account with no site.
	 */
	private static long only;
	/**
	 * An account with no sites, where a name already taken in account may be used again.
	 */
	private static long otherAccount;

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		account = TestData.account("OrgSite Account");
		main = TestData.site(account, "OrgSite Main");
		// The reply body is the assertion message, so a failed PUT shows the server's answer.
		WebAppHarness.Reply defaultSite = WebAppHarness.send("PUT", "/api/v3/accounts/" + account, "administrator", "input_data",
				"{\"account\":{\"default_site\":{\"id\":" + main + "}}}");
		assertEquals(200, defaultSite.status, defaultSite.body);
		spare = TestData.site(account, "OrgSite Spare");
		stock = TestData.site(account, "OrgSite Stock");
		// The asset is added through the API with its site set to stock; the delete test relies on
		// this link to see stock as in use.
		TestData.add("assets", "asset", "{\"name\": \"OrgSite Laptop\", \"site\": {\"id\": " + stock + "}}");
		old = TestData.site(account, "OrgSite Old");
		// The second account is made inline and its id dropped; only its one site is kept.
		only = TestData.site(TestData.account("OrgSite Lone Account"), "OrgSite Only");
		otherAccount = TestData.account("OrgSite Other Account");
	}

	/**
	 * Counts SDOrganization rows with the given name; used to prove a refused add wrote nothing
	 * and an allowed one wrote a row.
	 */
	private static long sitesNamed(String name) throws Exception {
		return ((Number) WebAppHarness.value("SELECT COUNT(*) FROM SDOrganization WHERE NAME = ?", name)).longValue();
	}

	/** Added with the account chosen in the header (persistentAccountId) and none on the form. */
	@Test
	void siteIsAddedToTheAccount() throws Exception {
		// No accountName field is sent, so the account comes only from the persistentAccountId
		// query parameter; the join through AccountSiteMapping then shows which account the site
		// went to.
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/MSPSiteDef.do?persistentAccountId=" + account, "administrator",
				"siteName", "OrgSite North", "city", "Leeds", "addButton", "Add");
		assertEquals(200, reply.status);
		assertTrue(reply.body.contains("The site has been added."), reply.body);
		assertEquals(account, ((Number) WebAppHarness.value("SELECT m.ACCOUNTID FROM AccountSiteMapping m JOIN SDOrganization o"
				+ " ON o.ORG_ID = m.SITEID WHERE o.NAME = 'OrgSite North'")).longValue());
	}

	@Test
	void siteNameMayNotRepeatWithinTheAccount() throws Exception {
		// The name differs from an existing site of the account only in letter case, and the add
		// is refused, so the name rule ignores case within one account.
		WebAppHarness.Reply same = WebAppHarness.send("POST", "/MSPSiteDef.do?persistentAccountId=" + account, "administrator",
				"siteName", "orgsite spare", "accountName", String.valueOf(account), "addButton", "Add");
		assertTrue(same.body.contains("A site with this name already exists."), same.body);
		assertEquals(0, sitesNamed("orgsite spare"));
		// A rename is held to the same rule: old may not take main's name, and its stored name
		// must stay unchanged.
		WebAppHarness.Reply rename = WebAppHarness.send("POST", "/MSPSiteDef.do?persistentAccountId=" + account, "administrator",
				"itemID", String.valueOf(old), "siteName", "OrgSite Main", "updateButton", "Update");
		assertTrue(rename.body.contains("A site with this name already exists."), rename.body);
		assertEquals("OrgSite Old", WebAppHarness.value("SELECT NAME FROM SDOrganization WHERE ORG_ID = ?", old));
		// The same name in another account is accepted, so the rule is scoped to the account; two
		// rows named OrgSite Spare then exist.
		WebAppHarness.Reply other = WebAppHarness.send("POST", "/MSPSiteDef.do?persistentAccountId=" + otherAccount, "administrator",
				"siteName", "OrgSite Spare", "accountName", String.valueOf(otherAccount), "addButton", "Add");
		assertTrue(other.body.contains("The site has been added."), other.body);
		assertEquals(2, sitesNamed("OrgSite Spare"));
	}

	@Test
	void siteIsShownForEditAndRenamed() throws Exception {
		// A GET with mode=edit renders the form filled from the stored site.
		WebAppHarness.Reply edit = WebAppHarness.send("GET", "/MSPSiteDef.do?mode=edit&id=" + old + "&persistentAccountId=" + account, "administrator");
		assertTrue(edit.body.contains("value=\"OrgSite Old\""), edit.body);
		// With fromAccTab=true a successful update answers with a 302 redirect rather than a page;
		// the name is resent unchanged so only the description changes.
		WebAppHarness.Reply update = WebAppHarness.send("POST", "/MSPSiteDef.do?persistentAccountId=" + account + "&fromAccTab=true", "administrator",
				"itemID", String.valueOf(old), "siteName", "OrgSite Old", "description", "Kept under its own name", "updateButton", "Update");
		assertEquals(302, update.status, update.body);
		assertEquals("Kept under its own name", WebAppHarness.value("SELECT DESCRIPTION FROM SDOrganization WHERE ORG_ID = ?", old));
	}

	@Test
	void siteInUseDefaultOrLastIsKeptOthersAreDeleted() throws Exception {
		// One POST carries four ids as repeated checkbox fields; each site is judged on its own,
		// and the reply has one refusal per kept site, led by its name.
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/MSPSiteDef.do?mode=delete", "administrator",
				"checkbox", String.valueOf(main), "checkbox", String.valueOf(spare), "checkbox", String.valueOf(stock), "checkbox", String.valueOf(only));
		assertTrue(reply.body.contains("OrgSite Stock The site is in use and cannot be deleted."), reply.body);
		assertTrue(reply.body.contains("OrgSite Main The default site of an account cannot be deleted."), reply.body);
		assertTrue(reply.body.contains("OrgSite Only The last site of an account cannot be deleted."), reply.body);
		// Deletion sets ISDELETED on the SiteDefinition row rather than removing it.
		assertEquals(Boolean.TRUE, WebAppHarness.value("SELECT ISDELETED FROM SiteDefinition WHERE SITEID = ?", spare));
		// main is the default site, stock is in use and only is the last site of its account, so
		// none of them is flagged.
		for (long kept : new long[] { main, stock, only }) {
			assertEquals(Boolean.FALSE, WebAppHarness.value("SELECT ISDELETED FROM SiteDefinition WHERE SITEID = ?", kept));
		}
	}

	@Test
	void addByGetIsRefused() throws Exception {
		// The add fields are sent as a GET query; it is answered 403 and no site of that name
		// appears, so adds are taken only by POST.
		WebAppHarness.Reply reply = WebAppHarness.send("GET", "/MSPSiteDef.do?siteName=OrgSite+Sneaky&accountName=" + account + "&addButton=Add", "administrator");
		assertEquals(403, reply.status);
		assertEquals(0, sitesNamed("OrgSite Sneaky"));
	}
}
