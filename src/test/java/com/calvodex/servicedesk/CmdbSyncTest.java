package com.calvodex.servicedesk;

import static com.calvodex.servicedesk.ListViewTest.add;
import static com.calvodex.servicedesk.ListViewTest.first;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** CMDB helpers, the desktop-management sync, and licences and maintenance contracts made through the program. */
class CmdbSyncTest {

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
	}

	@Test
	void licenceAndMaintenanceContractMadeThroughTheProgramShowOnTheirPages() throws Exception {
		long account = add("accounts", "account", "{\"name\": \"I13 Licence Co\"}");
		long desk = add("assets", "asset", "{\"name\": \"I13 Care Desk\", \"account\": {\"id\": " + account + "}}");
		long software = add("software", "software", "{\"name\": \"I13 Suite\"}");
		long product = add("products", "product", "{\"name\": \"I13 Suite Pro\", \"software\": {\"id\": " + software + "}}");

		WebAppHarness.Reply unnamed = WebAppHarness.send("POST", "/MSPSoftwareLicense.do?persistentAccountId=" + account, "administrator",
				"licenseName", " ", "productID", String.valueOf(product), "site", "-1", "saveButton", "Save");
		assertTrue(unnamed.body.contains("The license needs a name"), unnamed.body);
		WebAppHarness.Reply saved = WebAppHarness.send("POST", "/MSPSoftwareLicense.do?persistentAccountId=" + account, "administrator",
				"licenseName", "I13 Suite Licence", "productID", String.valueOf(product), "licenseTypeID", "1",
				"installationsCount", "5", "site", "-1", "saveButton", "Save");
		assertEquals(200, saved.status, saved.body);
		String licence = first("name=\"licenseID\" value=\"(\\d+)\"", saved.body);
		WebAppHarness.Reply page = WebAppHarness.send("GET", "/MSPSoftwareLicense.do?operation=edit&site=-1&licenseID=" + licence, "administrator");
		assertTrue(page.body.contains("organizationName = I13 Licence Co"), page.body);
		assertTrue(page.body.contains("RESOURCENAME=I13 Suite Licence"), page.body);
		assertTrue(page.body.contains("INSTALLATIONSCOUNT=5"), page.body);

		long contract = add("maintenance_contracts", "maintenance_contract", "{\"name\": \"I13 Care\", \"account\": {\"id\": " + account + "}}");
		add("maintenance_contracts/" + contract + "/assets", "contract_asset", "{\"asset\": {\"id\": " + desk + "}}");
		WebAppHarness.Reply resources = WebAppHarness.send("GET", "/MSPContractResources.do?contractID=" + contract, "administrator");
		assertEquals(200, resources.status, resources.body);
		assertTrue(resources.body.contains("I13 Care Desk"), resources.body);
	}
}
