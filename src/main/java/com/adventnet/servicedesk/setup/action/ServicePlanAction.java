/*
 * Handles admin requests for service plans: showing one plan for edit, copy or detail view,
 * deleting the checked plans, and saving add or update submissions from a ServicePlanForm. execute
 * picks its work from the mode parameter and from which submit-button field of the form is
 * non-null, then sets the view and the request attributes that every page shares. Add and update
 * copy form values into a ServicePlan row through setFormValuesInSPRow, write bill-rule rows
 * through MSPBillingUtil, map top-up plans for rechargeable plans and store entity history rows.
 * setFormValuesInSPRow runs before the bill-rule step and can zero cost fields on the same form
 * object that step then receives.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.CriteriaBasedBillingUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.TopUpPlanDetails;
import com.adventnet.mspdesk.util.TopUpPlanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.ServicePlanForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Holds no per-request state; apart from the static logger, every method works only on the form,
 * request and data objects passed to it.
 */
public class ServicePlanAction {

    // Logger
    private static Logger logger = Logger.getLogger(ServicePlanAction.class.getName());

    /**
     * The first three keys label flag changes in the update log text built by
     * getServicePlanDOForUpdate.
     */
    private static final String ROLLOVERUNITS = "rollOverUnits";
    private static final String ALLOWADDCHARGES = "allowTechAddCharges";
    private static final String ALLOWTIMEMODIFY = "allowTechOverwriteTime";
    private static final String DEDUCTONLYOPERHOURS = "deductOnlyOperHours";

    /**
     * Returns AuthError when a delete, add or update arrives without POST. Otherwise it returns
     * servicePlanDetailsPage for the showServicePlanDetails mode and servicePlanPage for
     * everything else. The mode branch and the button branch are independent, so one request can
     * load a plan and also save the form.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);

        //Get the mode value
        String mode = request.getParameter("mode");
        //To distinguish whether to display Contracts or Admin in header tabs
        if (ServiceDeskUtil.isSCPLicense() 
				 && "showServicePlanDetails".equals(mode)) {
			request.setAttribute("tabName", bnd.getString("sdp.header.contracts"));
		}else {
			request.setAttribute("tabName", bnd.getString("sdp.header.admin"));
		}

        ServicePlanForm f = (ServicePlanForm) (Object) form;

        // A non-null button field marks which submit was pressed. Update is tested before add, so
        // if both update and add fields are set, only the update runs.
        String updateButton = f.getUpdateButton();
        String updateAndAddNew = f.getUpdateAndAddNew();
        String addButton = f.getAddButton();
        String addAndAddNew = f.getAddAndAddNew();
        // Stays listView unless a plan loads, a save fails, or an "and add new" button was used;
        // each of these switches to detView.
        String divToShow = "listView";

        logger.log(Level.FINE, "mode : {0}", mode);
        // The action starts as the raw mode and is overwritten with UPDATE or ADD when a save
        // branch runs.
        JSONObject userAuditObject = new JSONObject();
        userAuditObject.put("module", "serviceplan");
        userAuditObject.put("mode", "application");
        userAuditObject.put("action", mode);

        if(("edit".equals(mode))|| ("copy".equals(mode)) || ("showServicePlanDetails".equals(mode))) {
            String servicePlanId = request.getParameter("servicePlanId");
            // A missing or non-numeric servicePlanId makes new Long throw NumberFormatException,
            // which leaves execute without a forward.
            Long servicePlanIdL = new Long(servicePlanId);

            DataObject dob = MSPBillingUtil.getInstance().getServicePlanDetailsDo(servicePlanIdL);
            // An id with no stored plan falls back to the list view with a no-data failure message
            // instead of an empty form.
            if (dob.isEmpty()) {
                divToShow = "listView";
                ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.msp.admin.serviceplan.updateserviceplan.failure.nodata"), false);
            } else {
                // In copy mode this skips the item id and name, so the form carries the settings
                // and costs but not the identity of the source plan.
                setServicePlanInfoInForm(dob, f, request);
                // Only edit mode keeps this map. For copy and detail modes, the block below
                // replaces it with initBillRuleMap(false).
                f.setBillRuleMap(CriteriaBasedBillingUtil.getInstance().initBillRuleMap(true));
                request.setAttribute("SP_BILL_RULE_DETAILS_JSON", CriteriaBasedBillingUtil.getSPBillRuleAndCostJSONObject("ServicePlan", servicePlanIdL));
                request.setAttribute("INACTIVE_BILL_RULE_JSON", CriteriaBasedBillingUtil.getInActiveBillRuleJSONObject());
                // Only the ids of the top-up plans already mapped to this plan are exposed, so the
                // page can mark them as selected.
                Set<Long> associatedTopUpPlansKeys = TopUpPlanUtil.getInstance().getTopUpPlans(servicePlanIdL).keySet();
                request.setAttribute("ASSOCIATED_TOPUP_PLANS_KEYS", associatedTopUpPlansKeys);
                divToShow = "detView";
            }
        }
        else if(("delete").equals(mode)) {
        	// The method is checked before any row is touched, so a non-POST delete changes
        	// nothing.
        	if(!("POST").equalsIgnoreCase(request.getMethod())) {
        		return mapping.findForward("AuthError");
        	}

            // With no checkbox values the array is null, and the branch ends without a success or
            // failure message.
            String[] servicePlanIds = request.getParameterValues("checkbox");
            Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
            ArrayList<String> deleteFailedServicePlans = new ArrayList<>();
            boolean deleteFailed = false;
            if (servicePlanIds != null) {
                // Each id is deleted separately, so one failure does not stop the rest. Ids whose
                // delete throws are collected and later marked inactive instead of removed. For
                // example, checking ids 5 and 9 where only 9 throws deletes 5, deactivates 9 and
                // shows the "referenced" failure message.
                for (int i = 0; i < servicePlanIds.length; i++) {
                    try {
                        ResourcesUtil.getInstance().delete(new Criteria(new Column("ServicePlan", "SERVICEPLANID"), servicePlanIds[i], QueryConstants.EQUAL));
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Service Plan", "User : " + userID + " Deleted the Service Plan - Service Plan Id : " + servicePlanIds[i], "", 2, 3);
                    } catch(Exception e) {
                        e.printStackTrace();
                        deleteFailed = true;
                        deleteFailedServicePlans.add(servicePlanIds[i]);
                    }
                }
                if (deleteFailed) {
                    inActivateServicePlans(deleteFailedServicePlans, userID);
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.serviceplan.deleteserviceplan.failure.referenced"), false);
                } else {
                    ServiceDeskUtil.addSuccessMessage(request, bnd.getString("sdp.msp.admin.serviceplan.deleteserviceplan.success"));
                }
            }
        }        
        
        // The POST check here also covers the case where the mode branch above already loaded a
        // plan in the same request.
        if((updateButton != null) || (updateAndAddNew != null)) {
        	if(!("POST").equalsIgnoreCase(request.getMethod())) {
        		return mapping.findForward("AuthError");
        	}

            try {
                // On success the form is cleared so the page renders empty; the view stays
                // listView unless update-and-add-new was pressed.
                updateServicePlanInfo(f, request);
                ServiceDeskUtil.addSuccessMessage(request, bnd.getString("sdp.msp.admin.serviceplan.updateserviceplan.success"));
                setFormValueNull(f);
            } catch(DataAccessException dae) {
                // Maps error-code keys to message text for handleException. Only duplicate entries
                // get their own text; the other codes and Default_Message share the generic
                // failure text.
                Hashtable ht = new Hashtable();
                ht.put("ER_DUP_ENTRY", bnd.getString("sdp.msp.admin.serviceplan.addserviceplan.failure.duplicate"));
                ht.put("ER_NO_REFERENCED_ROW", bnd.getString("sdp.msp.admin.serviceplan.addserviceplan.failure.defaulterror"));
                ht.put("ER_BAD_NULL_ERROR", bnd.getString("sdp.msp.admin.serviceplan.addserviceplan.failure.defaulterror"));
                ht.put("Default_Message", bnd.getString("sdp.msp.admin.serviceplan.addserviceplan.failure.defaulterror"));
                ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                logger.log(Level.SEVERE, "Exception while saving the service plan details ", dae);
                divToShow = "detView";
                setFormValueNull(f);
            }catch(Exception e) {
                ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.msp.admin.serviceplan.addserviceplan.failure.defaulterror"), true);
                logger.log(Level.SEVERE, " Exception while saving the service plan details : ", e);
                divToShow = "detView";
            }
            // With "update and add new", the detail view is shown whether the save succeeded or
            // failed.
            if(updateAndAddNew != null){
                divToShow = "detView";
            }
            userAuditObject.put("action", EntityOperation.UPDATE);
        }
        else if((addButton != null) || (addAndAddNew != null)) {
        	if(!("POST").equalsIgnoreCase(request.getMethod())) {
        		return mapping.findForward("AuthError");
        	}

            try {
                addServicePlanInfo(f, request);

		// Message to be shown in the Success message
                StringBuffer msg = new StringBuffer(bnd.getString("sdp.msp.admin.serviceplan.addserviceplan.success"));
                msg.append(" <a href='/AccountContract.do?mode=listView' style='color: red;'>");
                msg.append(bnd.getString("sdp.msp.serviceplan.contfigure.click"));
                msg.append("</a>");

                ServiceDeskUtil.addSuccessMessage(request, msg.toString());
                setFormValueNull(f);
            } catch(DataAccessException dae) {
                Hashtable ht = new Hashtable();
                ht.put("ER_DUP_ENTRY", bnd.getString("sdp.msp.admin.serviceplan.addserviceplan.failure.duplicate"));
                ht.put("ER_NO_REFERENCED_ROW", bnd.getString("sdp.msp.admin.serviceplan.addserviceplan.failure.defaulterror"));
                ht.put("ER_BAD_NULL_ERROR", bnd.getString("sdp.msp.admin.serviceplan.addserviceplan.failure.defaulterror"));
                ht.put("Default_Message", bnd.getString("sdp.msp.admin.serviceplan.addserviceplan.failure.defaulterror"));
                ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                logger.log(Level.SEVERE, "Exception while adding the service plan details ", dae);
                divToShow = "detView";
                setFormValueNull(f);
            }catch(Exception e) {
                ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.msp.admin.serviceplan.addserviceplan.failure.defaulterror"), false);
                logger.log(Level.SEVERE, " Exception while adding the service plan details : ", e);
                divToShow = "detView";
            }
            // With "add and add new", the detail view is shown whether the add succeeded or
            // failed.
            if(addAndAddNew != null){
                divToShow = "detView";
            }
            userAuditObject.put("action", EntityOperation.ADD);
        }
        f.setDivToShow(divToShow);

        // Every mode except edit ends with the unselected bill-rule map, including copy and detail
        // modes that set one at the load step.
        if(!"edit".equals(mode)){    
            f.setBillRuleMap(CriteriaBasedBillingUtil.getInstance().initBillRuleMap(false));
        }

        // These attributes are set on every path that reaches here, so each page gets the full
        // bill-rule and top-up lists.
        request.setAttribute("BILL_RULE_DETAILS_JSON", CriteriaBasedBillingUtil.getBillRuleAndCostJSONObject());
        request.setAttribute("ALL_TOPUP_PLANS", TopUpPlanUtil.getInstance().getAllTopUpPlanDetails());
        
        Set<Long> topUpPlansForNewServicePlanKeys =  TopUpPlanUtil.getInstance().getTopUpPlansForNewServicePlan().keySet();
        request.setAttribute("TOPUP_PLANS_FOR_NEW_SP", topUpPlansForNewServicePlanKeys);
        
        // The audit entry is written for every request that reaches this point, view-only modes
        // included; requests that return AuthError are not audited.
        UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, request);
        if("showServicePlanDetails".equals(mode)) {
        	return mapping.findForward("servicePlanDetailsPage");
        }else {
        	return mapping.findForward("servicePlanPage");
        }
    }

    /**
     * Sets ISACTIVE to false for all listed ids in one IN update, then logs the ids. execute calls
     * it only after at least one delete failed, so the list is never empty there.
     */
    private void inActivateServicePlans(ArrayList list, Long userID) throws Exception {
        UpdateQueryImpl query = new UpdateQueryImpl("ServicePlan");
        // 8: IN comparator
        Criteria updateCrit = new Criteria(Column.getColumn("ServicePlan", "SERVICEPLANID"), list.toArray(), QueryConstants.IN);
        query.setCriteria(updateCrit);
        query.setUpdateColumn("ISACTIVE", false);
        ResourcesUtil.getInstance().update(query);
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Service Plan", "User : " + userID + " Service Plans: " + list + "are Inactivated", "", 2, 2);
    }

    /**
     * Resets the form to billing mode 1, zero amounts, false flags and null names and bill rules,
     * and clears all four button fields. Plan type, time period, block-request and deduct-only
     * settings are left as they were.
     */
    private void setFormValueNull(ServicePlanForm f){
        f.setName(null);
        f.setBillingMode(1);
        f.setBillRule(null);
        f.setFixedMonthlyUnits(0L);
        f.setFixedMonthlyCharges(0.0);
        f.setFixedCost(0.0);
        f.setOperationalHourCost(0.0);
        f.setNonOperationalHourCost(0.0);
        f.setWeekendHourCost(0.0);
        f.setHolidayHourCost(0.0);
        f.setItemID(null);
        f.setRollOverUnits(false);
        f.setAllowTechAddCharges(false);
        f.setAllowTechOverwriteTime(false);
        f.setDiffrentialPricing(false);
        f.setAddButton(null);
        f.setAddAndAddNew(null);
        f.setUpdateButton(null);
        f.setUpdateAndAddNew(null);
        f.setOperationalHourCostBR(null);
        f.setNonOperationalHourCostBR(null);
        f.setWeekendHourCostBR(null);
        f.setHolidayHourCostBR(null);
    }

    /**
     * Builds the plan row and its bill-rule rows in one DataObject and stores them with a single
     * add. It then reads the stored plan id back, maps top-up plans if the plan is rechargeable,
     * and stores a CREATE history entry in a separate add.
     */
    protected void addServicePlanInfo(ServicePlanForm f, HttpServletRequest request) throws Exception {
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        logger.log(Level.FINE, "Inside addServicePlanInfo() ...");
        StringBuilder addBuf = new StringBuilder();

        String name = f.getName();

        addBuf.append("Add New Service Plan Information - ");
        addBuf.append("ServicePlanName : ").append(name).append(", ");

        DataObject dobj1 = ResourcesUtil.getInstance().constructDataObject();
        Row spRow = new Row("ServicePlan");
        // With isAdd true, plan type, billing mode, time period, block-request and
        // differential-pricing settings are taken from the form. These settings are never written
        // again on update.
        setFormValuesInSPRow(f, spRow, true);
        dobj1.addRow(spRow);

        addBuf.append("Service Plan Name:").append(name).append(",");
        addBuf.append("Service Plan Type:").append(f.getPlanType()).append(",");
        addBuf.append("Time Period:").append(f.getTimePeriod()).append(",");
        addBuf.append("Fixed Monthly Units:").append(f.getFixedMonthlyUnits()).append(",");
        addBuf.append("Fixed Monthly Charges:").append(f.getFixedMonthlyCharges()).append(",");
        addBuf.append("Diffrential Pricing:").append(f.getDiffrentialPricing()).append(",");

        // Bill-rule rows join the plan row in the same DataObject, so both are written by the
        // single add below. The row's SERVICEPLANID is passed as it stands before that add.
        setFormValuesInSPToBillruleRow(f, dobj1, spRow);

        // The system log is written before the add, so it is already recorded if the add then
        // throws.
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Service Plan", addBuf.toString(), "", 2, 1);
        ResourcesUtil.getInstance().add(dobj1);
        // A failed top-up mapping only adds a failure message. It does not throw, so execute still
        // shows the add success message next to it.
        Long servicePlanId = (Long) dobj1.getFirstValue("ServicePlan", "SERVICEPLANID");
        if (MSPBillingUtil.getInstance().isRechargeableServicePlan(servicePlanId)) {
            boolean topUpPlanMappingSuccess = TopUpPlanUtil.getInstance().mapTopUpPlans(servicePlanId, f.gettopupplanselect());
            if (!topUpPlanMappingSuccess) {
            	ServiceDeskUtil.addFailureMessage(request, bnd.getString("msp.admin.topup.mapping.error.topupplans"), false);
            }
        }
        
        // History is stored after the plan. If this add throws, execute reports a failure even
        // though the plan itself is already saved.
        DataObject historyDo = ResourcesUtil.getInstance().constructDataObject();
        MSPBillingUtil.getInstance().addEntityHistory("ServicePlan", servicePlanId, historyDo, "CREATE");
        ResourcesUtil.getInstance().add(historyDo);
    }

    /**
     * Fills the form from the stored plan row. The four hour costs and the fixed cost come from
     * the plan's default bill-rule row, not from the plan row. The fixed cost column depends on
     * plan type: "Charge Per Incident" reads FIXEDCOSTPERREQ, and every other type reads
     * FIXEDCOSTPERHOUR.
     */
    private void setServicePlanInfoInForm(DataObject serviceDO, ServicePlanForm f, HttpServletRequest request) throws Exception {
        Row r_sp = serviceDO.getFirstRow("ServicePlan");
        if (!"copy".equals(request.getParameter("mode"))) {
            f.setItemID(r_sp.get("SERVICEPLANID").toString());
            f.setName((String) r_sp.get("SERVICEPLANNAME"));
        }
        Long serviceplanid = (Long) r_sp.get("SERVICEPLANID");
        String plantype = (String) r_sp.get("PLANTYPE");
        Row defaultSPBillRuleRow = MSPBillingUtil.getInstance().getDefaultSPToBillRule(serviceplanid, "SERVICEPLANID");
        f.setPlanType(plantype);
        f.setBillingMode(((Long) r_sp.get("BILLINGMODE")).intValue());
        f.setTimePeriod((String) r_sp.get("TIMEPERIOD"));
        f.setFixedMonthlyUnits((Long) r_sp.get("FIXEDMONTHLYUNITS"));
        f.setFixedMonthlyCharges((Double) r_sp.get("FIXEDMONTHLYCHARGES"));
        f.setBlockRequests((Boolean) r_sp.get("BLOCKREQUEST"));
        f.setOperationalHourCost((Double) defaultSPBillRuleRow.get("OPHOURCOST"));
        f.setNonOperationalHourCost((Double) defaultSPBillRuleRow.get("NONOPHOURCOST"));
        f.setWeekendHourCost((Double) defaultSPBillRuleRow.get("WEEKENDHOURCOST"));
        f.setHolidayHourCost((Double) defaultSPBillRuleRow.get("HOLIDAYHOURCOST"));
        if ("Charge Per Incident".equals(plantype)) {
            f.setFixedCost((Double) defaultSPBillRuleRow.get("FIXEDCOSTPERREQ"));
        } else {
            f.setFixedCost((Double) defaultSPBillRuleRow.get("FIXEDCOSTPERHOUR"));
        }
        f.setDiffrentialPricing((Boolean) r_sp.get("DIFFERENTIALPRICING"));
        f.setRollOverUnits((Boolean) r_sp.get("ROLLOVERUNITS"));
        f.setAllowTechAddCharges((Boolean) r_sp.get("ALLOWADDCHARGES"));
        f.setAllowTechOverwriteTime((Boolean) r_sp.get("ALLOWTIMEMODIFY"));
        f.setDeductOnlyOperAllowance((Boolean) r_sp.get("DEDUCTONLYOPERHOURS"));
    }

    /**
     * Loads the stored plan, keeps the old name, monthly charge and three flags, and overwrites
     * the row from the form with isAdd false. It appends a change log to updBuf, adds an UPDATE
     * history entry and its diffs to historyDO, and merges any bill-rule changes into the returned
     * DataObject. The caller still has to save both objects.
     */
    protected DataObject getServicePlanDOForUpdate(ServicePlanForm f, HttpServletRequest request, DataObject historyDO, StringBuilder updBuf) throws Exception {
        ResourcesUtil.getInstance().getResourceBundle(request);
        Long spId = new Long(f.getItemID());
        DataObject serviceDO = MSPBillingUtil.getInstance().getServicePlanDetailsDo(spId);


        String name = f.getName();
        logger.log(Level.FINE, "name : {0}", name);
        String planType = f.getPlanType();
        logger.log(Level.FINE, "plan type : {0}", planType);

        Row r_sp = serviceDO.getRow("ServicePlan");
        // Name, monthly charge and flags are captured before the row is overwritten, so the log can
        // show the old value next to the new one.
        String spName = (String) r_sp.get("SERVICEPLANNAME");
        Double fixCharge = (Double) r_sp.get("FIXEDMONTHLYCHARGES");
        Boolean rollOverUnits = (Boolean) r_sp.get("ROLLOVERUNITS");
        Boolean allowAddCharge = (Boolean) r_sp.get("ALLOWADDCHARGES");
        Boolean allowTimeModify = (Boolean) r_sp.get("ALLOWTIMEMODIFY");

        // isAdd false leaves plan type, billing mode, time period, block request and differential
        // pricing at their stored values.
        setFormValuesInSPRow(f, r_sp, false);
        // The row is updated in serviceDO before the history diff below is taken from that same
        // DataObject.
        serviceDO.updateRow(r_sp);

        updBuf.append("Update Service Plan Information - ").append("\n");
        updBuf.append("Servcie Plan with id  ").append(f.getItemID()).append(" is updated").append("\n");

        if (!name.equals(spName)) {
            updBuf.append("ServicePlanName is changed from").append(spName).append(" to ").append(name).append("\n");
        }

        // Compares exact double values. For example, a stored 100.0 with a form value of 100.0
        // adds no line, while 100.0 against 120.5 logs the change.
        if (f.getFixedMonthlyCharges() != fixCharge.doubleValue()) {
            updBuf.append("Fixed Monthly Charges is changed from ").append(fixCharge).append(" to ").append(f.getFixedMonthlyCharges()).append("\n");
        }
        if (f.getRollOverUnits() != rollOverUnits.booleanValue()) {
            updBuf.append(ROLLOVERUNITS).append(" is changed from ").append(rollOverUnits).append(" to ").append(f.getRollOverUnits()).append("\n");
        }
        if (f.getAllowTechAddCharges() != allowAddCharge.booleanValue()) {
            updBuf.append(ALLOWADDCHARGES).append(" is changed from ").append(allowAddCharge).append(" to ").append(f.getAllowTechAddCharges()).append("\n");
        }
        if (f.getAllowTechOverwriteTime() != allowTimeModify.booleanValue()) {
            updBuf.append(ALLOWTIMEMODIFY).append(" is changed from ").append(allowTimeModify).append(" to ").append(f.getAllowTechOverwriteTime()).append("\n");
        }
        
        MSPBillingUtil.getInstance().addEntityHistory("ServicePlan", spId, historyDO, "UPDATE");
        MSPBillingUtil.getInstance().addEntityHistoryDiff("ServicePlan", serviceDO, historyDO);
        // Bill-rule changes are merged only when that DataObject has rows, so the plan update
        // alone is saved when none exist.
        DataObject spToBrDO = getSPToBillRuleUpdatedDO(f, r_sp, historyDO);
        if(!spToBrDO.isEmpty()) {
        	serviceDO.merge(spToBrDO);
        }

        return serviceDO;
    }

    /**
     * Takes the top-up plan keys before the update, saves the plan, and writes the system log. If
     * the plan is rechargeable, it remaps top-ups from the form and compares the key sets before
     * and after. When they differ, it adds a TopUpPlans diff row, then stores historyDO last. For
     * example, keys [3, 7] before and [3] after give PREV_VALUE "[3, 7]" and CURRENT_VALUE "[3]".
     */
    protected void updateServicePlanInfo(ServicePlanForm f, HttpServletRequest request) throws Exception {
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        StringBuilder updBuf = new StringBuilder();
        Long spId = new Long(f.getItemID());
        // Filled first by getServicePlanDOForUpdate and then by the top-up diff below, so it must
        // be stored only after both steps.
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        HashMap<Long, TopUpPlanDetails> mappedTopUpPlans = TopUpPlanUtil.getInstance().getTopUpPlans(spId);
        DataObject serviceDO = getServicePlanDOForUpdate(f, request, historyDO, updBuf);
        ResourcesUtil.getInstance().update(serviceDO);
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "ServicePlan", updBuf.toString(), "", 2, 2);
        // Rechargeability is checked after the plan update is stored, so it reflects the saved
        // plan.
        if (MSPBillingUtil.getInstance().isRechargeableServicePlan(spId)) {
            boolean topUpPlanMappingSuccess = TopUpPlanUtil.getInstance().mapTopUpPlans(spId, f.gettopupplanselect());
            if (!topUpPlanMappingSuccess) {
                ServiceDeskUtil.addFailureMessage(request, bnd.getString("msp.admin.topup.mapping.error.topupplans"), false);
            }
            
        }
        
        HashMap<Long, TopUpPlanDetails> mappedTopUpPlansAfterUpdate = TopUpPlanUtil.getInstance().getTopUpPlans(spId);
        if (MSPBillingUtil.getInstance().isRechargeableServicePlan(spId)) {
	        String oldKeysetStr = mappedTopUpPlans.keySet().toString();
	        String newKeysetStr = mappedTopUpPlansAfterUpdate.keySet().toString();
	        if( oldKeysetStr != null && !oldKeysetStr.equals(newKeysetStr)) {
	        	// The diff row takes HISTORYID from the ServicePlanHistory row in historyDO, which
	        	// links it to this update's history entry.
	        	Row histRow = historyDO.getRow("ServicePlanHistory");
				Row updatedRow;
				updatedRow = updatedRow = new Row("ServicePlanHistoryDiff");
				updatedRow.set("HISTORYID", histRow.get("HISTORYID"));
				updatedRow.set("COLUMNNAME", "TopUpPlans");
				updatedRow.set("PREV_VALUE", oldKeysetStr);
				updatedRow.set("CURRENT_VALUE", newKeysetStr);
				historyDO.addRow(updatedRow);
	        }
        }
        ResourcesUtil.getInstance().add(historyDO);
    }

    /**
     * Copies form values into a ServicePlan row and also changes the form. If differential pricing
     * is on, the form's fixed cost is zeroed. If it is off, the four time-band costs are zeroed.
     * The same form is later passed to the bill-rule step.
     */
    protected void setFormValuesInSPRow(ServicePlanForm f, Row spRow, boolean isAdd) throws Exception {
        spRow.set("SERVICEPLANNAME", f.getName());
        if (isAdd) {
            spRow.set("PLANTYPE", f.getPlanType());
            spRow.set("BILLINGMODE", f.getBillingMode());
            spRow.set("TIMEPERIOD", f.getTimePeriod());
            //For selective request billing.
            if ("Fixed Charge".equals(f.getPlanType())) {
                spRow.set("BLOCKREQUEST", false);
            } else if (f.getBillingMode() == 2) {
                spRow.set("BLOCKREQUEST", true);
            } else {
                spRow.set("BLOCKREQUEST", f.getBlockRequests());
            }
            //For differentiated pricing.
            if (f.getBillingMode() == 2) {
                spRow.set("DIFFERENTIALPRICING", false);
            } else {
                spRow.set("DIFFERENTIALPRICING", f.getDiffrentialPricing());
            }
        }
        // The flag is read from the row, not the form. On update, the stored setting decides which
        // costs get zeroed.
        if ((Boolean) spRow.get("DIFFERENTIALPRICING")) {
            f.setFixedCost(0.0);
        } else {
            f.setOperationalHourCost(0.0);
            f.setNonOperationalHourCost(0.0);
            f.setWeekendHourCost(0.0);
            f.setHolidayHourCost(0.0);
        }
        spRow.set("FIXEDMONTHLYCHARGES", f.getFixedMonthlyCharges());

        //For both Edit mode and Add mode plan type should not be changed.
        if ("Fixed Charge".equals((String) spRow.get("PLANTYPE"))) {
            logger.log(Level.FINE, "Setting allowance to max");
            spRow.set("FIXEDMONTHLYUNITS", Long.MAX_VALUE);
        } else {
            spRow.set("FIXEDMONTHLYUNITS", f.getFixedMonthlyUnits());
        }
        spRow.set("FIXEDHOURCOST", f.getFixedCost());
        spRow.set("OPERATIONALHOURCOST", f.getOperationalHourCost());
        spRow.set("NONOPERATIONALHOURCOST", f.getNonOperationalHourCost());
        spRow.set("WEEKENDHOURCOST", f.getWeekendHourCost());
        spRow.set("HOLIDAYHOURCOST", f.getHolidayHourCost());
        spRow.set("ROLLOVERUNITS", f.getRollOverUnits());
        spRow.set("ALLOWADDCHARGES", f.getAllowTechAddCharges());
        spRow.set("ALLOWTIMEMODIFY", f.getAllowTechOverwriteTime());
        // Plan type, differential pricing and billing mode here come from the form, not the row.
        // DEDUCTONLYOPERHOURS is written only for "Charge Per Hour" with differential pricing in
        // billing mode 1. Otherwise the column is left untouched, so an update keeps its stored
        // value.
        if ("Charge Per Hour".equals(f.getPlanType()) && f.getDiffrentialPricing()) {
            MSPBillingUtil.getInstance();
            // Only for billing mode 1
            if (1 == f.getBillingMode()) {
                spRow.set("DEDUCTONLYOPERHOURS", f.getDeductOnlyOperAllowance());
            }
        }
    }

    /**
     * Used on add: passes the form's plan type, pricing, billing mode and block-request values,
     * with true as the last argument.
     */
    protected void setFormValuesInSPToBillruleRow(ServicePlanForm f, DataObject dob, Row spRow) throws Exception {
    	MSPBillingUtil.getInstance().setFormValuesInSPToBillruleRow(f, dob, "ServicePlan", spRow.get("SERVICEPLANID"), f.getPlanType(), f.getDiffrentialPricing(), f.getBillingMode(), f.getBlockRequests(), true);
    }
    
    /**
     * Used on update: loads the plan's existing bill-rule rows and applies the form to them. Plan
     * type, pricing, billing mode and block request come from the plan row, with false as the last
     * argument. Their diffs are recorded in historyDo before the rows are returned.
     */
    protected DataObject getSPToBillRuleUpdatedDO(ServicePlanForm f, Row spRow, DataObject  historyDo) throws Exception { 
    	Long spId = new Long(f.getItemID());
    	DataObject dob = getSPToBillRuleDO(spId);
    	MSPBillingUtil.getInstance().setFormValuesInSPToBillruleRow(f, dob, "ServicePlan", spId, (String)spRow.get("PLANTYPE"), (Boolean)spRow.get("DIFFERENTIALPRICING"), ((Long) spRow.get("BILLINGMODE")).intValue(), (Boolean)spRow.get("BLOCKREQUEST"), false);
    	MSPBillingUtil.getInstance().addEntityHistoryDiff("ServicePlan", dob, historyDo);
    	return dob;
    }
    
    /**
     * Selects every column of all ServicePlanToBillRule rows for the given plan id.
     */
    private DataObject getSPToBillRuleDO(Long servicePlanId) throws Exception {
    	SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ServicePlanToBillRule"));
        Criteria crit = new Criteria(Column.getColumn("ServicePlanToBillRule", "SERVICEPLANID"), servicePlanId, QueryConstants.EQUAL);
        sq.setCriteria(crit);
        sq.addSelectColumn(Column.getColumn("ServicePlanToBillRule", "*"));
        return DataAccessUtil.getInstance().get(sq);
    }
}
