package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Importing requesters from a directory (/MSPImportADUser.do) against an in-memory LDAP server on loopback. */
class DirectoryImportTest {

	private static InMemoryDirectoryServer directory;

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=dir640,dc=test", "dc=shared642,dc=test");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		config.setSchema(null);
		directory = new InMemoryDirectoryServer(config);
		for (String base : new String[] { "dc=dir640,dc=test", "dc=shared642,dc=test" }) {
			directory.add("dn: " + base, "objectClass: domain", "dc: " + base.substring(3, base.indexOf(',')));
			directory.add("dn: ou=Staff," + base, "objectClass: organizationalUnit", "ou: Staff");
			directory.add("dn: ou=Contractors," + base, "objectClass: organizationalUnit", "ou: Contractors");
		}
		person("alice", "Alice", "Staff");
		person("bob", "Bob", "Staff");
		person("carl", "Carl", "Contractors");
		directory.startListening();
		int port = directory.getListenPort();
		WebAppHarness.sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (636, 'Directory Account')");
		WebAppHarness.sql("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (636, 'Directory Account')");
		WebAppHarness.sql("INSERT INTO PortalAccounts (ID, ACCOUNTID, STATUSID, HELPDESKID) VALUES (636, 636, 1, 1)");
		WebAppHarness.sql("INSERT INTO DomainInfo (DOMAINID, DOMAINNAME, DOMAINCONTROLLER, PORT) VALUES (640, 'dir640.test', '127.0.0.1', ?)", port);
		WebAppHarness.sql("INSERT INTO DomainAccountMapping (DOMAINID, ACCOUNTID) VALUES (640, 636)");
		WebAppHarness.sql("INSERT INTO DomainInfo (DOMAINID, DOMAINNAME) VALUES (641, 'nodir641.test')");
		WebAppHarness.sql("INSERT INTO DomainAccountMapping (DOMAINID, ACCOUNTID) VALUES (641, 636)");
		// A domain shared with the account for its Staff unit only.
		WebAppHarness.sql("INSERT INTO DomainInfo (DOMAINID, DOMAINNAME, DOMAINCONTROLLER, PORT) VALUES (642, 'shared642.test', '127.0.0.1', ?)", port);
		WebAppHarness.sql("INSERT INTO SharedDomainAccMapping (MAPPINGID, DOMAINID, ACCOUNTID) VALUES (642, 642, 636)");
		WebAppHarness.sql("INSERT INTO ADOrganizationalUnits (OUID, DOMAINID, OUNAME, DISTINGUISHEDNAME) VALUES (643, 642, 'Staff', 'ou=Staff,dc=shared642,dc=test')");
		WebAppHarness.sql("INSERT INTO ADOrganizationalUnits (OUID, DOMAINID, OUNAME, DISTINGUISHEDNAME) VALUES (644, 642, 'Contractors', 'ou=Contractors,dc=shared642,dc=test')");
		WebAppHarness.sql("INSERT INTO SharedDomainOUMapping (OUMAPPINGID, OUID, ISUSERIMPORTED) VALUES (642, 643, TRUE)");
	}

	private static void person(String uid, String name, String unit) throws Exception {
		directory.add("dn: uid=" + uid + ",ou=" + unit + ",dc=dir640,dc=test", "objectClass: top", "objectClass: person", "objectClass: organizationalPerson", "objectClass: inetOrgPerson", "uid: " + uid,
				"cn: " + name + " Doe", "sn: Doe", "givenName: " + name, "mail: " + uid + "@dir640.test");
	}

	@AfterAll
	static void stop() {
		directory.shutDown(true);
	}

	private static Object login(String name) throws Exception {
		return WebAppHarness.value("SELECT USER_ID FROM AaaLogin WHERE NAME = ? AND DOMAINNAME = 'dir640.test'", name);
	}

	@Test
	void viewListsTheDomainsOfTheAccount() throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send("GET", "/MSPImportADUser.do?operation=view&accId=636", "administrator");
		assertTrue(reply.body.contains("domainList = [dir640.test, nodir641.test, shared642.test]"), reply.body);
		assertTrue(reply.body.contains("selectOrg = 636"), reply.body);
	}

	@Test
	void unitsAreReadFromTheDirectoryAndSharedOnesLimitedToTheAccount() throws Exception {
		WebAppHarness.Reply own = WebAppHarness.send("GET", "/MSPImportADUser.do?domainName=dir640.test&persistentAccountId=636", "administrator");
		assertTrue(own.body.contains("Staff, ou=Staff,dc=dir640,dc=test"), own.body);
		assertTrue(own.body.contains("Contractors, ou=Contractors,dc=dir640,dc=test"), own.body);
		WebAppHarness.Reply shared = WebAppHarness.send("GET", "/MSPImportADUser.do?domainName=shared642.test&persistentAccountId=636", "administrator");
		assertTrue(shared.body.contains("[643, Staff, ou=Staff,dc=shared642,dc=test]"), shared.body);
		assertFalse(shared.body.contains("ou=Contractors"), shared.body);
	}

	@Test
	void usersOfTheChosenUnitAreImportedForTheAccount() throws Exception {
		WebAppHarness.send("GET", "/MSPImportADUser.do?domainName=dir640.test&persistentAccountId=636", "administrator");
		Object staff = WebAppHarness.value("SELECT OUID FROM ADOrganizationalUnits WHERE DISTINGUISHEDNAME = 'ou=Staff,dc=dir640,dc=test'");
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/MSPImportADUser.do?persistentAccountId=636", "administrator",
				"organization", "636", "domainName", "dir640.test", "selectOUs", String.valueOf(staff), "importUser", "Import");
		assertTrue(reply.body.contains("2 users imported."), reply.body);
		assertNull(login("carl"));
		assertEquals("Alice", WebAppHarness.value("SELECT FIRST_NAME FROM AaaUser WHERE USER_ID = ?", login("alice")));
		assertEquals(636L, ((Number) WebAppHarness.value("SELECT ACCOUNTID FROM RequesterAccountMapping WHERE USERID = ?", login("bob"))).longValue());
		WebAppHarness.Reply again = WebAppHarness.send("POST", "/MSPImportADUser.do?persistentAccountId=636", "administrator",
				"organization", "636", "domainName", "dir640.test", "selectOUs", String.valueOf(staff), "importUser", "Import");
		assertTrue(again.body.contains("0 users imported."), again.body);
	}

	@Test
	void importWithoutADirectoryServerOrByGetIsRefused() throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/MSPImportADUser.do?persistentAccountId=636", "administrator",
				"organization", "636", "domainName", "nodir641.test", "importUser", "Import");
		assertTrue(reply.body.contains("Importing users from Active Directory is not supported here."), reply.body);
		WebAppHarness.Reply byGet = WebAppHarness.send("GET",
				"/MSPImportADUser.do?organization=636&domainName=dir640.test&importUser=Import", "administrator");
		assertEquals(403, byGet.status);
		assertNull(login("carl"));
	}
}
