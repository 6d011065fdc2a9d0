package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.mspdesk.task.AccountContractNotificationTask;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The daily contract task: contracts past their close date are closed, contracts now due are activated. */
class ContractTaskTest {

	private static final long DAY = 86_400_000L;

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		long now = System.currentTimeMillis();
		WebAppHarness.sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (500, 'Acme')");
		WebAppHarness.sql("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (500, 'Acme')");
		WebAppHarness.sql("INSERT INTO ServicePlan (SERVICEPLANID, SERVICEPLANNAME, PLANTYPE) VALUES (500, 'Hours', 'Charge Per Hour')");
		WebAppHarness.sql("INSERT INTO AccountContract (CONTRACTID, ACCOUNTID, SERVICEPLANID, CONTRACTNAME, STARTDATE, EXPIRYDATE,"
				+ " CLOSEDDATE, ISACTIVECONTRACT) VALUES (501, 500, 500, 'Old', ?, ?, ?, TRUE)", now - 40 * DAY, now - DAY, now - DAY);
		WebAppHarness.sql("INSERT INTO AccountContract (CONTRACTID, ACCOUNTID, SERVICEPLANID, CONTRACTNAME, STARTDATE, EXPIRYDATE,"
				+ " CLOSEDDATE, ISACTIVECONTRACT) VALUES (502, 500, 500, 'New', ?, ?, ?, FALSE)", now - DAY, now + 30 * DAY, now + 30 * DAY);
		WebAppHarness.sql("INSERT INTO AccountContract (CONTRACTID, ACCOUNTID, SERVICEPLANID, CONTRACTNAME, STARTDATE, EXPIRYDATE,"
				+ " CLOSEDDATE, ISACTIVECONTRACT) VALUES (503, 500, 500, 'Later', ?, ?, ?, FALSE)", now + 5 * DAY, now + 60 * DAY, now + 60 * DAY);
		new AccountContractNotificationTask().executeTask(null, null);
	}

	@Test
	void closedContractIsDeactivated() throws Exception {
		assertEquals(Boolean.FALSE, WebAppHarness.value("SELECT ISACTIVECONTRACT FROM AccountContract WHERE CONTRACTID = 501"));
	}

	@Test
	void dueContractIsActivatedWithBillCycle() throws Exception {
		assertEquals(Boolean.TRUE, WebAppHarness.value("SELECT ISACTIVECONTRACT FROM AccountContract WHERE CONTRACTID = 502"));
		assertNotNull(WebAppHarness.value("SELECT CONTRACTID FROM BillCycle WHERE CONTRACTID = 502"));
	}

	@Test
	void futureContractStaysInactive() throws Exception {
		assertEquals(Boolean.FALSE, WebAppHarness.value("SELECT ISACTIVECONTRACT FROM AccountContract WHERE CONTRACTID = 503"));
		assertNull(WebAppHarness.value("SELECT CONTRACTID FROM BillCycle WHERE CONTRACTID = 503"));
	}
}
