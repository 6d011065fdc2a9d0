/*
 * Builds every report row in the constructor and then hands them to JasperReports one at a time
 * through next() and getFieldValue(). The constructor takes the plan from the map or looks it up
 * by contract id, then uses the plan type to choose the worklog query or the request query. Each
 * loader passes its rows to addRow, which stores the row and adds to the running consumed and
 * operational totals. The totals are final once construction ends, so the getters can be read
 * before or after the report fills. Without a plan the source has no rows and both totals stay 0.
 */
package com.adventnet.mspdesk.billing.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.ServicePlanDetails;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * The requests of a contract's bill period with their costs, one row per request, in the order the
 * requests were completed. The map gives CONTRACTID (Long), SERVICEPLAN (ServicePlanDetails),
 * ClosedStatusId (Long), fromdate and todate (Long, epoch ms) and, when a bill is regenerated,
 * BILL_ID (Long).
 * <p>
 * The rows are those the bill run marks as billed (MSPBillingUtil.updateBillingStatus): for a
 * "Charge Per Hour" plan the billable, not yet billed worklogs of the contract's closed requests
 * (MSPBillingUtil.getReportQuery); for the other plans the closed, billable, not yet billed
 * requests of the contract (MSPBillingUtil.getQuery). Each row counts toward the consumed units the
 * way the bill cycle counts them: the billable worklog time (ms) of an hourly plan, one unit per
 * request otherwise.
 * <p>
 * Fields: WORKORDERID, DESCRIPTION (the request subject), COMPLETEDTIME, CONSUMEDUNITS,
 * OPERATIONALUNITS, WORKLOGCOST (worklog cost, or the fixed cost of the request), OPERATIONALCOST,
 * ADDITIONALCOST and TOTALCOST (WORKLOGCOST + ADDITIONALCOST).
 */
public class RequestCostDataSource implements JRDataSource {

	private static final Logger LOGGER = Logger.getLogger(RequestCostDataSource.class.getName());

	/**
	 * Rows in query order, each a map from field name to value that getFieldValue reads.
	 */
	private final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
	private final boolean deductOnlyOperHrs;
	/**
	 * The cursor starts before the first row, so next() must be called before any field is read.
	 */
	private int index = -1;
	/**
	 * Running totals that only addRow changes; they are long because hourly plans add worklog
	 * milliseconds.
	 */
	private long consumedUnits = 0;
	private long operationalConsumed = 0;

	public RequestCostDataSource(HashMap params) throws Exception {
		Long contractId = (Long) params.get("CONTRACTID");
		ServicePlanDetails servicePlan = (ServicePlanDetails) params.get("SERVICEPLAN");
		if (servicePlan == null) {
			// A caller that already holds the plan can pass it in and skip this lookup.
			servicePlan = MSPBillingUtil.getInstance().getServicePlanForContract(contractId);
		}
		Long closedStatusId = (Long) params.get("ClosedStatusId");
		Long fromDate = (Long) params.get("fromdate");
		Long toDate = (Long) params.get("todate");
		// A BILL_ID that is absent or not a Long is treated as null.
		Long billId = params.get("BILL_ID") instanceof Long ? (Long) params.get("BILL_ID") : null;

		// Set before the null check so the final field is assigned on every path, including the
		// early return below.
		deductOnlyOperHrs = servicePlan != null && Boolean.TRUE.equals(servicePlan.getDeductOnlyOperhours());
		if (servicePlan == null) {
			LOGGER.log(Level.WARNING, "No service plan for contract {0}: no request costs", contractId);
			return;
		}
		Long accountId = MSPBillingUtil.getInstance().getAccountIdFromContId(contractId);
		// The plan type must match this exact text; every other type, null included, takes the
		// per-request query.
		if ("Charge Per Hour".equals(servicePlan.getPlanType())) {
			loadWorklogCosts(fromDate, toDate, accountId, contractId, billId, closedStatusId);
		} else {
			loadRequestCosts(fromDate, toDate, accountId, contractId, billId, closedStatusId);
		}
		LOGGER.log(Level.FINE, "Contract {0}: {1} requests, consumed {2}, operational {3}",
				new Object[] { contractId, rows.size(), consumedUnits, operationalConsumed });
	}

	/** Hourly plans: one row per request with the sums of its billable worklogs. */
	private void loadWorklogCosts(Long fromDate, Long toDate, Long accountId, Long contractId, Long billId, Long closedStatusId) throws Exception {
		SelectQuery sq = MSPBillingUtil.getInstance().getReportQuery(fromDate, toDate, accountId, contractId, billId, true, closedStatusId);
		// Only billable worklogs are billed (as in updateBillingStatus) and consume the allowance.
		sq.setCriteria(sq.getCriteria().and(new Criteria(Column.getColumn("NoBillRequestCharges", "ISBILLABLEWORKLOG"), true, QueryConstants.EQUAL)));
		SDQueryExecutor.execQuery(sq, new SDQueryExecutor.SDDataSetTransformer<Void>() {
			@Override
			public Void transform(DataSet ds) throws SQLException {
				while (ds.next()) {
					long units = toLong(ds.getValue("Acutal Time Spent"));
					long operUnits = toLong(ds.getValue("OperationalHour Units"));
					double worklogCost = toDouble(ds.getValue("Billable Time Spent Cost"));
					double additionalCost = toDouble(ds.getValue("Additional Cost"));
					double operCost = toDouble(ds.getValue("OperationalHour Cost"));
					addRow(ds.getLong("Request Id"), (String) ds.getValue("Subject"), ds.getLong("Completed Time"),
							units, operUnits, worklogCost, operCost, additionalCost);
				}
				return null;
			}
		});
	}

	/** Incident and fixed-charge plans: one row per billable request, one unit each. */
	private void loadRequestCosts(Long fromDate, Long toDate, Long accountId, Long contractId, Long billId, Long closedStatusId) throws Exception {
		SelectQuery sq = MSPBillingUtil.getInstance().getQuery(fromDate, toDate, accountId, contractId, billId, true, closedStatusId);
		SDQueryExecutor.execQuery(sq, new SDQueryExecutor.SDDataSetTransformer<Void>() {
			@Override
			public Void transform(DataSet ds) throws SQLException {
				while (ds.next()) {
					// The flag may come back as a Boolean or as text, so the test below accepts
					// both; null becomes the text "null" and the row is skipped.
					Object billable = ds.getValue("NonBillable");
					// ISBILLABLE: a request without a true flag is not billed (updateBillingStatus).
					if (!Boolean.TRUE.equals(billable) && !"true".equalsIgnoreCase(String.valueOf(billable))) {
						continue;
					}
					double fixedCost = toDouble(ds.getValue("FixedCostPerRequest"));
					double additionalCost = toDouble(ds.getValue("Additional Cost"));
					// Each request adds one unit with no operational units or cost, so a period
					// with 5 billable requests ends with consumedUnits 5.
					addRow(ds.getLong("Request Id"), (String) ds.getValue("Subject"), ds.getLong("Completed Time"),
							1L, 0L, fixedCost, 0d, additionalCost);
				}
				return null;
			}
		});
	}

	/**
	 * Stores the row and updates both totals in the same step, so the totals always equal the sums
	 * over the rows. TOTALCOST leaves out OPERATIONALCOST: worklog 100.0, operational 20.0 and
	 * additional 15.0 give a TOTALCOST of 115.0.
	 */
	private void addRow(Long workOrderId, String subject, Long completedTime, long units, long operUnits,
			double worklogCost, double operCost, double additionalCost) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("WORKORDERID", workOrderId);
		row.put("DESCRIPTION", subject);
		row.put("COMPLETEDTIME", completedTime);
		row.put("CONSUMEDUNITS", units);
		row.put("OPERATIONALUNITS", operUnits);
		row.put("WORKLOGCOST", worklogCost);
		row.put("OPERATIONALCOST", operCost);
		row.put("ADDITIONALCOST", additionalCost);
		row.put("TOTALCOST", worklogCost + additionalCost);
		rows.add(row);
		consumedUnits += units;
		operationalConsumed += operUnits;
	}

	/**
	 * Null and non-numeric values become 0, and longValue drops any fraction.
	 */
	private static long toLong(Object value) {
		return value instanceof Number ? ((Number) value).longValue() : 0L;
	}

	private static double toDouble(Object value) {
		return value instanceof Number ? ((Number) value).doubleValue() : 0d;
	}

	@Override
	public boolean next() throws JRException {
		// Advances only while another row exists; after it returns false the cursor stays on the
		// last row.
		if (index + 1 < rows.size()) {
			index++;
			return true;
		}
		return false;
	}

	@Override
	public Object getFieldValue(JRField field) throws JRException {
		// Reading a field before the first next() or on an empty source throws instead of
		// returning null; a field name that is not a row key returns null.
		if (index < 0 || index >= rows.size()) {
			throw new JRException("No current row for field " + field.getName());
		}
		return rows.get(index).get(field.getName());
	}

	/** The units consumed by all rows of the period (ms for hourly plans, requests otherwise). */
	public Long getConsumedUnits() {
		return consumedUnits;
	}

	/** The operational hours (ms) of all rows of the period; 0 for incident plans. */
	public Long getOperationalConsumed() {
		return operationalConsumed;
	}

	/** Whether the plan deducts only operational hours from the allowance. */
	public boolean isDeductOnlyOperHrs() {
		return deductOnlyOperHrs;
	}
}
