/*
 * Handles admin requests for top-up plans by dispatching on the "mode" request parameter. It can
 * show a blank form, insert or update a TopUpPlan row, load a plan into the form for editing,
 * delete checked plans, or prepare the service-plan association popup. Each request first passes a
 * license and module gate and records a user audit entry. The form's divToShow value picks the
 * list or detail view and defaults to the list. Add and update both write a system log entry and,
 * when either unit count is zero, ask TopUpPlanUtil to recompute that plan's mappings.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.TopUpPlanDetails;
import com.adventnet.mspdesk.util.TopUpPlanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.TopUpPlanForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class TopUpPlanAction {

    /**
     * Shared by all requests; used for both audit-style INFO entries and SEVERE failure traces.
     */
    private static Logger logger = Logger.getLogger("com.adventnet.servicedesk.setup.action.TopUpPlanAction");

    /**
     * View names written into the form's divToShow, which the page uses to choose between the plan
     * list and the single-plan editor.
     */
    private static final String LISTVIEW = "listView";
    private static final String DETVIEW = "detView";
    /**
     * Returns "AuthError" for a blocked license or a non-POST mutation, "associateServicePlans"
     * for the popup, and otherwise "topUpPlanPage" with messages and form state set for that page.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ServiceDeskUtil.getInstance();
        // Under an SCP license the BillingContract module must be enabled; otherwise the request
        // is refused before any audit entry or data access.
        if (ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.getInstance().isModuleEnabled("BillingContract")) {
            return mapping.findForward("AuthError");
        }
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        String mode = request.getParameter("mode");
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        request.setAttribute("task", "topup");
        // The form is cast without a check, so a mapping that supplies another form type fails
        // here with ClassCastException.
        TopUpPlanForm f = (TopUpPlanForm) (Object) form;
        f.setDivToShow(LISTVIEW);
        logger.log(Level.INFO, "Inside TopUpPlanAction... mode:{0}", mode);
        // The audit entry is written for every mode, including a null mode and requests later
        // refused for not being POST.
        JSONObject userAuditObject = new JSONObject();
        userAuditObject.put("module", "topup");
        userAuditObject.put("action", mode);
        userAuditObject.put("mode", "application");
        UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, request);
        // Clears any values left in the session form so the editor opens blank.
        if ("add".equals(mode)) {
            setFormValueNull(f);
            f.setDivToShow(DETVIEW);
            return mapping.findForward("topUpPlanPage");
        } else if ("addNew".equals(mode) || "update".equals(mode)) {
            // Modes that change data accept only POST; a GET gets the same AuthError forward as
            // the license check.
            if (!"POST".equalsIgnoreCase(request.getMethod())) {
                return mapping.findForward("AuthError");
            }
            try {
                // The submit button that was pressed decides between insert and update, not the
                // mode value itself.
                if (f.getAddButton() != null || f.getAddAndAddNew() != null) {
                    addTopUpPlan(f);
                } else if (f.getUpdateButton() != null || f.getUpdateAndAddNew() != null) {
                    updateTopUpPlan(f);
                }
                // The "and add new" buttons save, then reset the form and keep the editor open for
                // the next entry.
                if (f.getAddAndAddNew() != null || f.getUpdateAndAddNew() != null) {
                    setFormValueNull(f);
                    f.setDivToShow(DETVIEW);
                }
                ServiceDeskUtil.addSuccessMessage(request, bnd.getString("msp.admin.topup.plan.msg.created"));
            } catch (DataAccessException dae) {
                Hashtable ht = new Hashtable();
                ht.put("ER_DUP_ENTRY", bnd.getString("msp.admin.topup.plan.error.duplicate"));
                ht.put("Default_Message", bnd.getString("msp.admin.topup.plan.error.create"));
                ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                logger.log(Level.SEVERE, "Exception while adding the Top Up Plan details ", dae);
                f.setDivToShow(DETVIEW);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while adding/updating Top Up Plan:", e);
                ServiceDeskUtil.addFailureMessage(request, bnd.getString("msp.admin.topup.plan.error.create"), false);
            }
        } else if ("edit".equals(mode)) {
            // A missing or non-numeric topUpPlanId makes the Long constructor throw, which lands
            // in the catch below and shows the fetch error.
            String topUpPlanIdStr = request.getParameter("topUpPlanId");
            try {
                Long topUpPlanId = new Long(topUpPlanIdStr);
                TopUpPlanDetails tupDet = TopUpPlanUtil.getInstance().getTopUpPlanDetails(topUpPlanId);
                // This lookup only checks that the plan exists; fillTopUpPlanDetailsInForm loads
                // the details again to populate the form.
                if (tupDet != null) {
                    fillTopUpPlanDetailsInForm(f, topUpPlanId);
                    request.setAttribute("topUpPlanId", topUpPlanId);
                    f.setDivToShow(DETVIEW);
                } else {
                    setFormValueNull(f);
                    logger.log(Level.SEVERE, "No Top Up Plan exists with ID:" + topUpPlanIdStr);
                    ServiceDeskUtil.addFailureMessage(request, bnd.getString("msp.admin.topup.plan.error.noplan"), false);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while fetching Top Up Plan Details for ID:" + topUpPlanIdStr + "\n", e);
                ServiceDeskUtil.addFailureMessage(request, bnd.getString("msp.admin.topup.plan.error.fetch"), false);
            }
        } else if ("delete".equals(mode)) {
            if (!"POST".equalsIgnoreCase(request.getMethod())) {
                return mapping.findForward("AuthError");
            }
            // Each checked checkbox value is a plan ID. Every ID is deleted on its own, so one
            // failure does not stop the rest; deletedTopUps collects only the IDs that were
            // removed.
            String[] topUpPlanIds = request.getParameterValues("checkbox");
            ArrayList<String> deletedTopUps = new ArrayList<String>();
            boolean deleteFailed = false;
            // With no boxes checked, nothing is deleted and no message is added.
            if (topUpPlanIds != null) {
                for (int i = 0; i < topUpPlanIds.length; i++) {
                    try {
                        ResourcesUtil.getInstance().delete(new Criteria(new Column("TopUpPlan", "TOPUPPLANID"), topUpPlanIds[i], QueryConstants.EQUAL));
                        deletedTopUps.add(topUpPlanIds[i]);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while trying to delete Top Up Plan", e);
                        deleteFailed = true;
                    }
                }
                // A single failure shows one failure message and skips the system log, even though
                // other IDs in the same request may have been deleted.
                if (deleteFailed) {
                    ServiceDeskUtil.addFailureMessage(request, bnd.getString("msp.admin.topup.plan.error.delete"), false);
                } else {
                    // For example, checked IDs 5 and 7 both deleted log "Top Up Plans Deleted:[5,
                    // 7]" and a system entry "TopUpPlans [5, 7] deleted.".
                    logger.log(Level.INFO, "Top Up Plans Deleted:" + Arrays.toString(topUpPlanIds));
                    ServiceDeskUtil.addSuccessMessage(request, bnd.getString("msp.admin.topup.plan.msg.deleted"));
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Top Up Plan", "TopUpPlans "+deletedTopUps+" deleted.", "", 2, 3);
                }
            }
            return mapping.findForward("topUpPlanPage");
        } else if ("popUpPage".equals(mode)) {
            String toPage = request.getParameter("toPage");
            if ("associateServicePlans".equals(toPage)) {
                // A missing or non-numeric topUpPlanId throws here and is not caught in this
                // method.
                Long topUpPlanId = Long.parseLong(request.getParameter("topUpPlanId"));
                if(topUpPlanId!=null){
                    // The popup receives every rechargeable service plan, the key set of plans
                    // already associated with this top-up, and zero-request or zero-hour flags
                    // that are set only when true.
                    request.setAttribute("ALL_SERVICE_PLANS", MSPBillingUtil.getInstance().getRechargeableServicePlans());
                    Set<Long> associatedServicePlansKeys = TopUpPlanUtil.getInstance().getServicePlans(topUpPlanId).keySet();
                    request.setAttribute("ASSOCIATED_SERVICE_PLANS_KEYS", associatedServicePlansKeys);
                    if(TopUpPlanUtil.getInstance().isZeroReqTopUpPlan(topUpPlanId)){
                        request.setAttribute("ZERO_REQ_PLAN", true);
                    }
                    if(TopUpPlanUtil.getInstance().isZeroHrTopUpPlan(topUpPlanId)){
                        request.setAttribute("ZERO_HR_PLAN", true);
                    }
                }
                return mapping.findForward("associateServicePlans");
            }
        }
        // Reached by add, addNew, update and edit, and by popUpPage when toPage is not
        // associateServicePlans.
        return mapping.findForward("topUpPlanPage");
    }

    /**
     * Builds one TopUpPlan row from the form and persists it through a DataObject. It then reads
     * the generated TOPUPPLANID back from that same DataObject. The ID is stored in the form
     * before logging so the log text can name the new plan.
     */
    private void addTopUpPlan(TopUpPlanForm f) throws Exception{
        DataObject dob = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row("TopUpPlan");
        row.set("TOPUPPLANNAME", f.getTopUpName());
        row.set("DESCRIPTION", f.getDescription());
        row.set("PRICE", f.getTopUpPrice());
        row.set("REQUESTUNITS", f.getReqUnits());
        row.set("HOURUNITS", f.getHrUnits());
        row.set("MAPFUTURESERVICEPLANS", f.getMapFutureServicePlans());
        dob.addRow(row);
        ResourcesUtil.getInstance().add(dob);
        logger.log(Level.INFO, "Top Up Plan Added");
        Long newTopUpPlanId = (Long)dob.getFirstValue("TopUpPlan", "TOPUPPLANID");
        f.setTopUpPlanId(newTopUpPlanId);
        addEntryInErrorLog(f, "add");
        // A zero in either unit count triggers a mapping recompute; for example, 0 request units
        // and 10 hour units qualifies.
        if(f.getReqUnits()==0L||f.getHrUnits()==0L){
            TopUpPlanUtil.getInstance().recomputeMappingForTopUpPlan(newTopUpPlanId);
        }
    }
    /**
     * Builds a multi-line description of the form values. The action "add" gets the "is added."
     * wording and code 1; any other action is reported as an update with code 2, while the delete
     * path elsewhere uses code 3.
     */
    private void addEntryInErrorLog(TopUpPlanForm f, String action) throws Exception {
        StringBuilder elstr = new StringBuilder();
        elstr.append("TopUpPlan ").append(f.getTopUpPlanId());
        if ("add".equals(action)) {
            elstr.append(" is added.").append("\n");
        } else {
            elstr.append(" is updated.").append("\n");
        }
        // For example: "TopUpPlan 12 is added.\nTopUpName : Gold\nPrice : 50.0\n..." with one line
        // per saved field.
        elstr.append("TopUpName : ").append(f.getTopUpName());
        elstr.append("\n").append("Price : ").append(f.getTopUpPrice());
        elstr.append("\n").append("Request Units : ").append(f.getReqUnits());
        elstr.append("\n").append("Hour Units : ").append(f.getHrUnits());
        elstr.append("\n").append("Map to Future Service Plans : ").append(f.getMapFutureServicePlans());
        if ("add".equals(action)) {
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Top Up Plan", elstr.toString(), "", 2, 1);
        } else {
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Top Up Plan", elstr.toString(), "", 2, 2);
        }
    }

    /**
     * Overwrites every editable column of the row whose TOPUPPLANID equals the form's topUpPlanId.
     * The form must therefore carry the ID of the plan being edited.
     */
    private void updateTopUpPlan(TopUpPlanForm f) throws Exception{
        new StringBuilder();
        UpdateQueryImpl upSql = new UpdateQueryImpl("TopUpPlan");
        Criteria crit = new Criteria(Column.getColumn("TopUpPlan", "TOPUPPLANID"), f.getTopUpPlanId(), QueryConstants.EQUAL);
        upSql.setCriteria(crit);
        upSql.setUpdateColumn("TOPUPPLANNAME", f.getTopUpName());
        upSql.setUpdateColumn("DESCRIPTION", f.getDescription());
        upSql.setUpdateColumn("PRICE", f.getTopUpPrice());
        upSql.setUpdateColumn("REQUESTUNITS", f.getReqUnits());
        upSql.setUpdateColumn("HOURUNITS", f.getHrUnits());
        upSql.setUpdateColumn("MAPFUTURESERVICEPLANS", f.getMapFutureServicePlans());
        ResourcesUtil.getInstance().update(upSql);
        logger.log(Level.INFO, "Top Up Plan Updated:");
        addEntryInErrorLog(f, "update");
        // Applies the same zero-unit rule as addTopUpPlan, using the existing ID from the form.
        if(f.getReqUnits()==0L||f.getHrUnits()==0L){
            TopUpPlanUtil.getInstance().recomputeMappingForTopUpPlan(f.getTopUpPlanId());
        }
    }

   /**
    * Copies stored plan details into the form, boxing the price as Double and the map-future flag
    * as Boolean. If the plan is gone, it clears the form instead.
    */
   private void fillTopUpPlanDetailsInForm(TopUpPlanForm f, Long topUpPlanId) throws Exception{
        TopUpPlanDetails tupDet = TopUpPlanUtil.getInstance().getTopUpPlanDetails(topUpPlanId);
        if (tupDet != null) {
            f.setTopUpPlanId(tupDet.getTopUpPlanId());
            f.setTopUpName(tupDet.getTopUpPlanName());
            f.setDescription(tupDet.getDescription());
            f.setTopUpPrice(Double.valueOf(tupDet.getPlanPrice()));
            f.setReqUnits(tupDet.getReqUnits());
            f.setHrUnits(tupDet.getHrUnits());
            f.setMapFutureServicePlans(Boolean.valueOf(tupDet.getMapFutureServicePlans()));
        }
        else{
            setFormValueNull(f);
        }
    }

   /**
    * Blank state for a new plan: the ID and text fields become null, the price and unit counts
    * become zero, and future-plan mapping is off.
    */
   private void setFormValueNull(TopUpPlanForm f){
        f.setTopUpPlanId(null);
        f.setTopUpName(null);
        f.setDescription(null);
        f.setTopUpPrice(0.0D);
        f.setReqUnits(0L);
        f.setHrUnits(0L);
        f.setMapFutureServicePlans(false);
    }
}
