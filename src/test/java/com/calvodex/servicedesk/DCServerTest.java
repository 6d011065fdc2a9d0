package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.standin.dc.DCServerStandIn;

import java.net.ServerSocket;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Turning the endpoint-management service on or off for an account (AccountUtil.saveServicesStatus,
 * which pushes the account to the desktop-management server as a customer), against the DC server
 * stand-in on loopback.
 */
class DCServerTest {

	private static final String URL_PROPERTY = "sdp.dc.server.url";
	private static DCServerStandIn dc;
	private static String previousUrl;

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		dc = new DCServerStandIn("dc-key-720", 114250401);
		previousUrl = System.getProperty(URL_PROPERTY);
		System.setProperty(URL_PROPERTY, dc.start());
		WebAppHarness.sql("MERGE INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) KEY (CATEGORY, PARAMETER) VALUES ('DCServer', 'APIKEY', 'dc-key-720')");
		account(742, "DC Co");
		account(744, "Toggle Co");
		account(746, "Clash Co");
		account(748, "Offline Co");
	}

	/** An account with its default site (id + 1) and the service switched off. */
	private static void account(long id, String name) throws Exception {
		WebAppHarness.sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (?, ?)", id, name);
		WebAppHarness.sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (?, ?)", id + 1, name + " HQ");
		WebAppHarness.sql("INSERT INTO SiteDefinition (SITEID) VALUES (?)", id + 1);
		WebAppHarness.sql("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME, DEFAULTSITEID) VALUES (?, ?, ?)", id, name, id + 1);
		WebAppHarness.sql("INSERT INTO AccountSiteMapping (ACCOUNTID, SITEID) VALUES (?, ?)", id, id + 1);
		WebAppHarness.sql("INSERT INTO PortalAccounts (ID, ACCOUNTID, STATUSID, HELPDESKID) VALUES (?, ?, 1, 1)", id, id);
		WebAppHarness.sql("INSERT INTO AccountServicesMapping (ACCOUNTID, DCMSP) VALUES (?, FALSE)", id);
	}

	@AfterAll
	static void stop() {
		if (dc != null) {
			dc.stop();
		}
		if (previousUrl == null) {
			System.clearProperty(URL_PROPERTY);
		} else {
			System.setProperty(URL_PROPERTY, previousUrl);
		}
	}

	@BeforeEach
	void signIn() {
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		HashMap details = new HashMap();
		details.put("1", "0");
		MSPThreadLocal.set(details);
	}

	@AfterEach
	void clearThread() {
		MDHThreadLocal.clear();
		MSPThreadLocal.set(null);
	}

	/** The DC customers mapped to the account. */
	private static JSONArray customersOf(long accountId) {
		JSONArray mapped = new JSONArray();
		JSONArray all = dc.getCustomers();
		for (int i = 0; i < all.length(); i++) {
			if (String.valueOf(accountId).equals(all.getJSONObject(i).optString("accountID", null))) {
				mapped.put(all.getJSONObject(i));
			}
		}
		return mapped;
	}

	private static Object dcmsp(long accountId) throws Exception {
		return WebAppHarness.value("SELECT DCMSP FROM AccountServicesMapping WHERE ACCOUNTID = ?", accountId);
	}

	@Test
	void turningTheServiceOnAddsTheAccountAsACustomer() throws Exception {
		AccountUtil.getInstance().saveServicesStatus(742L, true);

		assertEquals(Boolean.TRUE, dcmsp(742));
		JSONArray customers = customersOf(742);
		assertEquals(1, customers.length());
		JSONObject customer = customers.getJSONObject(0);
		assertEquals("DC Co", customer.getString("customerName"));
		assertEquals("EC", customer.getString("serviceType"));
		assertTrue(customer.getBoolean("isActive"));
		assertEquals("DC Co HQ", customer.getJSONObject("remoteOffices").getString("743"));
		assertEquals(customer.getLong("customerID"), ((Number) WebAppHarness.value("SELECT CUSTOMERID FROM DCAssociation WHERE ACCOUNTID = 742")).longValue());
		assertEquals("DC Co", WebAppHarness.value("SELECT CUSTOMER_NAME FROM DCAssociation WHERE ACCOUNTID = 742"));
		assertEquals(1L, ((Number) WebAppHarness.value("SELECT SERVICE_TYPE FROM DCAssociation WHERE ACCOUNTID = 742")).longValue());
	}

	@Test
	void turningItOffForAMappedAccountDeactivatesTheSameCustomer() throws Exception {
		AccountUtil.getInstance().saveServicesStatus(744L, true);
		long customerId = customersOf(744).getJSONObject(0).getLong("customerID");

		AccountUtil.getInstance().saveServicesStatus(744L, false);

		assertEquals(Boolean.FALSE, dcmsp(744));
		JSONArray customers = customersOf(744);
		assertEquals(1, customers.length());
		assertEquals(customerId, customers.getJSONObject(0).getLong("customerID"));
		assertFalse(customers.getJSONObject(0).getBoolean("isActive"));
		assertEquals(customerId, ((Number) WebAppHarness.value("SELECT CUSTOMERID FROM DCAssociation WHERE ACCOUNTID = 744")).longValue());
	}

	@Test
	void aCustomerNameTakenOnTheServerLeavesTheAccountUnmapped() throws Exception {
		long existing = dc.createCustomer("Clash Co");

		AccountUtil.getInstance().saveServicesStatus(746L, true);

		// The server refuses the second customer of that name; nothing is mapped on either side.
		assertEquals(0, customersOf(746).length());
		assertNull(WebAppHarness.value("SELECT CUSTOMERID FROM DCAssociation WHERE ACCOUNTID = 746"));
		JSONArray all = dc.getCustomers();
		int named = 0;
		for (int i = 0; i < all.length(); i++) {
			if ("Clash Co".equals(all.getJSONObject(i).getString("customerName"))) {
				named++;
				assertEquals(existing, all.getJSONObject(i).getLong("customerID"));
				assertFalse(all.getJSONObject(i).has("accountID"));
			}
		}
		assertEquals(1, named);
	}

	@Test
	void withTheServerDownTheSettingIsStillSaved() throws Exception {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		String url = System.getProperty(URL_PROPERTY);
		System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + closedPort);
		try {
			AccountUtil.getInstance().saveServicesStatus(748L, true);
		} finally {
			System.setProperty(URL_PROPERTY, url);
		}
		assertEquals(Boolean.TRUE, dcmsp(748));
		assertNull(WebAppHarness.value("SELECT CUSTOMERID FROM DCAssociation WHERE ACCOUNTID = 748"));
		assertEquals(0, customersOf(748).length());
	}
}
