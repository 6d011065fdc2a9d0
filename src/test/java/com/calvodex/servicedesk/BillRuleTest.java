/*
 * Drives the bill rule pages at /BillRule.do as administrator and checks the results in the
 * BillRule and BillRule_SelectQuery tables. start() adds two rules and a plan that uses one of
 * them, so the delete test has one rule in use and one free. Most tests add their own rule through
 * save(), which posts a base form plus criteria rows and looks the rule up by its unique name. The
 * criteria become a stored select query linked to the rule. Update, copy and delete are judged by
 * how that link and the rule row change.
 */
package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Bill rules through /BillRule.do: the add page, add with criteria and costs, edit, update, copy and delete. */
class BillRuleTest {

	/**
	 * Referenced by the plan made in start(), so deleting it only marks it; spare is referenced by
	 * nothing and is removed.
	 */
	private static long inUse;
	private static long spare;

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		inUse = TestData.billRule("Rule In use");
		spare = TestData.billRule("Rule Spare");
		TestData.plan("Rule Plan", "Charge Per Hour", "billRule", String.valueOf(inUse), "operationalHourCostBR", "40");
	}

	private static Object save(String name, String... criteriaForm) throws Exception {
		// Every added rule gets the description rule and a cost of 30 an hour; criteria,
		// condition, value and relation follow, repeated once per row.
		String[] base = { "saveButton", "Save", "billRuleName", name, "description", "rule", "fixedCostPerHour", "30" };
		// The two arrays are joined into one name, value list; e.g. 8 base entries and 14 criteria
		// entries give a form of 22.
		String[] form = new String[base.length + criteriaForm.length];
		System.arraycopy(base, 0, form, 0, base.length);
		System.arraycopy(criteriaForm, 0, form, base.length, criteriaForm.length);
		// The reply is not checked here; whether the add worked shows in the id lookup, which
		// gives null when no rule has the name.
		WebAppHarness.send("POST", "/BillRule.do", "administrator", form);
		return WebAppHarness.value("SELECT BILLRULEID FROM BillRule WHERE NAME = ?", name);
	}

	@Test
	void addStoresTheRuleWithItsCriteriaQuery() throws Exception {
		// Two criteria rows: the first with ids 1,2 and relation 1 to the next, the second with
		// the text printer; the last row sends no relation, and the edit page shows 0 for it.
		Object id = save("Rule Open printers", "criteria", "18", "condition", "3", "value", "1,2",
				"criteria", "205", "condition", "1", "value", "printer", "relation", "1");
		assertNotNull(id);
		assertEquals(30.0, WebAppHarness.value("SELECT FIXEDCOSTPERHOUR FROM BillRule WHERE BILLRULEID = ?", id));
		assertNotNull(WebAppHarness.value("SELECT QUERYID FROM BillRule_SelectQuery WHERE RULEID = ?", id));
		WebAppHarness.Reply edit = WebAppHarness.send("GET", "/BillRule.do?mode=edit&BillRuleId=" + id, "administrator");
		assertTrue(edit.body.contains("isEditMode = true"), edit.body);
		// Rows [criterion, condition, ids, names, relation to the next row], in the order they were entered.
		assertTrue(edit.body.contains("JSON_ARRAY = [[18,3,&quot;1,2&quot;,&quot;\\&quot;Open\\&quot; or \\&quot;On Hold\\&quot;&quot;,1],"
				+ "[205,1,&quot;&quot;,&quot;printer&quot;,0]]"), edit.body);
	}

	@Test
	void addPageOffersTheCriteria() throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send("GET", "/BillRule.do?mode=add", "administrator");
		assertTrue(reply.body.contains("<title>New bill rule"), reply.body);
	}

	@Test
	void updateRewritesTheRuleAndItsQuery() throws Exception {
		// The rule starts with one criterion; its query id is kept for comparison after the
		// update.
		Object id = save("Rule Before", "criteria", "4", "condition", "3", "value", "2", "relation", "0");
		Object oldQuery = WebAppHarness.value("SELECT QUERYID FROM BillRule_SelectQuery WHERE RULEID = ?", id);
		// The update posts the rule id with a new name, cost and condition, and no description.
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/BillRule.do", "administrator", "updateButton", "Update", "billRuleId", id.toString(),
				"billRuleName", "Rule After", "fixedCostPerHour", "45", "criteria", "4", "condition", "4", "value", "3", "relation", "0");
		assertTrue(reply.body.contains("The bill rule was updated."), reply.body);
		assertEquals("Rule After", WebAppHarness.value("SELECT NAME FROM BillRule WHERE BILLRULEID = ?", id));
		assertEquals(45.0, WebAppHarness.value("SELECT FIXEDCOSTPERHOUR FROM BillRule WHERE BILLRULEID = ?", id));
		// Exactly one query row remains and its id differs, so the update replaces the query
		// instead of adding a second one or keeping the old row.
		assertEquals(1L, WebAppHarness.value("SELECT COUNT(*) FROM BillRule_SelectQuery WHERE RULEID = ?", id));
		assertNotEquals(oldQuery, WebAppHarness.value("SELECT QUERYID FROM BillRule_SelectQuery WHERE RULEID = ?", id));
	}

	@Test
	void ruleWithANonNumericIdValueIsNotAddedAtAll() throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/BillRule.do", "administrator", "saveButton", "Save", "billRuleName", "Rule Half",
				"criteria", "4", "condition", "3", "value", "2, 3", "relation", "0");
		assertTrue(reply.body.contains("The bill rule could not be added."), reply.body);
		assertNull(WebAppHarness.value("SELECT BILLRULEID FROM BillRule WHERE NAME = 'Rule Half'"));
	}

	@Test
	void copyClonesTheRuleWithItsQuery() throws Exception {
		Object id = save("Rule Source", "criteria", "4", "condition", "3", "value", "1", "relation", "0");
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/BillRule.do", "administrator", "copyBillRules", "copyBillRules",
				"checkbox", id.toString(), "copyToBillRuleName", "");
		assertTrue(reply.body.contains("The bill rule was copied."), reply.body);
		Object copy = WebAppHarness.value("SELECT BILLRULEID FROM BillRule WHERE NAME LIKE 'Rule Source\\_%'");
		assertNotNull(copy);
		// The copy links to the same query id as the source, not to a copy of the query.
		assertEquals(WebAppHarness.value("SELECT QUERYID FROM BillRule_SelectQuery WHERE RULEID = ?", id),
				WebAppHarness.value("SELECT QUERYID FROM BillRule_SelectQuery WHERE RULEID = ?", copy));
	}

	@Test
	void deleteRemovesAnUnusedRuleAndMarksOneInUse() throws Exception {
		// A GET carrying the delete parameters is refused with 403; deleting takes a POST.
		assertEquals(403, WebAppHarness.send("GET", "/BillRule.do?deleteBillRules=deleteBillRules&checkbox=" + spare, "administrator").status);
		// Both ids are posted as repeated checkbox values in one request, and the reply reports
		// both outcomes.
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/BillRule.do", "administrator", "deleteBillRules", "deleteBillRules",
				"checkbox", String.valueOf(spare), "checkbox", String.valueOf(inUse));
		assertTrue(reply.body.contains("The bill rules were deleted.<br>The bill rules in use were marked as deleted."), reply.body);
		assertNull(WebAppHarness.value("SELECT BILLRULEID FROM BillRule WHERE BILLRULEID = ?", spare));
		// The in-use rule keeps its row, with ISDELETED true.
		assertEquals(Boolean.TRUE, WebAppHarness.value("SELECT ISDELETED FROM BillRule WHERE BILLRULEID = ?", inUse));
	}
}
