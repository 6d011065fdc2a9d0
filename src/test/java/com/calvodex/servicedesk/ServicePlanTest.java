/*
 * Covers service plans on /ServicePlan.do, from adding and editing through copying, showing
 * details and deleting. The start method makes one bill rule, a plan tied to a contract and a
 * spare plan; the delete test depends on that difference. The add helper posts a full add form and
 * lets a caller append pairs, and planId finds a plan by name. Checks read the plan, its bill rule
 * cost rows, its history and the system log.
 */
package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Service plans through /ServicePlan.do: add, edit, update, copy, details and delete. */
class ServicePlanTest {

	/**
	 * Shared by the tests: rule is mapped onto plans, inUse is bound to a contract, and spare has
	 * no contract.
	 */
	private static long rule;
	private static long inUse;
	private static long spare;

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		rule = TestData.billRule("Plan Rule");
		inUse = TestData.plan("Plan In use", "Charge Per Hour");
		spare = TestData.plan("Plan Spare", "Charge Per Hour");
		TestData.contract("Plan Contract", TestData.account("Plan Inc"), inUse);
	}

	private static WebAppHarness.Reply add(String name, String planType, String billingMode, String... more) throws Exception {
		// Sixteen entries form eight name/value pairs. 10 units, 100 monthly charge and 25 cost
		// are the values the add test reads back.
		String[] base = { "addButton", "Add", "name", name, "planType", planType, "billingMode", billingMode,
				"timePeriod", "Monthly", "fixedMonthlyUnits", "10", "fixedMonthlyCharges", "100", "fixedCost", "25" };
		String[] form = new String[base.length + more.length];
		System.arraycopy(base, 0, form, 0, base.length);
		// more is appended after the base, so its pairs come last in the form. For example, two
		// more entries give an 18-entry form. more must also hold name/value pairs, or the pairing
		// breaks.
		System.arraycopy(more, 0, form, base.length, more.length);
		return WebAppHarness.send("POST", "/ServicePlan.do", "administrator", form);
	}

	private static Object planId(String name) throws Exception {
		// Returns null when no plan has the name, which the refusal test relies on.
		return WebAppHarness.value("SELECT SERVICEPLANID FROM ServicePlan WHERE SERVICEPLANNAME = ?", name);
	}

	@Test
	void addPlanStoresItsDefaultAndRuleCostsAndHistory() throws Exception {
		WebAppHarness.Reply reply = add("Plan Hourly", "Charge Per Hour", "1", "billRule", String.valueOf(rule), "operationalHourCostBR", "40");
		assertEquals(200, reply.status);
		assertTrue(reply.body.contains("The service plan was saved."), reply.body);
		Object id = planId("Plan Hourly");
		assertEquals(100.0, WebAppHarness.value("SELECT FIXEDMONTHLYCHARGES FROM ServicePlan WHERE SERVICEPLANID = ?", id));
		// fixedCost is stored as the plan's default cost row, the one with no bill rule.
		assertEquals(25.0, WebAppHarness.value("SELECT FIXEDCOSTPERHOUR FROM ServicePlanToBillRule WHERE SERVICEPLANID = ? AND BILLRULEID IS NULL", id));
		// operationalHourCostBR is stored against the chosen rule with ORDERID 1.
		assertEquals(40.0, WebAppHarness.value("SELECT FIXEDCOSTPERHOUR FROM ServicePlanToBillRule WHERE SERVICEPLANID = ? AND BILLRULEID = ? AND ORDERID = 1", id, rule));
		assertEquals("CREATE", WebAppHarness.value("SELECT OPERATION FROM ServicePlanHistory WHERE SERVICEPLANID = ?", id));
	}

	@Test
	void fixedChargeAndRechargeablePlansSetTheirOwnLimits() throws Exception {
		add("Plan Fixed", "Fixed Charge", "1", "blockRequests", "true");
		Object fixed = planId("Plan Fixed");
		// A Fixed Charge plan stores Long.MAX_VALUE units instead of the 10 posted, and stores no
		// request blocking though true was posted.
		assertEquals(Long.MAX_VALUE, WebAppHarness.value("SELECT FIXEDMONTHLYUNITS FROM ServicePlan WHERE SERVICEPLANID = ?", fixed));
		assertEquals(Boolean.FALSE, WebAppHarness.value("SELECT BLOCKREQUEST FROM ServicePlan WHERE SERVICEPLANID = ?", fixed));
		// With billingMode 2 the plan blocks requests without being asked and drops the posted
		// differential pricing.
		add("Plan Prepaid", "Charge Per Hour", "2", "diffrentialPricing", "true");
		Object prepaid = planId("Plan Prepaid");
		assertEquals(Boolean.TRUE, WebAppHarness.value("SELECT BLOCKREQUEST FROM ServicePlan WHERE SERVICEPLANID = ?", prepaid));
		assertEquals(Boolean.FALSE, WebAppHarness.value("SELECT DIFFERENTIALPRICING FROM ServicePlan WHERE SERVICEPLANID = ?", prepaid));
	}

	@Test
	void duplicateNameAndGetAreRefused() throws Exception {
		add("Plan Twice", "Charge Per Hour", "1");
		WebAppHarness.Reply again = add("Plan Twice", "Charge Per Hour", "1");
		assertTrue(again.body.contains("A service plan with this name already exists."), again.body);
		// The second add is refused by name and leaves a single row.
		assertEquals(1L, WebAppHarness.value("SELECT COUNT(*) FROM ServicePlan WHERE SERVICEPLANNAME = 'Plan Twice'"));
		// An add sent as GET is refused, and no plan is stored.
		assertEquals(403, WebAppHarness.send("GET", "/ServicePlan.do?addButton=Add&planType=Fixed+Charge&name=Plan+By+get", "administrator").status);
		assertNull(planId("Plan By get"));
	}

	@Test
	void editLoadsThePlanAndUpdateKeepsItsTypeAndDropsUnlistedRules() throws Exception {
		add("Plan Edit", "Charge Per Hour", "1", "billRule", String.valueOf(rule), "operationalHourCostBR", "40");
		Object id = planId("Plan Edit");
		WebAppHarness.Reply edit = WebAppHarness.send("GET", "/ServicePlan.do?mode=edit&servicePlanId=" + id, "administrator");
		assertTrue(edit.body.contains("value=\"Plan Edit\""), edit.body);
		WebAppHarness.Reply copy = WebAppHarness.send("GET", "/ServicePlan.do?mode=copy&servicePlanId=" + id, "administrator");
		// Copy fills the form but leaves the name blank for a new one.
		assertTrue(copy.body.contains("name=\"name\" value=\"\""), copy.body);

		// The update lists no billRule and asks for Fixed Charge. The stored type stays Charge Per
		// Hour, and the rule mapping is kept but made inactive.
		WebAppHarness.Reply update = WebAppHarness.send("POST", "/ServicePlan.do", "administrator", "updateButton", "Update",
				"itemID", id.toString(), "name", "Plan Edited", "planType", "Fixed Charge", "fixedMonthlyUnits", "20",
				"fixedMonthlyCharges", "150", "fixedCost", "30", "rollOverUnits", "true");
		assertTrue(update.body.contains("The service plan was updated."), update.body);
		assertEquals("Plan Edited", WebAppHarness.value("SELECT SERVICEPLANNAME FROM ServicePlan WHERE SERVICEPLANID = ?", id));
		assertEquals("Charge Per Hour", WebAppHarness.value("SELECT PLANTYPE FROM ServicePlan WHERE SERVICEPLANID = ?", id));
		assertEquals(20L, WebAppHarness.value("SELECT FIXEDMONTHLYUNITS FROM ServicePlan WHERE SERVICEPLANID = ?", id));
		assertEquals(30.0, WebAppHarness.value("SELECT FIXEDCOSTPERHOUR FROM ServicePlanToBillRule WHERE SERVICEPLANID = ? AND BILLRULEID IS NULL", id));
		assertEquals(Boolean.FALSE, WebAppHarness.value("SELECT ISACTIVEMAPPING FROM ServicePlanToBillRule WHERE SERVICEPLANID = ? AND BILLRULEID = ?", id, rule));
		assertEquals("UPDATE", WebAppHarness.value("SELECT OPERATION FROM ServicePlanHistory WHERE SERVICEPLANID = ? ORDER BY HISTORYID DESC LIMIT 1", id));
		// The log message has two spaces after "id", and it records each changed field with its
		// old and new value.
		String log = (String) WebAppHarness.value("SELECT MESSAGE FROM SystemLog WHERE SUBMODULE = 'ServicePlan' AND MESSAGE LIKE ?", "%id  " + id + " is updated%");
		assertTrue(log.contains("rollOverUnits is changed from false to true"), log);
	}

	@Test
	void detailsOfAMissingPlanSaysSo() throws Exception {
		WebAppHarness.Reply details = WebAppHarness.send("GET", "/ServicePlan.do?mode=showServicePlanDetails&servicePlanId=" + inUse, "administrator");
		assertTrue(details.body.contains("Plan In use"), details.body);
		// A plan id with no row gets a message, not an error status.
		WebAppHarness.Reply missing = WebAppHarness.send("GET", "/ServicePlan.do?mode=edit&servicePlanId=999999999", "administrator");
		assertTrue(missing.body.contains("The service plan no longer exists."), missing.body);
	}

	@Test
	void deleteRemovesAnUnusedPlanAndDeactivatesOneInUse() throws Exception {
		// Delete by GET is refused and removes nothing, so spare is still there for the POST.
		assertEquals(403, WebAppHarness.send("GET", "/ServicePlan.do?mode=delete&checkbox=" + spare, "administrator").status);
		// checkbox is sent twice, once per plan. The unused plan is removed, and the one bound to
		// a contract is made inactive, with a message.
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/ServicePlan.do", "administrator", "mode", "delete",
				"checkbox", String.valueOf(spare), "checkbox", String.valueOf(inUse));
		assertTrue(reply.body.contains("The service plan is used by a contract and cannot be deleted."), reply.body);
		assertNull(WebAppHarness.value("SELECT SERVICEPLANID FROM ServicePlan WHERE SERVICEPLANID = ?", spare));
		assertEquals(Boolean.FALSE, WebAppHarness.value("SELECT ISACTIVE FROM ServicePlan WHERE SERVICEPLANID = ?", inUse));
	}
}
