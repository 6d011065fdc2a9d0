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
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=c3dir,dc=test", "dc=c3shared,dc=test");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		config.setSchema(null);
		directory = new InMemoryDirectoryServer(config);
		for (String base : new String[] { "dc=c3dir,dc=test", "dc=c3shared,dc=test" }) {
			directory.add("dn: " + base, "objectClass: domain", "dc: " + base.substring(3, base.indexOf(',')));
			directory.add("dn: ou=Staff," + base, "objectClass: organizationalUnit", "ou: Staff");
			directory.add("dn: ou=Contractors," + base, "objectClass: organizationalUnit", "ou: Contractors");
		}
		person("c3alice", "C3Dir Alice", "Staff");
		person("c3bob", "C3Dir Bob", "Staff");
		person("c3carl", "C3Dir Carl", "Contractors");
		directory.startListening();
		String server = ", \"domain_controller\": \"127.0.0.1\", \"port\": " + directory.getListenPort();
		account = TestData.account("C3Dir Account");
		site = TestData.site(account, "C3Dir Account Site");
		TestData.add("domains", "domain", "{\"name\": \"c3dir.test\", \"account\": {\"id\": " + account + "}" + server + "}");
		TestData.add("domains", "domain", "{\"name\": \"c3nodir.test\", \"account\": {\"id\": " + account + "}}");
		// a domain shared with the account for its Staff unit only: its units are read from the directory
		// when the domain is chosen on the import page, and listed on the domain
		long shared = TestData.add("domains", "domain", "{\"name\": \"c3shared.test\", \"sharedaccount\": {\"id\": " + account + "}" + server + "}");
		WebAppHarness.send("GET", "/MSPImportADUser.do?domainName=c3shared.test", "administrator");
		for (Object unit : TestData.api("GET", "/api/v3/domains/" + shared, "administrator", null).getJSONObject("domain").getJSONArray("organizational_units")) {
			sharedStaff = "Staff".equals(((JSONObject) unit).getString("name")) ? ((JSONObject) unit).getString("id") : sharedStaff;
		}
		JSONObject mapped = TestData.api("PUT", "/api/v3/domains/" + shared, "administrator",
				"{\"domain\":{\"shared_organizational_units\":[{\"id\":" + sharedStaff + "}]}}");
		assertEquals(200, mapped.getInt("http_status"), mapped.toString());
	}

	private static void person(String uid, String name, String unit) throws Exception {
		directory.add("dn: uid=" + uid + ",ou=" + unit + ",dc=c3dir,dc=test", "objectClass: top", "objectClass: person", "objectClass: organizationalPerson", "objectClass: inetOrgPerson", "uid: " + uid,
				"cn: " + name + " Doe", "sn: Doe", "givenName: " + name, "mail: " + uid + "@c3dir.test");
	}

	@AfterAll
	static void stop() {
		directory.shutDown(true);
	}

	private static Object login(String name) throws Exception {
		return WebAppHarness.value("SELECT USER_ID FROM AaaLogin WHERE NAME = ? AND DOMAINNAME = 'c3dir.test'", name);
	}

	@Test
	void viewListsTheDomainsOfTheAccount() throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send("GET", "/MSPImportADUser.do?operation=view&accId=" + account, "administrator");
		assertTrue(reply.body.contains("domainList = [c3dir.test, c3nodir.test, c3shared.test]"), reply.body);
		assertTrue(reply.body.contains("selectOrg = " + account), reply.body);
	}

	@Test
	void unitsAreReadFromTheDirectoryAndSharedOnesLimitedToTheAccount() throws Exception {
		WebAppHarness.Reply own = WebAppHarness.send("GET", "/MSPImportADUser.do?domainName=c3dir.test&persistentAccountId=" + account, "administrator");
		assertTrue(own.body.contains("Staff, ou=Staff,dc=c3dir,dc=test"), own.body);
		assertTrue(own.body.contains("Contractors, ou=Contractors,dc=c3dir,dc=test"), own.body);
		WebAppHarness.Reply shared = WebAppHarness.send("GET", "/MSPImportADUser.do?domainName=c3shared.test&persistentAccountId=" + account, "administrator");
		assertTrue(shared.body.contains("[" + sharedStaff + ", Staff, ou=Staff,dc=c3shared,dc=test]"), shared.body);
		assertFalse(shared.body.contains("ou=Contractors"), shared.body);
	}

	@Test
	void usersOfTheChosenUnitAreImportedForTheAccount() throws Exception {
		WebAppHarness.send("GET", "/MSPImportADUser.do?domainName=c3dir.test&persistentAccountId=" + account, "administrator");
		Object staff = WebAppHarness.value("SELECT OUID FROM ADOrganizationalUnits WHERE DISTINGUISHEDNAME = 'ou=Staff,dc=c3dir,dc=test'");
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/MSPImportADUser.do?persistentAccountId=" + account, "administrator",
				"organization", String.valueOf(account), "domainName", "c3dir.test", "selectOUs", String.valueOf(staff), "importUser", "Import");
		assertTrue(reply.body.contains("2 users imported."), reply.body);
		assertNull(login("c3carl"));
		assertEquals("C3Dir Alice", WebAppHarness.value("SELECT FIRST_NAME FROM AaaUser WHERE USER_ID = ?", login("c3alice")));
		assertEquals(account, ((Number) WebAppHarness.value("SELECT ACCOUNTID FROM RequesterAccountMapping WHERE USERID = ?", login("c3bob"))).longValue());
		assertEquals(site, ((Number) WebAppHarness.value("SELECT d.SITEID FROM UserDepartment u JOIN DepartmentDefinition d ON d.DEPTID = u.DEPTID WHERE u.USERID = ?",
				login("c3bob"))).longValue());
		WebAppHarness.Reply again = WebAppHarness.send("POST", "/MSPImportADUser.do?persistentAccountId=" + account, "administrator",
				"organization", String.valueOf(account), "domainName", "c3dir.test", "selectOUs", String.valueOf(staff), "importUser", "Import");
		assertTrue(again.body.contains("0 users imported."), again.body);
	}

	@Test
	void importIntoAnAccountWithoutASiteImportsNobody() throws Exception {
		long bare = TestData.account("I20 Dir Bare");
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/MSPImportADUser.do?persistentAccountId=" + bare, "administrator",
				"organization", String.valueOf(bare), "domainName", "c3dir.test", "importUser", "Import");
		assertTrue(reply.body.contains("Importing users from Active Directory is not supported here."), reply.body);
		assertEquals(0L, ((Number) WebAppHarness.value("SELECT COUNT(*) FROM RequesterAccountMapping WHERE ACCOUNTID = ?", bare)).longValue());
	}

	@Test
	void importWithoutADirectoryServerOrByGetIsRefused() throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/MSPImportADUser.do?persistentAccountId=" + account, "administrator",
				"organization", String.valueOf(account), "domainName", "c3nodir.test", "importUser", "Import");
		assertTrue(reply.body.contains("Importing users from Active Directory is not supported here."), reply.body);
		WebAppHarness.Reply byGet = WebAppHarness.send("GET",
				"/MSPImportADUser.do?organization=" + account + "&domainName=c3dir.test&importUser=Import", "administrator");
		assertEquals(403, byGet.status);
		assertNull(login("c3carl"));
	}
}
