/*
 * Checks one run of the daily contract task over four contracts that start() puts in different
 * states: one whose expiry moved into the past, one whose start date was pushed into the past, one
 * starting in five days, and one billing unclosed requests with a worklog. The task runs once at
 * the end of start(), and each test only reads the database state it left, so the tests may run in
 * any order.
 */
package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.mspdesk.task.AccountContractNotificationTask;

import java.time.LocalDate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The daily contract task: contracts past their close date are closed, contracts now due are activated. */
class ContractTaskTest {

	/**
	 * Milliseconds in one day, used to set a start date 24 hours back.
	 */
	private static final long DAY = 86_400_000L;
	private static long old;
	private static long due;
	private static long later;
	private static long unclosed;

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		long account = TestData.account("CTask Acme");
		long plan = TestData.plan("CTask Hours", "Charge Per Hour");
		LocalDate today = LocalDate.now();
		// An active contract whose end is then moved back to yesterday on the contract page.
		old = TestData.contract("CTask Old", account, plan, "startDate", today.minusDays(40).toString());
		// Saving again under the same name with itemID set updates the contract made on the line
		// above instead of adding another, moving its expiry to yesterday.
		TestData.contract("CTask Old", account, plan, "itemID", String.valueOf(old), "expiryDate", today.minusDays(1).toString());
		due = TestData.contract("CTask New", account, plan, "startDate", today.plusDays(1).toString(), "expiryDate", today.plusDays(30).toString());
		// no entry makes a contract due yet inactive: only a day passing does (the page activates one due when saved)
		WebAppHarness.sql("UPDATE AccountContract SET STARTDATE = ? WHERE CONTRACTID = ?", System.currentTimeMillis() - DAY, due);
		later = TestData.contract("CTask Later", account, plan, "startDate", today.plusDays(5).toString(), "expiryDate", today.plusDays(60).toString());
		// A contract billing unclosed requests, with a worklog of an open request added through the API without a created time.
		unclosed = TestData.contract("CTask Unclosed", account, plan, "billUnclosed", "true");
		long request = TestData.request("CTask Printer", TestData.site(account, "CTask Site"), unclosed);
		// time_spent is in milliseconds: 3600000 is one hour, the exact value expected as
		// CONSUMEDUNITS.
		TestData.add("requests/" + request + "/worklogs", "worklog", "{\"owner\": {\"id\": 1}, \"time_spent\": 3600000}");
		// One run for the whole class, after all the data exists; the tests only read.
		new AccountContractNotificationTask().executeTask(null, null);
	}

	@Test
	void nightlyRecheckFindsAWorklogAddedWithoutCreatedTime() throws Exception {
		// The bill cycle counts the worklog's full 3600000, although the worklog was given no
		// created time.
		assertEquals(3600000L, WebAppHarness.value("SELECT CONSUMEDUNITS FROM BillCycle WHERE CONTRACTID = ?", unclosed));
	}

	@Test
	void closedContractIsDeactivated() throws Exception {
		assertEquals(Boolean.FALSE, WebAppHarness.value("SELECT ISACTIVECONTRACT FROM AccountContract WHERE CONTRACTID = ?", old));
	}

	@Test
	void dueContractIsActivatedWithBillCycle() throws Exception {
		assertEquals(Boolean.TRUE, WebAppHarness.value("SELECT ISACTIVECONTRACT FROM AccountContract WHERE CONTRACTID = ?", due));
		// Activation also creates the contract's bill cycle row.
		assertNotNull(WebAppHarness.value("SELECT CONTRACTID FROM BillCycle WHERE CONTRACTID = ?", due));
	}

	@Test
	void futureContractStaysInactive() throws Exception {
		assertEquals(Boolean.FALSE, WebAppHarness.value("SELECT ISACTIVECONTRACT FROM AccountContract WHERE CONTRACTID = ?", later));
		// No bill cycle row exists yet for a contract that has not started.
		assertNull(WebAppHarness.value("SELECT CONTRACTID FROM BillCycle WHERE CONTRACTID = ?", later));
	}
}
