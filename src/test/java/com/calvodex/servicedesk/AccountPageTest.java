/*
 * Drives the account page, the account API's delete and the jobs around accounts through
 * WebAppHarness as the administrator, reading results both from the rendered page and from the
 * database. The page reports values as list items of the form name = value, which attribute
 * extracts; count reads scalar query results. Each test makes accounts under its own name prefix,
 * so its LIKE checks see only its own rows. Two tests set system properties that the application
 * reads, and both reset them in a finally block.
 */
package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.standin.dc.DCServerStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The account page (/AccountDef.do) and the account jobs around it. */
class AccountPageTest {

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
	}

	private static String attribute(String body, String name) {
		// name goes into the pattern as it stands, so it must hold no regex metacharacters. The
		// value runs up to the next tag, and null means the page does not show the item.
		Matcher m = Pattern.compile("<li>" + name + " = ([^<]*)</li>").matcher(body);
		return m.find() ? m.group(1) : null;
	}

	private static long count(String query, Object... values) throws Exception {
		// A query with no row gives null, and the call on it then throws NullPointerException.
		return ((Number) WebAppHarness.value(query, values)).longValue();
	}

	@Test
	void accountIsAddedUpdatedAndDeletedOnTheAccountPage() throws Exception {
		WebAppHarness.Reply added = WebAppHarness.send("POST", "/AccountDef.do", "administrator", "accountName", "AccPage Page",
				"defaultSiteName", "AccPage Page Main", "mailDomain1", "accpagepage.test", "addButton", "Add");
		assertTrue(added.body.contains("The account was added."), added.body);
		// parseLong fails when the page shows no accountID item, which ends the test at this
		// point.
		long id = Long.parseLong(attribute(added.body, "accountID"));
		String ciId = attribute(added.body, "ciID");
		assertNotNull(ciId, added.body);
		// defaultSiteName makes a site with that name and sets it as the account's default.
		assertEquals("AccPage Page Main", WebAppHarness.value("SELECT o.NAME FROM AccountDefinition a JOIN SDOrganization o ON o.ORG_ID = a.DEFAULTSITEID WHERE a.ORG_ID = ?", id));
		assertEquals("accpagepage.test", WebAppHarness.value("SELECT MAILDOMAIN FROM EMailDomainAccountMapping WHERE ACCOUNTID = ?", id));
		// Only the name is sent here, so the refusal rests on the name alone.
		assertTrue(WebAppHarness.send("POST", "/AccountDef.do", "administrator", "accountName", "AccPage Page", "addButton", "Add").body
				.contains("An account with this name already exists."));

		WebAppHarness.Reply assigned = WebAppHarness.send("POST", "/AccountView.do?mode=assignSolutionsToAccount", "administrator",
				"accid", ciId, "itemId", "1101");
		assertTrue(assigned.body.startsWith("Success"), assigned.body);
		// The solution is mapped to the account's super group, which is found by its name prefix.
		// In LIKE, the _ here matches any single character.
		assertEquals(1, count("SELECT COUNT(*) FROM SolutionUGMapping s JOIN UserGroups g ON g.ID = s.USERGROUPID WHERE s.SOLUTIONID = 1101 AND g.NAME LIKE 'Super Group for AccPage Page_%'"));

		WebAppHarness.Reply updated = WebAppHarness.send("POST", "/AccountDef.do", "administrator", "accountID", String.valueOf(id),
				"accountName", "AccPage Page Renamed", "mailDomain1", "accpagerenamed.test", "updateButton", "Update");
		assertTrue(updated.body.contains("The account was updated."), updated.body);
		assertEquals("AccPage Page Renamed", WebAppHarness.value("SELECT ORG_NAME FROM AccountDefinition WHERE ORG_ID = ?", id));
		// Renaming the account also renames its CI, whose id the add page reported.
		assertEquals("AccPage Page Renamed", WebAppHarness.value("SELECT CINAME FROM CI WHERE CIID = ?", Long.valueOf(ciId)));
		// The new domain replaces the old one, leaving a single entry.
		assertEquals("[accpagerenamed.test]", attribute(updated.body, "mailDomains"));
		// Updating must not add a second portal row.
		assertEquals(1, count("SELECT COUNT(*) FROM PortalAccounts WHERE ACCOUNTID = ?", id));

		WebAppHarness.Reply deleted = WebAppHarness.send("POST", "/AccountDef.do", "administrator", "accountID", String.valueOf(id), "mode", "delete");
		assertTrue(deleted.body.contains("The account was deleted."), deleted.body);
		assertNull(WebAppHarness.value("SELECT ORG_ID FROM SDOrganization WHERE ORG_ID = ?", id));
		assertNull(WebAppHarness.value("SELECT CIID FROM CI WHERE CIID = ?", Long.valueOf(ciId)));
		WebAppHarness.Reply gone = WebAppHarness.send("GET", "/AccountDef.do?accountID=" + id, "administrator");
		// An unknown id still answers 200, with the message shown in the page.
		assertTrue(gone.status == 200 && gone.body.contains("Account does not exist."), gone.body);
	}

	@Test
	void accountWithPageMadeSitesAndARequestIsDeletedThroughTheApi() throws Exception {
		long account = TestData.account("AccPage Gone");
		long north = TestData.site(account, "AccPage Gone North");
		TestData.site(account, "AccPage Gone South");
		// Making a site also creates departments for it, and the delete below must remove them.
		assertTrue(count("SELECT COUNT(*) FROM DepartmentDefinition WHERE SITEID = ?", north) > 0);
		WebAppHarness.Reply request = WebAppHarness.send("POST", "/api/v3/requests", "administrator", "input_data",
				"{\"request\":{\"subject\":\"AccPage Gone request\",\"site\":{\"id\":" + north + "}}}");
		long requestId = new JSONObject(request.body).getJSONObject("request").getLong("id");

		WebAppHarness.Reply deleted = WebAppHarness.send("DELETE", "/api/v3/accounts/" + account, "administrator");
		// The delete succeeds even though a request uses one of the sites. It removes the sites by
		// name, their departments and the request itself.
		assertTrue(deleted.body.contains("\"status_code\":2000"), deleted.body);
		assertEquals(0, count("SELECT COUNT(*) FROM SDOrganization WHERE ORG_ID = ? OR NAME LIKE 'AccPage Gone %'", account));
		assertEquals(0, count("SELECT COUNT(*) FROM DepartmentDefinition WHERE SITEID = ?", north));
		assertEquals(0, count("SELECT COUNT(*) FROM WorkOrder WHERE WORKORDERID = ?", requestId));
	}

	/** The page's delete takes the API's path: the account's sites go and its desktop-management customer is unmapped. */
	@Test
	void accountDeletedOnThePageLeavesNoSiteAndUnmapsItsCustomer() throws Exception {
		// This key must match the apiKey posted to /DCIntegration.do below.
		DCServerStandIn dc = new DCServerStandIn("deletion-dc-key", 114250401);
		String previousUrl = System.getProperty("sdp.dc.server.url");
		// Points the application at this server; the previous value is put back in finally.
		System.setProperty("sdp.dc.server.url", dc.start());
		try {
			WebAppHarness.send("POST", "/DCIntegration.do", "administrator", "apiKey", "deletion-dc-key", "bundling", "false", "saveSettings", "Save");
			WebAppHarness.Reply added = WebAppHarness.send("POST", "/AccountDef.do", "administrator", "accountName", "Deletion Gone Co",
					"defaultSiteName", "Deletion Gone HQ", "addButton", "Add");
			long id = Long.parseLong(attribute(added.body, "accountID"));
			TestData.site(id, "Deletion Gone Branch");
			WebAppHarness.send("POST", "/AccountDef.do", "administrator", "accountID", String.valueOf(id), "accountName", "Deletion Gone Co",
					"DCServiceEnabled", "true", "updateButton", "Update");
			assertEquals(String.valueOf(id), dc.getCustomers().getJSONObject(0).optString("accountID"), dc.getCustomers().toString());

			WebAppHarness.Reply deleted = WebAppHarness.send("POST", "/AccountDef.do", "administrator", "accountID", String.valueOf(id), "mode", "delete");
			assertTrue(deleted.body.contains("The account was deleted."), deleted.body);
			assertEquals(0, count("SELECT COUNT(*) FROM SDOrganization WHERE ORG_ID = ? OR NAME LIKE 'Deletion Gone %'", id));
			// The page's delete removes accountID from that customer.
			assertFalse(dc.getCustomers().getJSONObject(0).has("accountID"), dc.getCustomers().toString());
		} finally {
			dc.stop();
			if (previousUrl == null) {
				System.clearProperty("sdp.dc.server.url");
			} else {
				System.setProperty("sdp.dc.server.url", previousUrl);
			}
		}
	}

	@Test
	void blankOrMissingNameIsRefusedOnTheAccountPage() throws Exception {
		long accounts = count("SELECT COUNT(*) FROM AccountDefinition");
		WebAppHarness.Reply blank = WebAppHarness.send("POST", "/AccountDef.do", "administrator", "accountName", "  ", "addButton", "Add");
		// A name made only of spaces is refused just like a missing one, and the account count
		// must not change.
		assertTrue(blank.body.contains("The account could not be saved."), blank.body);
		WebAppHarness.Reply missing = WebAppHarness.send("POST", "/AccountDef.do", "administrator", "addButton", "Add");
		assertTrue(missing.body.contains("The account could not be saved."), missing.body);
		assertEquals(accounts, count("SELECT COUNT(*) FROM AccountDefinition"));
	}

	@Test
	void siteDeletedThroughTheApiIsMarkedDeleted() throws Exception {
		long account = TestData.account("AccPage Marked");
		TestData.site(account, "AccPage Marked East");
		long west = TestData.site(account, "AccPage Marked West");
		WebAppHarness.Reply deleted = WebAppHarness.send("DELETE", "/api/v3/sites/" + west, "administrator");
		assertTrue(deleted.body.contains("\"status_code\":2000"), deleted.body);
		// A site deleted through the API is only flagged. Its SDOrganization row and name stay,
		// and only the site list page hides it.
		assertEquals(Boolean.TRUE, WebAppHarness.value("SELECT ISDELETED FROM SiteDefinition WHERE SITEID = ?", west));
		assertEquals("AccPage Marked West", WebAppHarness.value("SELECT NAME FROM SDOrganization WHERE ORG_ID = ?", west));
		assertTrue(!WebAppHarness.send("GET", "/MSPSiteDef.do", "administrator").body.contains("AccPage Marked West"));
	}

	/** The name is taken; the site itself is made only under the MSP licence, which the stand-in refuses. */
	@Test
	void defaultSiteByNameIsAcceptedBehindTheLicenceCheck() throws Exception {
		WebAppHarness.Reply added = WebAppHarness.send("POST", "/api/v3/accounts", "administrator", "input_data",
				"{\"account\":{\"name\":\"AccPage Named Site\",\"default_site\":{\"name\":\"AccPage Named HQ\"}}}");
		assertTrue(added.body.contains("\"status_code\":2000"), added.body);
		// The reply's default_site is null because no site was created.
		assertTrue(new JSONObject(added.body).getJSONObject("account").isNull("default_site"), added.body);
		assertEquals(0, count("SELECT COUNT(*) FROM SDOrganization WHERE NAME = 'AccPage Named HQ'"));
	}

	@Test
	void newAccountGetsItsCopiesOfTheRequesterNotices() throws Exception {
		WebAppHarness.Reply added = WebAppHarness.send("POST", "/AccountDef.do", "administrator", "accountName", "AccPage Notices", "addButton", "Add");
		long id = Long.parseLong(attribute(added.body, "accountID"));
		String copies = "SELECT COUNT(*) FROM NotificationContent n JOIN NotifyRulesAccountMapping m ON m.NOTIFICATIONID = n.NOTIFICATIONCONTENTID"
				+ " WHERE n.NOTIFICATIONTYPE LIKE 'Req\\_%' ESCAPE '\\' AND m.ACCOUNTID ";
		// The new account gets six copies, matching the six templates whose ACCOUNTID is null.
		assertEquals(6, count(copies + "= ?", id));
		assertEquals(6, count(copies + "IS NULL"));
		assertEquals("Your request has been closed", WebAppHarness.value("SELECT n.SUBJECT FROM NotificationContent n JOIN NotifyRulesAccountMapping m"
				+ " ON m.NOTIFICATIONID = n.NOTIFICATIONCONTENTID WHERE n.NOTIFICATIONTYPE = 'Req_Close_WO_E-Mail' AND m.ACCOUNTID = ?", id));
	}

	/**
	 * A requester made an account manager on the requester form is associated; the administrator is no account
	 * manager: the operation answers, nesting its failed status with the message MSPUserAdminUtil logs.
	 */
	@Test
	void associateToInstanceAnswersUnderItsName() throws Exception {
		long account = TestData.account("AccPage Managed");
		// The isAccountManager flag on the requester form is what makes this requester an account
		// manager.
		long manager = TestData.requester(account, TestData.site(account, "AccPage Managed Site"), "AccPage Mona Manager", "isAccountManager", "true");
		WebAppHarness.Reply associated = WebAppHarness.send("POST", "/api/v3/account_managers/" + manager + "/associate_to_instance", "administrator");
		assertEquals(200, associated.status, associated.body);
		assertEquals("success", new JSONObject(associated.body).getJSONObject("associate_to_instance").getJSONObject("response_status").getString("status"));
		// The failure is nested in response_status under associate_to_instance, and the HTTP
		// status is 404 as well.
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/api/v3/account_managers/1/associate_to_instance", "administrator");
		JSONObject status = new JSONObject(reply.body).getJSONObject("associate_to_instance").getJSONObject("response_status");
		assertEquals("failed", status.getString("status"), reply.body);
		assertEquals("Not found", status.getString("message"));
		assertEquals(404, reply.status);
	}

	@Test
	void requestFormAccountFieldsAreSavedAndReadBack() throws Exception {
		// A first save that includes description sets up a choice the second save must replace.
		WebAppHarness.send("POST", "/AccountFieldsForRequest.do", "administrator", "fields", "sdp.msp.landmark", "fields", "sdp.common.description", "saveButton", "Save");
		WebAppHarness.Reply saved = WebAppHarness.send("POST", "/AccountFieldsForRequest.do", "administrator", "fields", "sdp.msp.landmark",
				"fields", "sdp.admin.organization.address.city", "saveButton", "Save");
		assertTrue(saved.body.contains("The account fields of the request form were saved."), saved.body);
		WebAppHarness.Reply read = WebAppHarness.send("GET", "/AccountFieldsForRequest.do", "administrator");
		// Only the second save's fields remain, and they are listed in a different order from the
		// one posted.
		assertEquals("[sdp.admin.organization.address.city, sdp.msp.landmark]", attribute(read.body, "configuredFields"), read.body);
		assertTrue(read.body.contains("value=\"sdp.msp.landmark\" checked"), read.body);
		// The stored rows are named City and Landmark, not by the keys that were posted.
		assertEquals(2, count("SELECT COUNT(*) FROM AccountDetailsConf WHERE FIELDNAME IN ('City', 'Landmark')"));
	}

	/** The mapping file lies in a plugin directory given by the system property plugin.dir, which the code reads. */
	@Test
	void integrationEntryListsMappedAndUnmappedAccounts() throws Exception {
		long mapped = Long.parseLong(attribute(WebAppHarness.send("POST", "/AccountDef.do", "administrator", "accountName", "AccPage Mapped", "addButton", "Add").body, "accountID"));
		long unmapped = Long.parseLong(attribute(WebAppHarness.send("POST", "/AccountDef.do", "administrator", "accountName", "AccPage Unmapped", "addButton", "Add").body, "accountID"));
		// The file is laid out as
		// <plugin.dir>/AccPageProd/Account/conf/uniquemapping_AccPageProd_MSP.properties, with the
		// product name in both the directory and the file name.
		Path plugins = Files.createTempDirectory("plugin");
		Path conf = Files.createDirectories(plugins.resolve("AccPageProd/Account/conf"));
		// Each line maps a key to an account id; customer7 maps to the mapped account only.
		Files.writeString(conf.resolve("uniquemapping_AccPageProd_MSP.properties"), "customer7=" + mapped + "\n");
		System.setProperty("plugin.dir", plugins.toString());
		try {
			WebAppHarness.Reply reply = WebAppHarness.send("GET", "/IntegrationAccounts.do?product=AccPageProd", "administrator");
			// Mapped accounts come back as id=name; for id 42 this would read {42=AccPage Mapped}.
			assertEquals("{" + mapped + "=AccPage Mapped}", attribute(reply.body, "mappedAccounts"), reply.body);
			String others = attribute(reply.body, "unmappedAccounts");
			assertTrue(others.contains(unmapped + "=AccPage Unmapped") && !others.contains("AccPage Mapped"), others);
			// A product with no mapping file gives an empty mapping rather than an error.
			assertEquals("{}", attribute(WebAppHarness.send("GET", "/IntegrationAccounts.do?product=AccPageNone", "administrator").body, "mappedAccounts"));
		} finally {
			System.clearProperty("plugin.dir");
		}
	}
}
