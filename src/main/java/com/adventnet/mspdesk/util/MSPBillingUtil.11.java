package com.adventnet.mspdesk.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPBillingUtilStub;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.MSPWorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Billing helpers for contracts, service plans, worklogs and attachments.
 */
public class MSPBillingUtil implements MSPBillingUtilStub
{
	private static Logger logger = Logger.getLogger("com.adventnet.mspdesk.billing.MSPBillingUtil");

	public static final Long NOT_BILLED;
	
	/**
	 * True only for an existing contract whose plan charges per hour without differential pricing
	 * and which has ROUNDOFF_TS set. A null id gives false.
	 */
	public boolean isRoundOffApplicable(Long contractId) throws Exception {
		if (contractId != null) {
			DataObject contractDO = getContractDO(contractId);
			if (contractDO != null && !contractDO.isEmpty()) {
				Long servicePlanId = (Long) contractDO.getFirstValue("AccountContract", "SERVICEPLANID");
				Long roundOffBlockValue = (Long) contractDO.getFirstValue("AccountContract", "ROUNDOFF_TS");
				if (canRoundOff(getServicePlan(servicePlanId)) && roundOffBlockValue != null) {
					return Boolean.TRUE;
				}
			}
		}
		return Boolean.FALSE;
	}

	public boolean canRoundOff(ServicePlanDetails spDet) throws Exception {

		// A null plan gives false.
		if (spDet != null
				&&
				"Charge Per Hour".equals(spDet.getPlanType())
				&&
				spDet.getDiffrentialPricing() != true) {
			return Boolean.TRUE;
		}

		return Boolean.FALSE;
	}

	public boolean isUserRestrictedToViewOnlyBillableTime() throws Exception {
		return MSPWorklogUtil.getInstance().isUserRestrictedToViewOnlyBillableTime();
	}

	/**
	 * Condition to check if account allows to create new Requests -
	 * <br> 1) No Active Service Plan for the account
	 * <br> 2) Service Plan out of allowence
	 * <br> 3) Unpaid Bill, Condition which will be marked as
	 *         not paid
	 */
	public int getAccountStatus(Long accountId) throws Exception {

		//No active contract for this account
		String contractStatus = this.getContractStatus(accountId);
		if (contractStatus == "NOCONTRACT") {
			return 0;
		} else if (contractStatus == "INACTIVE") {
			return 2;
		}

		//Check if bill was paid for the latest bill
		if (!hasBillPaid(accountId)) {
			//Bill was not paid for the latest bill
			return 3;
		}

		// check for service plan allowance
		// check if account is allowed to create new request even if
		// SP is exhausted
		ServicePlanDetails servicePlan = getServicePlanDetailsforAccount(accountId);
		if (servicePlan != null) {
			// Allowance only matters when the plan blocks requests; a remaining allowance of
			// exactly zero counts as exhausted.
			if (servicePlan.getBlockRequest()) {
				long remainingAllowance = getRemainingAllowance(accountId);
				if (remainingAllowance <= 0) {
					//Allowance value exhausted
					return 4;
				}
			}
		}

		return 0;
	}

	/**
	 * @return i18n planType
	 */
	public String getPlanTypeI18n(String planType) throws Exception {
		Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
		SDResourceBundle bnd = new SDResourceBundle(locale);
		// Stays null for any value other than the three plan types, including null. Matching is
		// case-sensitive.
		String i18nPlanType = null;
		if ("Charge Per Hour".equals(planType)) {
			i18nPlanType = bnd.getString("sdp.msp.admin.serviceplan.chargeperhour");
		} else if ("Charge Per Incident".equals(planType)) {
			i18nPlanType = bnd.getString("sdp.msp.admin.serviceplan.chargeperrequest");
		} else if ("Fixed Charge".equals(planType)) {
			i18nPlanType = bnd.getString("sdp.msp.admin.serviceplan.fixedcharge");
		}
		return i18nPlanType;
	}

	/**
	 * @return i18n billingMode
	 */
	public String getBillingModeI18n(int billingMode) throws Exception {
		Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
		SDResourceBundle bnd = new SDResourceBundle(locale);
		// Only 1 (postpaid) and 2 (prepaid) map to a label; any other value gives null.
		String i18nBillingMode = null;
		if (1 == billingMode) {
			i18nBillingMode = bnd.getString("msp.billing.mode.postpaid");
		} else if (2 == billingMode) {
			i18nBillingMode = bnd.getString("msp.billing.mode.prepaid");
		}
		return i18nBillingMode;
	}

	/**
	 * @return i18n billCycle
	 */
	public String getBillCycleI18n(String billCycle) throws Exception {
		Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
		SDResourceBundle bnd = new SDResourceBundle(locale);
		// Any cycle name not listed, including a different letter case, gives null.
		String i18nBillCycle = null;
		if ("Weekly".equals(billCycle)) {
			i18nBillCycle = bnd.getString("sdp.msp.admin.serviceplan.weekly");
		} else if ("Monthly".equals(billCycle)) {
			i18nBillCycle = bnd.getString("sdp.msp.admin.serviceplan.monthly");
		} else if ("Quarterly".equals(billCycle)) {
			i18nBillCycle = bnd.getString("sdp.msp.admin.serviceplan.quarterly");
		} else if ("HalfYearly".equals(billCycle)) {
			i18nBillCycle = bnd.getString("sdp.msp.admin.serviceplan.halfyearly");
		} else if ("Yearly".equals(billCycle)) {
			i18nBillCycle = bnd.getString("sdp.msp.admin.serviceplan.yearly");
		} else if ("ContractLength".equals(billCycle)) {
			i18nBillCycle = bnd.getString("sdp.msp.admin.serviceplan.contract.length");
		}
		return i18nBillCycle;
	}

	/**
	 * @return i18n contractStatus
	 */
	public String getContractStatusI18n(String contractStatus) throws Exception {
		Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
		SDResourceBundle bnd = new SDResourceBundle(locale);
		String i18nContractStatus = null;
		// INACTIVE is shown with the "expired" label. Any other status gives null.
		if ("ACTIVE".equals(contractStatus)) {
			i18nContractStatus = bnd.getString("msp.contract.status.active");
		} else if ("INACTIVE".equals(contractStatus)) {
			i18nContractStatus = bnd.getString("msp.contract.status.expired");
		} else if ("FUTURECONTRACT".equals(contractStatus)) {
			i18nContractStatus = bnd.getString("msp.contract.status.upcoming");
		}
		return i18nContractStatus;
	}

	/**
	 * Does nothing in this class; being protected, it can be overridden by a subclass.
	 */
	protected void updateServicePlanSlaMappingDetails(ServicePlanDetails spDet, DataObject dob) throws Exception {

	}

	/**
	 * This method is used to get the Details of the service plan of the given
	 * service id
	 */
	public DataObject getServicePlanDetailsDo(Long servicePlanId) throws Exception {

		Criteria criteria = new Criteria(Column.getColumn("ServicePlan",
				"SERVICEPLANID"), servicePlanId, 0);
		Table tb = Table.getTable("ServicePlan");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		sqImpl.addSelectColumn(Column.getColumn("ServicePlan", "*"));
		sqImpl.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(sqImpl);
	}

	/**
	 * Not implemented here; always returns null.
	 */
	public Long getApplicableContractForWorkOrder(Long accountId, Long workOrderId) throws Exception {

		return null;
	}

	/**
	 * Always allows changing the billing contract of a request.
	 */
	public boolean allowBillingContractChangeInRequest() throws Exception {

		return true;
	}

	/**
	 * Returns the contract, its bill cycle and service plan details as a JSONObject
	 */

	public JSONObject getContractAsJson(Long contractId) throws Exception
	{
		JSONObject contractJson = new JSONObject();
		SelectQuery  sQuery = new SelectQueryImpl(Table.getTable("AccountContract"));
		Criteria crit = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId , 0 );
		sQuery.setCriteria(crit);
		Join join  = new Join("AccountContract","BillCycle", new String[] {"CONTRACTID"}, new String[] {"CONTRACTID"}, 1);
		sQuery.addJoin(join);
		Join join1  = new Join("AccountContract","ServicePlan", new String[] {"SERVICEPLANID"}, new String[] {"SERVICEPLANID"}, 1);
		sQuery.addJoin(join1);
		sQuery.addSelectColumn(new Column("AccountContract", "*"));		
		sQuery.addSelectColumn(new Column("BillCycle", "*"));
		sQuery.addSelectColumn(new Column("ServicePlan", "*"));
		DataObject contaractDO = (DataObject)DataAccessUtil.getInstance().get(sQuery);
		// ServicePlan and AccountContract rows are read without a null check, so the contract id
		// must exist and have a service plan, or this throws.
		Row firstrow = contaractDO.getFirstRow("ServicePlan");
		// String.valueOf turns a missing column value into the text "null", so these keys always
		// appear, possibly holding "null".
		String servicePlanName  = String.valueOf(firstrow.get("SERVICEPLANNAME"));
		String servicePlanType =  String.valueOf(firstrow.get("PLANTYPE"));
		String allowance = String.valueOf(firstrow.get("FIXEDMONTHLYUNITS"));
		firstrow = contaractDO.getFirstRow("BillCycle");
		// Stays null when the contract has no BillCycle row; org.json drops a key put with null,
		// so "consumed" is then absent from the result.
		String consumed = null;
		
		if(firstrow!=null){
		consumed = String.valueOf(firstrow.get("CONSUMEDUNITS"));
		}	
		firstrow = contaractDO.getFirstRow("AccountContract");
		String isActiveContract = String.valueOf(firstrow.get("ISACTIVECONTRACT"));
		String contractNumber = String.valueOf(firstrow.get("CONTRACTNO"));
		String contractName = String.valueOf(firstrow.get("CONTRACTNAME"));
		String description = String.valueOf(firstrow.get("DESCRIPTION"));
		String billunClosed =  String.valueOf(firstrow.get("BILLUNCLOSED"));
		contractJson.put("serviceplanname", servicePlanName);
		contractJson.put("serviceplantype", servicePlanType);
		contractJson.put("isactivecontract", isActiveContract);
		contractJson.put("contractnumber", contractNumber);
		contractJson.put("contractid", contractId);
		contractJson.put("contractname", contractName);
		contractJson.put("description", description);
		contractJson.put("billunclosed", billunClosed);
		contractJson.put("allowance", allowance);
		contractJson.put("consumed", consumed);
		return contractJson;
		
	}
	public void handleBillInvoiceAttachment(Long billID, String path) throws Exception
	{   
	
	     Long userId = ServiceDeskUtil.getInstance().getUserId();
		Entity entity = Entity.getByName("billhistory");
		Field attachmentField = EntityFields.getFieldByName(entity, "attachments");
		EntityOrRelationshipResponse er = AttachmentUtil.getInstance().handleAttachments(new File(path), null , null, entity, billID, attachmentField, userId, null);
		
		if(er.getFinalStatus().equals(MessageType.SUCCESS))
		{
			// On success the file is deleted, then its parent folder. A directory delete only
			// succeeds when it is empty, so a folder holding other files stays. On failure the
			// file is kept.
			File deleteBillFile = new File(path);
			File parentFolder = deleteBillFile.getParentFile();
			deleteBillFile.delete();
			parentFolder.delete();

		}
	}

	/**
 	* Api to get all the timesheets views
 	*
 */
	public TreeMap getAllTimeEntryViews() throws Exception {
		// TreeMap orders keys alphabetically: All Timesheets, Billable Timesheets, Billed
		// Timesheets, Non-Billable Timesheets.
		TreeMap viewList = new TreeMap();
		Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
		SDResourceBundle bnd = new SDResourceBundle(locale);
		viewList.put("All Timesheets", bnd.getString("scp.timesheets.alltimesheets"));
		viewList.put("Billable Timesheets", bnd.getString("scp.timesheets.billable"));
		viewList.put("Non-Billable Timesheets", bnd.getString("scp.timesheets.nonbillable"));
		viewList.put("Billed Timesheets", bnd.getString("scp.timesheets.billed"));
		return viewList;
	}

	/**
	* Removes the contract from the request: consumed units, worklog meta and
	* contract mappings are cleared and a history entry is added.
	*/
	public void disAssociateContract(Long requestId, Long contractId) throws Exception {
		// The name is read first because it goes into the history text after the contract is
		// detached.
		String contractName = getContractNameFromContractId(contractId);
		// Consumed units are removed while the contract mappings still exist, so this must run
		// before the deletes below.
		removeConsumedUnitsForRequest(requestId, MSPBillingUtilStub.ActionOnWorkOrder.CONVERT);
		DataObject chargesDO = getRequestChargesDO(requestId, Boolean.TRUE);
		removeWorklogsMeta(requestId, chargesDO);
		deleteWorkOrderToContract(requestId);
		deleteWorkLogToContract(requestId);
		// Charges are read again after the mappings are deleted, so the worklog meta is rebuilt
		// without this contract.
		chargesDO = getRequestChargesDO(requestId, Boolean.TRUE);
		addOrUpdateWorklogsMeta(chargesDO, requestId);
		// Prepare History text and diff and add entry to the table.
		String desc = "WorkOrder Contract "+contractName+" disassociated";
		DataObject historyObj = MSPWorkOrderUtil.getInstance().addWOHistory(ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), requestId, "Contract Disassociated");
		Long histId = (Long) historyObj.getRow("WorkOrderHistory").get("HISTORYID");
		MSPWorkOrderUtil.getInstance().addWOHistoryDiff(histId, "Contract Disassociated", desc);
	}

	public Long getContractStartLong(String startDate){
		return getContractStartLong(startDate, null);
	}

	// A start on the current day is moved to the current time.
	public Long getContractStartLong(String startDate, Long startMilliSeconds) {
		Calendar cal = Calendar.getInstance();
		if (startMilliSeconds == null) {
			cal.setTimeInMillis(DateTime.dateInLong(startDate, "yyyy-MM-dd"));
		} else {
			cal.setTimeInMillis(startMilliSeconds);
		}
		
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(System.currentTimeMillis());

		if (cal.get(Calendar.DATE) == today.get(Calendar.DATE)
				&&
				cal.get(Calendar.MONTH) == today.get(Calendar.MONTH)
				&&
				cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
			return today.getTimeInMillis();
		}

		return cal.getTimeInMillis();
	}

	/**
	* This section includes the functions thats need to specially executed
	* when work orders billability is changed
	**/
	
	public void handleBillabilityChange(MSPWorkOrder oldWoBean, MSPWorkOrder newWoBean) throws Exception
	{
		Boolean isBillableBefore = oldWoBean.getIsBillableRequest();
		Boolean isBillableAfter = newWoBean.getIsBillableRequest();
		if (!isBillableBefore.equals(isBillableAfter))
		{
			Long contractId = oldWoBean.getAccountcontractID();
			String planType = getPlanType(contractId);
			Long workorderId = oldWoBean.getWorkOrderID();
			Boolean woClosed = MSPWorkOrderUtil.getInstance().isWorkOrderClosed(workorderId);
			if ( !"Fixed Charge".equals(planType)){
				
				// Becoming billable only has an effect on per-incident plans: worklogs turn
				// billable, and a closed, unbilled request on an active contract gains one unit.
				if (isBillableAfter) {
					if("Charge Per Incident".equals(planType))
					{
						markRequestWorkLogsBillable(workorderId); 	
						if (woClosed && isActiveContract(contractId) && NOT_BILLED.equals(getWorkOrderBillingStatus(workorderId)))
						{
							addConsumedUnits(contractId, 1L, 0L, workorderId, null);
						}	
					}
					
        			}
        			else
        			{
					getRequestChargesDO(workorderId, Boolean.TRUE);
					Boolean convertPrevWorklogs = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("BusinessRule","MarkPrevWorklogsNonBillable");
					// Per-hour plans only convert their worklogs when the
					// MarkPrevWorklogsNonBillable business rule is set.
					if ("Charge Per Incident".equals(planType) || convertPrevWorklogs ){ 
						// This mirrors the +1 above with -1, so switching billability off and back
						// on leaves the consumed count unchanged.
						if ("Charge Per Incident".equals(planType) && woClosed	&& isActiveContract(contractId) && NOT_BILLED.equals(getWorkOrderBillingStatus(workorderId))){
							addConsumedUnits(contractId, -1L, 0L, workorderId, null);
						}
						markRequestWorklogsNonBillable(workorderId);
           					
        				}
        			}
			}
		}
	}
	
	/**
	 * Only billable, not-yet-billed worklogs on per-hour contracts count. The contract must be
	 * active, and either billing is open or the request is closed.
	 */
	public void addOrRemoveWorklogConsumedUnits(MSPWorklogBean bean, boolean isAdd, Long entityId, String module) throws Exception
	{
		Long contractId = bean.getContractID();
		Long requestId = bean.getRequestID();
		if(contractId != null){
			Long chargeId = bean.getId();
			String planType = getPlanType(contractId);
			Boolean isBillable = bean.isBillable();
			bean.getCreatedTimeValue();
	
			if("Charge Per Hour".equals(planType) && isBillable && NOT_BILLED.equals(bean.getBillingStatus())){
				if(isActiveContract(contractId) && (billUnclosed(contractId) || MSPWorkOrderUtil.getInstance().isWorkOrderClosed(requestId))){
					Long billableTime = bean.getBillableTime();
					Long operationalTime = 0L;
					// Operational time stays 0 unless enabled on the worklog, so it never counts
					// toward consumption otherwise.
					if(bean.isOperationalTimeEnabled()){
						operationalTime = bean.getOperationalTimeInMilliSec();
					}
					if(isAdd){
						addConsumedUnits(contractId, billableTime, operationalTime, entityId, chargeId, module);
					} else {
						// Removal sends negated values. For example, billable 5400000 ms with
						// operational time disabled becomes -5400000 and 0.
						addConsumedUnits(contractId, (-1)*billableTime, (-1)*operationalTime, entityId, chargeId, module);
					}
				}
			}
		}
	}
	public boolean isAllowTechAddCharges(Long contractId) throws Exception{
		boolean  allowTechAddCharges = false;
		if(null!=contractId){
			// The contract id must resolve to a service plan, since the plan details are used
			// without a null check. A null contract id gives false.
			ServicePlanDetails spDetails = getInstance().getServicePlan(getInstance().getServicePlanIdFromContId(contractId));
			allowTechAddCharges = spDetails.getAllowAddCharges();
		}
		return allowTechAddCharges;
	}
	
	public boolean contractHasAttachment(Long contractId, boolean showRestricted) throws Exception {
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccContAttachment"));
		sq.addJoin(new Join("AccContAttachment", "SDeskAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, 2));
		Criteria crit = new Criteria(Column.getColumn("AccContAttachment", "CONTRACTID"), contractId, 0);
		// Without showRestricted, only attachments whose VISIBILITY_STATUS is true count. Any
		// single matching row makes the result true.
		if (!showRestricted) {
			crit = crit.and(new Criteria(Column.getColumn("SDeskAttachment", "VISIBILITY_STATUS"), Boolean.TRUE, 0));
		}
		sq.setCriteria(crit);
		sq.addSelectColumn(Column.getColumn("AccContAttachment", "*"));
		DataObject dobj = DataAccessUtil.getInstance().get(sq);
		if (dobj.isEmpty()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Each attachment is checked against the parent contract, then copied. The result maps the new
	 * copy's id to the original flag. A null list gives an empty map.
	 */
	public HashMap<Long, Boolean>  getNewAttachmentIdsForRenew(Long parentContractId, HashMap<Long, Boolean> attachmentsList) throws Exception{
		logger.log(Level.INFO, "Inside getNewAttachmentIdsForRenew method");
		HashMap<Long, Boolean> newAttaList = new HashMap<>();
		Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
        	
		String urlPath = "/accountcontracts/attachments";
        	NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
        	Entity contEntity =  Entity.getByName("accountcontract");
		if(attachmentsList != null){
		ArrayList failedist = new ArrayList();
		for(Long attachmentId : attachmentsList.keySet()){
			try{
				NavigationInfo validateNavInfo = APIFrameworkUtil.getNavigationInfo("/accountcontracts/"+parentContractId+"/attachments/"+attachmentId);
				APIFrameworkUtil.validateURL(validateNavInfo, Entity.getByName("attachment"),new Long[]{attachmentId});
				ArrayList<Long> copyAttachment = new ArrayList<Long>();
				copyAttachment.add(attachmentId);
				APIResult newAPIRequest = AttachmentUtil.getInstance().handleAttachments(copyAttachment, navInfo, contEntity, null, loggedInUserID, "attachments");
				JSONObject attachmentInfo = newAPIRequest.getResultJSON(EntityOperation.GET).getJSONObject("attachment");
				newAttaList.put(attachmentInfo.getLong("id"), attachmentsList.get(attachmentId));	
			} catch(Exception e){
				failedist.add(attachmentId);
				logger.log(Level.SEVERE, "Exception while validating attachment", e);
			}
		}
		// Attachments that could not be copied keep their original ids
		for(int i=0;i<failedist.size();i++){
			Long notFromParentAttachmentId = (Long) failedist.get(i);
			newAttaList.put(notFromParentAttachmentId, attachmentsList.get(notFromParentAttachmentId));
		}
		}
		return newAttaList;
	}
	public SelectQuery getTimeEntrySQL(String associatedEntity, Long[] accountIDs, String dates, String viewName, String groupcolumn) throws Exception {
		return null;
	}

	public void invokeInternalUpdateAPIForWorklog(Long chargeId, JSONObject worklogJSON, NavigationInfo navInfo, boolean skipAuthorization, boolean skipValidation) throws Exception
	{
		Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
        	HashMap transObj = new HashMap();	
		// This flag marks the call as internal for the API handling.
		transObj.put("isInternalAPICall", Boolean.TRUE);
		logger.log(Level.FINE, "Invoking Internal API Update call for worklog {0}", new Object[] { chargeId });
        	APIRequest newRequest = SDPAPIUtil.invokeAPICall("worklog", chargeId, EntityOperation.UPDATE, worklogJSON, navInfo, null, null, skipAuthorization, skipValidation, Boolean.FALSE, loggedInUserID, Boolean.FALSE, transObj, Boolean.FALSE);
		// A failed update is only logged, never thrown. Only the first message of the response is
		// logged.
		if(!newRequest.er.getFinalStatus().equals(MessageType.SUCCESS)){	
				logger.log(Level.INFO,"Error while Worklog Update :{0}", new Object[] { ((EntityMessages) newRequest.er.getMessages().get(0)).getMessagesJSON(null,false).optJSONArray("messages")});
		}
        	
	}	

	public void markRequestNonBillableWithoutChangingWorklogs(Object workorderId) throws Exception {
		logger.log(Level.FINE, "Marking Request {0} as Non-Billable", new Object[] { workorderId });
		DataObject reqNonBillableDO = null;
		// For a UniqueValueHolder no lookup runs, so nothing is updated.
		if (!(workorderId instanceof UniqueValueHolder)) {
			SelectQueryImpl sq = new SelectQueryImpl(new Table("NonBillableRequests"));
			Criteria crit = new Criteria(new Column("NonBillableRequests", "REQUESTID"), workorderId, 0);
			sq.setCriteria(crit);
			sq.addSelectColumn(new Column("NonBillableRequests", "*"));
			reqNonBillableDO = (ResourcesUtil.getInstance().get(sq));
		}
		// Only an existing NonBillableRequests row is changed; no row is created when none exists.
		// The request's worklogs are left untouched.
		if (reqNonBillableDO != null && !reqNonBillableDO.isEmpty()) {
			Row row = reqNonBillableDO.getRow("NonBillableRequests");
			row.set("ISBILLABLE", false);
			reqNonBillableDO.updateRow(row);
			ResourcesUtil.getInstance().update(reqNonBillableDO);
		}

	}
}
