/*
 * Checks that account and site scoping reaches changes, change settings, purchase orders and
 * requests, archived requests and knowledge-base topics. Each test makes its own accounts, sites
 * and users under distinct names. It then acts as a user who should see the data and one who
 * should not, expecting 403 or a missing entry for the second. WebAppHarness.value reads the
 * database directly to prove what was or was not written. API records come from add, technicians
 * from the technician page through technician, and other fixtures from TestData. Requests then
 * address users by login names such as "hooks.arc.al".
 */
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
		// No shared fixtures are made here, so each test builds everything it needs.
		WebAppHarness.start();
	}

	/** A record added through the API by the administrator; its id. */
	private static long add(String path, String entity, String json) throws Exception {
		// The API payload is wrapped under the singular entity key and sent as input_data.
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/api/v3/" + path, "administrator", "input_data", "{\"" + entity + "\": " + json + "}");
		assertEquals(200, reply.status, reply.body);
		return new JSONObject(reply.body).getJSONObject(entity).getLong("id");
	}

	/** A technician made on the technician page with the sites and roles (comma separated); his login name. */
	private static String technician(String name, String roles, long... sites) throws Exception {
		// Only spaces become dots after lowercasing, so "Hooks Tom Tech" logs in as
		// "hooks.tom.tech".
		String login = name.toLowerCase().replace(' ', '.');
		// Eight fixed slots hold the four name/value pairs of the form, and each site adds two
		// more.
		String[] form = new String[8 + 2 * sites.length];
		System.arraycopy(new String[] { "userName", name, "loginName", login, "roles", roles, "addButton", "Add" }, 0, form, 0, 8);
		// Each site adds a repeated techSites field. Sites 5 and 7, for example, send techSites=5
		// and techSites=7.
		for (int i = 0; i < sites.length; i++) {
			form[8 + 2 * i] = "techSites";
			form[9 + 2 * i] = String.valueOf(sites[i]);
		}
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/TechnicianDef.do", "administrator", form);
		assertTrue(reply.body.contains("The technician has been saved."), reply.body);
		return login;
	}

	/**
	 * Takes the first value of the query. It goes through Number so both Integer and Long column
	 * types become long; a null result throws NullPointerException.
	 */
	private static long id(String query, Object... values) throws Exception {
		return ((Number) WebAppHarness.value(query, values)).longValue();
	}

	@Test
	void siteScopedTechnicianSeesOnlyTheChangesOfTheirSitesAndTheSettingsSaveBothFlags() throws Exception {
		long alphaSite = TestData.site(TestData.account("Hooks Change Alpha"), "Hooks Change Alpha Site");
		long betaSite = TestData.site(TestData.account("Hooks Change Beta"), "Hooks Change Beta Site");
		// Tom's only site is alphaSite.
		String tom = technician("Hooks Tom Tech", "ViewAssociatedSiteData", alphaSite);
		// The administrator adds one change on each site, with the site passed as siteID.
		for (String[] change : new String[][] { { "Hooks Alpha switch", String.valueOf(alphaSite) }, { "Hooks Beta router", String.valueOf(betaSite) } }) {
			String added = WebAppHarness.send("POST", "/Change.do", "administrator", "title", change[0], "siteID", change[1], "addButton", "Add").body;
			assertTrue(added.contains("The change has been added."), added);
		}
		// The change id comes from the database because the add page's reply is not parsed.
		long betaChange = id("SELECT CHANGEID FROM ChangeDetails WHERE TITLE = 'Hooks Beta router'");
		String list = WebAppHarness.send("GET", "/Change.do", tom).body;
		assertTrue(list.contains("Hooks Alpha switch") && !list.contains("Hooks Beta router"), list);
		// The site choices offered to Tom contain only alphaSite, as the page prints them into
		// siteList.
		assertTrue(list.contains("siteList = [[" + alphaSite + ", Hooks Change Alpha Site]]"), list);
		// Opening the beta change by id is refused outright, not just left out of the list.
		assertEquals(403, WebAppHarness.send("GET", "/Change.do?changeID=" + betaChange, tom).status);
		// An add on a site Tom may not use gets the form's validation message rather than a 403.
		String refused = WebAppHarness.send("POST", "/Change.do", tom, "title", "Hooks Tom on Beta", "siteID", String.valueOf(betaSite), "addButton", "Add").body;
		assertTrue(refused.contains("The change needs a title and a site it may take."), refused);
		// The administrator can still open the beta change, and its initiator is unchanged.
		assertTrue(WebAppHarness.send("GET", "/Change.do?changeID=" + betaChange, "administrator").body.contains("Initiator: <span>administrator</span>"));
		// the change settings: both flags saved on, then both off; technicians may not reach them
		WebAppHarness.send("POST", "/ChangeConfigurations.do", "administrator", "allowMSPCabs", "true", "allowMSPRequestsForChangeAssociation", "true", "saveButton", "Save");
		// After saving both on, both checkboxes must render as checked. ALLOW_MSP_REQUESTS is also
		// confirmed as "true" in the ChangeConfigurations table.
		String on = WebAppHarness.send("GET", "/ChangeConfigurations.do", "administrator").body;
		assertTrue(on.contains("name=\"allowMSPCabs\" value=\"true\" checked") && on.contains("name=\"allowMSPRequestsForChangeAssociation\" value=\"true\" checked"), on);
		assertEquals("true", WebAppHarness.value("SELECT PARAMVALUE FROM ChangeConfigurations WHERE PARAMETER = 'ALLOW_MSP_REQUESTS'"));
		// A save that sends neither field turns both off, so nothing on the page is checked
		// afterwards.
		WebAppHarness.send("POST", "/ChangeConfigurations.do", "administrator", "saveButton", "Save");
		assertFalse(WebAppHarness.send("GET", "/ChangeConfigurations.do", "administrator").body.contains("checked"));
		assertEquals(403, WebAppHarness.send("POST", "/ChangeConfigurations.do", tom, "allowMSPCabs", "true", "saveButton", "Save").status);
	}

	@Test
	void approverOutsideThePurchaseOrdersAccountIsRefusedAndOneInsideApproves() throws Exception {
		// The order belongs to alpha. Ina's site is in that account and Otto's is not.
		long alpha = TestData.account("Hooks PO Alpha");
		long alphaSite = TestData.site(alpha, "Hooks PO Alpha Site");
		long betaSite = TestData.site(TestData.account("Hooks PO Beta"), "Hooks PO Beta Site");
		String ina = technician("Hooks Ina Inside", "ViewAssociatedSiteData", alphaSite);
		String otto = technician("Hooks Otto Outside", "ViewAssociatedSiteData", betaSite);
		long po = add("purchase_orders", "purchase_order", "{\"name\": \"Hooks Toner order\", \"account\": {\"id\": " + alpha + "}}");
		// Items are added under the order's own path, purchase_orders/<id>/items.
		add("purchase_orders/" + po + "/items", "purchase_order_item", "{\"name\": \"Hooks Toner\", \"quantity\": 3, \"price\": 25.5}");
		assertEquals(403, WebAppHarness.send("GET", "/PurchaseOrder.do?purchaseOrderId=" + po, otto).status);
		// Otto's approval is refused, and the count that follows shows no approver row was
		// written.
		assertEquals(403, WebAppHarness.send("POST", "/PurchaseOrder.do", otto, "purchaseOrderId", String.valueOf(po), "approveButton", "Approve").status);
		assertEquals(0L, id("SELECT COUNT(*) FROM POApproverDetails WHERE PURCHASEORDERID = ?", po));
		String approved = WebAppHarness.send("POST", "/PurchaseOrder.do", ina, "purchaseOrderId", String.valueOf(po), "approveButton", "Approve").body;
		// The approval page lists the item fields and the delivery sites of the order's account.
		assertTrue(approved.contains("The purchase order has been approved.") && approved.contains("ITEMNAME=Hooks Toner"), approved);
		assertTrue(approved.contains("deliverySites={" + alphaSite + "=Hooks PO Alpha Site}"), approved);
		// The stored approver is Ina's user id, looked up through her login name.
		assertEquals(id("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", ina), id("SELECT APPROVER FROM POApproverDetails WHERE PURCHASEORDERID = ?", po));
		// a purchase request's request links are changed only by a technician of its site
		long request = add("requests", "request", "{\"subject\": \"Hooks Toner empty\", \"site\": {\"id\": " + alphaSite + "}}");
		long pr = add("purchase_requests", "purchase_request", "{\"title\": \"Hooks Toner request\", \"site\": {\"id\": " + alphaSite + "}, \"request\": {\"id\": " + request + "}}");
		// The purchase request id travels in the requestId field. Otto is refused, while Ina's
		// detach removes the single link, leaving none in the table.
		assertEquals(403, WebAppHarness.send("POST", "/PurchaseRequest.do", otto, "task", "detachSRsFromPR", "requestId", String.valueOf(pr)).status);
		assertTrue(WebAppHarness.send("POST", "/PurchaseRequest.do", ina, "task", "detachSRsFromPR", "requestId", String.valueOf(pr)).body.contains("removedLinks = 1"));
		assertEquals(0L, id("SELECT COUNT(*) FROM PurchaseRequestToWorkOrder WHERE PURCHASEREQUESTID = ?", pr));
	}

	@Test
	void archivingMovesAClosedRequestIntoTheArchiveWhereItsAccountsManagerSeesItAndAnotherAccountsDoesNot() throws Exception {
		// Alpha has requester Al and account manager Amy; beta has only manager Bea.
		long alpha = TestData.account("Hooks Arc Alpha");
		long alphaSite = TestData.site(alpha, "Hooks Arc Alpha Site");
		long beta = TestData.account("Hooks Arc Beta");
		long al = TestData.requester(alpha, alphaSite, "Hooks Arc Al");
		TestData.requester(alpha, alphaSite, "Hooks Arc Amy", "isAccountManager", "true");
		TestData.requester(beta, TestData.site(beta, "Hooks Arc Beta Site"), "Hooks Arc Bea", "isAccountManager", "true");
		long closed = add("requests", "request", "{\"subject\": \"Hooks Arc closed\", \"requester\": {\"id\": " + al + "}, \"site\": {\"id\": " + alphaSite + "}}");
		long open = add("requests", "request", "{\"subject\": \"Hooks Arc open\", \"requester\": {\"id\": " + al + "}, \"site\": {\"id\": " + alphaSite + "}}");
		// Only this request is closed, so only it should be picked for archiving.
		assertEquals(200, WebAppHarness.send("PUT", "/api/v3/requests/" + closed, "administrator", "input_data", "{\"request\": {\"status\": {\"name\": \"Closed\"}}}").status);
		// A requester may not run archiving.
		assertEquals(403, WebAppHarness.send("POST", "/ArchivedRequests.do", "hooks.arc.al", "archiveButton", "Archive").status);
		String archived = WebAppHarness.send("POST", "/ArchivedRequests.do", "administrator", "archiveButton", "Archive").body;
		assertTrue(archived.contains("The requests the archive rule picks have been archived."), archived);
		// The archived request leaves WorkOrder and its account is kept in
		// Arc_WorkOrderAccountMapping, while the open request stays in WorkOrder.
		assertEquals(0L, id("SELECT COUNT(*) FROM WorkOrder WHERE WORKORDERID = ?", closed));
		assertEquals(alpha, id("SELECT ACCOUNTID FROM Arc_WorkOrderAccountMapping WHERE WORKORDERID = ?", closed));
		assertEquals(1L, id("SELECT COUNT(*) FROM WorkOrder WHERE WORKORDERID = ?", open));
		// its requester and his account's manager see it; another account's manager does not
		assertTrue(WebAppHarness.send("GET", "/ArchivedRequests.do", "hooks.arc.al").body.contains(closed + "=" + alpha));
		String amy = WebAppHarness.send("GET", "/ArchivedRequests.do?viewName=All_Account", "hooks.arc.amy").body;
		assertTrue(amy.contains(closed + "=" + alpha), amy);
		assertTrue(WebAppHarness.send("GET", "/ArchivedRequests.do?id=" + closed, "hooks.arc.amy").body.contains("WORKORDERID=" + closed));
		// Bea's account view does not list the entry, and opening it by id is refused.
		assertFalse(WebAppHarness.send("GET", "/ArchivedRequests.do?viewName=All_Account", "hooks.arc.bea").body.contains(closed + "="));
		assertEquals(403, WebAppHarness.send("GET", "/ArchivedRequests.do?id=" + closed, "hooks.arc.bea").status);
	}

	@Test
	void requesterBrowsesOnlyTheTopicsOfTheirAccountsApprovedSolutionsAndMovedSolutionsFollowTheirTopic() throws Exception {
		// Each topic group is tied to one account. Printers is in alpha's group and Network in
		// beta's, and both sit under Root, which has no group.
		long alpha = TestData.account("Hooks KB Alpha");
		long beta = TestData.account("Hooks KB Beta");
		TestData.requester(alpha, TestData.site(alpha, "Hooks KB Alpha Site"), "Hooks Kim Alpha");
		TestData.requester(beta, TestData.site(beta, "Hooks KB Beta Site"), "Hooks Kai Beta");
		long alphaGroup = add("topic_groups", "topic_group", "{\"name\": \"Hooks KB Alpha group\", \"account\": {\"id\": " + alpha + "}}");
		long betaGroup = add("topic_groups", "topic_group", "{\"name\": \"Hooks KB Beta group\", \"account\": {\"id\": " + beta + "}}");
		long root = add("topics", "topic", "{\"name\": \"Hooks KB Root\"}");
		long printers = add("topics", "topic", "{\"name\": \"Hooks KB Printers\", \"parent\": {\"id\": " + root + "}, \"topic_group\": {\"id\": " + alphaGroup + "}}");
		long network = add("topics", "topic", "{\"name\": \"Hooks KB Network\", \"parent\": {\"id\": " + root + "}, \"topic_group\": {\"id\": " + betaGroup + "}}");
		// Only the Printers solution is Approved; the Network solution is given no status.
		add("solutions", "solution", "{\"title\": \"Hooks KB Toner\", \"topic\": {\"id\": " + printers + "}, \"status\": {\"name\": \"Approved\"}}");
		add("solutions", "solution", "{\"title\": \"Hooks KB Draft\", \"topic\": {\"id\": " + network + "}}");
		// Alpha's requester sees the topic of Alpha's approved solution and its parent; Beta's has no approved solution
		String kim = WebAppHarness.send("GET", "/KBTopics.do", "hooks.kim.alpha").body;
		// At the top level Kim sees Root as the sub-topic leading to Printers, and opening Root
		// shows Printers alone.
		assertTrue(kim.contains("Hooks KB Printers") && kim.contains("subTopics = [" + root + "]"), kim);
		assertFalse(kim.contains("Hooks KB Network"), kim);
		assertTrue(WebAppHarness.send("GET", "/KBTopics.do?topicID=" + root, "hooks.kim.alpha").body.contains("subTopics = [" + printers + "]"));
		// Beta's only solution is not approved, so Kai sees no topics at all.
		assertFalse(WebAppHarness.send("GET", "/KBTopics.do", "hooks.kai.beta").body.contains("Hooks KB Root"));
		// a requester may not move solutions; moved by the administrator, they take the user groups of their new topic
		assertEquals(403, WebAppHarness.send("POST", "/KBTopics.do", "hooks.kim.alpha", "topicID", String.valueOf(printers), "parentID", String.valueOf(network), "moveButton", "Move").status);
		// Moves Printers under Network by passing Network's id as parentID.
		String moved = WebAppHarness.send("POST", "/KBTopics.do", "administrator", "topicID", String.valueOf(printers), "parentID", String.valueOf(network), "moveButton", "Move").body;
		assertTrue(moved.contains("The solutions have been moved."), moved);
		// After the move, the approved solution sits under beta's group. Kim loses Root, and Kai
		// now sees Network but still not Printers.
		assertFalse(WebAppHarness.send("GET", "/KBTopics.do", "hooks.kim.alpha").body.contains("Hooks KB Root"));
		String kai = WebAppHarness.send("GET", "/KBTopics.do", "hooks.kai.beta").body;
		assertTrue(kai.contains("Hooks KB Network") && !kai.contains("Hooks KB Printers"), kai);
	}
}
