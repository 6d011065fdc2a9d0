/*
 * Drives the account page's service switch against a local DC server and reads the outcome from
 * two places: the customers that server records, and the AccountServicesMapping and DCAssociation
 * tables. start saves the integration key and points sdp.dc.server.url at the server; stop stops
 * the server and restores the property. Every test relies on that shared server and setting. The
 * helpers add accounts through the account page, switch the service, and pick out the server's
 * customers by account id.
 */
package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.standin.dc.DCServerStandIn;

import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Turning the endpoint-management service on or off for an account on the account page
 * (AccountUtil.saveServicesStatus, which pushes the account to the desktop-management server as a
 * customer), against the DC server stand-in on loopback.
 */
class DCServerTest {

	/**
	 * The system property the application reads for the server's base URL; it is changed for this
	 * class, so its earlier value is kept in previousUrl.
	 */
	private static final String URL_PROPERTY = "sdp.dc.server.url";
	private static DCServerStandIn dc;
	private static String previousUrl;

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		// The same key is saved on the integration page just below, so the application and the
		// server agree on it.
		dc = new DCServerStandIn("dc-key-720", 114250401);
		previousUrl = System.getProperty(URL_PROPERTY);
		System.setProperty(URL_PROPERTY, dc.start());
		WebAppHarness.Reply saved = WebAppHarness.send("POST", "/DCIntegration.do", "administrator", "apiKey", "dc-key-720", "bundling", "false", "saveSettings", "Save");
		// The saved page echoing the key in its field confirms the settings took effect before any
		// test runs.
		assertTrue(saved.body.contains("name=\"apiKey\" value=\"dc-key-720\""), saved.body);
	}

	@AfterAll
	static void stop() {
		// dc stays null if start failed before assigning it; the property is restored either way.
		if (dc != null) {
			dc.stop();
		}
		if (previousUrl == null) {
			System.clearProperty(URL_PROPERTY);
		} else {
			System.setProperty(URL_PROPERTY, previousUrl);
		}
	}

	/** The attribute's value on the account page's reply. */
	private static long attribute(String body, String name) {
		// Matches the page's list item for the name followed by digits and takes the first match;
		// a missing item fails the test, with the page body as its message.
		Matcher matcher = Pattern.compile("<li>" + name + " = (\\d+)</li>").matcher(body);
		assertTrue(matcher.find(), body);
		return Long.parseLong(matcher.group(1));
	}

	/** An account with its default site ("name HQ") added on the account page, the service off; its id and its site's. */
	private static long[] account(String name) throws Exception {
		WebAppHarness.Reply added = WebAppHarness.send("POST", "/AccountDef.do", "administrator", "accountName", name,
				"defaultSiteName", name + " HQ", "DCServiceEnabled", "false", "addButton", "Add");
		assertTrue(added.body.contains("The account was added."), added.body);
		// Index 0 holds the account id and index 1 the id of its default site.
		return new long[] { attribute(added.body, "accountID"), attribute(added.body, "defaultSiteID") };
	}

	/** The service of the account turned on or off on the account page. */
	private static void service(long account, String name, boolean on) throws Exception {
		WebAppHarness.Reply updated = WebAppHarness.send("POST", "/AccountDef.do", "administrator", "accountID", String.valueOf(account),
				"accountName", name, "DCServiceEnabled", String.valueOf(on), "updateButton", "Update");
		assertTrue(updated.body.contains("The account was updated."), updated.body);
	}

	/** The DC customers mapped to the account. */
	private static JSONArray customersOf(long accountId) {
		JSONArray mapped = new JSONArray();
		JSONArray all = dc.getCustomers();
		for (int i = 0; i < all.length(); i++) {
			// Every customer whose accountID text equals the id is collected, so a length other
			// than one exposes either a duplicate or a missing mapping.
			if (String.valueOf(accountId).equals(all.getJSONObject(i).optString("accountID", null))) {
				mapped.put(all.getJSONObject(i));
			}
		}
		return mapped;
	}

	/**
	 * Reads the flag straight from the mapping table; null if the account has no row there.
	 */
	private static Object dcmsp(long accountId) throws Exception {
		return WebAppHarness.value("SELECT DCMSP FROM AccountServicesMapping WHERE ACCOUNTID = ?", accountId);
	}

	@Test
	void turningTheServiceOnAddsTheAccountAsACustomer() throws Exception {
		long[] account = account("DC Co");
		service(account[0], "DC Co", true);

		// Besides the stored flag, the server's customer is checked for name, service type, active
		// state and the default site as an office, and the DCAssociation row must hold the same
		// customer id, the name and service type 1.
		assertEquals(Boolean.TRUE, dcmsp(account[0]));
		JSONArray customers = customersOf(account[0]);
		assertEquals(1, customers.length());
		JSONObject customer = customers.getJSONObject(0);
		assertEquals("DC Co", customer.getString("customerName"));
		assertEquals("EC", customer.getString("serviceType"));
		assertTrue(customer.getBoolean("isActive"));
		assertEquals("DC Co HQ", customer.getJSONObject("remoteOffices").getString(String.valueOf(account[1])));
		assertEquals(customer.getLong("customerID"), TestData.number("SELECT CUSTOMERID FROM DCAssociation WHERE ACCOUNTID = ?", account[0]));
		assertEquals("DC Co", WebAppHarness.value("SELECT CUSTOMER_NAME FROM DCAssociation WHERE ACCOUNTID = ?", account[0]));
		assertEquals(1L, TestData.number("SELECT SERVICE_TYPE FROM DCAssociation WHERE ACCOUNTID = ?", account[0]));
	}

	@Test
	void turningItOffForAMappedAccountDeactivatesTheSameCustomer() throws Exception {
		long account = account("DC Toggle Co")[0];
		service(account, "DC Toggle Co", true);
		// The customer id is kept so that turning the service off can be shown to keep this
		// customer rather than make a new one.
		long customerId = customersOf(account).getJSONObject(0).getLong("customerID");

		service(account, "DC Toggle Co", false);

		assertEquals(Boolean.FALSE, dcmsp(account));
		JSONArray customers = customersOf(account);
		assertEquals(1, customers.length());
		assertEquals(customerId, customers.getJSONObject(0).getLong("customerID"));
		assertFalse(customers.getJSONObject(0).getBoolean("isActive"));
		assertEquals(customerId, TestData.number("SELECT CUSTOMERID FROM DCAssociation WHERE ACCOUNTID = ?", account));
	}

	@Test
	void aCustomerNameTakenOnTheServerLeavesTheAccountUnmapped() throws Exception {
		long account = account("DC Clash Co")[0];
		// A customer with the account's name is made on the server first, with no account tied to
		// it.
		long existing = dc.createCustomer("DC Clash Co");

		service(account, "DC Clash Co", true);

		// The server refuses the second customer of that name; nothing is mapped on either side.
		assertEquals(0, customersOf(account).length());
		assertNull(WebAppHarness.value("SELECT CUSTOMERID FROM DCAssociation WHERE ACCOUNTID = ?", account));
		JSONArray all = dc.getCustomers();
		int named = 0;
		for (int i = 0; i < all.length(); i++) {
			if ("DC Clash Co".equals(all.getJSONObject(i).getString("customerName"))) {
				named++;
				assertEquals(existing, all.getJSONObject(i).getLong("customerID"));
				assertFalse(all.getJSONObject(i).has("accountID"));
			}
		}
		// Exactly one customer with that name exists afterwards, the one made above, still without
		// an account.
		assertEquals(1, named);
	}

	@Test
	void theMailSettingsGoToTheServerInAPostBody() throws Exception {
		// Outgoing mail settings with a login and password are saved for account 0, so the
		// integration page has something to send.
		WebAppHarness.Reply saved = WebAppHarness.send("POST", "/MailServerSettings.do?persistentAccountId=0", "administrator", "saveOutgoing", "save",
				"host", "127.0.0.1", "port", "2525", "protocol", "smtp", "fromAddress", "desk@dcmail.test", "loginName", "dcdesk", "password", "dc-secret");
		assertTrue(saved.body.contains("The mail server settings have been saved."), saved.body);

		WebAppHarness.send("POST", "/DCIntegration.do", "administrator", "mailSettings", "Send");

		// The server's call log must hold a POST to the plugin servlet, and the mail settings it
		// received must include the saved password and user name.
		assertTrue(dc.getCalls().contains("POST /servlets/DCPluginServelet"), dc.getCalls().toString());
		assertEquals("dc-secret", dc.getMailSettings().get("smtpPassword"));
		assertEquals("dcdesk", dc.getMailSettings().get("smtpUserName"));
	}

	@Test
	void withTheServerDownTheSettingIsStillSaved() throws Exception {
		long account = account("DC Offline Co")[0];
		// A socket on port 0 gets a free port and is closed at once, so that port is expected to
		// have no listener while the service is switched on.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		String url = System.getProperty(URL_PROPERTY);
		System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + closedPort);
		try {
			service(account, "DC Offline Co", true);
		} finally {
			System.setProperty(URL_PROPERTY, url);
		}
		// The flag is saved even though the server could not be reached, while no association and
		// no customer exist.
		assertEquals(Boolean.TRUE, dcmsp(account));
		assertNull(WebAppHarness.value("SELECT CUSTOMERID FROM DCAssociation WHERE ACCOUNTID = ?", account));
		assertEquals(0, customersOf(account).length());
	}
}
