package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What a bill shows and how it is sent: its pay-before date and its report type. */
class BillOutputTest {

	private static final long DAY = 86_400_000L;
	private static long account;

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		WebAppHarness.Reply added = WebAppHarness.send("POST", "/api/v3/accounts", "administrator",
				"input_data", "{\"account\":{\"name\":\"I14 Bill Co\"}}");
		account = new JSONObject(added.body).getJSONObject("account").getLong("id");
		WebAppHarness.Reply plan = WebAppHarness.send("POST", "/ServicePlan.do", "administrator", "addButton", "Add", "name", "I14 Plan",
				"planType", "Charge Per Hour", "billingMode", "1", "timePeriod", "Monthly", "fixedMonthlyUnits", "10",
				"fixedMonthlyCharges", "100", "fixedCost", "25");
		assertTrue(plan.body.contains("The service plan was saved."), plan.body);
	}

	/** Saves a contract of the account on the contract form, from today for six months; returns its id. */
	static long contract(String name, String... more) throws Exception {
		Object plan = WebAppHarness.value("SELECT SERVICEPLANID FROM ServicePlan WHERE SERVICEPLANNAME = 'I14 Plan'");
		List<String> form = new ArrayList<>(List.of("addButton", "Save", "itemID", "", "persistentAccountId", String.valueOf(account),
				"contractName", name, "servicePlanId", plan.toString(), "startDate", LocalDate.now().toString(),
				"expiryDate", LocalDate.now().plusMonths(6).toString(), "billingDate", "1", "currency", "USD", "discountRate", "0", "usageLimit", "80", "preExpiryDays", "7", "postExpiryDays", "1"));
		form.addAll(List.of(more));
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/AccountContract.do", "administrator", form.toArray(new String[0]));
		assertTrue(reply.body.contains("The contract was saved."), reply.body);
		return ((Number) WebAppHarness.value("SELECT CONTRACTID FROM AccountContract WHERE CONTRACTNAME = ?", name)).longValue();
	}

	static void terminate(long contractId) throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/AccountContract.do", "administrator", "mode", "terminateContract",
				"contractId", String.valueOf(contractId));
		assertTrue(reply.body.contains("The contract was terminated."), reply.body);
	}

	@Test
	void payBeforeDateIsTheBillDatePlusTheContractsDays() throws Exception {
		long contractId = contract("I14 Pay Ten", "payBeforeDays", "10");
		terminate(contractId);
		Object billId = WebAppHarness.value("SELECT BILLID FROM BillHistory WHERE CONTRACTID = ?", contractId);
		long billDate = new JSONObject(WebAppHarness.send("GET", "/api/v3/billhistories/" + billId, "administrator").body)
				.getJSONObject("billhistory").getJSONObject("bill_date").getLong("value");

		WebAppHarness.Reply bill = WebAppHarness.send("POST", "/SummaryReportHandler.do", "administrator", "persistentAccountId", "0",
				"module", "show_report_page", "moduleID", "4", "contractId", String.valueOf(contractId), "billId", billId.toString());
		SimpleDateFormat day = new SimpleDateFormat("dd MMM yyyy", Locale.US);
		assertTrue(bill.body.contains(day.format(new Date(billDate + 10 * DAY))), bill.body);
	}
}
