package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Account contracts through /AccountContract.do (add for an account, details, list, terminate, renew) and a
 * request's contract through /AssociateContract.do.
 */
class AccountContractTest {

	private static final long DAY = 86_400_000L;

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		long now = System.currentTimeMillis();
		for (long account : new long[] { 580, 590 }) {
			WebAppHarness.sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (?, ?)", account, "Contract" + account + " Ltd");
			WebAppHarness.sql("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (?, ?)", account, "Contract" + account + " Ltd");
		}
		WebAppHarness.sql("INSERT INTO ServicePlan (SERVICEPLANID, SERVICEPLANNAME, PLANTYPE, TIMEPERIOD, FIXEDMONTHLYUNITS) VALUES (580, 'SP580 Hourly', 'Charge Per Hour', 'Monthly', 10)");
		WebAppHarness.sql("INSERT INTO ServicePlan (SERVICEPLANID, SERVICEPLANNAME, PLANTYPE, TIMEPERIOD, FIXEDMONTHLYUNITS) VALUES (581, 'SP581 Fixed', 'Fixed Charge', 'Monthly', ?)", Long.MAX_VALUE);
		for (long plan : new long[] { 580, 581 }) {
			WebAppHarness.sql("INSERT INTO ServicePlanToBillRule (SPBRID, SERVICEPLANID, FIXEDCOSTPERHOUR, FIXEDCOSTPERREQ, OPHOURCOST, NONOPHOURCOST, WEEKENDHOURCOST, HOLIDAYHOURCOST)"
					+ " VALUES (?, ?, 20, 0, 0, 0, 0, 0)", plan, plan);
		}
		contract(581, 580, 580, "C581 Running", now - 10 * DAY, now + 20 * DAY, true);
		contract(582, 580, 580, "C582 Ended", now - 40 * DAY, now - 5 * DAY, false);
		contract(583, 580, 580, "C583 Named", now - 10 * DAY, now + 300 * DAY, true);
		contract(584, 580, 580, "C584 Editable", now - 10 * DAY, now + 300 * DAY, true);
		WebAppHarness.sql("INSERT INTO BillRule (BILLRULEID, NAME) VALUES (585, 'BR585 Nights')");
		contract(591, 590, 580, "C591 Hours", now - 10 * DAY, now + 20 * DAY, true);
		contract(592, 590, 581, "C592 Fixed", now - 10 * DAY, now + 20 * DAY, true);
		WebAppHarness.sql("INSERT INTO LastAccountWorkorder (ACCOUNTID, WORKORDERID) VALUES (590, 0)");
		WebAppHarness.sql("INSERT INTO WorkOrder (WORKORDERID, TITLE, CREATEDTIME) VALUES (590, 'Printer down', ?)", now);
		WebAppHarness.sql("INSERT INTO WorkOrderStates (WORKORDERID) VALUES (590)");
		WebAppHarness.sql("INSERT INTO WorkOrderAccountMapping (WORKORDERID, ACCOUNTID) VALUES (590, 590)");
	}

	private static int notification = 550;

	private static void contract(long id, long account, long plan, String name, long start, long end, boolean active) throws Exception {
		long[] ids = new long[4];
		for (int i = 0; i < 4; i++) {
			ids[i] = notification++;
			WebAppHarness.sql("INSERT INTO AccContNotification (CONTRACTNOTIFICATIONID, NOTIFYTYPE, NOTIFYDAYS) VALUES (?, ?, 1)", ids[i],
					new String[] { "postExpiry", "preExpiry", "usageNotify", "billExpiry" }[i]);
		}
		WebAppHarness.sql("INSERT INTO AccountContract (CONTRACTID, ACCOUNTID, SERVICEPLANID, CONTRACTNAME, CREATEDDATE, STARTDATE, EXPIRYDATE,"
				+ " CLOSEDDATE, BILLINGDATE, ISACTIVECONTRACT, POSTNOTIFICATIONID, PRENOTIFICATIONID, USAGENOTIFICATIONID, BILLINGNOTIFICATIONID)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, 1, ?, ?, ?, ?, ?)", id, account, plan, name, start, start, end, end, active, ids[0], ids[1], ids[2], ids[3]);
		if (active) {
			WebAppHarness.sql("INSERT INTO BillCycle (CONTRACTID, ACCOUNTID) VALUES (?, ?)", id, account);
		}
	}

	/** Posts the contract form: a plan-580 contract from today for six months, with the given fields set or added. */
	private static WebAppHarness.Reply save(String method, String name, String... more) throws Exception {
		List<String> form = new ArrayList<>(List.of("addButton", "Save", "itemID", "", "contractName", name, "servicePlanId", "580",
				"startDate", LocalDate.now().toString(), "expiryDate", LocalDate.now().plusMonths(6).toString(), "billingDate", "1",
				"currency", "USD", "discountRate", "0", "usageLimit", "80", "preExpiryDays", "7", "postExpiryDays", "1",
				"preExpiryEmail", "billing@example.com"));
		for (int i = 0; i < more.length; i += 2) {
			int at = form.indexOf(more[i]);
			if (at >= 0 && at % 2 == 0) {
				form.set(at + 1, more[i + 1]);
			} else {
				form.add(more[i]);
				form.add(more[i + 1]);
			}
		}
		return WebAppHarness.send(method, "/AccountContract.do", "administrator", form.toArray(new String[0]));
	}

	@Test
	void addAContractForAnAccount() throws Exception {
		WebAppHarness.Reply page = WebAppHarness.send("GET", "/AccountContract.do?mode=addNew&persistentAccountId=580", "administrator");
		assertTrue(page.body.contains("SP580 Hourly"), page.body);
		WebAppHarness.Reply reply = save("POST", "C580 Support", "persistentAccountId", "580");
		assertTrue(reply.body.contains("The contract was saved."), reply.body);
		Object id = WebAppHarness.value("SELECT CONTRACTID FROM AccountContract WHERE CONTRACTNAME = 'C580 Support'");
		assertEquals(580L, WebAppHarness.value("SELECT ACCOUNTID FROM AccountContract WHERE CONTRACTID = ?", id));
		assertEquals(Boolean.TRUE, WebAppHarness.value("SELECT ISACTIVECONTRACT FROM AccountContract WHERE CONTRACTID = ?", id));
		assertNotNull(WebAppHarness.value("SELECT CONTRACTID FROM BillCycle WHERE CONTRACTID = ?", id));
		assertEquals("CREATE", WebAppHarness.value("SELECT OPERATION FROM AccountContractHistory WHERE CONTRACTID = ?", id));
		assertEquals("billing@example.com", WebAppHarness.value("SELECT e.EMAILADDRESS FROM AccountContractNotificationEmails e"
				+ " JOIN AccountContract c ON c.PRENOTIFICATIONID = e.CONTRACTNOTIFICATIONID WHERE c.CONTRACTID = ?", id));
	}

	@Test
	void aContractOverridingItsPlanKeepsItsOwnAllowanceAndCosts() throws Exception {
		WebAppHarness.Reply reply = save("POST", "C580 Own rates", "persistentAccountId", "580", "overrideSPCost", "true", "allowance", "20",
				"baseCharge", "500", "fixedCost", "35", "billRule", "585", "operationalHourCostBR", "55");
		assertTrue(reply.body.contains("The contract was saved."), reply.body);
		Object id = WebAppHarness.value("SELECT CONTRACTID FROM AccountContract WHERE CONTRACTNAME = 'C580 Own rates'");
		assertEquals(20L, WebAppHarness.value("SELECT ALLOWANCE FROM AccountContract WHERE CONTRACTID = ?", id));
		assertEquals(35.0, WebAppHarness.value("SELECT FIXEDCOSTPERHOUR FROM ServicePlanToBillRule WHERE CONTRACTID = ? AND BILLRULEID IS NULL", id));
		assertEquals(55.0, WebAppHarness.value("SELECT FIXEDCOSTPERHOUR FROM ServicePlanToBillRule WHERE CONTRACTID = ? AND BILLRULEID = 585", id));
	}

	@Test
	void editingAnActiveContractKeepsItsPlanAndStart() throws Exception {
		Object start = WebAppHarness.value("SELECT STARTDATE FROM AccountContract WHERE CONTRACTID = 584");
		WebAppHarness.Reply page = WebAppHarness.send("GET", "/AccountContract.do?contractId=584", "administrator");
		assertTrue(page.body.contains("name=\"contractName\" value=\"C584 Editable\"") && page.body.contains("isActiveContract = true"), page.body);
		WebAppHarness.Reply reply = save("POST", "C584 Renamed", "itemID", "584", "servicePlanId", "581", "startDate", LocalDate.now().plusDays(3).toString());
		assertTrue(reply.body.contains("The contract was saved."), reply.body);
		assertEquals("C584 Renamed", WebAppHarness.value("SELECT CONTRACTNAME FROM AccountContract WHERE CONTRACTID = 584"));
		assertEquals(580L, WebAppHarness.value("SELECT SERVICEPLANID FROM AccountContract WHERE CONTRACTID = 584"));
		assertEquals(start, WebAppHarness.value("SELECT STARTDATE FROM AccountContract WHERE CONTRACTID = 584"));
		assertEquals("UPDATE", WebAppHarness.value("SELECT OPERATION FROM AccountContractHistory WHERE CONTRACTID = 584"));
	}

	@Test
	void aNameInUseInThePeriodAndAGetAreRefused() throws Exception {
		WebAppHarness.Reply reply = save("POST", "C583 Named", "persistentAccountId", "580");
		assertTrue(reply.body.contains("A contract with this name already exists."), reply.body);
		assertEquals(1L, WebAppHarness.value("SELECT COUNT(*) FROM AccountContract WHERE CONTRACTNAME = 'C583 Named'"));
		assertEquals(403, WebAppHarness.send("GET", "/AccountContract.do?addButton=Save&itemID=&contractName=C580+Get&persistentAccountId=580", "administrator").status);
	}

	@Test
	void detailsAndListShowTheContracts() throws Exception {
		WebAppHarness.Reply details = WebAppHarness.send("GET", "/AccountContract.do?mode=viewContractDetails&contractId=583", "administrator");
		assertEquals(200, details.status);
		assertTrue(details.body.contains("contractStatus=ACTIVE") && details.body.contains("servicePlanName=SP580 Hourly"), details.body);
		WebAppHarness.Reply topUp = WebAppHarness.send("GET", "/AccountContract.do?mode=topUpPage&contractId=583", "administrator");
		assertTrue(topUp.body.contains("NON_RECHARGEABLE = true"), topUp.body);
		WebAppHarness.Reply list = WebAppHarness.send("GET", "/AccountContract.do?mode=listView", "administrator");
		assertTrue(list.body.contains("SP580 Hourly"), list.body);
	}

	@Test
	void terminateClosesAnActiveContractOnly() throws Exception {
		assertEquals(403, WebAppHarness.send("GET", "/AccountContract.do?mode=terminateContract&contractId=581", "administrator").status);
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/AccountContract.do", "administrator", "mode", "terminateContract", "contractId", "581");
		assertTrue(reply.body.contains("The contract was terminated."), reply.body);
		assertEquals(Boolean.FALSE, WebAppHarness.value("SELECT ISACTIVECONTRACT FROM AccountContract WHERE CONTRACTID = 581"));
		assertTrue((Long) WebAppHarness.value("SELECT CLOSEDDATE FROM AccountContract WHERE CONTRACTID = 581") <= System.currentTimeMillis());
		WebAppHarness.Reply ended = WebAppHarness.send("POST", "/AccountContract.do", "administrator", "mode", "terminateContract", "contractId", "582");
		assertTrue(ended.body.contains("An inactive contract cannot be terminated."), ended.body);
	}

	@Test
	void renewStartsWhereTheOldContractEnded() throws Exception {
		WebAppHarness.Reply page = WebAppHarness.send("GET", "/AccountContract.do?mode=renew&contractId=582", "administrator");
		assertTrue(page.body.contains("name=\"contractName\" value=\"C582 Ended\"") && page.body.contains("name=\"renewedContractId\" value=\"582\""), page.body);
		WebAppHarness.Reply reply = save("POST", "C582 Renewed", "contRenew", "true", "renewedContractId", "582");
		assertTrue(reply.body.contains("The contract was saved."), reply.body);
		assertEquals(580L, WebAppHarness.value("SELECT ACCOUNTID FROM AccountContract WHERE CONTRACTNAME = 'C582 Renewed'"));
	}

	@Test
	void associateARequestWithAContract() throws Exception {
		WebAppHarness.Reply list = WebAppHarness.send("GET", "/AssociateContract.do?woId=590", "administrator");
		assertTrue(list.body.contains("hourlyContractsList = [591]") && list.body.contains("fixedChargeContractsList = [592]"), list.body);
		assertEquals(403, WebAppHarness.send("GET", "/AssociateContract.do?woId=590&contractId=591", "administrator").status);
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/AssociateContract.do", "administrator", "woId", "590", "contractId", "591");
		assertEquals(302, reply.status);
		assertEquals(591L, WebAppHarness.value("SELECT CONTRACTID FROM WorkorderToContract WHERE WORKORDERID = 590"));
		assertEquals("Contract Associated", WebAppHarness.value("SELECT OPERATION FROM WorkOrderHistory WHERE WORKORDERID = 590 ORDER BY HISTORYID LIMIT 1"));
		// Another contract replaces the first: one row per request.
		WebAppHarness.send("POST", "/AssociateContract.do", "administrator", "woId", "590", "contractId", "592");
		assertEquals(592L, WebAppHarness.value("SELECT CONTRACTID FROM WorkorderToContract WHERE WORKORDERID = 590"));
		assertEquals(1L, WebAppHarness.value("SELECT COUNT(*) FROM WorkorderToContract WHERE WORKORDERID = 590"));
	}
}
