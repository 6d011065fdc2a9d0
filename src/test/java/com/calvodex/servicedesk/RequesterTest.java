/*
 * Checks adding, editing, showing, searching for and blocking requesters of an account's sites,
 * through the requester, search and item search pages. Two accounts with one site each and three
 * requesters are made once before the tests, and their ids are kept in static fields that every
 * test reads. Results are checked in the reply body or status, and in the user, account mapping,
 * department and login tables behind the pages. accountOf reads a requester's account mapping by
 * first name, and a null result there stands for no mapping.
 */
package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Requesters of an account's site (/MSPRequesterDef.do), searching and blocking them (/MSPSearchUser.do, /SearchItem.do). */
class RequesterTest {

	/**
	 * Set once in start and only read by the tests. The other* pair is the second account and its
	 * site, used to check that data stays with its own account.
	 */
	private static long account;
	private static long site;
	private static long other;
	private static long otherSite;
	private static long ruth;
	private static long blocky;

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		account = TestData.account("OrgReq Account");
		site = TestData.site(account, "OrgReq Account Site");
		other = TestData.account("OrgReq Other");
		otherSite = TestData.site(other, "OrgReq Other Site");
		ruth = TestData.requester(account, site, "OrgReq Ruth Existing");
		blocky = TestData.requester(account, site, "OrgReq Blocky Person");
		// This requester is made an account manager and logs in later as orgreq.manny.manager.
		TestData.requester(account, site, "OrgReq Manny Manager", "isAccountManager", "true");
	}

	private static Object accountOf(String name) throws Exception {
		// Matches on first name alone, so each test gives its requesters names of their own.
		return WebAppHarness.value("SELECT m.ACCOUNTID FROM RequesterAccountMapping m JOIN AaaUser u ON u.USER_ID = m.USERID WHERE u.FIRST_NAME = ?", name);
	}

	@Test
	void requesterIsAddedToTheSiteOfTheAccount() throws Exception {
		// persistentAccountId in the query picks the account the requester is added to.
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/MSPRequesterDef.do?persistentAccountId=" + account, "administrator",
				"userName", "OrgReq Rhea Added", "siteID", String.valueOf(site), "addButton", "Add");
		assertTrue(reply.body.contains("The requester has been added."), reply.body);
		assertEquals(account, ((Number) accountOf("OrgReq Rhea Added")).longValue());
		// The site is reached through the requester's department, not stored on the user.
		assertEquals(site, ((Number) WebAppHarness.value("SELECT d.SITEID FROM DepartmentDefinition d JOIN UserDepartment u ON u.DEPTID = d.DEPTID"
				+ " JOIN AaaUser a ON a.USER_ID = u.USERID WHERE a.FIRST_NAME = 'OrgReq Rhea Added'")).longValue());
	}

	@Test
	void requesterAddedUnderAllAccountsGetsTheAccountOfItsSite() throws Exception {
		// With no persistentAccountId, the account must come from the chosen site, the other
		// account's here.
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/MSPRequesterDef.do", "administrator",
				"userName", "OrgReq Otto Other", "siteID", String.valueOf(otherSite), "addButton", "Add");
		assertTrue(reply.body.contains("The requester has been added."), reply.body);
		assertEquals(other, ((Number) accountOf("OrgReq Otto Other")).longValue());
	}

	@Test
	void requesterOfANewSiteIsPlacedInItsUnassignedDepartment() throws Exception {
		// accountName carries the account id. The site is read back by name because the add does
		// not return its id.
		WebAppHarness.send("POST", "/MSPSiteDef.do?persistentAccountId=" + account, "administrator", "siteName", "OrgReq New", "accountName", String.valueOf(account), "addButton", "Add");
		Object newSite = WebAppHarness.value("SELECT ORG_ID FROM SDOrganization WHERE NAME = 'OrgReq New'");
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/MSPRequesterDef.do?persistentAccountId=" + account, "administrator",
				"userName", "OrgReq Nina New", "siteID", String.valueOf(newSite), "addButton", "Add");
		assertTrue(reply.body.contains("The requester has been added."), reply.body);
		// A brand-new site has no departments of its own, and the requester lands in its
		// Unassigned department.
		assertEquals("Unassigned", WebAppHarness.value("SELECT d.DEPTNAME FROM DepartmentDefinition d JOIN UserDepartment u ON u.DEPTID = d.DEPTID"
				+ " JOIN AaaUser a ON a.USER_ID = u.USERID WHERE a.FIRST_NAME = 'OrgReq Nina New' AND d.SITEID = ?", newSite));
	}

	@Test
	void pointOfContactIsSetAndClearedOnEdit() throws Exception {
		// isPOC=true makes the requester the account's point of contact and gives him role 4.
		WebAppHarness.send("POST", "/MSPRequesterDef.do?mode=edit&persistentAccountId=" + account, "administrator",
				"userID", String.valueOf(ruth), "site", String.valueOf(site), "isPOC", "true", "updateButton", "Update");
		assertEquals(ruth, ((Number) WebAppHarness.value("SELECT POCID FROM AccountDefinition WHERE ORG_ID = ?", account)).longValue());
		assertEquals(4L, ((Number) WebAppHarness.value("SELECT r.ROLE_ID FROM AaaAuthorizedRole r JOIN AaaAccount a ON a.ACCOUNT_ID = r.ACCOUNT_ID JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID"
				+ " WHERE l.USER_ID = ? AND r.ROLE_ID = 4", ruth)).longValue());
		// The same edit without isPOC clears both the POCID and the role, while the account
		// mapping stays in place.
		WebAppHarness.send("POST", "/MSPRequesterDef.do?mode=edit&persistentAccountId=" + account, "administrator",
				"userID", String.valueOf(ruth), "site", String.valueOf(site), "description", "No longer the contact", "updateButton", "Update");
		assertNull(WebAppHarness.value("SELECT POCID FROM AccountDefinition WHERE ORG_ID = ?", account));
		assertNull(WebAppHarness.value("SELECT r.ROLE_ID FROM AaaAuthorizedRole r JOIN AaaAccount a ON a.ACCOUNT_ID = r.ACCOUNT_ID JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID"
				+ " WHERE l.USER_ID = ? AND r.ROLE_ID = 4", ruth));
		assertEquals(account, ((Number) accountOf("OrgReq Ruth Existing")).longValue());
	}

	@Test
	void requesterSavedUnchangedOnTheEditFormKeepsHisAddresses() throws Exception {
		// Of the two addresses, the first is kept as the user's contact email and the second in
		// RequesterEMailIDs.
		long eve = TestData.requester(account, site, "Directory Eve Mails", "emailList", "directory.eve@example.com,directory.eve.home@example.com");
		String page = WebAppHarness.send("GET", "/MSPRequesterDef.do?mode=edit&id=" + eve, "administrator").body;
		assertTrue(page.contains("name=\"emailList\" value=\"directory.eve@example.com,directory.eve.home@example.com\""), page);
		// the edit form (the page's last) posted back as shown
		List<String> fields = new ArrayList<>(List.of("updateButton", "Update"));
		// Captures name and value of each hidden or text input in the last form, in page order. It
		// relies on type, name and value appearing in that order, and values are posted as they
		// appear in the HTML, without unescaping.
		Matcher input = Pattern.compile("<input type=\"(?:hidden|text)\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(page.substring(page.lastIndexOf("<form")));
		while (input.find()) {
			fields.addAll(List.of(input.group(1), input.group(2)));
		}
		// Posted to the add URL, but the updateButton pair and the form's own fields make it a
		// save of the existing requester.
		WebAppHarness.Reply saved = WebAppHarness.send("POST", "/MSPRequesterDef.do?persistentAccountId=" + account, "administrator", fields.toArray(new String[0]));
		assertTrue(saved.body.contains("The requester details have been saved."), saved.body);
		assertEquals("directory.eve@example.com", WebAppHarness.value("SELECT c.EMAILID FROM AaaContactInfo c JOIN AaaUserContactInfo u ON u.CONTACTINFO_ID = c.CONTACTINFO_ID WHERE u.USER_ID = ?", eve));
		assertEquals("directory.eve.home@example.com", WebAppHarness.value("SELECT EMAILID FROM RequesterEMailIDs WHERE USERID = ?", eve));
	}

	@Test
	void requesterWithABlankNameIsRefused() throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/MSPRequesterDef.do?persistentAccountId=" + account, "administrator",
				"userName", " ", "loginName", "directory.blank", "siteID", String.valueOf(site), "addButton", "Add");
		// A name of only a space is refused, and no login is made for the given login name.
		assertTrue(reply.body.contains("The requester could not be saved."), reply.body);
		assertNull(WebAppHarness.value("SELECT USER_ID FROM AaaLogin WHERE NAME = 'directory.blank'"));
	}

	@Test
	void detailsShowTheRequesterAccount() throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send("GET", "/MSPRequesterDef.do?mode=showDetails&id=" + ruth, "administrator");
		assertTrue(reply.body.contains("name=\"accountName\" value=\"OrgReq Account\""), reply.body);
		assertTrue(reply.body.contains("OrgReq Ruth Existing"), reply.body);
	}

	@Test
	void addByGetIsRefused() throws Exception {
		// An add sent as GET is refused, whatever its parameters, and no mapping appears.
		WebAppHarness.Reply reply = WebAppHarness.send("GET", "/MSPRequesterDef.do?userName=OrgReq+Sneaky&siteID=" + site + "&addButton=Add", "administrator");
		assertEquals(403, reply.status);
		assertNull(accountOf("OrgReq Sneaky"));
	}

	@Test
	void requesterIsFoundAndBlocked() throws Exception {
		WebAppHarness.Reply found = WebAppHarness.send("GET", "/MSPSearchUser.do?searchText=OrgReq+Blocky", "administrator");
		// Search results list each row as COLUMN=value.
		assertTrue(found.body.contains("FIRST_NAME=OrgReq Blocky Person"), found.body);
		// Blocking is a POST listing user ids in delUserList. The user's status becomes BLOCKED
		// and his login row is removed.
		WebAppHarness.Reply blocked = WebAppHarness.send("POST", "/MSPSearchUser.do?blockButton=block", "administrator", "delUserList", String.valueOf(blocky));
		assertTrue(blocked.body.contains("The requester was blocked."), blocked.body);
		assertEquals("BLOCKED", WebAppHarness.value("SELECT STATUS FROM SDUser WHERE USERID = ?", blocky));
		assertNull(WebAppHarness.value("SELECT LOGIN_ID FROM AaaLogin WHERE USER_ID = ?", blocky));
	}

	@Test
	void accountManagerSearchesOnlyInTheirOwnAccount() throws Exception {
		// The manager may search his own account but gets 403 for another.
		assertEquals(200, WebAppHarness.send("GET", "/MSPSearchUser.do?searchText=OrgReq+Ruth&persistentAccountId=" + account, "orgreq.manny.manager").status);
		assertEquals(403, WebAppHarness.send("GET", "/MSPSearchUser.do?searchText=OrgReq+Ruth&persistentAccountId=" + other, "orgreq.manny.manager").status);
	}

	@Test
	void itemSearchListsRequestersOfTheSite() throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send("GET", "/SearchItem.do?criteria=Requester+Name&searchText=orgreq+ruth&siteID=" + site, "administrator");
		// Matches are listed as [[id, name]], and the search text matches whatever its case.
		assertTrue(reply.body.contains("itemArrayList = [[" + ruth + ", OrgReq Ruth Existing]]"), reply.body);
		WebAppHarness.Reply other = WebAppHarness.send("GET", "/SearchItem.do?criteria=Requester+Name&searchText=orgreq+ruth&siteID=" + otherSite, "administrator");
		assertFalse(other.body.contains("OrgReq Ruth Existing"), other.body);
		// Without criteria the page still answers 200 but lists nothing.
		WebAppHarness.Reply noCriteria = WebAppHarness.send("GET", "/SearchItem.do?searchText=orgreq+ruth", "administrator");
		assertEquals(200, noCriteria.status);
		assertFalse(noCriteria.body.contains("itemArrayList"), noCriteria.body);
	}
}
