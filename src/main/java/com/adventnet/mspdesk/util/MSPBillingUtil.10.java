package com.adventnet.mspdesk.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.setup.util.JobSheetUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPBillingUtilStub;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/*
* Billing status for workorders and charges. For workorder based billing modes - 
* the billing status can be found from WorkorderToContract. For worklogs, 
* the billing status can be found from WorklogBillingStatus.
*/
public class MSPBillingUtil implements MSPBillingUtilStub
{
	private static Logger logger = Logger.getLogger("com.adventnet.mspdesk.billing.MSPBillingUtil");
	
	// Billing status constants for workorders and charges
	public static final Long BILLED;
	public static final Long NOT_BILLED;
	
	public boolean isTaxableServicePlan(Long servicePlanId) throws Exception {
		ServicePlanDetails spDet = getServicePlan(servicePlanId);
		// Only a plan with billing mode 2 that disallows additional charges is non-taxable. Every
		// other plan, and a missing plan, counts as taxable.
		if (spDet != null && spDet.getBillingMode() == 2 && !spDet.getAllowAddCharges()) {
			return false;
		}
		return true;
	}
	
	public String getPlanTypeForRequest(Long workorderId) throws Exception {
		ServicePlanDetails spDet = getServicePlanDetails(workorderId);
		// Null when the request has no service plan.
		if (spDet != null) {
			return spDet.getPlanType();
		}
		return null;
	}
	
	public void markRequestBillable(Object workorderId, String planType) throws Exception {
		// Fixed Charge requests are left untouched. A null or other plan type falls through, and
		// the request itself is marked billable. Worklogs follow only for Charge Per Incident.
		if (!"Fixed Charge".equals(planType)) {
			markRequestBillable(workorderId);
			if ("Charge Per Incident".equals(planType)) {
				markRequestWorkLogsBillable(workorderId);
			}
		}
	}
	private void markRequestBillable(Object workOrderId) throws Exception {
		logger.log(Level.FINE, "Marking Request {0} as Billable", workOrderId);
		// Updates an existing row only; a request without a NonBillableRequests row is unaffected.
		Criteria crit = new Criteria(new Column("NonBillableRequests", "REQUESTID"), workOrderId, 0);
		UpdateQueryImpl updateSql = new UpdateQueryImpl("NonBillableRequests");
		updateSql.setUpdateColumn("ISBILLABLE", true);
		updateSql.setCriteria(crit);
		ResourcesUtil.getInstance().update(updateSql);
	}
	private void markRequestWorkLogsBillable(Object workOrderId) throws Exception {
		boolean includeTaskWorklogs = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("WorkLog", "enableTaskWorklogBilling");
		SelectQueryImpl sql = getQueryForWorkLogsOfWorkOrder(workOrderId, includeTaskWorklogs);
		
		Join worklogBillingStatusJoin = new Join("WorkOrderToCharge", "WorklogBillingStatus", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 1);
		Join billHistoryJoin = new Join("WorklogBillingStatus", "BillHistory", new String[]{"BILLID"}, new String[]{"BILLID"}, 1);
		sql.addJoin(worklogBillingStatusJoin);
		sql.addJoin(billHistoryJoin);
		sql.addSelectColumn(new Column("WorkOrderToCharge", "*"));
		sql.addSelectColumn(new Column("BillHistory", "BILLID"));
		// Skip worklogs that are already freezed
		Criteria crit = sql.getCriteria();
		// Frozen worklogs are excluded, so a worklog already billed (or billed and paid, per
		// config) never has its billable flag changed here.
		crit = crit.and(getFreezedWorkLogCriteria().negate());
		sql.setCriteria(crit);
		DataObject workLogs = ResourcesUtil.getInstance().get(sql);
		Iterator itr = workLogs.getRows("WorkOrderToCharge");
		JSONObject worklogJSON = new JSONObject();
		worklogJSON.put("is_billable", true);
		Map hm = null;
		Long workLogId = null;
		SDRequestWrapper wrapperReq = null;
		while (itr.hasNext()) {
			workLogId = (Long)(((Row) itr.next()).get("CHARGEID"));
			NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/requests/"+workOrderId+"/worklogs/"+workLogId);
			// Each worklog is updated through the internal worklog update API, addressed by its
			// request and worklog path, rather than by a direct table update.
			invokeInternalUpdateAPIForWorklog(workLogId, worklogJSON, navInfo, true, true);
		}
	}
	public void markRequestNonBillable(Object workorderId, String planType, boolean markWorklogs) throws Exception {
		// Fixed Charge requests are left untouched here too. A null plan type still marks the
		// request non-billable.
		if (!"Fixed Charge".equals(planType)) {

			logger.log(Level.FINE, "Marking Request {0} as Non-Billable", workorderId);
			// Worklogs are cleared before the request row. Under Charge Per Hour they change only
			// when markWorklogs is set; under Charge Per Incident they always change.
			if (("Charge Per Hour".equals(planType) && markWorklogs) || "Charge Per Incident".equals(planType)) {
				markRequestWorklogsNonBillable(workorderId);
			}
			markRequestNonBillableWithoutChangingWorklogs(workorderId);
		}
	}
	
	
	private void markRequestWorklogsNonBillable(Object workorderId) throws Exception {
		SelectQueryImpl sq = new SelectQueryImpl(new Table("WorkOrderToCharge"));
		sq.addSelectColumn(new Column("WorkOrderToCharge", "*"));
		Join join = new Join("WorkOrderToCharge", "NoBillRequestCharges", new String[]{"CHARGEID"}, new String[]{"REQUESTCHARGEID"}, 2);
		sq.addJoin(join);
		Join join1 = new Join("WorkOrderToCharge", "ChargesTable", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 1);
		sq.addJoin(join1);
		Join join2 = new Join("WorkOrderToCharge", "WorklogBillingStatus", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 1);
		sq.addJoin(join2);
		Join join3 = new Join("WorklogBillingStatus", "BillHistory", new String[]{"BILLID"}, new String[]{"BILLID"}, 1);
		sq.addJoin(join3);
		sq.addSelectColumn(new Column("NoBillRequestCharges", "*"));
		sq.addSelectColumn(new Column("ChargesTable", "*"));
		sq.addSelectColumn(new Column("BillHistory", "BILLID"));

		// Picks only worklogs of this workorder that are currently flagged billable, skipping
		// frozen ones.
		Criteria crit = new Criteria(Column.getColumn("NoBillRequestCharges", "ISBILLABLEWORKLOG"), true, 0);

		Criteria workOrderCrit = new Criteria(new Column("WorkOrderToCharge", "WORKORDERID"), workorderId, 0);

		crit = crit.and(workOrderCrit);
		Criteria billStatusCrit = new Criteria(new Column("WorklogBillingStatus", "BILLINGSTATUS"), BILLED, 1);
			
		
		crit = crit.and(getFreezedWorkLogCriteria().negate());
		sq.setCriteria(crit);
		DataObject updDOJ = ResourcesUtil.getInstance().get(sq);
		Iterator itr = updDOJ.getRows("WorkOrderToCharge");
		JSONObject worklogJSON = new JSONObject();
		worklogJSON.put("is_billable", false);
		while (itr.hasNext()) {
			Long worklogId = (Long)(((Row) itr.next()).get("CHARGEID"));
			NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/requests/"+workorderId+"/worklogs/"+worklogId);
			invokeInternalUpdateAPIForWorklog(worklogId, worklogJSON, navInfo, true, true);
		}

	}
	

	private DataObject getAllActiveContractsDO() throws Exception {
		// Only contracts flagged active are returned.
		Criteria crit = new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"), true, 0);
		return DataAccessUtil.getInstance().get("AccountContract", crit);
	}

	
	
	public HashMap<String, String> getActiveContractNamesHash() throws Exception {
		HashMap<String, String> hash = new HashMap<String, String>();
		DataObject dob = getAllActiveContractsDO();
		Iterator itr = dob.getRows("AccountContract");
		while (itr.hasNext()) {
			Row row = new Row("AccountContract");
			row = (Row) itr.next();
			// The name is both key and value, so contracts sharing a name collapse into one entry.
			hash.put((String) row.get("CONTRACTNAME"), (String) row.get("CONTRACTNAME"));
		}
		return hash;
	}
	
	// Update BILLPAID for the worklogs billed through contract under the given bill
	public void updateIsPaid(Long billId, boolean isPaid) throws Exception {
			UpdateQueryImpl updateSqlWLIsPaid = new UpdateQueryImpl("WorklogBillingStatus");
			Criteria updateWLIsPaidQueryCrit = new Criteria(Column.getColumn("WorklogBillingStatus", "BILLID"), billId, 0);
			// Only worklogs billed through Contract under this bill change; Job Sheet billed
			// worklogs under the same bill keep their BILLPAID value.
			updateWLIsPaidQueryCrit =  updateWLIsPaidQueryCrit.and(new Criteria(Column.getColumn("WorklogBillingStatus", "BILLEDTHROUGH"), getworklogBillingMode("Contract"), 0));
			updateSqlWLIsPaid.setCriteria(updateWLIsPaidQueryCrit);
			updateSqlWLIsPaid.setUpdateColumn("BILLPAID", isPaid);
			ResourcesUtil.getInstance().update(updateSqlWLIsPaid);
	}
	
	public void updateBillingStatus(Long prevBillTime, Long currBillTime, Long contId, Long accId, Long billId) throws Exception {
		logger.log(Level.INFO, "Updating billing status for workorders/worklogs");
		String planType = getServicePlanForContract(contId).getPlanType();
		UpdateQueryImpl updateSql = null;
		UpdateQueryImpl updateSqlWLBillingStatus = null;
		Column derivedIdColumn = null;
		Column derivedWLIdColumn = null;
		Criteria updateQueryCrit = null;
		Criteria updateWLBillingStatusQueryCrit = null;
		// Billing status for closed workOrders only
		Long statusId = HdServiceDeskUtil.getInstance().getStatusID("Closed");
		
		// Only worklogs of closed requests within this billing window, account and contract are
		// picked up.
		SelectQuery billingSelectWLQuery = getReportQuery(prevBillTime, currBillTime, accId, contId, null,true, statusId);
		//Remove all select columns so that only ChargeId is selected
		List<Column> selectedWLColumns = billingSelectWLQuery.getSelectColumns();
		// The report query is reused as a subquery. Its select, group-by and sort columns are
		// stripped here, and only WorklogToContract.CHARGEID is added back, so the derived column
		// yields that single column.
		for(Column selectedColumnTemp: selectedWLColumns)
			{
				billingSelectWLQuery.removeSelectColumn(selectedColumnTemp);
			}
		
			//Remove all group by columns
		List<Column> groupedByWLColumns = billingSelectWLQuery.getGroupByColumns();
		for(Column groupedByColumnTemp: groupedByWLColumns)
			{
				billingSelectWLQuery.removeGroupByColumn(groupedByColumnTemp);
			}
		
		//Remove default SortColumn
			List<SortColumn> sortedWLColumns = billingSelectWLQuery.getSortColumns();
			
			for(SortColumn sortedColumnTemp: sortedWLColumns)
				{
					billingSelectWLQuery.removeSortColumn(sortedColumnTemp);
				}
			
		//Appending criteria so as to get only billable worklogs
			Criteria cri1 = billingSelectWLQuery.getCriteria();
			//Only ChargeIds that are billable in NoBillRequestCharges table
			cri1 = cri1.and(new Criteria(com.adventnet.ds.query.Column.getColumn("NoBillRequestCharges", "ISBILLABLEWORKLOG"), true, 0));
			billingSelectWLQuery.setCriteria(cri1);
			
		//Adding select columns to the query after removing all default select columns in billingSelectWLQuery
			billingSelectWLQuery.addSelectColumn(Column.getColumn("WorklogToContract", "CHARGEID"));
		
		logger.log(Level.FINE, "Billing query for CPH: {0}", RelationalAPI.getInstance().getSelectSQL(billingSelectWLQuery));
	
	//Getting ChargeId as derived column for billingSelectWLQuery
		DerivedColumn column = new DerivedColumn("CHARGEID", billingSelectWLQuery);
		updateSqlWLBillingStatus = new UpdateQueryImpl("WorklogBillingStatus");
		// Each worklog status row whose CHARGEID appears in the subquery result is stamped as
		// billed under this bill, with Contract as the billing mode and the current user as the
		// updater.
		updateWLBillingStatusQueryCrit = new Criteria(com.adventnet.ds.query.Column.getColumn("WorklogBillingStatus", "CHARGEID"), column, 8);
		updateSqlWLBillingStatus.setCriteria(updateWLBillingStatusQueryCrit);
		updateSqlWLBillingStatus.setUpdateColumn("UPDATEDBY", ServiceDeskUtil.getInstance().getUserId());
		updateSqlWLBillingStatus.setUpdateColumn("BILLINGSTATUS", BILLED);
		updateSqlWLBillingStatus.setUpdateColumn("BILLEDTHROUGH", getworklogBillingMode("Contract"));
		updateSqlWLBillingStatus.setUpdateColumn("BILLID", billId);
		ResourcesUtil.getInstance().update(updateSqlWLBillingStatus);
		logger.log(Level.INFO, "Billing status update query for Worklogs: {0}", updateSqlWLBillingStatus);
		
		// Worklog statuses change for every plan type. The request-level status in
		// WorkorderToContract is set only when the contract plan is not Charge Per Hour.
		if (!"Charge Per Hour".equals(planType)) {
			//For plan types other than Charge Per Hour
			SelectQuery billingSelectQuery = getQuery(prevBillTime, currBillTime, accId, contId, null,true, statusId);
			//Remove all select columns so that only WorkOrderId is selected
			List<Column> selectedColumns = billingSelectQuery.getSelectColumns();
			for(Column selectedColumnTemp: selectedColumns)
				{
				billingSelectQuery.removeSelectColumn(selectedColumnTemp);
				}
		
			List<SortColumn> sortedColumns = billingSelectQuery.getSortColumns();
			
			for(SortColumn sortedColumnTemp: sortedColumns)
				{
				billingSelectQuery.removeSortColumn(sortedColumnTemp);
				}
			
			//Appending criteria so as to get only billable requests
			Criteria cri2 = billingSelectQuery.getCriteria();
			// Requests flagged non-billable in NonBillableRequests stay out of the subquery, so
			// their status and bill id are left as they are.
			cri2 = cri2.and(new Criteria(new Column("NonBillableRequests","ISBILLABLE"), true, 0));
			billingSelectQuery.setCriteria(cri2);
			
			//Adding select columns to the query after removing all default select columns in billingSelectQuery
			billingSelectQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
			
			logger.log(Level.FINE, "Billing query for others: {0}", RelationalAPI.getInstance().getSelectSQL(billingSelectQuery));
			// Same pattern as the worklog update: WORKORDERID values from the stripped query drive
			// the update.
			DerivedColumn column1 = new DerivedColumn("WORKORDERID", billingSelectQuery);
			updateSql = new UpdateQueryImpl("WorkorderToContract");
			updateSql.setUpdateColumn("BILLINGSTATUS", BILLED);
			updateQueryCrit = new Criteria(Column.getColumn("WorkorderToContract", "WORKORDERID"), column1, 8);
			updateSql.setCriteria(updateQueryCrit);
			updateSql.setUpdateColumn("BILLID", billId);
			ResourcesUtil.getInstance().update(updateSql);
			logger.log(Level.INFO, "Billing status update query: {0}", updateSql);
		}
	}
	
	public String getBillingStatusString(Long billingStatusId) throws Exception {
		Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
		SDResourceBundle bundle = new SDResourceBundle(locale);
		// Any id other than BILLED or NOT_BILLED, including null, maps to null. The returned
		// labels are fixed English strings.
		if (BILLED.equals(billingStatusId)) {
			return "Billed";
		} else if (NOT_BILLED.equals(billingStatusId)) {
			return "Not Billed";
		} else {
			return null;
		}
	}
	public String getBillModeString(Long billMode) throws Exception {
		String billModeString = null;
		// Returns null without the permission to mark a worklog billed, and also when the API call
		// does not end in success.
		if (!MSPDeskUtil.getInstance().hasPermissionToMarkAWorklogBilled()) {
			return null;
		}
		NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/worklog_billing_modes/" + billMode);
		
		APIRequest apiRequest = null;
		
		apiRequest = SDPAPIUtil.invokeAPICall("worklog_billing_mode", billMode, EntityOperation.GET,null, navInfo, null, null, Boolean.valueOf(true), Boolean.FALSE, Boolean.FALSE, MDHThreadLocal.getUserId(), Boolean.FALSE, null, Boolean.valueOf(true));
		JSONObject status = apiRequest.er.getResultJSON(EntityOperation.GET);
		if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
			JSONObject billModeJSON = (JSONObject) status.opt("worklog_billing_mode");
			billModeString = (String)billModeJSON.optString("name");
		}
		
		return billModeString;
	}
	public boolean isWorkOrderBilled(Long workOrderId) throws Exception {
		// A null billing status counts as not billed.
		Long billingStatus = getWorkOrderBillingStatus(workOrderId);
		if (BILLED.equals(billingStatus)) {
			return true;
		}
		return false;
	}
	public boolean canAssociateBillingContractWithRoleCheck(Long workOrderId) throws Exception {
		if (MSPDeskUtil.getInstance().hasPermissionToAssociateContract() && canAssociateBillingContract(workOrderId)) {
			return true;
		}
		return false;
	}
	public boolean canAssociateBillingContract(Long workOrderId) throws Exception {
		// An incident based request that is already billed or has a confirmed job sheet can't take
		// a contract. No request can take one when it is not applicable for billing.
		if (isIncidentBasedRequest(workOrderId) && (isWorkOrderBilled(workOrderId) || JobSheetUtil.getInstance().isJobSheetConfirmedForRequest(workOrderId))|| !isWorkOrderApplicableForBilling(workOrderId)) {
			return false;
		}
		return true;
	}
	public boolean isWorkOrderApplicableForBilling(Long workOrderId) throws Exception {
		// Resolves the request's account first and then applies the id margin rule of the
		// two-argument form.
		Long accountId = MSPDeskUtil.getInstance().getWOAccountId(workOrderId);
		return isWorkOrderApplicableForBilling(workOrderId, accountId);
		
	}
	
	public boolean isWorkOrderApplicableForBilling(Long workOrderId, Long accountId) throws Exception {
		Long marginWorkOrderId = getLastAccountWorkOrderId(accountId);
		// Only workorders with an id strictly greater than the account's last workorder id
		// qualify. A null account or a margin of -1 gives false. With a margin of 1000, workorder
		// 1001 qualifies and 1000 does not.
		if (accountId != null && marginWorkOrderId != -1 && workOrderId > marginWorkOrderId) {
			return true;
		}
		return false;
	}
	
	
	
	public Long getWorkLogStartTime(Long workLogId) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), workLogId, 0);
		return (Long)DBUtilities.getInstance().getResultObject("ChargesTable", crit, "TS_STARTTIME");
	}
	
	/**
	 * Returns the billable flag of the worklog in the given dataobject;
	 * true when the dataobject has no NoBillRequestCharges table.
	 */
	public boolean isBillableWorkLog(DataObject dob) throws Exception {
		boolean isBillableWorkLog = true;
		// Without a NoBillRequestCharges table the worklog counts as billable. Otherwise only the
		// first row's flag is read.
		if(dob.containsTable("NoBillRequestCharges"))
		{
		isBillableWorkLog = (Boolean) dob.getFirstValue("NoBillRequestCharges", "ISBILLABLEWORKLOG");
		}
		return isBillableWorkLog;
	}
	
	/**
	 * Checks whether given workLog is freezed
	 * @param workLogId
	 * @return true if the workLog is freezed
	 * @throws Exception
	 */
	public boolean isWorkLogFreezed(Long workLogId) throws Exception {
		SelectQueryImpl sq = new SelectQueryImpl(new Table("WorklogBillingStatus"));
		Join join = new Join("WorklogBillingStatus", "BillHistory", new String[] {"BILLID"}, new String[] {"BILLID"}, 1);
		sq.addJoin(join);
		Criteria freezeCrit = getFreezedWorkLogCriteria();
		Criteria workLogCrit = new Criteria(Column.getColumn("WorklogBillingStatus", "CHARGEID"), workLogId,0);
		workLogCrit = workLogCrit.and(freezeCrit);
		sq.setCriteria(workLogCrit);
		sq.addSelectColumn(new Column("WorklogBillingStatus", "*"));
		sq.addSelectColumn(new Column("BillHistory", "BILLID"));
		sq.addSelectColumn(new Column("BillHistory", "BILLPAID"));
		DataObject dob = ResourcesUtil.getInstance().get(sq);
		logger.log(Level.FINE, "DataObject to check is Work Log freezed: {0}", dob);
		// Any matching status row means the worklog is frozen.
		if(!dob.isEmpty()){
			return true;
		}
		return false;
	}
	
	/**
	 * Gets the BillingMode for the InputString
	 * 
	 * @param 'String' worklogBillingMode
	 * @return Long
	 * @throws Exception
	 */
	public Long getworklogBillingMode(String worklogBillingMode) throws Exception {
		HashMap<String, Long> billingmodes = getDefaultBillingModes();
		// Only Job Sheet and Contract are mapped; any other name returns null.
		if(worklogBillingMode.equals("Job Sheet"))
			return billingmodes.get("Job Sheet");
		else if (worklogBillingMode.equals("Contract"))
			return billingmodes.get("Contract");
		else		
			return null;
	}


	/**
	 * Gets the Default BillingMode 
	 * 
	 * @return Long
	 * @throws Exception
	 */
	public Long getDefaultBillingMode() throws Exception {
		Long defaultBillId =0L;
		DataObject defaultBillModeDo = getDefaultBillingModeDO();
		// Expects a WorklogBillingMode row flagged ISDEFAULT. If several are flagged, the first
		// row in the data object is used.
		Row billModeRow = defaultBillModeDo.getRow("WorklogBillingMode");
		defaultBillId = (Long)(billModeRow.getLong("BILLINGMODEID"));
		return defaultBillId;
	}


	/**
	 * Gets the DO for the Default BillingMode
	 * 
	 * @return DataObject
	 * @throws Exception
	 */
	public DataObject getDefaultBillingModeDO() throws Exception {
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorklogBillingMode"));
			Criteria crit = new Criteria(Column.getColumn("WorklogBillingMode", "ISDEFAULT"), true, 0);
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn("WorklogBillingMode", "*"));
			return DataAccessUtil.getInstance().get(sq);
	}

	/**
	 * Gets the DO for the BillingMode with the given id
	 * 
	 * @param 'Long' billId
	 * @return DataObject
	 * @throws Exception
	 */
	public DataObject getCurrentBillingModeDO(Long billId) throws Exception {
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorklogBillingMode"));
			Criteria crit = new Criteria(Column.getColumn("WorklogBillingMode", "BILLINGMODEID"), billId, 0);
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn("WorklogBillingMode", "*"));
			return DataAccessUtil.getInstance().get(sq);
	}
	
	/**
	 * Gets the criteria for freezed worklogs: billed, or billed and paid,
	 * depending on the MarkAsFreezed global config.
	 * @return Criteria
	 * @throws Exception
	 */
	private Criteria getFreezedWorkLogCriteria() throws Exception {	
		String freezeUpon = GlobalConfigUtil.getInstance().getGlobalConfigValue("MarkAsFreezed", "WorkLog");
		logger.log(Level.FINE, "GlobalConfig freezeUpon: {0}", freezeUpon);
		Criteria freezeCrit = null;
		// Any config value other than BILLED, case ignored and including a missing value, freezes
		// a worklog only once it is both billed and paid.
		if("BILLED".equalsIgnoreCase(freezeUpon)) {
			freezeCrit = getWorkLogBilledCriteria();
		} else {
			freezeCrit = getWorkLogPaidCriteria();
		}
		logger.log(Level.FINE, "GlobalConfig freezeCrit: {0}",freezeCrit);
		return freezeCrit;
	}
	private Criteria getWorkLogBilledCriteria() {
		return new Criteria(Column.getColumn("WorklogBillingStatus", "BILLINGSTATUS"), BILLED, 0);
	}
	private Criteria getWorkLogPaidCriteria() throws Exception {
		Criteria billedCrit = getWorkLogBilledCriteria();
		Criteria billPaidCrit = new Criteria(Column.getColumn("WorklogBillingStatus", "BILLPAID"), true, 0);
		return billedCrit.and(billPaidCrit);
	}
	
	private Long getRoundOffBlockValueObject(Long contractId) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, 0);
		return (Long)DBUtilities.getInstance().getResultObject("AccountContract", crit, "ROUNDOFF_TS");
	}
	
	// Round off block value in milliseconds (stored in minutes)
	public Long getRoundOffBlockValue(Long contractId) throws Exception {
		Long roundOffBlockValue = getRoundOffBlockValueObject(contractId);
		if(roundOffBlockValue != null && roundOffBlockValue != 0) {
			// The block is stored in minutes, so 15 becomes 15 * 60 * 1000 = 900000 ms. Null or
			// zero means no round-off and returns 0.
			return roundOffBlockValue * 60 * 1000;
		}
		return 0L;
	}

}
