/*
 * Exercises the top-up plan page through the running application as the administrator, checking
 * results in the TopUpPlan and TopUpPlanToServicePlan tables. The add helper posts a plan priced
 * at 50 and reads its id back by name, so each test uses plan names of its own. The tests cover
 * saving and editing, the unique-name rule, refusal of changes sent by GET, which top-ups a
 * service plan accepts by their units, and deletion.
 */
package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Top-up plans through /TopUpPlan.do (add, edit, update, delete, the service plans they go with). */
class TopUpPlanTest {

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
	}

	/**
	 * The reply is not checked here; the returned id is null when no plan of that name was saved,
	 * and later assertions expose that. Units are passed as strings so "0" can be sent for a kind
	 * of unit the top-up lacks.
	 */
	private static Object add(String name, String reqUnits, String hrUnits) throws Exception {
		WebAppHarness.send("POST", "/TopUpPlan.do", "administrator", "mode", "addNew", "addButton", "Add", "topUpName", name,
				"description", "extra", "topUpPrice", "50", "reqUnits", reqUnits, "hrUnits", hrUnits);
		return WebAppHarness.value("SELECT TOPUPPLANID FROM TopUpPlan WHERE TOPUPPLANNAME = ?", name);
	}

	@Test
	void addEditAndUpdateAPlan() throws Exception {
		Object id = add("TopUp Basic", "5", "10");
		// PRICE comes back as a Double, so the posted "50" is compared as 50.0.
		assertEquals(50.0, WebAppHarness.value("SELECT PRICE FROM TopUpPlan WHERE TOPUPPLANID = ?", id));
		// The edit form must show the stored name before the update is sent.
		WebAppHarness.Reply edit = WebAppHarness.send("GET", "/TopUpPlan.do?mode=edit&topUpPlanId=" + id, "administrator");
		assertTrue(edit.body.contains("value=\"TopUp Basic\""), edit.body);
		WebAppHarness.Reply update = WebAppHarness.send("POST", "/TopUpPlan.do", "administrator", "mode", "update", "updateButton", "Update",
				"topUpPlanId", id.toString(), "topUpName", "TopUp Basic+", "topUpPrice", "60", "reqUnits", "6", "hrUnits", "12");
		assertTrue(update.body.contains("The top-up plan was saved."), update.body);
		assertEquals(60.0, WebAppHarness.value("SELECT PRICE FROM TopUpPlan WHERE TOPUPPLANID = ?", id));
		assertEquals("TopUp Basic+", WebAppHarness.value("SELECT TOPUPPLANNAME FROM TopUpPlan WHERE TOPUPPLANID = ?", id));
		// HOURUNITS comes back as a Long, so the expected value is 12L to match its type.
		assertEquals(12L, WebAppHarness.value("SELECT HOURUNITS FROM TopUpPlan WHERE TOPUPPLANID = ?", id));
	}

	@Test
	void duplicateNameAndGetAreRefused() throws Exception {
		add("TopUp Twice", "1", "1");
		// The second add of the same name is refused, leaving one row with that name.
		WebAppHarness.Reply again = WebAppHarness.send("POST", "/TopUpPlan.do", "administrator", "mode", "addNew", "addButton", "Add",
				"topUpName", "TopUp Twice", "reqUnits", "1", "hrUnits", "1");
		assertTrue(again.body.contains("A top-up plan with this name already exists."), again.body);
		assertEquals(1L, WebAppHarness.value("SELECT COUNT(*) FROM TopUpPlan WHERE TOPUPPLANNAME = 'TopUp Twice'"));
		// The same add sent as a GET is answered 403 and leaves no row, which value reports as
		// null.
		assertEquals(403, WebAppHarness.send("GET", "/TopUpPlan.do?mode=addNew&addButton=Add&topUpName=TopUp+Get", "administrator").status);
		assertNull(WebAppHarness.value("SELECT TOPUPPLANID FROM TopUpPlan WHERE TOPUPPLANNAME = 'TopUp Get'"));
	}

	@Test
	void rechargeablePlanTakesOnlyTopUpsWithItsUnitsAndLosesThemWhenUnitsGoToZero() throws Exception {
		Object hours = add("TopUp Hours", "0", "10");
		Object requests = add("TopUp Requests", "5", "0");
		// A per-hour plan with 10 monthly units is offered both top-ups as repeated
		// topupplanselect fields; only the one with hour units is mapped, so the page warns and
		// one link row exists.
		WebAppHarness.Reply plan = WebAppHarness.send("POST", "/ServicePlan.do", "administrator", "addButton", "Add", "name", "Plan Prepaid hours",
				"planType", "Charge Per Hour", "billingMode", "2", "timePeriod", "Monthly", "fixedMonthlyUnits", "10",
				"topupplanselect", hours.toString(), "topupplanselect", requests.toString());
		assertTrue(plan.body.contains("The top-up plans could not be mapped to the service plan."), plan.body);
		Object planId = WebAppHarness.value("SELECT SERVICEPLANID FROM ServicePlan WHERE SERVICEPLANNAME = 'Plan Prepaid hours'");
		assertEquals(1L, WebAppHarness.value("SELECT COUNT(*) FROM TopUpPlanToServicePlan WHERE SERVICEPLANID = ?", planId));
		// The association pop-up for the hours top-up lists this plan's id as associated and shows
		// ZERO_REQ_PLAN = true.
		WebAppHarness.Reply popUp = WebAppHarness.send("GET", "/TopUpPlan.do?mode=popUpPage&toPage=associateServicePlans&topUpPlanId=" + hours, "administrator");
		assertTrue(popUp.body.contains("ASSOCIATED_SERVICE_PLANS_KEYS = [" + planId + "]"), popUp.body);
		assertTrue(popUp.body.contains("ZERO_REQ_PLAN = true"), popUp.body);

		// Changing the hours top-up to request units only removes its link to the per-hour plan,
		// leaving no link rows for that plan.
		WebAppHarness.send("POST", "/TopUpPlan.do", "administrator", "mode", "update", "updateButton", "Update", "topUpPlanId", hours.toString(),
				"topUpName", "TopUp Hours", "reqUnits", "5", "hrUnits", "0");
		assertEquals(0L, WebAppHarness.value("SELECT COUNT(*) FROM TopUpPlanToServicePlan WHERE SERVICEPLANID = ?", planId));
	}

	@Test
	void deleteRemovesThePlan() throws Exception {
		Object id = add("TopUp Gone", "1", "1");
		// Delete by GET is refused with 403; the POST that follows removes the row outright, so
		// the id lookup then gives null.
		assertEquals(403, WebAppHarness.send("GET", "/TopUpPlan.do?mode=delete&checkbox=" + id, "administrator").status);
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/TopUpPlan.do", "administrator", "mode", "delete", "checkbox", id.toString());
		assertTrue(reply.body.contains("The top-up plan was deleted."), reply.body);
		assertNull(WebAppHarness.value("SELECT TOPUPPLANID FROM TopUpPlan WHERE TOPUPPLANID = ?", id));
	}
}
