package com.adventnet.mspdesk.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.AccountContractForm;
import com.adventnet.servicedesk.setup.form.ServicePlanForm;
import com.adventnet.servicedesk.setup.form.SetUpCommonForm;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPBillingUtilStub;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Billing helpers for service plans and account contracts, covering bill rule mappings, cost
 * recalculation, contract checks and history rows.
 */
public class MSPBillingUtil implements MSPBillingUtilStub {

	public static final Long NOT_BILLED;
	/**
	 * Writes one ServicePlanToBillRule row per selected bill rule, then the default row whose
	 * BILLRULEID is null. isDiffPricing, blockRequest and isAdd are unboxed, so they must not be
	 * null. Each cost array must have at least as many entries as the bill rule array.
	 */
	public void setFormValuesInSPToBillruleRow(SetUpCommonForm form, DataObject dob, String module, Object moduleId, String planType, Boolean isDiffPricing, int billingMode, Boolean blockRequest, Boolean isAdd) throws Exception {
		Long[] billRuleList = null;
		Double[] operCostList = null;
		Double[] nonOperCostList = null;
		Double[] weekendCostList = null;
		Double[] holidayCostList = null;
		Double fixedCost = null;
		Double operationalHourCost = null;
		Double nonOperationalHourCost = null;
		Double weekendHourCost = null;
		Double holidayHourCost = null;
		if ("ServicePlan".equals(module)) {
			ServicePlanForm spForm = (ServicePlanForm) form;
			billRuleList = spForm.getBillRule();
			operCostList = spForm.getOperationalHourCostBR();
			nonOperCostList = spForm.getNonOperationalHourCostBR();
			weekendCostList = spForm.getWeekendHourCostBR();
			holidayCostList = spForm.getHolidayHourCostBR();
			fixedCost = spForm.getFixedCost();
			operationalHourCost = spForm.getOperationalHourCost();
			nonOperationalHourCost = spForm.getNonOperationalHourCost();
			weekendHourCost = spForm.getWeekendHourCost();
			holidayHourCost = spForm.getHolidayHourCost();
		}else{
			AccountContractForm accForm = (AccountContractForm) form;
			billRuleList = accForm.getBillRule();
			operCostList = accForm.getOperationalHourCostBR();
			nonOperCostList = accForm.getNonOperationalHourCostBR();
			weekendCostList = accForm.getWeekendHourCostBR();
			holidayCostList = accForm.getHolidayHourCostBR();
			fixedCost = accForm.getFixedCost();
			operationalHourCost = accForm.getOperationalHourCost();
			nonOperationalHourCost = accForm.getNonOperationalHourCost();
			weekendHourCost = accForm.getWeekendHourCost();
			holidayHourCost = accForm.getHolidayHourCost();
		}
		Double defaultDBValue = 0d;

		Criteria crit = null;
		Row spToBrRow = null;
		ArrayList activeSPBRList = new ArrayList();
		boolean newBrRow = false;
		// Per-rule rows are written only for hourly or per-incident plans in billing mode 1 with
		// requests not blocked. Otherwise, on edit, the active list stays empty and the
		// deactivation step below runs over the empty list.
		if ((billRuleList != null) && ("Charge Per Hour".equals(planType) || "Charge Per Incident".equals(planType)) && billingMode == 1 && !blockRequest) {
			int totalBrSize = billRuleList.length;
			for (int i = 0; i < totalBrSize; i++) {
				Long brId = billRuleList[i];
				spToBrRow = null;
				newBrRow = false;
				// On add there is nothing stored to look up, so every rule gets a new row.
				if (!isAdd) {
					crit = new Criteria(Column.getColumn("ServicePlanToBillRule", "BILLRULEID"), brId, 0);
					spToBrRow = dob.getRow("ServicePlanToBillRule", crit);
					// Every rule submitted on edit is recorded as active, whether its row is found
					// or new, so the deactivation step leaves it alone.
					activeSPBRList.add(brId);
				}
				if (spToBrRow == null) {
					newBrRow = true;
					spToBrRow = new Row("ServicePlanToBillRule");
					if ("ServicePlan".equals(module)) {
						spToBrRow.set("SERVICEPLANID", moduleId);
					}else{
						spToBrRow.set("CONTRACTID", moduleId);
					}
					spToBrRow.set("BILLRULEID", brId);
				}
				spToBrRow.set("ISACTIVEMAPPING", true);
				// Order follows form position, so three rules get ORDERID 1, 2 and 3.
				spToBrRow.set("ORDERID", i + 1L);
				if (isDiffPricing) {
					spToBrRow.set("FIXEDCOSTPERHOUR", defaultDBValue);
					spToBrRow.set("FIXEDCOSTPERREQ", defaultDBValue);
					spToBrRow.set("OPHOURCOST", operCostList[i]);
					spToBrRow.set("NONOPHOURCOST", nonOperCostList[i]);
					spToBrRow.set("WEEKENDHOURCOST", weekendCostList[i]);
					spToBrRow.set("HOLIDAYHOURCOST", holidayCostList[i]);
				}else{
					if ("Charge Per Hour".equals(planType)) {
						spToBrRow.set("FIXEDCOSTPERHOUR", operCostList[i]);
					}else{
						spToBrRow.set("FIXEDCOSTPERREQ", operCostList[i]);
					}
					spToBrRow.set("OPHOURCOST", defaultDBValue);
					spToBrRow.set("NONOPHOURCOST", defaultDBValue);
					spToBrRow.set("WEEKENDHOURCOST", defaultDBValue);
					spToBrRow.set("HOLIDAYHOURCOST", defaultDBValue);
				}
				if (newBrRow) {
					dob.addRow(spToBrRow);
				}else{
					dob.updateRow(spToBrRow);
				}
			}
		}
		// Stored mappings picked by this criteria over the active list are kept as inactive rows
		// with no order, rather than deleted.
		if (!isAdd) {
			crit = new Criteria(new Column("ServicePlanToBillRule", "BILLRULEID"), activeSPBRList.toArray(), 9);
			Iterator inactiveSPBRRows = dob.getRows("ServicePlanToBillRule", crit);
			while (inactiveSPBRRows.hasNext()) {
				spToBrRow = (Row) inactiveSPBRRows.next();
				spToBrRow.set("ISACTIVEMAPPING", false);
				spToBrRow.set("ORDERID", null);
				dob.updateRow(spToBrRow);
			}
		}
		Double fixedCostPerHourSP = defaultDBValue;
		Double fixedCostPerRequestSP = defaultDBValue;
		Double operationalHourCostSP = defaultDBValue;
		Double nonOperationalHourCostSP = defaultDBValue;
		Double weekendHourCostSP = defaultDBValue;
		Double holidayHourCostSP = defaultDBValue;
		// Costs stay 0 for any other plan type. For example, a non-differential "Charge Per
		// Incident" plan with fixedCost 50 gets FIXEDCOSTPERREQ 50 and every other cost 0.
		if ("Charge Per Hour".equals(planType) || "Charge Per Incident".equals(planType)) {
			if (isDiffPricing) {
				operationalHourCostSP = operationalHourCost;
				nonOperationalHourCostSP = nonOperationalHourCost;
				weekendHourCostSP = weekendHourCost;
				holidayHourCostSP = holidayHourCost;
			}else{
				if ("Charge Per Hour".equals(planType)) {
					fixedCostPerHourSP = fixedCost;
				}else{
					fixedCostPerRequestSP = fixedCost;
				}
			}
		}
		Row defaultSPToBrRow = null;
		newBrRow = false;
		if (!isAdd) {
			// The default row is the mapping with no bill rule.
			crit = new Criteria(Column.getColumn("ServicePlanToBillRule", "BILLRULEID"), null, 0);
			defaultSPToBrRow = dob.getRow("ServicePlanToBillRule", crit);
		}
		if (defaultSPToBrRow == null) {
			defaultSPToBrRow = new Row("ServicePlanToBillRule");
			newBrRow = true;
		}
		if ("ServicePlan".equals(module)) {
			defaultSPToBrRow.set("SERVICEPLANID", moduleId);
		}else{
			defaultSPToBrRow.set("CONTRACTID", moduleId);
		}
		defaultSPToBrRow.set("FIXEDCOSTPERREQ", fixedCostPerRequestSP);
		defaultSPToBrRow.set("FIXEDCOSTPERHOUR", fixedCostPerHourSP);
		defaultSPToBrRow.set("OPHOURCOST", operationalHourCostSP);
		defaultSPToBrRow.set("NONOPHOURCOST", nonOperationalHourCostSP);
		defaultSPToBrRow.set("WEEKENDHOURCOST", weekendHourCostSP);
		defaultSPToBrRow.set("HOLIDAYHOURCOST", holidayHourCostSP);
		if (newBrRow) {
			dob.addRow(defaultSPToBrRow);
		}else{
			dob.updateRow(defaultSPToBrRow);
		}
	}

	/**
	 * Re-runs the worklog update for each unbilled, billable worklog of the contract.
	 */
	public void recalculateCostForHourlyContract(Long contractId) throws Exception {
		// Condition to check worklog is not billed.If it is billed then don't recalculate worklog. 
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorklogToContract"));
		sq.addJoin(new Join("WorklogToContract", "NoBillRequestCharges", new String[] { "CHARGEID" }, new String[] { "REQUESTCHARGEID" }, 2));
		sq.addJoin(new Join("WorklogToContract", "WorkOrderToCharge", new String[] { "CHARGEID" }, new String[] { "CHARGEID" }, 2));
		Criteria crit = new Criteria(Column.getColumn("WorklogToContract", "CONTRACTID"), contractId, 0);
		crit = crit.and(new Criteria(Column.getColumn("WorklogToContract", "BILLINGSTATUS"), NOT_BILLED, 0));
		crit = crit.and(new Criteria(Column.getColumn("NoBillRequestCharges", "ISBILLABLEWORKLOG"), Boolean.TRUE, 0));
		sq.setCriteria(crit);
		sq.addSelectColumn(new Column("WorkOrderToCharge", "*"));
		DataObject recordsDO = ResourcesUtil.getInstance().get(sq);
		Iterator iter = recordsDO.getRows("WorkOrderToCharge");
		while (iter.hasNext()) {
			Row row = (Row) iter.next();
			Long worklogId = (Long) row.get("CHARGEID");
			Long requestId = (Long) row.get("WORKORDERID"); 
			NavigationInfo navInfo ;
			// The path is built from the charge's request and worklog ids, for example
			// /requests/12/worklogs/34.
			navInfo = APIFrameworkUtil.getNavigationInfo("/requests/" + requestId + "/worklogs" + "/"+worklogId);
			this.invokeInternalUpdateAPIForWorklog(worklogId, new JSONObject(), navInfo, true, false);
		}
	}

	/**
	 * Only closed requests of the contract that are still unbilled have their cost row rebuilt.
	 */
	public void recalculateCostForIncidentContract(Long contractId) throws Exception {
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkorderToContract"));
		sq.addJoin(new Join("WorkorderToContract", "WorkOrderStates", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 2));
		Criteria crit = new Criteria(Column.getColumn("WorkorderToContract", "CONTRACTID"), contractId, 0);
		crit = crit.and(new Criteria(Column.getColumn("WorkorderToContract", "BILLINGSTATUS"), NOT_BILLED, 0));
		crit = crit.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), HdServiceDeskUtil.getInstance().getStatusID("Closed"), 0));
		sq.setCriteria(crit);
		sq.addSelectColumn(new Column("WorkorderToContract", "*"));
		DataObject recordsDO = ResourcesUtil.getInstance().get(sq);
		Iterator iter = recordsDO.getRows("WorkorderToContract");
		while (iter.hasNext()) {
			Row row = (Row) iter.next();

			Long requestId = (Long) row.get("WORKORDERID");
			CriteriaBasedBillingUtil.getInstance().addToWorkOrderToCostTable(requestId);

		}
	}

	public boolean validateReqContractForAPI(Long woId, Long woAccID, Long contractId) throws Exception {
		// The association check only runs once the contract is valid for the request's account.
		if (this.isValidContract(woAccID, contractId)) {
			return this.canAssociateBillingContract(woId);
		}
		return false;
	}

	/**
	 * param must not be null. An unknown param, or a plan type that does not match its branch,
	 * returns false.
	 */
	public boolean setParamValueOn(boolean inputValue, String param, String plantype) throws Exception {
		// For hourly plans this is forced on when worklog-level contract change is not allowed,
		// whatever inputValue is.
		if (param.equals("convertworklogs") && "Charge Per Hour".equals(plantype) && (inputValue || !MSPDeskUtil.getInstance().canChangeContractAtWorklogLevel())) {
			return true;
		}else if (param.equals("markrequestasnonbillable") && !"Fixed Charge".equals(plantype) && inputValue) {
			return true;
		}else if (param.equals("markexistingworklogsnonbillable") && ("Charge Per Hour".equals(plantype))) {
			boolean canModify = MSPDeskUtil.getInstance().canModifyIsBillableWorkLogField();
			if ((!canModify && GlobalConfigUtil.getInstance().getGlobalConfigValue("MarkExistingWorklogsNonBillable", "AssociateContract").equalsIgnoreCase("on")) || (canModify && inputValue)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * entity must be "ServicePlan" or "AccountContract"; any other value leaves the table and
	 * column names null. Call this before addEntityHistoryDiff, which reads the row added here.
	 */
	public void addEntityHistory(String entity, Object entityId, DataObject historyDO, String operation) throws Exception {
		String entityHistRow = null;
		String entityIdCol = null;
		if ("ServicePlan".equals(entity)) {
			entityHistRow = "ServicePlanHistory";
			entityIdCol = "SERVICEPLANID";
		}else if ("AccountContract".equals(entity)) {
			entityHistRow = "AccountContractHistory";
			entityIdCol = "CONTRACTID";
		}
		// Operation time is stored in epoch milliseconds.
		Long createdTime = Long.valueOf(System.currentTimeMillis());
		Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		Row historyRow = new Row(entityHistRow);
		historyRow.set(entityIdCol, entityId);
		historyRow.set("OPERATIONOWNERID", userId);
		historyRow.set("OPERATIONTIME", createdTime);
		historyRow.set("OPERATION", operation);
		historyDO.addRow(historyRow);	
	}


	/**
	 * Adds one diff row per changed column of every pending operation. All diff rows are tied to
	 * the first history row in historyDO.
	 */
	public void addEntityHistoryDiff(String entity, DataObject toBeUpdatedDO, DataObject historyDO) throws Exception {
		String entityHistRow = null;
		String entityHistDiffRow = null;
		if ("ServicePlan".equals(entity)) {
			entityHistRow = "ServicePlanHistory";
			entityHistDiffRow = "ServicePlanHistoryDiff";
		}else if ("AccountContract".equals(entity)) {
			entityHistRow = "AccountContractHistory";
			entityHistDiffRow = "AccountContractHistoryDiff";
		}
		List actionList = (List) toBeUpdatedDO.getOperations();
		int length = actionList.size();
		Row histRow = historyDO.getRow(entityHistRow);
		for (int i = 0; i < length; i++) {
			ActionInfo ai = (ActionInfo) actionList.get(i);
			Row modifiedRow = (Row) ai.getValue();
			List changedIndices = modifiedRow.getChangedColumnIndices();
			List columnList = modifiedRow.getColumns();
			// Rows without changed columns contribute nothing.
			if (changedIndices != null) {
				int indicesLength = changedIndices.size();
				for (int j = 0; j < indicesLength; j++) {
					Integer changedColumn = (Integer) changedIndices.get(j);
					Object currentValue = modifiedRow.get(changedColumn.intValue());
					Object oldValue = modifiedRow.getOriginalValue(changedColumn.intValue());

					// The index is used as is for get() and shifted by one for the column list.
					// For example, index 3 names columnList entry 2.
					String colName = (String) columnList.get(changedColumn.intValue() - 1);
					Row updatedRow = new Row(entityHistDiffRow);
					String desc = null;
					// Bill rule mapping changes carry the rule in the description, for example
					// "BrId: 7". For other tables the description stays null.
					if (modifiedRow.getTableName().equals("ServicePlanToBillRule")) {
						Long brId = (Long) modifiedRow.get("BILLRULEID");
						desc = "BrId: " + brId;
					}else{
						// Contract history keeps only AccountContract and bill rule mapping
						// changes. Plan history keeps changes from every table.
						if (("AccountContract".equals(entity)) && !modifiedRow.getTableName().equals("AccountContract") && !modifiedRow.getTableName().equals("ServicePlanToBillRule")) {
							continue;
						}
					}
					// Names are qualified by table, for example
					// "ServicePlanToBillRule.OPHOURCOST".
					colName = modifiedRow.getTableName() + "." + colName;
					updatedRow.set("DESCRIPTION", desc);
					updatedRow.set("HISTORYID", histRow.get("HISTORYID"));
					updatedRow.set("COLUMNNAME", colName);
					updatedRow.set("PREV_VALUE", oldValue == null ? null : oldValue.toString());
					updatedRow.set("CURRENT_VALUE", currentValue == null ? null : currentValue.toString());
					historyDO.addRow(updatedRow);
				}
			}
		}
	}

	/**
	 * Fills only cost keys missing from billRuleDetails, using the stored bill rule; values
	 * already sent are kept. Per-incident plans use one key whatever isDiff is. Other plan types
	 * get nothing added.
	 */
	public void appendDefaultBillRuleValues(JSONObject billRuleDetails, Long billruleID, String planType, Boolean isDiff) throws Exception {
		JSONObject billRuleDetailsFromDB = SDPAPIUtil.getEntityBeanObject("billrule", billruleID);
		
		if ("Charge Per Hour".equals(planType) && isDiff) {
			if (! billRuleDetails.has("operational_hour_cost")) {
				billRuleDetails.put("operational_hour_cost", billRuleDetailsFromDB.getDouble("operational_hour_cost"));
			}
			if (! billRuleDetails.has("nonoperational_hour_cost")) {
				billRuleDetails.put("nonoperational_hour_cost", billRuleDetailsFromDB.getDouble("nonoperational_hour_cost"));
			}
			if (! billRuleDetails.has("weekend_hour_cost")) {
				billRuleDetails.put("weekend_hour_cost", billRuleDetailsFromDB.getDouble("weekend_hour_cost"));
			}
			if (! billRuleDetails.has("holiday_hour_cost")) {
				billRuleDetails.put("holiday_hour_cost", billRuleDetailsFromDB.getDouble("holiday_hour_cost"));
			}
		}else if("Charge Per Hour".equals(planType) && (! isDiff) && (! billRuleDetails.has("fixed_hour_cost"))) {
			billRuleDetails.put("fixed_hour_cost", billRuleDetailsFromDB.getDouble("fixed_hour_cost"));
		}else if("Charge Per Incident".equals(planType) && (! billRuleDetails.has("fixed_request_cost"))) {
			billRuleDetails.put("fixed_request_cost", billRuleDetailsFromDB.getDouble("fixed_request_cost"));
		}
	}
	
	/**
	 * Normalises associated_bill_rule on newBean before it is saved: ordering, active flags, reuse
	 * of stored mapping ids, and the default mapping.
	 */
	public void handleBillRule(EventType eventType , EntityBeanObject newBean ,EntityBeanObject oldbean, String columnName) throws Exception {
		new JSONArray();
		ArrayList<Long> newbeanIDs = new ArrayList<Long>();
 		HashMap<Long,Long> oldMap = new HashMap<Long,Long>();
		String planType = null;
		Boolean isDiff = false;
		// A bean without plan_type takes plan type and pricing mode from its linked service plan.
		if (newBean.has("plan_type")) {
			planType = newBean.getString("plan_type");
			isDiff = newBean.getBoolean("differential_pricing");
		} else {
			Long serviceplanId = newBean.getJSONObject("serviceplan").getLong("id");
			JSONObject serviceplanJson = SDPAPIUtil.getEntityBeanObject("serviceplan", serviceplanId);
			planType = serviceplanJson.getString("plan_type");
			isDiff = serviceplanJson.getBoolean("differential_pricing");
		}
		if(eventType.equals(EventType.ADD)) {
			JSONArray associatedNewBillRules = newBean.has("associated_bill_rule") && !newBean.isNull("associated_bill_rule") ?
					newBean.getJSONArray("associated_bill_rule") : new JSONArray();
					// Order ids follow array position, starting at 1.
					int j = 1;
					for (int i = 0; i < associatedNewBillRules.length(); i++) {
						JSONObject billRuleDetails = associatedNewBillRules.getJSONObject(i);
						Long billruleID = billRuleDetails.getJSONObject("billrule").getLong("id");
						billRuleDetails.put("orderid", j++);
						billRuleDetails.put("isactivemapping", true);
						
						appendDefaultBillRuleValues(billRuleDetails, billruleID, planType, isDiff);
						associatedNewBillRules.put(i,billRuleDetails);
					}
					// On add there is no stored default mapping, so no id is passed.
					addDefaultBillRule(newBean, associatedNewBillRules,null, planType, isDiff);
					newBean.put("associated_bill_rule", associatedNewBillRules);
		}
		if(eventType.equals(EventType.UPDATE)) {
			JSONArray associatedOldBillRules = oldbean.has("associated_bill_rule") && !oldbean.isNull("associated_bill_rule") ? 
					oldbean.getJSONArray("associated_bill_rule") : new JSONArray();
					// Maps bill rule id to stored mapping id. If a bill rule appears twice, the
					// later mapping id is kept.
					for (Object obj : associatedOldBillRules) {
						JSONObject billRuleDetails = (JSONObject) obj;
						if (!billRuleDetails.isNull("billrule")) {
							Long billruleId = billRuleDetails.getJSONObject("billrule").getLong("id");
							oldMap.put(billruleId, billRuleDetails.getLong("id"));
						}
					}
					JSONArray associatedNewBillRules = newBean.has("associated_bill_rule") && !newBean.isNull("associated_bill_rule")
							? newBean.getJSONArray("associated_bill_rule") : new JSONArray();
							int j = 1;
							for (int i = 0; i < associatedNewBillRules.length(); i++) {
								JSONObject billRuleDetails = associatedNewBillRules.getJSONObject(i);
								billRuleDetails.put("orderid", j++);
								billRuleDetails.put("isactivemapping", true);
								if (billRuleDetails.has("id")) {
									newbeanIDs.add(billRuleDetails.getLong("id"));
								} else if (billRuleDetails.has("billrule") && !billRuleDetails.isNull("billrule")) {
									Long billRuleID = billRuleDetails.getJSONObject("billrule").getLong("id");
									// An entry sent without a mapping id but naming a previously
									// mapped bill rule takes the old id. That way the stored
									// mapping is updated and no second one is created.
									if (oldMap.containsKey(billRuleID)) {
										billRuleDetails.put("id", oldMap.get(billRuleID));
										newbeanIDs.add(oldMap.get(billRuleID));
									}
								}
								associatedNewBillRules.put(i, billRuleDetails);
							}
							// Stored mappings not kept by the new list are appended as inactive
							// with no order, so they are not lost on save.
							for (Map.Entry<Long, Long> entry : oldMap.entrySet()) {
								Long spBrId = entry.getValue();
								if (!newbeanIDs.contains(spBrId)) {
									JSONObject billRuleDetails = SDPAPIUtil.getEntityBeanObject("serviceplan_billrule_mapping", spBrId);
									billRuleDetails.put("isactivemapping", false);
									billRuleDetails.put("orderid", (Long) null);
									associatedNewBillRules.put(billRuleDetails);
								}
							}
							// The stored default mapping id is looked up so the default entry can
							// refer to it.
							Long defID = getDefaultSPToBillRuleID(oldbean.getId(), columnName);

							addDefaultBillRule(newBean,associatedNewBillRules,defID, planType, isDiff);
							newBean.put("associated_bill_rule", associatedNewBillRules);
		}
	}




}
