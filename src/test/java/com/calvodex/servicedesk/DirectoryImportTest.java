/*
 * Starts one in-memory LDAP directory on loopback with two bases, orgdir and orgshared, each
 * holding Staff and Contractors units, and three people under orgdir. It registers three domains
 * for one account: one pointed at the directory, one without a server, and one shared with the
 * account for its Staff unit only. Tests post to the import page as different users, then read
 * AaaLogin, RequesterAccountMapping and department rows to see who was imported. Every test shares
 * the static account, site and shared unit id set in start.
 */
package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Importing requesters from a directory (/MSPImportADUser.do) against an in-memory LDAP server on loopback. */
class DirectoryImportTest {

	private static InMemoryDirectoryServer directory;
	private static long account;
	private static long site;
	private static String sharedStaff;

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		// Both suffixes are given so the directory accepts entries under either base.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=orgdir,dc=test", "dc=orgshared,dc=test");
		// Port 0 lets the listener take a free port, read back later through getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		// A null schema turns off schema checking, so the entries below need only the attributes
		// the tests read.
		config.setSchema(null);
		directory = new InMemoryDirectoryServer(config);
		for (String base : new String[] { "dc=orgdir,dc=test", "dc=orgshared,dc=test" }) {
			// The dc value is cut from the base between index 3 and the first comma; for
			// dc=orgdir,dc=test that gives orgdir.
			directory.add("dn: " + base, "objectClass: domain", "dc: " + base.substring(3, base.indexOf(',')));
			directory.add("dn: ou=Staff," + base, "objectClass: organizationalUnit", "ou: Staff");
			directory.add("dn: ou=Contractors," + base, "objectClass: organizationalUnit", "ou: Contractors");
		}
		// Alice and Bob go under Staff and Carl under Contractors, all in orgdir; the import test
		// counts on this two-to-one split.
		person("orgalice", "OrgDir Alice", "Staff");
		person("orgbob", "OrgDir Bob", "Staff");
		person("orgcarl", "OrgDir Carl", "Contractors");
		// Listening starts only once every entry is in place.
		directory.startListening();
		// A JSON fragment pointing a domain at the directory's host and chosen port, appended to
		// the bodies of the domains that have a server.
		String server = ", \"domain_controller\": \"127.0.0.1\", \"port\": " + directory.getListenPort();
		account = TestData.account("OrgDir Account");
		site = TestData.site(account, "OrgDir Account Site");
		TestData.add("domains", "domain", "{\"name\": \"orgdir.test\", \"account\": {\"id\": " + account + "}" + server + "}");
		// A second domain of the account with no server, which the import is expected to refuse.
		TestData.add("domains", "domain", "{\"name\": \"orgnodir.test\", \"account\": {\"id\": " + account + "}}");
		// a domain shared with the account for its Staff unit only: its units are read from the directory
		// when the domain is chosen on the import page, and listed on the domain
		long shared = TestData.add("domains", "domain", "{\"name\": \"orgshared.test\", \"sharedaccount\": {\"id\": " + account + "}" + server + "}");
		WebAppHarness.send("GET", "/MSPImportADUser.do?domainName=orgshared.test", "administrator");
		// The ternary keeps the earlier value for every unit not named Staff, so sharedStaff ends
		// as the Staff unit's id, or null if the list has none.
		for (Object unit : TestData.api("GET", "/api/v3/domains/" + shared, "administrator", null).getJSONObject("domain").getJSONArray("organizational_units")) {
			sharedStaff = "Staff".equals(((JSONObject) unit).getString("name")) ? ((JSONObject) unit).getString("id") : sharedStaff;
		}
		// Only Staff is shared with the account, so listing the shared domain must leave
		// Contractors out.
		JSONObject mapped = TestData.api("PUT", "/api/v3/domains/" + shared, "administrator",
				"{\"domain\":{\"shared_organizational_units\":[{\"id\":" + sharedStaff + "}]}}");
		assertEquals(200, mapped.getInt("http_status"), mapped.toString());
	}

	private static void person(String uid, String name, String unit) throws Exception {
		directory.add("dn: uid=" + uid + ",ou=" + unit + ",dc=orgdir,dc=test", "objectClass: top", "objectClass: person", "objectClass: organizationalPerson", "objectClass: inetOrgPerson", "uid: " + uid,
				"cn: " + name + " Doe", "sn: Doe", "givenName: " + name, "mail: " + uid + "@orgdir.test");
	}

	@AfterAll
	static void stop() {
		directory.shutDown(true);
	}

	/**
	 * The USER_ID of the login with that name in the orgdir.test domain, or null if that person
	 * was never imported.
	 */
	private static Object login(String name) throws Exception {
		return WebAppHarness.value("SELECT USER_ID FROM AaaLogin WHERE NAME = ? AND DOMAINNAME = 'orgdir.test'", name);
	}

	@Test
	void viewListsTheDomainsOfTheAccount() throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send("GET", "/MSPImportADUser.do?operation=view&accId=" + account, "administrator");
		// The list holds the account's three domains, the shared one included, and marks the
		// account as selected.
		assertTrue(reply.body.contains("domainList = [orgdir.test, orgnodir.test, orgshared.test]"), reply.body);
		assertTrue(reply.body.contains("selectOrg = " + account), reply.body);
	}

	@Test
	void unitsAreReadFromTheDirectoryAndSharedOnesLimitedToTheAccount() throws Exception {
		WebAppHarness.Reply own = WebAppHarness.send("GET", "/MSPImportADUser.do?domainName=orgdir.test&persistentAccountId=" + account, "administrator");
		// Units of the own domain are listed by name and distinguished name, both read from the
		// directory.
		assertTrue(own.body.contains("Staff, ou=Staff,dc=orgdir,dc=test"), own.body);
		assertTrue(own.body.contains("Contractors, ou=Contractors,dc=orgdir,dc=test"), own.body);
		WebAppHarness.Reply shared = WebAppHarness.send("GET", "/MSPImportADUser.do?domainName=orgshared.test&persistentAccountId=" + account, "administrator");
		// For the shared domain each entry also begins with the unit's id, and the unshared
		// Contractors unit is absent.
		assertTrue(shared.body.contains("[" + sharedStaff + ", Staff, ou=Staff,dc=orgshared,dc=test]"), shared.body);
		assertFalse(shared.body.contains("ou=Contractors"), shared.body);
	}

	@Test
	void withoutTheAdminRoleUnitsAreNotListedNorUsersImported() throws Exception {
		// A technician with only ViewContract gets 403 for both listing and importing, and orgcarl
		// stays unimported.
		String clerk = TestData.technician("OrgDir Clerk", "ViewContract");
		assertEquals(403, WebAppHarness.send("GET", "/MSPImportADUser.do?domainName=orgdir.test&persistentAccountId=" + account, clerk).status);
		WebAppHarness.Reply refused = WebAppHarness.send("POST", "/MSPImportADUser.do?persistentAccountId=" + account, clerk,
				"organization", String.valueOf(account), "domainName", "orgdir.test", "importUser", "Import");
		assertEquals(403, refused.status, refused.body);
		assertNull(login("orgcarl"));
	}

	@Test
	void usersOfTheChosenUnitAreImportedForTheAccount() throws Exception {
		// The GET stores the domain's units first, so the Staff unit's OUID can be read from
		// ADOrganizationalUnits and posted as selectOUs.
		WebAppHarness.send("GET", "/MSPImportADUser.do?domainName=orgdir.test&persistentAccountId=" + account, "administrator");
		Object staff = WebAppHarness.value("SELECT OUID FROM ADOrganizationalUnits WHERE DISTINGUISHEDNAME = 'ou=Staff,dc=orgdir,dc=test'");
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/MSPImportADUser.do?persistentAccountId=" + account, "administrator",
				"organization", String.valueOf(account), "domainName", "orgdir.test", "selectOUs", String.valueOf(staff), "importUser", "Import");
		// Only the two people under Staff are imported, with their given name, into the account
		// and its one site; Carl, under Contractors, is not.
		assertTrue(reply.body.contains("2 users imported."), reply.body);
		assertNull(login("orgcarl"));
		assertEquals("OrgDir Alice", WebAppHarness.value("SELECT FIRST_NAME FROM AaaUser WHERE USER_ID = ?", login("orgalice")));
		assertEquals(account, ((Number) WebAppHarness.value("SELECT ACCOUNTID FROM RequesterAccountMapping WHERE USERID = ?", login("orgbob"))).longValue());
		assertEquals(site, ((Number) WebAppHarness.value("SELECT d.SITEID FROM UserDepartment u JOIN DepartmentDefinition d ON d.DEPTID = u.DEPTID WHERE u.USERID = ?",
				login("orgbob"))).longValue());
		// Importing the same unit a second time reports 0, so existing logins are not made again.
		WebAppHarness.Reply again = WebAppHarness.send("POST", "/MSPImportADUser.do?persistentAccountId=" + account, "administrator",
				"organization", String.valueOf(account), "domainName", "orgdir.test", "selectOUs", String.valueOf(staff), "importUser", "Import");
		assertTrue(again.body.contains("0 users imported."), again.body);
	}

	@Test
	void importIntoAnAccountWithoutASiteImportsNobody() throws Exception {
		// An account with no site shows the not-supported message and maps no requester.
		long bare = TestData.account("Directory Dir Bare");
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/MSPImportADUser.do?persistentAccountId=" + bare, "administrator",
				"organization", String.valueOf(bare), "domainName", "orgdir.test", "importUser", "Import");
		assertTrue(reply.body.contains("Importing users from Active Directory is not supported here."), reply.body);
		assertEquals(0L, ((Number) WebAppHarness.value("SELECT COUNT(*) FROM RequesterAccountMapping WHERE ACCOUNTID = ?", bare)).longValue());
	}

	@Test
	void importWithoutADirectoryServerOrByGetIsRefused() throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/MSPImportADUser.do?persistentAccountId=" + account, "administrator",
				"organization", String.valueOf(account), "domainName", "orgnodir.test", "importUser", "Import");
		assertTrue(reply.body.contains("Importing users from Active Directory is not supported here."), reply.body);
		// The same import sent by GET is refused with 403 even for the administrator, and nobody
		// is imported.
		WebAppHarness.Reply byGet = WebAppHarness.send("GET",
				"/MSPImportADUser.do?organization=" + account + "&domainName=orgdir.test&importUser=Import", "administrator");
		assertEquals(403, byGet.status);
		assertNull(login("orgcarl"));
	}
}
