/*
 * Exercises the contract pages of the web application as the administrator and checks each outcome
 * in the database. start creates two accounts, an hourly plan, a fixed-charge plan, a bill rule,
 * several contracts and a request on the second account. Each contract is named after the test
 * that changes it. save builds the full contract form, and the tests that post it overwrite or add
 * only the fields they care about.
 */
package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Account contracts through /AccountContract.do (add for an account, details, list, terminate, renew) and a
 * request's contract through /AssociateContract.do.
 */
class AccountContractTest {

	private static long account;
	private static long hourly;
	private static long fixedPlan;
	private static long running;
	private static long ended;
	private static long named;
	private static long editable;
	private static long nights;
	private static long hours;
	private static long fixed;
	private static long request;

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		account = TestData.account("Plans Ltd");
		// Contracts on this second account feed the association test, whose request belongs to the
		// same account.
		long other = TestData.account("Associate Ltd");
		hourly = TestData.plan("Plans Hourly", "Charge Per Hour");
		fixedPlan = TestData.plan("Plans Fixed", "Fixed Charge");
		running = TestData.contract("Active Running", account, hourly);
		ended = TestData.contract("Renewal Ended", account, hourly);
		// Terminated here so the renewal test has a closed contract to renew and the termination
		// test has an inactive one to be refused.
		TestData.terminate(ended);
		named = TestData.contract("Naming Named", account, hourly);
		editable = TestData.contract("Editing Editable", account, hourly);
		nights = TestData.billRule("Plans Nights");
		hours = TestData.contract("Hourly Hours", other, hourly);
		fixed = TestData.contract("Flat Fixed", other, fixedPlan);
		request = TestData.add("requests", "request", "{\"subject\": \"Associate Printer down\", \"account\": {\"id\": " + other + "}}");
	}

	/** Posts the contract form: a contract on the hourly plan from today for six months, with the given fields set or added. */
	private static WebAppHarness.Reply save(String method, String name, String... more) throws Exception {
		// Names sit at even positions and values at odd ones, which the merge below relies on. The
		// list is copied into an ArrayList because List.of is immutable and the merge changes it.
		List<String> form = new ArrayList<>(List.of("addButton", "Save", "itemID", "", "contractName", name, "servicePlanId", String.valueOf(hourly),
				"startDate", LocalDate.now().toString(), "expiryDate", LocalDate.now().plusMonths(6).toString(), "billingDate", "1",
				"currency", "USD", "discountRate", "0", "usageLimit", "80", "preExpiryDays", "7", "postExpiryDays", "1",
				"preExpiryEmail", "billing@example.com"));
		for (int i = 0; i < more.length; i += 2) {
			int at = form.indexOf(more[i]);
			// A name already in the form has its value replaced. itemID sits at index 2, so
			// save(..., "itemID", "42") sets index 3 to "42". The even check stops a value that
			// happens to equal a field name from being taken as that field.
			if (at >= 0 && at % 2 == 0) {
				form.set(at + 1, more[i + 1]);
			} else {
				// A name the form lacks, such as persistentAccountId, is appended as a new pair.
				form.add(more[i]);
				form.add(more[i + 1]);
			}
		}
		return WebAppHarness.send(method, "/AccountContract.do", "administrator", form.toArray(new String[0]));
	}

	@Test
	void addAContractForAnAccount() throws Exception {
		// The add page for the account must offer the hourly plan before the save.
		WebAppHarness.Reply page = WebAppHarness.send("GET", "/AccountContract.do?mode=addNew&persistentAccountId=" + account, "administrator");
		assertTrue(page.body.contains("Plans Hourly"), page.body);
		WebAppHarness.Reply reply = save("POST", "Plans Support", "persistentAccountId", String.valueOf(account));
		assertTrue(reply.body.contains("The contract was saved."), reply.body);
		Object id = WebAppHarness.value("SELECT CONTRACTID FROM AccountContract WHERE CONTRACTNAME = 'Plans Support'");
		assertEquals(account, WebAppHarness.value("SELECT ACCOUNTID FROM AccountContract WHERE CONTRACTID = ?", id));
		assertEquals(Boolean.TRUE, WebAppHarness.value("SELECT ISACTIVECONTRACT FROM AccountContract WHERE CONTRACTID = ?", id));
		assertNotNull(WebAppHarness.value("SELECT CONTRACTID FROM BillCycle WHERE CONTRACTID = ?", id));
		assertEquals("CREATE", WebAppHarness.value("SELECT OPERATION FROM AccountContractHistory WHERE CONTRACTID = ?", id));
		// The pre-expiry address is reached through the contract's PRENOTIFICATIONID, which points
		// at its notification email rows.
		assertEquals("billing@example.com", WebAppHarness.value("SELECT e.EMAILADDRESS FROM AccountContractNotificationEmails e"
				+ " JOIN AccountContract c ON c.PRENOTIFICATIONID = e.CONTRACTNOTIFICATIONID WHERE c.CONTRACTID = ?", id));
	}

	@Test
	void aContractOverridingItsPlanKeepsItsOwnAllowanceAndCosts() throws Exception {
		WebAppHarness.Reply reply = save("POST", "Plans Own rates", "persistentAccountId", String.valueOf(account), "overrideSPCost", "true", "allowance", "20",
				"baseCharge", "500", "fixedCost", "35", "billRule", String.valueOf(nights), "operationalHourCostBR", "55");
		assertTrue(reply.body.contains("The contract was saved."), reply.body);
		Object id = WebAppHarness.value("SELECT CONTRACTID FROM AccountContract WHERE CONTRACTNAME = 'Plans Own rates'");
		assertEquals(20L, WebAppHarness.value("SELECT ALLOWANCE FROM AccountContract WHERE CONTRACTID = ?", id));
		// With overrideSPCost set, fixedCost becomes the hourly cost of the row with no bill rule,
		// and operationalHourCostBR becomes that of the row for the nights bill rule: 35 and 55
		// here.
		assertEquals(35.0, WebAppHarness.value("SELECT FIXEDCOSTPERHOUR FROM ServicePlanToBillRule WHERE CONTRACTID = ? AND BILLRULEID IS NULL", id));
		assertEquals(55.0, WebAppHarness.value("SELECT FIXEDCOSTPERHOUR FROM ServicePlanToBillRule WHERE CONTRACTID = ? AND BILLRULEID = ?", id, nights));
	}

	@Test
	void editingAnActiveContractKeepsItsPlanAndStart() throws Exception {
		Object start = WebAppHarness.value("SELECT STARTDATE FROM AccountContract WHERE CONTRACTID = ?", editable);
		WebAppHarness.Reply page = WebAppHarness.send("GET", "/AccountContract.do?contractId=" + editable, "administrator");
		assertTrue(page.body.contains("name=\"contractName\" value=\"Editing Editable\"") && page.body.contains("isActiveContract = true"), page.body);
		// The form asks for the fixed plan and a start three days later. An active contract takes
		// the new name but keeps the hourly plan and its old start.
		WebAppHarness.Reply reply = save("POST", "Editing Renamed", "itemID", String.valueOf(editable), "servicePlanId", String.valueOf(fixedPlan), "startDate", LocalDate.now().plusDays(3).toString());
		assertTrue(reply.body.contains("The contract was saved."), reply.body);
		assertEquals("Editing Renamed", WebAppHarness.value("SELECT CONTRACTNAME FROM AccountContract WHERE CONTRACTID = ?", editable));
		assertEquals(hourly, WebAppHarness.value("SELECT SERVICEPLANID FROM AccountContract WHERE CONTRACTID = ?", editable));
		assertEquals(start, WebAppHarness.value("SELECT STARTDATE FROM AccountContract WHERE CONTRACTID = ?", editable));
		// DESC with LIMIT 1 picks the newest history row, which must be the edit's UPDATE.
		assertEquals("UPDATE", WebAppHarness.value("SELECT OPERATION FROM AccountContractHistory WHERE CONTRACTID = ? ORDER BY HISTORYID DESC LIMIT 1", editable));
	}

	@Test
	void aNameInUseInThePeriodAndAGetAreRefused() throws Exception {
		WebAppHarness.Reply reply = save("POST", "Naming Named", "persistentAccountId", String.valueOf(account));
		assertTrue(reply.body.contains("A contract with this name already exists."), reply.body);
		// The clash is with the existing contract of that name in the same period, so still only
		// one row carries the name.
		assertEquals(1L, WebAppHarness.value("SELECT COUNT(*) FROM AccountContract WHERE CONTRACTNAME = 'Naming Named'"));
		// The same fields sent as a GET query are refused with 403; a save is accepted only by
		// POST.
		assertEquals(403, WebAppHarness.send("GET", "/AccountContract.do?addButton=Save&itemID=&contractName=Plans+Get&persistentAccountId=" + account, "administrator").status);
	}

	@Test
	void detailsAndListShowTheContracts() throws Exception {
		WebAppHarness.Reply details = WebAppHarness.send("GET", "/AccountContract.do?mode=viewContractDetails&contractId=" + named, "administrator");
		assertEquals(200, details.status);
		assertTrue(details.body.contains("contractStatus=ACTIVE") && details.body.contains("servicePlanName=Plans Hourly"), details.body);
		WebAppHarness.Reply topUp = WebAppHarness.send("GET", "/AccountContract.do?mode=topUpPage&contractId=" + named, "administrator");
		assertTrue(topUp.body.contains("NON_RECHARGEABLE = true"), topUp.body);
		WebAppHarness.Reply list = WebAppHarness.send("GET", "/AccountContract.do?mode=listView", "administrator");
		assertTrue(list.body.contains("Plans Hourly"), list.body);
	}

	@Test
	void terminateClosesAnActiveContractOnly() throws Exception {
		// Termination also needs POST. The GET is refused with 403 and leaves the contract active
		// for the POST below.
		assertEquals(403, WebAppHarness.send("GET", "/AccountContract.do?mode=terminateContract&contractId=" + running, "administrator").status);
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/AccountContract.do", "administrator", "mode", "terminateContract", "contractId", String.valueOf(running));
		assertTrue(reply.body.contains("The contract was terminated."), reply.body);
		assertEquals(Boolean.FALSE, WebAppHarness.value("SELECT ISACTIVECONTRACT FROM AccountContract WHERE CONTRACTID = ?", running));
		// CLOSEDDATE is in epoch milliseconds, so it must not lie after the current time.
		assertTrue((Long) WebAppHarness.value("SELECT CLOSEDDATE FROM AccountContract WHERE CONTRACTID = ?", running) <= System.currentTimeMillis());
		WebAppHarness.Reply inactive = WebAppHarness.send("POST", "/AccountContract.do", "administrator", "mode", "terminateContract", "contractId", String.valueOf(ended));
		assertTrue(inactive.body.contains("An inactive contract cannot be terminated."), inactive.body);
	}

	@Test
	void renewStartsWhereTheOldContractEnded() throws Exception {
		WebAppHarness.Reply page = WebAppHarness.send("GET", "/AccountContract.do?mode=renew&contractId=" + ended, "administrator");
		assertTrue(page.body.contains("name=\"contractName\" value=\"Renewal Ended\"") && page.body.contains("name=\"renewedContractId\" value=\"" + ended + "\""), page.body);
		// No persistentAccountId is sent, so the new contract's account comes from the renewed
		// contract, which the assertion below checks.
		WebAppHarness.Reply reply = save("POST", "Renewal Renewed", "contRenew", "true", "renewedContractId", String.valueOf(ended));
		assertTrue(reply.body.contains("The contract was saved."), reply.body);
		assertEquals(account, WebAppHarness.value("SELECT ACCOUNTID FROM AccountContract WHERE CONTRACTNAME = 'Renewal Renewed'"));
	}

	/** The tax types field of a contract page. */
	private static String taxTypes(String path) throws Exception {
		// The value is captured up to the next quote. If the page lacks the field, the test fails
		// here.
		Matcher field = Pattern.compile("name=\"taxTypes\" value=\"([^\"]*)\"").matcher(WebAppHarness.send("GET", path, "administrator").body);
		assertTrue(field.find());
		return field.group(1);
	}

	@Test
	void theEditAndRenewPagesKeepTheContractsTaxTypes() throws Exception {
		for (String tax : new String[] { "Taxes VAT", "Taxes GST" }) {
			// Two tax types are added so that one contract can carry both.
			assertTrue(WebAppHarness.send("POST", "/TaxType.do", "administrator", "taxName", tax, "taxRate", "5", "addButton", "Add").body.contains("The tax type has been added."));
		}
		// The two TAXID values are joined with #----# in the taxTypes field, as written here.
		long taxed = TestData.contract("Taxes Taxed", account, hourly, "taxTypes", TestData.number("SELECT TAXID FROM TaxType WHERE TAXNAME = 'Taxes VAT'") + "#----#"
				+ TestData.number("SELECT TAXID FROM TaxType WHERE TAXNAME = 'Taxes GST'"));
		String edit = taxTypes("/AccountContract.do?contractId=" + taxed);
		// The value the edit page shows is posted back unchanged, so both taxes must survive the
		// round trip and leave two ContractTax rows.
		assertTrue(save("POST", "Taxes Taxed", "itemID", String.valueOf(taxed), "taxTypes", edit).body.contains("The contract was saved."));
		assertEquals(2L, WebAppHarness.value("SELECT COUNT(*) FROM ContractTax WHERE CONTRACTID = ?", taxed));
		String renew = taxTypes("/AccountContract.do?mode=renew&contractId=" + taxed);
		// The renewal page's value is posted the same way, and the new contract, found by its
		// name, must also carry two tax rows.
		assertTrue(save("POST", "Taxes Renewal", "contRenew", "true", "renewedContractId", String.valueOf(taxed), "taxTypes", renew).body.contains("The contract was saved."));
		assertEquals(2L, WebAppHarness.value("SELECT COUNT(*) FROM ContractTax t JOIN AccountContract c ON c.CONTRACTID = t.CONTRACTID WHERE c.CONTRACTNAME = 'Taxes Renewal'"));
	}

	@Test
	void associateARequestWithAContract() throws Exception {
		WebAppHarness.Reply list = WebAppHarness.send("GET", "/AssociateContract.do?woId=" + request, "administrator");
		// The request belongs to the second account, so that account's hourly contract appears in
		// the hourly list and its fixed one in the fixed-charge list.
		assertTrue(list.body.contains("hourlyContractsList = [" + hours + "]") && list.body.contains("fixedChargeContractsList = [" + fixed + "]"), list.body);
		// Associating by GET is refused; the POST after it answers with a 302 redirect.
		assertEquals(403, WebAppHarness.send("GET", "/AssociateContract.do?woId=" + request + "&contractId=" + hours, "administrator").status);
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/AssociateContract.do", "administrator", "woId", String.valueOf(request), "contractId", String.valueOf(hours));
		assertEquals(302, reply.status);
		assertEquals(hours, WebAppHarness.value("SELECT CONTRACTID FROM WorkorderToContract WHERE WORKORDERID = ?", request));
		// Ascending order with LIMIT 1 reads the request's first history row.
		assertEquals("Contract Associated", WebAppHarness.value("SELECT OPERATION FROM WorkOrderHistory WHERE WORKORDERID = ? ORDER BY HISTORYID LIMIT 1", request));
		// Another contract replaces the first: one row per request.
		WebAppHarness.send("POST", "/AssociateContract.do", "administrator", "woId", String.valueOf(request), "contractId", String.valueOf(fixed));
		assertEquals(fixed, WebAppHarness.value("SELECT CONTRACTID FROM WorkorderToContract WHERE WORKORDERID = ?", request));
		assertEquals(1L, WebAppHarness.value("SELECT COUNT(*) FROM WorkorderToContract WHERE WORKORDERID = ?", request));
	}
}
