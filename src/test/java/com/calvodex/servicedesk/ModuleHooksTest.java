package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The first commit's hooks into changes, the knowledge base, purchase and the archive, through their
 * pages and API entities, on accounts, sites and users made through the program.
 */
class ModuleHooksTest {

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
	}

	/** A record added through the API by the administrator; its id. */
	private static long add(String path, String entity, String json) throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/api/v3/" + path, "administrator", "input_data", "{\"" + entity + "\": " + json + "}");
		assertEquals(200, reply.status, reply.body);
		return new JSONObject(reply.body).getJSONObject(entity).getLong("id");
	}

	/** A technician made on the technician page with the sites and roles (comma separated); his login name. */
	private static String technician(String name, String roles, long... sites) throws Exception {
		String login = name.toLowerCase().replace(' ', '.');
		String[] form = new String[8 + 2 * sites.length];
		System.arraycopy(new String[] { "userName", name, "loginName", login, "roles", roles, "addButton", "Add" }, 0, form, 0, 8);
		for (int i = 0; i < sites.length; i++) {
			form[8 + 2 * i] = "techSites";
			form[9 + 2 * i] = String.valueOf(sites[i]);
		}
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/TechnicianDef.do", "administrator", form);
		assertTrue(reply.body.contains("The technician has been saved."), reply.body);
		return login;
	}

	private static long id(String query, Object... values) throws Exception {
		return ((Number) WebAppHarness.value(query, values)).longValue();
	}

	@Test
	void siteScopedTechnicianSeesOnlyTheChangesOfTheirSitesAndTheSettingsSaveBothFlags() throws Exception {
		long alphaSite = TestData.site(TestData.account("I15 Change Alpha"), "I15 Change Alpha Site");
		long betaSite = TestData.site(TestData.account("I15 Change Beta"), "I15 Change Beta Site");
		String tom = technician("I15 Tom Tech", "ViewAssociatedSiteData", alphaSite);
		for (String[] change : new String[][] { { "I15 Alpha switch", String.valueOf(alphaSite) }, { "I15 Beta router", String.valueOf(betaSite) } }) {
			String added = WebAppHarness.send("POST", "/Change.do", "administrator", "title", change[0], "siteID", change[1], "addButton", "Add").body;
			assertTrue(added.contains("The change has been added."), added);
		}
		long betaChange = id("SELECT CHANGEID FROM ChangeDetails WHERE TITLE = 'I15 Beta router'");
		String list = WebAppHarness.send("GET", "/Change.do", tom).body;
		assertTrue(list.contains("I15 Alpha switch") && !list.contains("I15 Beta router"), list);
		assertTrue(list.contains("siteList = [[" + alphaSite + ", I15 Change Alpha Site]]"), list);
		assertEquals(403, WebAppHarness.send("GET", "/Change.do?changeID=" + betaChange, tom).status);
		String refused = WebAppHarness.send("POST", "/Change.do", tom, "title", "I15 Tom on Beta", "siteID", String.valueOf(betaSite), "addButton", "Add").body;
		assertTrue(refused.contains("The change needs a title and a site it may take."), refused);
		assertTrue(WebAppHarness.send("GET", "/Change.do?changeID=" + betaChange, "administrator").body.contains("Initiator: <span>administrator</span>"));
		// the change settings: both flags saved on, then both off; technicians may not reach them
		WebAppHarness.send("POST", "/ChangeConfigurations.do", "administrator", "allowMSPCabs", "true", "allowMSPRequestsForChangeAssociation", "true", "saveButton", "Save");
		String on = WebAppHarness.send("GET", "/ChangeConfigurations.do", "administrator").body;
		assertTrue(on.contains("name=\"allowMSPCabs\" value=\"true\" checked") && on.contains("name=\"allowMSPRequestsForChangeAssociation\" value=\"true\" checked"), on);
		assertEquals("true", WebAppHarness.value("SELECT PARAMVALUE FROM ChangeConfigurations WHERE PARAMETER = 'ALLOW_MSP_REQUESTS'"));
		WebAppHarness.send("POST", "/ChangeConfigurations.do", "administrator", "saveButton", "Save");
		assertFalse(WebAppHarness.send("GET", "/ChangeConfigurations.do", "administrator").body.contains("checked"));
		assertEquals(403, WebAppHarness.send("POST", "/ChangeConfigurations.do", tom, "allowMSPCabs", "true", "saveButton", "Save").status);
	}

	@Test
	void approverOutsideThePurchaseOrdersAccountIsRefusedAndOneInsideApproves() throws Exception {
		long alpha = TestData.account("I15 PO Alpha");
		long alphaSite = TestData.site(alpha, "I15 PO Alpha Site");
		long betaSite = TestData.site(TestData.account("I15 PO Beta"), "I15 PO Beta Site");
		String ina = technician("I15 Ina Inside", "ViewAssociatedSiteData", alphaSite);
		String otto = technician("I15 Otto Outside", "ViewAssociatedSiteData", betaSite);
		long po = add("purchase_orders", "purchase_order", "{\"name\": \"I15 Toner order\", \"account\": {\"id\": " + alpha + "}}");
		add("purchase_orders/" + po + "/items", "purchase_order_item", "{\"name\": \"I15 Toner\", \"quantity\": 3, \"price\": 25.5}");
		assertEquals(403, WebAppHarness.send("GET", "/PurchaseOrder.do?purchaseOrderId=" + po, otto).status);
		assertEquals(403, WebAppHarness.send("POST", "/PurchaseOrder.do", otto, "purchaseOrderId", String.valueOf(po), "approveButton", "Approve").status);
		assertEquals(0L, id("SELECT COUNT(*) FROM POApproverDetails WHERE PURCHASEORDERID = ?", po));
		String approved = WebAppHarness.send("POST", "/PurchaseOrder.do", ina, "purchaseOrderId", String.valueOf(po), "approveButton", "Approve").body;
		assertTrue(approved.contains("The purchase order has been approved.") && approved.contains("ITEMNAME=I15 Toner"), approved);
		assertTrue(approved.contains("deliverySites={" + alphaSite + "=I15 PO Alpha Site}"), approved);
		assertEquals(id("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", ina), id("SELECT APPROVER FROM POApproverDetails WHERE PURCHASEORDERID = ?", po));
		// a purchase request's request links are changed only by a technician of its site
		long request = add("requests", "request", "{\"subject\": \"I15 Toner empty\", \"site\": {\"id\": " + alphaSite + "}}");
		long pr = add("purchase_requests", "purchase_request", "{\"title\": \"I15 Toner request\", \"site\": {\"id\": " + alphaSite + "}, \"request\": {\"id\": " + request + "}}");
		assertEquals(403, WebAppHarness.send("POST", "/PurchaseRequest.do", otto, "task", "detachSRsFromPR", "requestId", String.valueOf(pr)).status);
		assertTrue(WebAppHarness.send("POST", "/PurchaseRequest.do", ina, "task", "detachSRsFromPR", "requestId", String.valueOf(pr)).body.contains("removedLinks = 1"));
		assertEquals(0L, id("SELECT COUNT(*) FROM PurchaseRequestToWorkOrder WHERE PURCHASEREQUESTID = ?", pr));
	}

	@Test
	void archivingMovesAClosedRequestIntoTheArchiveWhereItsAccountsManagerSeesItAndAnotherAccountsDoesNot() throws Exception {
		long alpha = TestData.account("I15 Arc Alpha");
		long alphaSite = TestData.site(alpha, "I15 Arc Alpha Site");
		long beta = TestData.account("I15 Arc Beta");
		long al = TestData.requester(alpha, alphaSite, "I15 Arc Al");
		TestData.requester(alpha, alphaSite, "I15 Arc Amy", "isAccountManager", "true");
		TestData.requester(beta, TestData.site(beta, "I15 Arc Beta Site"), "I15 Arc Bea", "isAccountManager", "true");
		long closed = add("requests", "request", "{\"subject\": \"I15 Arc closed\", \"requester\": {\"id\": " + al + "}, \"site\": {\"id\": " + alphaSite + "}}");
		long open = add("requests", "request", "{\"subject\": \"I15 Arc open\", \"requester\": {\"id\": " + al + "}, \"site\": {\"id\": " + alphaSite + "}}");
		assertEquals(200, WebAppHarness.send("PUT", "/api/v3/requests/" + closed, "administrator", "input_data", "{\"request\": {\"status\": {\"name\": \"Closed\"}}}").status);
		assertEquals(403, WebAppHarness.send("POST", "/ArchivedRequests.do", "i15.arc.al", "archiveButton", "Archive").status);
		String archived = WebAppHarness.send("POST", "/ArchivedRequests.do", "administrator", "archiveButton", "Archive").body;
		assertTrue(archived.contains("The requests the archive rule picks have been archived."), archived);
		assertEquals(0L, id("SELECT COUNT(*) FROM WorkOrder WHERE WORKORDERID = ?", closed));
		assertEquals(alpha, id("SELECT ACCOUNTID FROM Arc_WorkOrderAccountMapping WHERE WORKORDERID = ?", closed));
		assertEquals(1L, id("SELECT COUNT(*) FROM WorkOrder WHERE WORKORDERID = ?", open));
		// its requester and his account's manager see it; another account's manager does not
		assertTrue(WebAppHarness.send("GET", "/ArchivedRequests.do", "i15.arc.al").body.contains(closed + "=" + alpha));
		String amy = WebAppHarness.send("GET", "/ArchivedRequests.do?viewName=All_Account", "i15.arc.amy").body;
		assertTrue(amy.contains(closed + "=" + alpha), amy);
		assertTrue(WebAppHarness.send("GET", "/ArchivedRequests.do?id=" + closed, "i15.arc.amy").body.contains("WORKORDERID=" + closed));
		assertFalse(WebAppHarness.send("GET", "/ArchivedRequests.do?viewName=All_Account", "i15.arc.bea").body.contains(closed + "="));
		assertEquals(403, WebAppHarness.send("GET", "/ArchivedRequests.do?id=" + closed, "i15.arc.bea").status);
	}

	@Test
	void requesterBrowsesOnlyTheTopicsOfTheirAccountsApprovedSolutionsAndMovedSolutionsFollowTheirTopic() throws Exception {
		long alpha = TestData.account("I15 KB Alpha");
		long beta = TestData.account("I15 KB Beta");
		TestData.requester(alpha, TestData.site(alpha, "I15 KB Alpha Site"), "I15 Kim Alpha");
		TestData.requester(beta, TestData.site(beta, "I15 KB Beta Site"), "I15 Kai Beta");
		long alphaGroup = add("topic_groups", "topic_group", "{\"name\": \"I15 KB Alpha group\", \"account\": {\"id\": " + alpha + "}}");
		long betaGroup = add("topic_groups", "topic_group", "{\"name\": \"I15 KB Beta group\", \"account\": {\"id\": " + beta + "}}");
		long root = add("topics", "topic", "{\"name\": \"I15 KB Root\"}");
		long printers = add("topics", "topic", "{\"name\": \"I15 KB Printers\", \"parent\": {\"id\": " + root + "}, \"topic_group\": {\"id\": " + alphaGroup + "}}");
		long network = add("topics", "topic", "{\"name\": \"I15 KB Network\", \"parent\": {\"id\": " + root + "}, \"topic_group\": {\"id\": " + betaGroup + "}}");
		add("solutions", "solution", "{\"title\": \"I15 KB Toner\", \"topic\": {\"id\": " + printers + "}, \"status\": {\"name\": \"Approved\"}}");
		add("solutions", "solution", "{\"title\": \"I15 KB Draft\", \"topic\": {\"id\": " + network + "}}");
		// Alpha's requester sees the topic of Alpha's approved solution and its parent; Beta's has no approved solution
		String kim = WebAppHarness.send("GET", "/KBTopics.do", "i15.kim.alpha").body;
		assertTrue(kim.contains("I15 KB Printers") && kim.contains("subTopics = [" + root + "]"), kim);
		assertFalse(kim.contains("I15 KB Network"), kim);
		assertTrue(WebAppHarness.send("GET", "/KBTopics.do?topicID=" + root, "i15.kim.alpha").body.contains("subTopics = [" + printers + "]"));
		assertFalse(WebAppHarness.send("GET", "/KBTopics.do", "i15.kai.beta").body.contains("I15 KB Root"));
		// a requester may not move solutions; moved by the administrator, they take the user groups of their new topic
		assertEquals(403, WebAppHarness.send("POST", "/KBTopics.do", "i15.kim.alpha", "topicID", String.valueOf(printers), "parentID", String.valueOf(network), "moveButton", "Move").status);
		String moved = WebAppHarness.send("POST", "/KBTopics.do", "administrator", "topicID", String.valueOf(printers), "parentID", String.valueOf(network), "moveButton", "Move").body;
		assertTrue(moved.contains("The solutions have been moved."), moved);
		assertFalse(WebAppHarness.send("GET", "/KBTopics.do", "i15.kim.alpha").body.contains("I15 KB Root"));
		String kai = WebAppHarness.send("GET", "/KBTopics.do", "i15.kai.beta").body;
		assertTrue(kai.contains("I15 KB Network") && !kai.contains("I15 KB Printers"), kai);
	}
}
