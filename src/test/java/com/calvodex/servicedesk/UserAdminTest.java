/*
 * Tests user administration end to end against the running application: requesters made on the
 * form with roles, user import from a directory, blocking and unblocking, the technician page with
 * its site lists and account scoping, and the admin home per role. start makes one account with
 * one site that all tests share, and starts an in-memory LDAP server on a loopback port with two
 * base entries, each holding Staff and Contractors units, and one person under the first base's
 * Staff unit. Domains made through the API point at that server's port, and stop shuts it down
 * after all tests. Names carry a per-class prefix so lookups by name find only this class's rows.
 */
package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Requesters with logins and roles, directory import, unblocking, the technician page and the admin home. */
class UserAdminTest {

	/**
	 * The account the requester, import and blocking tests work in; the import test makes site its
	 * default.
	 */
	private static long account;
	private static long site;
	/**
	 * Listens on a port picked at startup (port 0 in the listener config), read back by newDomain.
	 */
	private static InMemoryDirectoryServer directory;

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		account = TestData.account("UserAdm Users");
		site = TestData.site(account, "UserAdm Users Site");
		// Two base DNs: one for the account's own domain and one for the domain shared with it.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=useradmdir,dc=test", "dc=useradmshared,dc=test");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		// With no schema the server takes entries without checking object classes or attributes.
		config.setSchema(null);
		directory = new InMemoryDirectoryServer(config);
		for (String base : new String[] { "dc=useradmdir,dc=test", "dc=useradmshared,dc=test" }) {
			// The dc value is cut from the base: substring(3, first comma) turns
			// "dc=useradmdir,dc=test" into "useradmdir".
			directory.add("dn: " + base, "objectClass: domain", "dc: " + base.substring(3, base.indexOf(',')));
			directory.add("dn: ou=Staff," + base, "objectClass: organizationalUnit", "ou: Staff");
			directory.add("dn: ou=Contractors," + base, "objectClass: organizationalUnit", "ou: Contractors");
		}
		// The one person, under the first base's Staff unit, is the single user the import
		// expects.
		directory.add("dn: uid=useradmdora,ou=Staff,dc=useradmdir,dc=test", "objectClass: person", "objectClass: inetOrgPerson", "uid: useradmdora",
				"cn: UserAdm Dora", "sn: Dora", "givenName: UserAdm Dora", "mail: useradmdora@useradmdir.test");
		// Listening starts after the entries are added and before any test, since newDomain reads
		// the port from the running listener.
		directory.startListening();
	}

	@AfterAll
	static void stop() {
		// true also closes client connections still open.
		directory.shutDown(true);
	}

	@Test
	void requesterMadeOnTheFormGetsTheChosenRoles() throws Exception {
		// Extra form pairs set the roles: isPOC makes this requester the account's point of
		// contact, stored in AccountDefinition.POCID.
		long poc = TestData.requester(account, site, "UserAdm Pat Contact", "emailList", "useradm.pat@example.com", "isPOC", "true");
		long manager = TestData.requester(account, site, "UserAdm Max Manager", "isAccountManager", "true", "viewWorkLog", "true");
		assertEquals(poc, ((Number) WebAppHarness.value("SELECT POCID FROM AccountDefinition WHERE ORG_ID = ?", account)).longValue());
		WebAppHarness.Reply pocPage = WebAppHarness.send("GET", "/MSPRequesterDef.do?mode=edit&id=" + poc, "administrator");
		assertTrue(pocPage.body.contains("name=\"isPOC\" value=\"true\""), pocPage.body);
		assertTrue(pocPage.body.contains("name=\"loginName\" value=\"useradm.pat.contact\""), pocPage.body);
		assertTrue(pocPage.body.contains("emailId=useradm.pat@example.com"), pocPage.body);
		WebAppHarness.Reply managerPage = WebAppHarness.send("GET", "/MSPRequesterDef.do?mode=edit&id=" + manager, "administrator");
		assertTrue(managerPage.body.contains("name=\"isAccountManager\" value=\"true\""), managerPage.body);
		assertTrue(managerPage.body.contains("name=\"viewWorkLog\" value=\"true\""), managerPage.body);
		// The manager, made without isPOC, shows it as false, so the flag belongs to each
		// requester.
		assertTrue(managerPage.body.contains("name=\"isPOC\" value=\"false\""), managerPage.body);
		// the account manager signs in with his login name and searches his account's requesters
		assertEquals(200, WebAppHarness.send("GET", "/MSPSearchUser.do?searchText=UserAdm&persistentAccountId=" + account, "useradm.max.manager").status);
	}

	/** A domain made through the API with the directory server on loopback; its id. */
	private static String newDomain(String fields) throws Exception {
		// fields is spliced into the domain object as raw JSON ahead of the controller and port;
		// the caller gives the name and either account or sharedaccount.
		WebAppHarness.Reply added = WebAppHarness.send("POST", "/api/v3/domains", "administrator", "input_data",
				"{\"domain\":{" + fields + ",\"domain_controller\":\"127.0.0.1\",\"port\":" + directory.getListenPort() + "}}");
		assertEquals(200, added.status, added.body);
		// The id is read as a string since it is only put back into paths and JSON.
		return new JSONObject(added.body).getJSONObject("domain").getString("id");
	}

	@Test
	void importedUsersAreInTheDefaultSiteOfTheAccountAndSharedUnitsAreSetThroughTheApi() throws Exception {
		// The site is made the default first, since imported users are expected in the account's
		// default site.
		WebAppHarness.Reply defaultSite = WebAppHarness.send("PUT", "/api/v3/accounts/" + account, "administrator", "input_data",
				"{\"account\":{\"default_site\":{\"id\":" + site + "}}}");
		assertEquals(200, defaultSite.status, defaultSite.body);
		newDomain("\"name\":\"useradmdir.test\",\"account\":{\"id\":" + account + "}");
		// Opening the import page for the domain lists its units from the directory, after which
		// the Staff unit's OUID can be read from ADOrganizationalUnits.
		WebAppHarness.Reply units = WebAppHarness.send("GET", "/MSPImportADUser.do?domainName=useradmdir.test&persistentAccountId=" + account, "administrator");
		assertTrue(units.body.contains("Staff, ou=Staff,dc=useradmdir,dc=test"), units.body);
		Object staff = WebAppHarness.value("SELECT OUID FROM ADOrganizationalUnits WHERE DISTINGUISHEDNAME = 'ou=Staff,dc=useradmdir,dc=test'");
		// Only the Staff unit is chosen, so exactly one user is expected.
		WebAppHarness.Reply imported = WebAppHarness.send("POST", "/MSPImportADUser.do?persistentAccountId=" + account, "administrator",
				"organization", String.valueOf(account), "domainName", "useradmdir.test", "selectOUs", String.valueOf(staff), "importUser", "Import");
		assertTrue(imported.body.contains("1 users imported."), imported.body);
		Object dora = WebAppHarness.value("SELECT USER_ID FROM AaaLogin WHERE NAME = 'useradmdora' AND DOMAINNAME = 'useradmdir.test'");
		// The imported user's department is followed to its SITEID, which must be the account's
		// default site.
		assertEquals(site, ((Number) WebAppHarness.value("SELECT d.SITEID FROM UserDepartment u JOIN DepartmentDefinition d ON d.DEPTID = u.DEPTID"
				+ " WHERE u.USERID = ?", dora)).longValue());
		// Saving an imported requester on the edit form must also succeed.
		WebAppHarness.Reply edited = WebAppHarness.send("POST", "/MSPRequesterDef.do?mode=edit&persistentAccountId=" + account, "administrator",
				"userID", String.valueOf(dora), "site", String.valueOf(site), "description", "UserAdm imported", "updateButton", "Update");
		assertEquals(200, edited.status, edited.body);
		assertTrue(edited.body.contains("The requester details have been saved."), edited.body);
		// a domain shared with the account for its Staff unit only
		String shared = newDomain("\"name\":\"useradmshared.test\",\"sharedaccount\":{\"id\":" + account + "}");
		// the units are read from the directory when the domain is chosen on the import page, and listed on the domain
		WebAppHarness.send("GET", "/MSPImportADUser.do?domainName=useradmshared.test", "administrator");
		// Keeps the id of the unit named Staff as the loop passes each listed unit; other units
		// leave it unchanged.
		String sharedStaff = null;
		for (Object unit : new JSONObject(WebAppHarness.send("GET", "/api/v3/domains/" + shared, "administrator").body)
				.getJSONObject("domain").getJSONArray("organizational_units")) {
			sharedStaff = "Staff".equals(((JSONObject) unit).getString("name")) ? ((JSONObject) unit).getString("id") : sharedStaff;
		}
		// Only the shared domain's Staff unit is shared with the account, so its import page lists
		// that unit and not Contractors.
		WebAppHarness.Reply mapped = WebAppHarness.send("PUT", "/api/v3/domains/" + shared, "administrator", "input_data",
				"{\"domain\":{\"shared_organizational_units\":[{\"id\":" + sharedStaff + "}]}}");
		assertEquals(200, mapped.status, mapped.body);
		WebAppHarness.Reply forAccount = WebAppHarness.send("GET", "/MSPImportADUser.do?domainName=useradmshared.test&persistentAccountId=" + account, "administrator");
		assertTrue(forAccount.body.contains("[" + sharedStaff + ", Staff, ou=Staff,dc=useradmshared,dc=test]"), forAccount.body);
		assertFalse(forAccount.body.contains("ou=Contractors"), forAccount.body);
		// staff is a unit of the first domain, not the shared one, so the API refuses it with 400.
		WebAppHarness.Reply unknownUnit = WebAppHarness.send("PUT", "/api/v3/domains/" + shared, "administrator", "input_data",
				"{\"domain\":{\"shared_organizational_units\":[{\"id\":" + staff + "}]}}");
		assertEquals(400, unknownUnit.status, unknownUnit.body);
	}

	@Test
	void technicianPageListsTheSitesAndTheListsAreScopedToTheAccount() throws Exception {
		// other gets one of the technician's sites and none gets none; the technician list of each
		// account shows him only where one of his sites belongs.
		long other = TestData.account("UserAdm Tech Other");
		long otherSite = TestData.site(other, "UserAdm Tech Other Site");
		long none = TestData.account("UserAdm Tech None");
		WebAppHarness.Reply saved = WebAppHarness.send("POST", "/TechnicianDef.do", "administrator", "userName", "UserAdm Tess Tech", "loginName", "useradm.tess",
				"techSites", String.valueOf(site), "techSites", String.valueOf(otherSite), "roles", "SDGuest", "addButton", "Add");
		assertTrue(saved.body.contains("The technician has been saved."), saved.body);
		// The saved page lists each chosen site as id=account name, site name.
		assertTrue(saved.body.contains(site + "=UserAdm Users, UserAdm Users Site"), saved.body);
		assertTrue(saved.body.contains(otherSite + "=UserAdm Tech Other, UserAdm Tech Other Site"), saved.body);
		assertTrue(WebAppHarness.send("GET", "/TechnicianDef.do?mode=list&role=SDGuest&persistentAccountId=" + other, "administrator").body.contains("UserAdm Tess Tech"));
		assertFalse(WebAppHarness.send("GET", "/TechnicianDef.do?mode=list&role=SDGuest&persistentAccountId=" + none, "administrator").body.contains("UserAdm Tess Tech"));
		// the requester list shows the account's requesters, and moves them to another department
		long rita = TestData.requester(account, site, "UserAdm Rita List");
		// The requester search is scoped by persistentAccountId: the requester is found in his own
		// account and not in other.
		assertTrue(WebAppHarness.send("GET", "/MSPSearchUser.do?searchText=UserAdm+Rita&persistentAccountId=" + account, "administrator").body.contains("UserAdm Rita List"));
		assertFalse(WebAppHarness.send("GET", "/MSPSearchUser.do?searchText=UserAdm+Rita&persistentAccountId=" + other, "administrator").body.contains("UserAdm Rita List"));
		// The target of the move is the first department found for otherSite.
		Object otherDept = WebAppHarness.value("SELECT DEPTID FROM DepartmentDefinition WHERE SITEID = ?", otherSite);
		// delUserList names the users and deptID the target; afterwards the UserDepartment row
		// points at the other site's department.
		WebAppHarness.send("POST", "/MSPSearchUser.do?moveButton=move", "administrator", "delUserList", String.valueOf(rita), "deptID", String.valueOf(otherDept));
		assertEquals(otherDept, WebAppHarness.value("SELECT DEPTID FROM UserDepartment WHERE USERID = ?", rita));
	}

	@Test
	void technicianAddedWithNoSiteIsInTheOrganisationsUnassignedDepartmentAndIsUpdated() throws Exception {
		// With no sites the expected department is the one named Unassigned under the default site
		// of the account whose ORG_ID is 1, found by subquery.
		TestData.technician("Directory Nora Nosite", "SDGuest");
		Object nora = WebAppHarness.value("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = 'Directory Nora Nosite'");
		assertEquals(WebAppHarness.value("SELECT DEPTID FROM DepartmentDefinition WHERE DEPTNAME = 'Unassigned' AND SITEID ="
				+ " (SELECT DEFAULTSITEID FROM AccountDefinition WHERE ORG_ID = 1)"), WebAppHarness.value("SELECT DEPTID FROM UserDepartment WHERE USERID = ?", nora));
		// The update names the user by userID and resends the name; only the description changes.
		WebAppHarness.Reply updated = WebAppHarness.send("POST", "/TechnicianDef.do", "administrator", "userID", String.valueOf(nora),
				"userName", "Directory Nora Nosite", "description", "Directory updated", "updateButton", "Update");
		assertTrue(updated.body.contains("The technician has been saved."), updated.body);
	}

	@Test
	void technicianWithSitesInTwoAccountsListsTheChangesOfBoth() throws Exception {
		long otherSite = TestData.site(TestData.account("Directory Change Other"), "Directory Change Other Site");
		// The technician has one site in each account, with the ViewAssociatedSiteData role.
		String tara = TestData.technician("Directory Tara Two", "ViewAssociatedSiteData", site, otherSite);
		// Two changes are added by the administrator, one per site, and a third by the technician
		// in the other site; his list must show all three, so it spans both accounts.
		WebAppHarness.send("POST", "/Change.do", "administrator", "title", "Directory change of the first", "siteID", String.valueOf(site), "addButton", "Add");
		WebAppHarness.send("POST", "/Change.do", "administrator", "title", "Directory change of the other", "siteID", String.valueOf(otherSite), "addButton", "Add");
		String own = WebAppHarness.send("POST", "/Change.do", tara, "title", "Directory change Tara added", "siteID", String.valueOf(otherSite), "addButton", "Add").body;
		assertTrue(own.contains("The change has been added."), own);
		String list = WebAppHarness.send("GET", "/Change.do", tara).body;
		assertTrue(list.contains("Directory change of the first") && list.contains("Directory change of the other") && list.contains("Directory change Tara added"), list);
	}

	@Test
	void twoRequestersAreBlockedAndOneUnblocked() throws Exception {
		long first = TestData.requester(account, site, "UserAdm Bea Blocked");
		long second = TestData.requester(account, site, "UserAdm Ben Blocked");
		// Both ids go in one POST as repeated delUserList fields, and both users end up BLOCKED.
		WebAppHarness.Reply blocked = WebAppHarness.send("POST", "/MSPSearchUser.do?blockButton=block&persistentAccountId=" + account, "administrator",
				"delUserList", String.valueOf(first), "delUserList", String.valueOf(second));
		assertTrue(blocked.body.contains("The requester was blocked."), blocked.body);
		assertEquals("BLOCKED", WebAppHarness.value("SELECT STATUS FROM SDUser WHERE USERID = ?", first));
		assertEquals("BLOCKED", WebAppHarness.value("SELECT STATUS FROM SDUser WHERE USERID = ?", second));
		// searchText narrows the page to the requesters whose names start with UserAdm B, so its
		// blockedUsers map shows which of them stay blocked after one is freed.
		WebAppHarness.Reply unblocked = WebAppHarness.send("POST", "/MSPSearchUser.do?unBlockButton=unblock&searchText=UserAdm+B&persistentAccountId=" + account,
				"administrator", "delUserList", String.valueOf(first));
		assertTrue(unblocked.body.contains("The requester was unblocked."), unblocked.body);
		assertTrue(unblocked.body.contains("blockedUsers = {" + second + "=UserAdm Ben Blocked}"), unblocked.body);
		assertEquals("ACTIVE", WebAppHarness.value("SELECT STATUS FROM SDUser WHERE USERID = ?", first));
		assertEquals("BLOCKED", WebAppHarness.value("SELECT STATUS FROM SDUser WHERE USERID = ?", second));
		// Unblocking by GET is refused with 403.
		assertEquals(403, WebAppHarness.send("GET", "/MSPSearchUser.do?unBlockButton=unblock&delUserList=" + second, "administrator").status);
	}

	@Test
	void adminHomeShowsTheModulesOfTheSignedInUser() throws Exception {
		// A site admin technician on the shared site, signed in below to compare the two admin
		// homes.
		WebAppHarness.Reply saved = WebAppHarness.send("POST", "/TechnicianDef.do", "administrator", "userName", "UserAdm Sid Siteadmin", "loginName", "useradm.sid",
				"techSites", String.valueOf(site), "roles", "SDSiteAdmin", "addButton", "Add");
		assertTrue(saved.body.contains("The technician has been saved."), saved.body);
		WebAppHarness.Reply admin = WebAppHarness.send("GET", "/AdminHome.do", "administrator");
		// The administrator's home has orgdetails and the technician link entry; the site admin's
		// home lacks orgdetails but still mentions technician.
		assertTrue(admin.body.contains("orgdetails"), admin.body);
		assertTrue(admin.body.contains("sdp.admin.leftpanel.users.technician, Link, technician"), admin.body);
		WebAppHarness.Reply siteAdmin = WebAppHarness.send("GET", "/AdminHome.do", "useradm.sid");
		assertEquals(200, siteAdmin.status, siteAdmin.body);
		assertFalse(siteAdmin.body.contains("orgdetails"), siteAdmin.body);
		assertTrue(siteAdmin.body.contains("technician"), siteAdmin.body);
		// the checklists and the technician add are the admin's alone
		assertTrue(admin.body.contains("checklists"), admin.body);
		assertFalse(siteAdmin.body.contains("checklists"), siteAdmin.body);
		// The site admin may not add a technician: the POST is refused with 403 and no user of
		// that name is stored.
		assertEquals(403, WebAppHarness.send("POST", "/TechnicianDef.do", "useradm.sid", "userName", "UserAdm Sly Self", "loginName", "useradm.sly",
				"roles", "SDAdmin", "addButton", "Add").status);
		assertEquals(null, WebAppHarness.value("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = 'UserAdm Sly Self'"));
	}
}
