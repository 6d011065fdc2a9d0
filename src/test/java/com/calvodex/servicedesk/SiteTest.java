package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sites of an account on /MSPSiteDef.do: add, edit, the account-scoped name rule and the delete rules. */
class SiteTest {

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		account(610, "Site Account");
		site(610, 611, "Main 611");
		site(610, 612, "Spare 612");
		site(610, 613, "Stock 613");
		site(610, 614, "Old 614");
		WebAppHarness.sql("INSERT INTO Resources (RESOURCEID, RESOURCENAME, SITEID) VALUES (613, 'Laptop 613', 613)");
		account(615, "Lone Account");
		site(615, 616, "Only 616");
		account(617, "Other Account");
	}

	private static void account(long id, String name) throws Exception {
		WebAppHarness.sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (?, ?)", id, name);
		WebAppHarness.sql("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (?, ?)", id, name);
		WebAppHarness.sql("INSERT INTO PortalAccounts (ID, ACCOUNTID, STATUSID, HELPDESKID) VALUES (?, ?, 1, 1)", id, id);
	}

	private static void site(long account, long id, String name) throws Exception {
		WebAppHarness.sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (?, ?)", id, name);
		WebAppHarness.sql("INSERT INTO SiteDefinition (SITEID, ISDELETED) VALUES (?, FALSE)", id);
		WebAppHarness.sql("INSERT INTO AccountSiteMapping (ACCOUNTID, SITEID) VALUES (?, ?)", account, id);
		if (id == 611) {
			WebAppHarness.sql("UPDATE AccountDefinition SET DEFAULTSITEID = 611 WHERE ORG_ID = 610");
		}
	}

	private static long sitesNamed(String name) throws Exception {
		return ((Number) WebAppHarness.value("SELECT COUNT(*) FROM SDOrganization WHERE NAME = ?", name)).longValue();
	}

	/** Added with the account chosen in the header (persistentAccountId) and none on the form. */
	@Test
	void siteIsAddedToTheAccount() throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/MSPSiteDef.do?persistentAccountId=610", "administrator",
				"siteName", "North 610", "city", "Leeds", "addButton", "Add");
		assertEquals(200, reply.status);
		assertTrue(reply.body.contains("The site has been added."), reply.body);
		assertEquals(610L, ((Number) WebAppHarness.value("SELECT m.ACCOUNTID FROM AccountSiteMapping m JOIN SDOrganization o"
				+ " ON o.ORG_ID = m.SITEID WHERE o.NAME = 'North 610'")).longValue());
	}

	@Test
	void siteNameMayNotRepeatWithinTheAccount() throws Exception {
		WebAppHarness.Reply same = WebAppHarness.send("POST", "/MSPSiteDef.do?persistentAccountId=610", "administrator",
				"siteName", "spare 612", "accountName", "610", "addButton", "Add");
		assertTrue(same.body.contains("A site with this name already exists."), same.body);
		assertEquals(0, sitesNamed("spare 612"));
		WebAppHarness.Reply rename = WebAppHarness.send("POST", "/MSPSiteDef.do?persistentAccountId=610", "administrator",
				"itemID", "614", "siteName", "Main 611", "updateButton", "Update");
		assertTrue(rename.body.contains("A site with this name already exists."), rename.body);
		assertEquals("Old 614", WebAppHarness.value("SELECT NAME FROM SDOrganization WHERE ORG_ID = 614"));
		WebAppHarness.Reply other = WebAppHarness.send("POST", "/MSPSiteDef.do?persistentAccountId=617", "administrator",
				"siteName", "Spare 612", "accountName", "617", "addButton", "Add");
		assertTrue(other.body.contains("The site has been added."), other.body);
		assertEquals(2, sitesNamed("Spare 612"));
	}

	@Test
	void siteIsShownForEditAndRenamed() throws Exception {
		WebAppHarness.Reply edit = WebAppHarness.send("GET", "/MSPSiteDef.do?mode=edit&id=614&persistentAccountId=610", "administrator");
		assertTrue(edit.body.contains("value=\"Old 614\""), edit.body);
		WebAppHarness.Reply update = WebAppHarness.send("POST", "/MSPSiteDef.do?persistentAccountId=610&fromAccTab=true", "administrator",
				"itemID", "614", "siteName", "Old 614", "description", "Kept under its own name", "updateButton", "Update");
		assertEquals(302, update.status, update.body);
		assertEquals("Kept under its own name", WebAppHarness.value("SELECT DESCRIPTION FROM SDOrganization WHERE ORG_ID = 614"));
	}

	@Test
	void siteInUseDefaultOrLastIsKeptOthersAreDeleted() throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/MSPSiteDef.do?mode=delete", "administrator",
				"checkbox", "611", "checkbox", "612", "checkbox", "613", "checkbox", "616");
		assertTrue(reply.body.contains("Stock 613 The site is in use and cannot be deleted."), reply.body);
		assertTrue(reply.body.contains("Main 611 The default site of an account cannot be deleted."), reply.body);
		assertTrue(reply.body.contains("Only 616 The last site of an account cannot be deleted."), reply.body);
		assertEquals(Boolean.TRUE, WebAppHarness.value("SELECT ISDELETED FROM SiteDefinition WHERE SITEID = 612"));
		for (long kept : new long[] { 611, 613, 616 }) {
			assertEquals(Boolean.FALSE, WebAppHarness.value("SELECT ISDELETED FROM SiteDefinition WHERE SITEID = ?", kept));
		}
	}

	@Test
	void addByGetIsRefused() throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send("GET", "/MSPSiteDef.do?siteName=Sneaky+610&accountName=610&addButton=Add", "administrator");
		assertEquals(403, reply.status);
		assertEquals(0, sitesNamed("Sneaky 610"));
	}
}
