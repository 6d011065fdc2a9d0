package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Requesters of an account's site (/MSPRequesterDef.do), searching and blocking them (/MSPSearchUser.do, /SearchItem.do). */
class RequesterTest {

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		accountWithSite(620, "Req Account", 621);
		accountWithSite(622, "Req Other", 623);
		requester(625, "Ruth Existing", 621, 620);
		requester(626, "Blocky Person", 621, 620);
		requester(627, "Manny Manager", 621, 620);
		WebAppHarness.sql("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (627, 2)");
	}

	private static void accountWithSite(long account, String name, long site) throws Exception {
		WebAppHarness.sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (?, ?)", account, name);
		WebAppHarness.sql("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME, DEFAULTSITEID) VALUES (?, ?, ?)", account, name, site);
		WebAppHarness.sql("INSERT INTO PortalAccounts (ID, ACCOUNTID, STATUSID, HELPDESKID) VALUES (?, ?, 1, 1)", account, account);
		WebAppHarness.sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (?, ?)", site, name + " Site");
		WebAppHarness.sql("INSERT INTO SiteDefinition (SITEID, ISDELETED) VALUES (?, FALSE)", site);
		WebAppHarness.sql("INSERT INTO AccountSiteMapping (ACCOUNTID, SITEID) VALUES (?, ?)", account, site);
		WebAppHarness.sql("INSERT INTO DepartmentDefinition (DEPTID, DEPTNAME, SITEID) VALUES (?, 'Unassigned', ?)", site, site);
	}

	private static void requester(long id, String name, long dept, long account) throws Exception {
		WebAppHarness.sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (?, ?)", id, name);
		WebAppHarness.sql("INSERT INTO SDUser (USERID, USERTYPE, STATUS) VALUES (?, 'Requester', 'ACTIVE')", id);
		WebAppHarness.sql("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (?, ?, ?)", id, id, "req" + id);
		WebAppHarness.sql("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (?, ?)", id, id);
		WebAppHarness.sql("INSERT INTO UserDepartment (USERID, DEPTID) VALUES (?, ?)", id, dept);
		WebAppHarness.sql("INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (?, ?)", id, account);
	}

	private static Object accountOf(String name) throws Exception {
		return WebAppHarness.value("SELECT m.ACCOUNTID FROM RequesterAccountMapping m JOIN AaaUser u ON u.USER_ID = m.USERID WHERE u.FIRST_NAME = ?", name);
	}

	@Test
	void requesterIsAddedToTheSiteOfTheAccount() throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/MSPRequesterDef.do?persistentAccountId=620", "administrator",
				"userName", "Rhea Added", "siteID", "621", "addButton", "Add");
		assertTrue(reply.body.contains("The requester has been added."), reply.body);
		assertEquals(620L, ((Number) accountOf("Rhea Added")).longValue());
		assertEquals(621L, ((Number) WebAppHarness.value("SELECT d.DEPTID FROM UserDepartment d JOIN AaaUser u ON u.USER_ID = d.USERID"
				+ " WHERE u.FIRST_NAME = 'Rhea Added'")).longValue());
	}

	@Test
	void requesterAddedUnderAllAccountsGetsTheAccountOfItsSite() throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/MSPRequesterDef.do", "administrator",
				"userName", "Otto Other", "siteID", "623", "addButton", "Add");
		assertTrue(reply.body.contains("The requester has been added."), reply.body);
		assertEquals(622L, ((Number) accountOf("Otto Other")).longValue());
	}

	@Test
	void requesterOfANewSiteIsPlacedInItsUnassignedDepartment() throws Exception {
		WebAppHarness.send("POST", "/MSPSiteDef.do?persistentAccountId=620", "administrator", "siteName", "New 629", "accountName", "620", "addButton", "Add");
		Object site = WebAppHarness.value("SELECT ORG_ID FROM SDOrganization WHERE NAME = 'New 629'");
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/MSPRequesterDef.do?persistentAccountId=620", "administrator",
				"userName", "Nina New", "siteID", String.valueOf(site), "addButton", "Add");
		assertTrue(reply.body.contains("The requester has been added."), reply.body);
		assertEquals("Unassigned", WebAppHarness.value("SELECT d.DEPTNAME FROM DepartmentDefinition d JOIN UserDepartment u ON u.DEPTID = d.DEPTID"
				+ " JOIN AaaUser a ON a.USER_ID = u.USERID WHERE a.FIRST_NAME = 'Nina New' AND d.SITEID = ?", site));
	}

	@Test
	void pointOfContactIsSetAndClearedOnEdit() throws Exception {
		WebAppHarness.send("POST", "/MSPRequesterDef.do?mode=edit&persistentAccountId=620", "administrator",
				"userID", "625", "site", "621", "isPOC", "true", "updateButton", "Update");
		assertEquals(625L, ((Number) WebAppHarness.value("SELECT POCID FROM AccountDefinition WHERE ORG_ID = 620")).longValue());
		assertEquals(4L, ((Number) WebAppHarness.value("SELECT ROLE_ID FROM AaaAuthorizedRole WHERE ACCOUNT_ID = 625 AND ROLE_ID = 4")).longValue());
		WebAppHarness.send("POST", "/MSPRequesterDef.do?mode=edit&persistentAccountId=620", "administrator",
				"userID", "625", "site", "621", "description", "No longer the contact", "updateButton", "Update");
		assertNull(WebAppHarness.value("SELECT POCID FROM AccountDefinition WHERE ORG_ID = 620"));
		assertNull(WebAppHarness.value("SELECT ROLE_ID FROM AaaAuthorizedRole WHERE ACCOUNT_ID = 625 AND ROLE_ID = 4"));
		assertEquals(620L, ((Number) accountOf("Ruth Existing")).longValue());
	}

	@Test
	void detailsShowTheRequesterAccount() throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send("GET", "/MSPRequesterDef.do?mode=showDetails&id=625", "administrator");
		assertTrue(reply.body.contains("name=\"accountName\" value=\"Req Account\""), reply.body);
		assertTrue(reply.body.contains("Ruth Existing"), reply.body);
	}

	@Test
	void addByGetIsRefused() throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send("GET", "/MSPRequesterDef.do?userName=Sneaky+620&siteID=621&addButton=Add", "administrator");
		assertEquals(403, reply.status);
		assertNull(accountOf("Sneaky 620"));
	}

	@Test
	void requesterIsFoundAndBlocked() throws Exception {
		WebAppHarness.Reply found = WebAppHarness.send("GET", "/MSPSearchUser.do?searchText=Blocky", "administrator");
		assertTrue(found.body.contains("FIRST_NAME=Blocky Person"), found.body);
		WebAppHarness.Reply blocked = WebAppHarness.send("POST", "/MSPSearchUser.do?blockButton=block", "administrator", "delUserList", "626");
		assertTrue(blocked.body.contains("The requester was blocked."), blocked.body);
		assertEquals("BLOCKED", WebAppHarness.value("SELECT STATUS FROM SDUser WHERE USERID = 626"));
		assertNull(WebAppHarness.value("SELECT LOGIN_ID FROM AaaLogin WHERE USER_ID = 626"));
	}

	@Test
	void accountManagerSearchesOnlyInTheirOwnAccount() throws Exception {
		assertEquals(200, WebAppHarness.send("GET", "/MSPSearchUser.do?searchText=Ruth&persistentAccountId=620", "req627").status);
		assertEquals(403, WebAppHarness.send("GET", "/MSPSearchUser.do?searchText=Ruth&persistentAccountId=622", "req627").status);
	}

	@Test
	void itemSearchListsRequestersOfTheSite() throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send("GET", "/SearchItem.do?criteria=Requester+Name&searchText=ruth&siteID=621", "administrator");
		assertTrue(reply.body.contains("itemArrayList = [[625, Ruth Existing]]"), reply.body);
		WebAppHarness.Reply other = WebAppHarness.send("GET", "/SearchItem.do?criteria=Requester+Name&searchText=ruth&siteID=623", "administrator");
		assertFalse(other.body.contains("Ruth Existing"), other.body);
		WebAppHarness.Reply noCriteria = WebAppHarness.send("GET", "/SearchItem.do?searchText=ruth", "administrator");
		assertEquals(200, noCriteria.status);
		assertFalse(noCriteria.body.contains("itemArrayList"), noCriteria.body);
	}
}
