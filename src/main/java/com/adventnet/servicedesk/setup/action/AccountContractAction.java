/*
 * Serves the account contract admin screen. It works out which account and contract a request is
 * about, then either renders one of several views picked by the "mode" parameter or, when the
 * form's add button was sent, saves a new, renewed or edited contract inside a user transaction.
 * execute is the single entry point. It loads a contract through getContractDO, copies it into the
 * form with setAccountContractInfoInform, and writes it back through addOrUpdateContract,
 * saveEmailsAndTechToBeNotified and saveContractTax. The static contractOverlap flag is shared by
 * all requests; execute resets it before the save path reads it. Every branch that changes data
 * forwards non-POST requests to "AuthError".
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.CriteriaBasedBillingUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.util.ServicePlanDetails;
import com.adventnet.mspdesk.util.TopUpPlanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.MSPAttachmentUtil;
import com.adventnet.servicedesk.setup.form.AccountContractForm;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no per-request instance fields. All request data moves through the HttpServletRequest, the
 * AccountContractForm and the DataObjects passed from method to method, so one instance can serve
 * many requests apart from the static contractOverlap flag.
 */
public class AccountContractAction{
    
    private static Logger logger = Logger.getLogger("com.adventnet.mspdesk.billing.AccountContractAction");
    /**
     * Static, so it is shared across every request and thread. execute sets it to false before any
     * save and reads it right after addOrUpdateContract. When it is true, the whole transaction is
     * rolled back and the form is shown again with the overlap message.
     */
    private static boolean contractOverlap = false;
    /**
     * Values of the "mode" request parameter. Each one selects one branch in execute, and an
     * unknown or missing mode falls through to the save or form-display logic.
     */
    private static final String TERMINATE_CONTRACT_MODE = "terminateContract";
    private static final String RENEW_MODE = "renew";
    private static final String TOP_UP_PAGE_MODE = "topUpPage";
    private static final String VIEW_CONTRACT_DETAILS_MODE = "viewContractDetails";
    private static final String ADD_NEW_MODE = "addNew";
    private static final String PRINT_PREVIEW_MODE = "printPreview";
    private static final String LISTVIEW_MODE = "listView";
    
    /**
     * Names handed to mapping.findForward. DETAILS_FORWARD and TOP_UP_FORWARD hold the same
     * strings as the matching mode constants, but they are separate constants, so renaming one
     * does not change the other.
     */
    private static final String DETAILS_FORWARD = "viewContractDetails";
    private static final String FORM_FORWARD = "accountContractPage";
    private static final String LIST_VIEW_FORWARD = "viewContractListPage";
    private static final String TOP_UP_FORWARD = "topUpPage";
    private static final String PRINT_PREVIEW_FORWARD = "printPreviewPage";
    
     /**
      * Works out the account, loads the contract being viewed plus the account's default contract,
      * then branches. A recognised mode renders a view and returns early. Otherwise, a submitted
      * add button runs the transactional save, and anything else falls through to filling the edit
      * form. Audit entries are written for most modes and after a successful save.
      */
     public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        // This is only the starting account. A contractId parameter, an SCP request parameter, the
        // form or a renewed parent contract can each replace it below, in that order of checks.
        String accountId = (String)request.getSession().getAttribute("persistentAccountId");
        String viewCont =  request.getParameter("contractId");
        // When a specific contract is asked for, its owning account wins over the session account,
        // so a contract is always shown under the account it belongs to.
        if(viewCont!=null){
          accountId=java.lang.Long.toString(MSPBillingUtil.getInstance().getAccountIdFromContId(new Long(viewCont)));
        }
        AccountContractForm f = (AccountContractForm)(Object)form;
        if("0".equals(accountId) && ServiceDeskUtil.isSCPLicense() && request.getParameter("persistentAccountId")!=null) {
          accountId=request.getParameter("persistentAccountId");
        }
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // Runs before any branch, so every forwarded page gets the availableTaxIds and
        // availableTaxNames attributes whatever the mode.
        setTaxtypesInRequest(request);
        Long accid = new Long(accountId);
        request.setAttribute("defaultDateFormats",MSPDeskUtil.getInstance().getDefaultDateFormatsList());
        String addButton = f.getAddButton(); 
        // With no account from session or parameters under IS_SLA_SCP, the form's account id is
        // used. If that is also 0 and a brand-new contract is being added (empty itemID), an
        // account is found or created from the typed name. This only happens on POST because it
        // can create data.
        if(accid == 0 && ServiceDeskUtil.IS_SLA_SCP){
            accid = f.getAccountId();
            if(accid == 0 && addButton != null && "".equals(f.getItemID())){
              if(!"POST".equalsIgnoreCase(request.getMethod())) {
                return mapping.findForward("AuthError");
              }
              String accountName = f.getAccountName();
              if(accountName != null){
                  accid = AccountUtil.getInstance().getOrCreateAccount(accountName);
              }
            }
        }
        // A renewal submitted without an account takes the account of the parent contract named by
        // renewedContractId, so the renewed contract stays with the same account.
        if(accid.equals(new Long(0)) && "true".equals(request.getParameter("contRenew")) && request.getParameter("renewedContractId")!=null)
        {
            String parentContId = request.getParameter("renewedContractId");
            accid = MSPBillingUtil.getInstance().getAccountIdFromContId(new Long(parentContId));
        }
        Long activeCntId = 0L;
        // Copies the resolved account into the form only under SCP and only when an account was
        // found, so the page shows its name.
        if(accid != 0L && ServiceDeskUtil.isSCPLicense()){
          f.setAccountId(accid);
          f.setAccountName(AccountUtil.getInstance().getAccountName(accid));
        }
        Long contIdViewing = null;
        // Must be reset on every request because the flag is static; a true value left by an
        // earlier request would otherwise roll back this request's save.
        contractOverlap = false;
        // Without a contractId parameter the contract viewed is activeCntId, and getContractDO is
        // then queried with that id.
        if(viewCont!=null)
        {
            contIdViewing = new Long(viewCont);
        }
        else
        {
            contIdViewing = activeCntId;
        }
        Boolean expiredContractEdit = false;
        DataObject operContDO = null;
        // When the submitted item is an expired contract, expiredContractEdit is set.
        // addOrUpdateContract then keeps the stored start date and plan, and resets the contract's
        // values if the new expiry makes it active again.
        if(f.getItemID()!=null && !"".equals(f.getItemID()) && isExpiredContract(new Long(f.getItemID())))
        {
            operContDO = getContractDO(new Long(f.getItemID()));
            Row operContRow = (Row)operContDO.getRow("AccountContract");
            operContRow.set("CONTRACTNAME", f.getContractName());
            operContDO.updateRow(operContRow);
            expiredContractEdit = true;
        }
        // Loaded before any branch because most modes read from it. The terminate branch and a
        // successful save reload it afterwards to show the changed state.
        DataObject contractDo = getContractDO(contIdViewing);
        DataObject defaultContractDO = MSPBillingUtil.getInstance().getDefaultContDO(accid);
        // The default-contract DataObject is empty when the account has none; the form's
        // default-contract name is then left unchanged.
        if(!defaultContractDO.isEmpty()){
            String defaultContractName = MSPBillingUtil.getInstance().getContractNameFromContractId((Long)defaultContractDO.getFirstValue("AccountToDefaultContract","CONTRACTID"));
            f.setAccountDefaultContract(defaultContractName);
        }
        String mode = request.getParameter("mode");
        Long userID = sdUtil.getLoggedInUserID(request);
        // Shared audit payload. Each branch adds its own "action" and, where there is one,
        // "entityId" before calling addUserAuditLogs. The list view adds nothing and logs nothing.
        JSONObject userAuditObject = new JSONObject();
        userAuditObject.put("module", "accountcontract");
        userAuditObject.put("mode", "application");
        if(mode!=null){
           // Read-only view. It fills the form and request from contractDo, records the contract
           // in the user's recent items, then logs the view.
           if(VIEW_CONTRACT_DETAILS_MODE.equals(mode)){
              updateRequestForContractDetailsView(request, contIdViewing, f, contractDo, defaultContractDO);
              sdUtil.updateRecentItemsList(contIdViewing, "AccountContract", userID);
              userAuditObject.put("entityId", contIdViewing);
              userAuditObject.put("action", VIEW_CONTRACT_DETAILS_MODE);
              UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, request);
              return mapping.findForward(DETAILS_FORWARD);
           }else if (ADD_NEW_MODE.equals(mode)){
              Hashtable hash1 = MSPBillingUtil.getInstance().getServicePlanNames();
              Hashtable hash2 = MSPBillingUtil.getInstance().getServicePlanTypes();
              sdUtil.getAsArrayList(hash1, request, "servicePlanList");
              sdUtil.getAsArrayList(hash2, request, "servicePlanType");
              request.setAttribute("BILL_RULE_DETAILS_JSON", CriteriaBasedBillingUtil.getBillRuleAndCostJSONObject());
              f.setBillRuleMap(CriteriaBasedBillingUtil.getInstance().initBillRuleMap(false));
              f.setCurrency(getDefaultCurrency());
              f.setRoundOffValue(getGlobalRoundOffValue());
              userAuditObject.put("action", ADD_NEW_MODE);
              UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, request);
              return mapping.findForward(FORM_FORWARD);
           }else if(TERMINATE_CONTRACT_MODE.equals(mode)){
              if(!"POST".equalsIgnoreCase(request.getMethod())) {
                return mapping.findForward("AuthError");
              }
              terminateContract(request, contractDo);
              Long contractId = (Long)contractDo.getFirstValue("AccountContract", "CONTRACTID");
              contractDo = getContractDO(contractId);
              updateRequestForContractDetailsView(request, contractId, f, contractDo, defaultContractDO);
              userAuditObject.put("entityId", contractId);
              userAuditObject.put("action", TERMINATE_CONTRACT_MODE);
              UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, request);
              return mapping.findForward(DETAILS_FORWARD);
           } else if(RENEW_MODE.equals(mode)) {
              setAccountContractInfoInform(contractDo, (AccountContractForm)(Object)form, request);
              Long contractId = (Long)contractDo.getFirstValue("AccountContract", "CONTRACTID");
              Hashtable hash1 = MSPBillingUtil.getInstance().getServicePlanNames();
              Hashtable hash2 = MSPBillingUtil.getInstance().getServicePlanTypes();
              sdUtil.getAsArrayList(hash1, request, "servicePlanList");
              sdUtil.getAsArrayList(hash2, request, "servicePlanType");
              userAuditObject.put("entityId", contractId);
              userAuditObject.put("action", RENEW_MODE);
              UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, request);
              return mapping.findForward(FORM_FORWARD);              
           }else if (PRINT_PREVIEW_MODE.equals(mode)){
              updateRequestForContractDetailsView(request, contIdViewing, f, contractDo, defaultContractDO);
              userAuditObject.put("entityId", contIdViewing);
              userAuditObject.put("action", PRINT_PREVIEW_MODE);
              UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, request);
              return mapping.findForward(PRINT_PREVIEW_FORWARD);
           }else if (TOP_UP_PAGE_MODE.equals(mode)){
              Long contractId= new Long(request.getParameter("contractId"));
              ServicePlanDetails spDet = MSPBillingUtil.getInstance().getServicePlanForContract(contractId);

              // Top-up plans are offered only for rechargeable service plans. The unit label
              // follows the plan type, and plan types other than the two named leave UNITS_TO_SHOW
              // as null.
              if(MSPBillingUtil.getInstance().isRechargeableServicePlan(spDet.getServicePlanId())){
                  request.setAttribute("TOPUP_PLANS", TopUpPlanUtil.getInstance().getTopUpPlans(spDet.getServicePlanId()));
                  String unitsToShow = null;
                  if("Charge Per Hour".equals(spDet.getPlanType())){
                      unitsToShow = "Hours";
                  }
                  else if("Charge Per Incident".equals(spDet.getPlanType())){
                      unitsToShow = "Requests";
                  }
                  request.setAttribute("UNITS_TO_SHOW", unitsToShow);
              }
              else{
                  request.setAttribute("NON_RECHARGEABLE", true);
              }
              userAuditObject.put("entityId", contractId);
              userAuditObject.put("action", TOP_UP_PAGE_MODE);
              UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, request);
              return mapping.findForward(TOP_UP_FORWARD);
           }else if (LISTVIEW_MODE.equals(mode)){
              Hashtable hash1 = MSPBillingUtil.getInstance().getServicePlanNames();
              Hashtable hash2 = MSPBillingUtil.getInstance().getServicePlanTypes();
              sdUtil.getAsArrayList(hash1, request, "servicePlanList");
              sdUtil.getAsArrayList(hash2, request, "servicePlanType");
              f.setCurrency(getDefaultCurrency());
              f.setRoundOffValue(getGlobalRoundOffValue());
              return mapping.findForward(LIST_VIEW_FORWARD);
           }
        }
        // Save path. All writes between begin at 233 and commit at 269 share one user transaction.
        // The overlap check and both catch blocks roll it back, so a failure leaves no contract,
        // attachment or tax rows behind.
        if(addButton!=null){
            if(!"POST".equalsIgnoreCase(request.getMethod())) {
              return mapping.findForward("AuthError");
            }
            try{
                StringBuilder elStr = new StringBuilder();
                ResourcesUtil.getInstance().getUserTransaction().begin();
                String renewal = request.getParameter("contRenew");
                boolean isRenewal= false;
                if("true".equals(renewal)){
                    isRenewal = true;                  
                }               
                // A renewal and a form with an empty itemID both go through the add path with
                // expiredEdit false. Everything else updates the contract named by itemID, passing
                // the expired-edit flag worked out earlier.
                if(isRenewal || "".equals(f.getItemID())) {                   
                    contractDo = addOrUpdateContract(f, accid, elStr,true,false,request);
                    userAuditObject.put("action", EntityOperation.ADD);
                }else{                    
                    contractDo = addOrUpdateContract(f, accid, elStr, false,expiredContractEdit,request);    
                    userAuditObject.put("entityId", f.getItemID());
                    userAuditObject.put("action", EntityOperation.UPDATE);
                }                
                // Checked only after addOrUpdateContract has run. Rows written so far are undone
                // by the rollback, and the form is shown again with the plan lists and default
                // currency.
                if(contractOverlap){
                    ServiceDeskUtil.rollback("Exception occured while adding/updating account contract");
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.contract.failure.overlap"),false);     
                     Hashtable hash1 = MSPBillingUtil.getInstance().getServicePlanNames();
                     Hashtable hash2 = MSPBillingUtil.getInstance().getServicePlanTypes();
                     sdUtil.getAsArrayList(hash1, request, "servicePlanList");
                     sdUtil.getAsArrayList(hash2, request, "servicePlanType");
                     f.setCurrency(getDefaultCurrency());
                     return mapping.findForward(FORM_FORWARD);
                }
                // For an add, this is the newly generated id, so attachments, tax rows and the
                // final details view all point at the saved contract rather than the one first
                // viewed.
                contIdViewing = (Long)contractDo.getRow("AccountContract").get("CONTRACTID");
                HashMap<Long, Boolean> attachmentsMap = getAttachmentsList(request);
                // On renewal, the parent contract's attachments are merged into the map when it
                // has any, so they are saved against the new contract together with any uploaded
                // ones.
                if(isRenewal && request.getParameter("renewedContractId")!=null && "true".equals(request.getParameter("contRenew"))){
                   Long parentContract = Long.valueOf(request.getParameter("renewedContractId"));
                   if(MSPBillingUtil.getInstance().contractHasAttachment(parentContract, true)){
                        attachmentsMap = MSPBillingUtil.getInstance().getNewAttachmentIdsForRenew(parentContract, attachmentsMap);
                   }
                }
                MSPAttachmentUtil.getInstance().saveAttachments("accountcontracts",contIdViewing,null,attachmentsMap,null);
                // Tax rows are kept only for taxable plans; for other plans any existing
                // ContractTax rows are left as they are.
                if(MSPBillingUtil.getInstance().isTaxableServicePlan(f.getServicePlanId())){
                    saveContractTax((AccountContractForm)(Object)form,contIdViewing,elStr,contractDo);
                }
                ResourcesUtil.getInstance().getUserTransaction().commit();
                ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.contract.updatecontract.success"));
                // elStr holds the change text gathered by addOrUpdateContract,
                // addDetailsToErrorLog and saveContractTax during this save.
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Account Contract", elStr.toString(), "", 2, 1);
                UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, request);
                sdUtil.updateRecentItemsList(contIdViewing, "AccountContract", userID);
            }catch(DataAccessException e){
            	ServiceDeskUtil.rollback("Exception occured while adding/updating account contract");
                logger.log(Level.SEVERE, "DataAccessException occured while adding/updating account contract", e);
            	 if(f.getItemID().equals(""))
               {
                 Hashtable hash1 = MSPBillingUtil.getInstance().getServicePlanNames();
                 Hashtable hash2 = MSPBillingUtil.getInstance().getServicePlanTypes();
                 sdUtil.getAsArrayList(hash1, request, "servicePlanList");
                 sdUtil.getAsArrayList(hash2, request, "servicePlanType");
                 setFormValueNull(f);
                 f.setBillRuleMap(CriteriaBasedBillingUtil.getInstance().initBillRuleMap(false));
                 request.setAttribute("BILL_RULE_DETAILS_JSON", CriteriaBasedBillingUtil.getBillRuleAndCostJSONObject());
               }
               if(!f.getItemID().equals(""))
               {
                 setAccountContractInfoInform(getContractDO(new Long(f.getItemID())), (AccountContractForm)(Object)form, request);
                 ServicePlanDetails servicePlanDetails = MSPBillingUtil.getInstance().getServicePlanForContract(new Long(f.getItemID()));
                 f.setServicePlanName(servicePlanDetails.getServicePlanName());
            	 if(isExpiredContract(new Long(f.getItemID()))) {
                   request.setAttribute("isExpiredCont",true);
                 }
              }
              if("Duplicate Contract Name".equals(e.getMessage())){
                  ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.contract.duplicateContractName"),false);     
              } else if(ServiceDeskUtil.isSCPLicense() && "Overlapping Contract for Same Product".equals(e.getMessage())){
                  ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.contract.product.overlap.error"),false);     
              } else{
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.contract.updatecontract.failure.defaulterror"),false);     
              }
              return mapping.findForward(FORM_FORWARD);
            } catch(Exception e) {
                ServiceDeskUtil.rollback("Exception occured while adding/updating account contract");
                logger.log(Level.SEVERE, "Exception occured while adding/updating account contract", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.contract.updatecontract.failure.defaulterror"),false);
                return mapping.findForward(FORM_FORWARD);
            }   
        }
        // Reached after a successful save or when no mode matched. From here the edit form is
        // filled for contIdViewing.
        if(isExpiredContract(contIdViewing)) {
          request.setAttribute("isExpiredCont",true);
        }
         // The cast unboxes ISACTIVECONTRACT, so contractDo must hold an AccountContract row with
         // a non-null value at this point.
         boolean current = (Boolean)contractDo.getRow("AccountContract").get("ISACTIVECONTRACT");
        setAccountContractInfoInform(contractDo, (AccountContractForm)(Object)form, request);
        // For a contract that is not active, the plan lists and a bill-rule map for an existing
        // contract are loaded only if it has not expired, so plan choices appear only for
        // contracts that have not yet started or are still open.
        if(!current)
        {
            f.setActiveContractId(activeCntId);
            // CLOSEDDATE of the contract with id activeCntId, read directly from the database,
            // with 0 when no row matches.
            Long stDate = (Long)DBUtilities.getInstance().getResultObject("AccountContract" , new Criteria(Column.getColumn("AccountContract","CONTRACTID"), activeCntId, QueryConstants.EQUAL) , "CLOSEDDATE" );
            if(stDate==null)
            {
                stDate = 0L;
            }
            if(!isExpiredContract(contIdViewing)) {
              Hashtable hash1 = MSPBillingUtil.getInstance().getServicePlanNames();
              Hashtable hash2 = MSPBillingUtil.getInstance().getServicePlanTypes();
              sdUtil.getAsArrayList(hash1, request, "servicePlanList");
              sdUtil.getAsArrayList(hash2, request, "servicePlanType");
              f.setBillRuleMap(CriteriaBasedBillingUtil.getInstance().initBillRuleMap(true));
              request.setAttribute("BILL_RULE_DETAILS_JSON", CriteriaBasedBillingUtil.getBillRuleAndCostJSONObject());
            }
        }
        else
        {
            request.setAttribute("isActiveContract",true);
        }
        ServicePlanDetails servicePlanDetails = MSPBillingUtil.getInstance().getServicePlanForContract(contIdViewing);
        f.setServicePlanName(servicePlanDetails.getServicePlanName());
        // After a successful save, the reloaded contract is shown in the details view instead of
        // the form, so the page reflects the committed data.
        if(addButton!=null){
           contractDo = getContractDO(contIdViewing);
           updateRequestForContractDetailsView(request, contIdViewing, f, contractDo, defaultContractDO);
           return mapping.findForward(DETAILS_FORWARD);
        }
        return mapping.findForward(FORM_FORWARD);
     }
     /**
      * Hands the whole termination to MSPBillingUtil for the logged-in user. Any exception is
      * logged and turned into a failure message rather than thrown, so execute carries on and
      * shows the details view either way.
      */
     private void terminateContract(HttpServletRequest request, DataObject contractDo) throws Exception{
        try{
            Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
            MSPBillingUtil.getInstance().handleTerminateContract(request, contractDo, null, null, null, userID, false);
        }
        catch(Exception e){
           logger.log(Level.SEVERE," Exception while terminating Contract",e);
           ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("msp.contract.terminate.failure.defaulterror"),false);
        }
    
     }
    /**
     * Loads the full contract and asks its in-memory rows for a CONTRACTID whose CLOSEDDATE
     * matches the given comparison with the current time. It returns true only when such a row
     * exists, so an empty or missing contract counts as not expired.
     */
    private boolean isExpiredContract(Long contractId) throws Exception
    {
        DataObject dob = getContractDO(contractId);
        Criteria crit = new Criteria(Column.getColumn("AccountContract", "CLOSEDDATE"), (Object)System.currentTimeMillis(), 7);
        Object contId = dob.getValue("AccountContract", "CONTRACTID", crit);
        if(contId!=null)
        {
            return true;
        }
        return false;
    }
    
    private DataObject addOrUpdateContract(AccountContractForm f, Long accountId, StringBuilder elStr, boolean addContract, boolean expiredEdit, HttpServletRequest req) throws Exception {
       Row operContRow = null;
       DataObject operContDO = null;
       DataObject oldDO = null;
       boolean isActiveEdit = false;
       // Taken from the form for adds. For edits of active or expired contracts it is replaced
       // with the stored STARTDATE, so those contracts cannot move their start, and the duplicate
       // and overlap checks use the real start.
       Long startLong = MSPBillingUtil.getInstance().getContractStartLong(f.getStartDate());
       if(addContract)
       {
          operContRow = new Row("AccountContract");
          operContRow.set("ACCOUNTID",accountId);
          operContRow.set("CREATEDDATE",System.currentTimeMillis());
          operContDO = ResourcesUtil.getInstance().constructDataObject();
          elStr.append("Account Contract Information is added").append("\n");
       }
       else
       {
            // Edits require a numeric itemID. The clone keeps the row as loaded, before any set
            // calls below.
            Long contId = new Long(f.getItemID());
            operContDO = getContractDO(contId);
            oldDO = (DataObject)operContDO.clone();
            operContRow = operContDO.getRow("AccountContract");
            isActiveEdit = (Boolean)operContRow.get("ISACTIVECONTRACT");
            if(isActiveEdit || expiredEdit){
                startLong = (Long)operContRow.get("STARTDATE");
            }
           elStr.append("Updating Account Contract Information for Contractid ").append(contId).append("\n");
       }
       // Covers calls made without a resolved account; it needs a non-empty itemID, so it only
       // works for edits.
       if(accountId == 0)
       {
            accountId =  MSPBillingUtil.getInstance().getAccountIdFromContId(new Long(f.getItemID()));
       }
       String expiryDate = f.getExpiryDate();
       // The form gives only a day. Setting 23:59:59 and then adding 999 ms makes expiryLong the
       // last millisecond of that day. If 23:59:59 is T ms, expiryLong is T+999, and a renewal
       // starting at expiry+1 begins at T+1000, the next midnight.
       GregorianCalendar cal = new GregorianCalendar(Locale.US);
        cal.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(expiryDate));
        cal.set(GregorianCalendar.HOUR_OF_DAY, 23);
        cal.set(GregorianCalendar.MINUTE, 59);
        cal.set(GregorianCalendar.SECOND, 59);
       SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
       expiryDate = format.format(cal.getTime());
       Long expiryLong = new Long(DateTime.dateInLong(expiryDate,"yyyy-MM-dd HH:mm:ss")) + 999L;
       //Duplicate contract name handling
       String contractName = f.getContractName(); 
       // On edits the contract's own id is passed so it is not reported as its own duplicate. Any
       // other match throws the DataAccessException whose message execute maps to the
       // duplicate-name text.
       DataObject duplicateContractDO = MSPBillingUtil.getInstance().getContractDOContainsContractName(accountId, contractName, startLong, expiryLong,addContract ? null : new Long(f.getItemID()));
       if(duplicateContractDO!=null && !duplicateContractDO.isEmpty()){
           throw new DataAccessException("Duplicate Contract Name");
       }
	   
       // The base implementation of checkProductOverLap is empty; it is called only under an SCP
       // license, before any row value is set.
       if(ServiceDeskUtil.isSCPLicense()) { 
         checkProductOverLap(f, startLong, expiryLong, addContract);
       }
       operContRow.set("EXPIRYDATE",expiryLong);
       operContRow.set("CONTRACTNAME",f.getContractName());
       operContRow.set("CONTRACTNO",f.getContractNo());
       // A blank or whitespace-only value stores null rather than an empty string.
       if(f.getPayBeforeDays() != null && !f.getPayBeforeDays().trim().isEmpty()){
           operContRow.set("PAYBEFORE", f.getPayBeforeDays());
       }else{
           operContRow.set("PAYBEFORE", null);
       }
       operContRow.set("REPORTDATEFORMAT",f.getDateFormat());
       operContRow.set("DESCRIPTION",f.getDescription());
       Long servicePlanId = new Long(f.getServicePlanId());
       ServicePlanDetails spDetails = MSPBillingUtil.getInstance().getServicePlan(servicePlanId);
       // How the billing date is stored depends on the plan's time period. Weekly plans parse the
       // form's next billing date into millis, ContractLength plans store 0, and all others store
       // the form's billingDate value as it is.
       if("Weekly".equals(spDetails.getTimePeriod())){
            long  nextBillingDate = DateTime.dateInLong(f.getNextBillingDate(), "yyyy-MM-dd");
            operContRow.set("BILLINGDATE",nextBillingDate);
       }else if("ContractLength".equals(spDetails.getTimePeriod())){
            operContRow.set("BILLINGDATE", 0L);
       }
       else {
            operContRow.set("BILLINGDATE",f.getBillingDate());
       }
       operContRow.set("OVERRIDESPCOST",f.getOverrideSPCost());
       // Contract-level prices are written only when the plan cost is overridden. Non fixed-charge
       // plans take the form allowance, or 0 when it is missing, and the base charge defaults to
       // 0.00. The plan's bill-rule rows for this contract are then written into operContDO.
       if(f.getOverrideSPCost()){
           if(!"Fixed Charge".equals(spDetails.getPlanType())){
                if(f.getAllowance() != null){
                    operContRow.set("ALLOWANCE",f.getAllowance());
                }else{
                    operContRow.set("ALLOWANCE", 0L);
                }
           }else{
               //Fixed charge plans get an unlimited allowance
               operContRow.set("ALLOWANCE",Long.MAX_VALUE);
           }
           if(f.getBaseCharge() != null){
                operContRow.set("BASECHARGE",f.getBaseCharge());
           }else{
               operContRow.set("BASECHARGE",0.00);
           }
           MSPBillingUtil.getInstance().setFormValuesInSPToBillruleRow(f,operContDO,"AccountContract",operContRow.get("CONTRACTID"),spDetails.getPlanType(),spDetails.getDiffrentialPricing(),spDetails.getBillingMode(),spDetails.getBlockRequest(),addContract);
       }
       // These columns are written on every save, adds and edits alike. BILLSENT and ISNOTIFIED go
       // back to false each time.
       operContRow.set("CURRENCY",f.getCurrency());
       operContRow.set("BILLSENT",false);
       operContRow.set("USAGENOTIFYLIMIT",f.getUsageLimit());
       operContRow.set("ISNOTIFIED",false);
       operContRow.set("DISCOUNTRATE", f.getDiscountRate());
       operContRow.set("BILLINGREPORTTYPE",f.getBillingReportType());
       // The plan, start date, unclosed-billing flag and round-off are set only for new or future
       // contracts. An active or expired contract keeps the plan and start it already has.
       if(!isActiveEdit && !expiredEdit){
          operContRow.set("SERVICEPLANID",f.getServicePlanId());
          operContRow.set("STARTDATE",startLong);
          if(spDetails.getPlanType().equals("Charge Per Hour")){
            if(f.getBillUnclosed() == null){
               operContRow.set("BILLUNCLOSED",false);
            }else{
               operContRow.set("BILLUNCLOSED",f.getBillUnclosed());
            } 
          }
          // ROUNDOFF_TS holds the round-off value only when the form's checkbox is on; otherwise
          // it is cleared. Plans for which canRoundOff is false leave the column untouched.
          if(MSPBillingUtil.getInstance().canRoundOff(MSPBillingUtil.getInstance().getServicePlan(servicePlanId))){
            if(f.getRoundOffTimeSpent()!=null && f.getRoundOffTimeSpent()){
                operContRow.set("ROUNDOFF_TS", f.getRoundOffValue());
            }else{
                operContRow.set("ROUNDOFF_TS", null);
            }
          }
       }
       Long time = System.currentTimeMillis();
       // CLOSEDDATE is set equal to EXPIRYDATE on every save, so right after a save
       // setAccountContractInfoInform never sets showClosedDate.
       operContRow.set("CLOSEDDATE",expiryLong);
       if(addContract){
        operContDO.addRow(operContRow);
       }
       // Fills generated keys before CONTRACTID is read, so the notification, default-contract and
       // bill-cycle rows below can reference the new contract.
       DataAccess.fillGeneratedValues(operContDO);
       Object contId = operContDO.getRow("AccountContract").get("CONTRACTID");
       saveEmailsAndTechToBeNotified(f, contId, operContDO);
       String isDefault = (String)f.getDefaultContract();
       Row operRow = null ;
       DataObject defContDo = MSPBillingUtil.getInstance().getDefaultContDO(accountId); 
       if(ServiceDeskUtil.isMSPLicense() && startLong<=System.currentTimeMillis()) {
         if(defContDo.isEmpty())
         {
            operRow = new Row("AccountToDefaultContract");
            operRow.set("ACCOUNTID",accountId);
            operRow.set("CONTRACTID",contId);
            operContDO.addRow(operRow);
         }
         else if("on".equals(isDefault))
         {
            operRow = defContDo.getRow("AccountToDefaultContract") ;
            operRow.set("CONTRACTID",contId);
            defContDo.updateRow(operRow);
         }
       }
       // The contract becomes active when now lies between start and expiry and it was not already
       // active, and a bill-cycle row is added. Extending an expired contract's expiry past now
       // reaches the resetAccountContractValues branch.
       if(time>=startLong && time<=expiryLong && !isActiveEdit)
       {
            operContRow.set("ISACTIVECONTRACT",true);
            DataObject dob = ResourcesUtil.getInstance().constructDataObject();
            Row billCycleRow = MSPBillingUtil.getInstance().addBillCycleRow(contId,accountId);
            dob.addRow(billCycleRow);
            operContDO.merge(dob);
            if(expiredEdit){
                MSPBillingUtil.getInstance().resetAccountContractValues((Long)contId);
            }else{
                MSPBillingUtil.getInstance().checkLastAccountWorkorder(accountId);
            }
       }
             DataObject resultCont = null;
             // The SCP hook receives the assembled DataObject before it is persisted; its base
             // body does nothing.
             if(ServiceDeskUtil.isSCPLicense()){
                 handleAddOrUpdateContractForSCP(f, operContDO, addContract);
             }

             DataObject historyDo = ResourcesUtil.getInstance().constructDataObject();
             // Adds record a CREATE history entry and insert everything. Updates record UPDATE
             // plus a diff, and append changed columns to elStr from the row's original values
             // before update writes them.
             if( addContract)
             {
                MSPBillingUtil.getInstance().addEntityHistory("AccountContract",contId,historyDo,"CREATE");
                operContDO.merge(historyDo);
                resultCont=  ResourcesUtil.getInstance().add(operContDO);
             }else{
                operContDO.updateRow(operContRow);
                MSPBillingUtil.getInstance().addEntityHistory("AccountContract",contId,historyDo,"UPDATE");
                MSPBillingUtil.getInstance().addEntityHistoryDiff("AccountContract",operContDO,historyDo);
                addDetailsToErrorLog(operContDO, elStr);
                operContDO.merge(historyDo); 
                resultCont =  ResourcesUtil.getInstance().update(operContDO);
             }
            // The default-contract row was changed in its own DataObject, so it needs a separate
            // update call.
            if(!defContDo.isEmpty())
            {
                ResourcesUtil.getInstance().update(defContDo);
            }
            return resultCont; 
    }
    
     /**
      * Creates (for adds) or finds (for edits) the pre- and post-expiry AccContExpNotification
      * rows and sets their email and notify date. For expiry E and 3 pre-expiry days, NOTIFYDATE
      * is E − 259,200,000 ms. Edits require both rows to be in operContDO already.
      */
     private void setExpDetailsInDO(Long expiryLong, AccountContractForm f,boolean addContract,DataObject operContDO) throws Exception
     {
      Row preNotifyRow = null;
      Row postNotifyRow = null;
     
            if(addContract)
            {
               Object contId = operContDO.getRow("AccountContract").get("CONTRACTID");
               preNotifyRow = new Row("AccContExpNotification");
               postNotifyRow = new Row("AccContExpNotification");
               preNotifyRow.set("CONTRACTID",contId);
               postNotifyRow.set("CONTRACTID",contId);
               preNotifyRow.set("NOTIFICATIONTYPE","Acc_Cont_Pre_Notify");
               postNotifyRow.set("NOTIFICATIONTYPE","Acc_Cont_Post_Notify");
            }
            else
            {
               preNotifyRow = operContDO.getRow("AccContExpNotification",
               new Criteria(Column.getColumn("AccContExpNotification", "NOTIFICATIONTYPE"),"Acc_Cont_Pre_Notify",QueryConstants.EQUAL));
               postNotifyRow = operContDO.getRow("AccContExpNotification",
               new Criteria(Column.getColumn("AccContExpNotification", "NOTIFICATIONTYPE"),"Acc_Cont_Post_Notify",QueryConstants.EQUAL));
            }
            Long beforeDaysLong = new Long(f.getPreExpiryDays() * 24 * 60 * 60 * 1000);
            Long preExpDate = expiryLong - beforeDaysLong;
            preNotifyRow.set("EMAILADDRESS",f.getPreExpiryEmail());
            preNotifyRow.set("ISNOTIFIED",false);
            preNotifyRow.set("NOTIFYDATE",preExpDate);
           
            Long afterDaysLong = new Long(f.getPostExpiryDays() * 24 * 60 * 60 * 1000);
            Long postExpDate = expiryLong + afterDaysLong;
            postNotifyRow.set("EMAILADDRESS",f.getPostExpiryEmail());
            postNotifyRow.set("ISNOTIFIED",false);
            postNotifyRow.set("NOTIFYDATE",postExpDate);
            if(addContract)
            {
              operContDO.addRow(preNotifyRow);
              operContDO.addRow(postNotifyRow);
            }
            else 
            {
                operContDO.updateRow(preNotifyRow);
                operContDO.updateRow(postNotifyRow);
            }
      
     }
    
    /**
     * Links the contract to four AccContNotification rows (post-expiry, pre-expiry, usage,
     * billing) and syncs each one's email and technician lists from the form. The two vectors and
     * both arrays are matched by index, so their order must stay post, pre, usage, billing.
     * Reordering one without the others attaches recipients to the wrong notification.
     */
    private void saveEmailsAndTechToBeNotified(AccountContractForm f, Object contractId, DataObject operContDO) throws Exception {
        ArrayList<Vector> notificationEmailVector = new ArrayList<Vector>();
        ArrayList<Vector> notificationUserVector = new ArrayList<Vector>();
        notificationEmailVector.add(StringUtil.getInstance().makeVector(f.getPostExpiryEmail(), ", "));
        notificationEmailVector.add(StringUtil.getInstance().makeVector(f.getPreExpiryEmail(), ", "));
        notificationEmailVector.add(StringUtil.getInstance().makeVector(f.getUsageNotifyEmail(), ", "));
        notificationEmailVector.add(StringUtil.getInstance().makeVector(f.getBillingEmail(), ", "));
        notificationUserVector.add(StringUtil.getInstance().makeVector(f.getPostExpiryTechniciansList(), ", "));
        notificationUserVector.add(StringUtil.getInstance().makeVector(f.getPreExpiryTechniciansList(), ", "));
        notificationUserVector.add(StringUtil.getInstance().makeVector(f.getUsageNotifyTechniciansList(), ", "));
        notificationUserVector.add(StringUtil.getInstance().makeVector(f.getBillingMailTechniciansList(), ", "));
        if(!operContDO.isEmpty())
        {
            Row accContractRow = operContDO.getRow("AccountContract");
            Long expiryDate= (Long)accContractRow.get("EXPIRYDATE");
            String[] notificationColumns = {"POSTNOTIFICATIONID","PRENOTIFICATIONID","USAGENOTIFICATIONID","BILLINGNOTIFICATIONID"};
            String[] notificationTypeName = {"postExpiry","preExpiry","usageNotify","billExpiry"};
            for (int i = 0; i < notificationColumns.length; i++) {
                Object notificationID = accContractRow.get(notificationColumns[i]);
                // A contract without a row for this type gets a new one, and the contract column
                // points at the new row's id. That id is read before keys are generated, and the
                // add helpers treat any non-Long id as new, skipping their delete and
                // de-duplication lookups.
                if (notificationID == null) {
                    Row notificationRow = new Row("AccContNotification");
                    notificationID = notificationRow.get("CONTRACTNOTIFICATIONID");
                    accContractRow.set(notificationColumns[i], notificationID);
                    notificationRow.set("NOTIFYTYPE", notificationTypeName[i]);
                    operContDO.addRow(notificationRow);
                    operContDO.updateRow(accContractRow);
                }
                addNotificationMailsRow(notificationEmailVector.get(i), operContDO, accContractRow.get(notificationColumns[i]));
                addNotificationUserRow(notificationUserVector.get(i), operContDO, accContractRow.get(notificationColumns[i]));
            }
            // Index 0 is post-expiry and index 1 is pre-expiry, matching notificationColumns.
            setNotifyDaysForContract(expiryDate, f, accContractRow.get(notificationColumns[0]),accContractRow.get(notificationColumns[1]), operContDO);
        }
    }

     /**
      * Sets NOTIFYDAYS and a NOTIFYDATE measured from the expiry for the pre- and post-expiry rows
      * only; usage and billing notification rows in the DataObject are left alone. For expiry E
      * and 2 post-expiry days, NOTIFYDATE is E + 172,800,000 ms.
      */
     private void setNotifyDaysForContract(Long expiryLong,AccountContractForm f,Object postExpiryID, Object preExpiryID, DataObject operContDO) throws Exception
     {
        Iterator itr = null;
        if(!operContDO.isEmpty() && operContDO.containsTable("AccContNotification"))
        {
            itr = operContDO.getRows("AccContNotification");
        }
        if(itr!=null)
        {
            while(itr.hasNext()){
                Row accContractNotifyRow = (Row)itr.next();
                Object notifyID = accContractNotifyRow.get("CONTRACTNOTIFICATIONID");
                Long notifyDate=null;
                Long notifyDays=null;
                if(notifyID.equals(preExpiryID))
                {
                    notifyDate = expiryLong - (f.getPreExpiryDays()*24*60*60*1000);
                    notifyDays = f.getPreExpiryDays();
                }else if(notifyID.equals(postExpiryID))
                {
                    notifyDate = expiryLong + (f.getPostExpiryDays()*24*60*60*1000);
                    notifyDays = f.getPostExpiryDays();
                }
                if(notifyDate!=null && notifyDays!=null){
                    accContractNotifyRow.set("NOTIFYDATE",notifyDate);
                    accContractNotifyRow.set("NOTIFYDAYS",notifyDays);
                    operContDO.updateRow(accContractNotifyRow);
                }
            }
        }
     }

     /**
      * Creates an EscalateToMediator row in a scratch DataObject only to generate its
      * ESCALATETOID. It adds one EscalateToN row per technician under that id, points the named
      * column of the AccountContractToEscalate row at it, and then adds the mediator row to dob.
      * The id must be generated first, since the EscalateToN rows reference it.
      */
     private void addContractToEscalate(Vector techVector, String columnName, DataObject dob) throws Exception
     {   
         Row row = dob.getRow("AccountContractToEscalate");
         Row escMediatorRow = new Row("EscalateToMediator");
          
         DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
         newDO.addRow(escMediatorRow);
         DataAccess.fillGeneratedValues(newDO);
         Long escalateToId = (Long)newDO.getRow("EscalateToMediator").get("ESCALATETOID");
         addEscalateRow(techVector, columnName, dob, escalateToId);
         row.set(columnName,escalateToId);
         dob.addRow(escMediatorRow);
         dob.updateRow(row);
     }

     /**
      * Each entry of techVector must be a numeric user-id string, or new Long throws
      * NumberFormatException.
      */
     private void addEscalateRow(Vector techVector, String columnName, DataObject dob, Long escalateToID) throws Exception
     {
         for(int i=0;i<techVector.size();i++)
         {
             Row escalateToNRow = new Row("EscalateToN");
             escalateToNRow.set("ESCALATETOID",escalateToID);
             escalateToNRow.set("USERID",new Long((String)techVector.get(i)));
             dob.addRow(escalateToNRow);
         }
     }

     /**
      * Makes the stored users for one notification match techVector. For an existing notification,
      * users not in the list are deleted and users already present are skipped. With stored users
      * 5 and 7 and a list of "7" and "9", user 5 is deleted, 7 is kept and 9 is added.
      */
     private void addNotificationUserRow(Vector techVector, DataObject dob, Object contractNotifyID) throws Exception
     {
         if(contractNotifyID instanceof Long){
             Criteria addCrit = new Criteria(new Column("AccountContractNotificationUsers", "USERID"), techVector.toArray(), QueryConstants.NOT_IN);
             addCrit = addCrit.and(new Criteria(new Column("AccountContractNotificationUsers", "CONTRACTNOTIFICATIONID"), contractNotifyID, QueryConstants.EQUAL));
             dob.deleteRows("AccountContractNotificationUsers", addCrit);
         }
         for(int i=0;i<techVector.size();i++){
             Long userID = new Long((String)techVector.get(i));
             if(contractNotifyID instanceof Long){
                Criteria addCrit = new Criteria(new Column("AccountContractNotificationUsers", "USERID"), userID, QueryConstants.EQUAL);
                addCrit = addCrit.and(new Criteria(new Column("AccountContractNotificationUsers", "CONTRACTNOTIFICATIONID"), contractNotifyID, QueryConstants.EQUAL));
                if(dob.getRow("AccountContractNotificationUsers",addCrit)!=null){
                    continue;
                }
             }
             Row notifyUserRow = new Row("AccountContractNotificationUsers");
             notifyUserRow.set("CONTRACTNOTIFICATIONID",contractNotifyID);
             notifyUserRow.set("USERID",userID);
             dob.addRow(notifyUserRow);
         }
     }
     
     /**
      * Same syncing as addNotificationUserRow, matched on EMAILADDRESS. With stored addresses a
      * and b and a list of b and c, a is deleted, b is kept and c is added. Addresses are compared
      * as exact strings.
      */
     private void addNotificationMailsRow(Vector techVector, DataObject dob, Object contractNotifyID) throws Exception
     {
         if(contractNotifyID instanceof Long){
             Criteria addCrit = new Criteria(new Column("AccountContractNotificationEmails", "EMAILADDRESS"), techVector.toArray(), QueryConstants.NOT_IN);
             addCrit = addCrit.and(new Criteria(new Column("AccountContractNotificationEmails", "CONTRACTNOTIFICATIONID"), contractNotifyID, QueryConstants.EQUAL));
             dob.deleteRows("AccountContractNotificationEmails", addCrit);
             }
         for(int i=0;i<techVector.size();i++)
         {
             String email = (String)techVector.get(i);
             if(contractNotifyID instanceof Long){
                Criteria addCrit = new Criteria(new Column("AccountContractNotificationEmails", "EMAILADDRESS"),email, QueryConstants.EQUAL);
                addCrit = addCrit.and(new Criteria(new Column("AccountContractNotificationEmails", "CONTRACTNOTIFICATIONID"), contractNotifyID, QueryConstants.EQUAL));
                if(dob.getRow("AccountContractNotificationEmails",addCrit)!=null){
                    continue;
                }
            }	 
             Row notifyEmailRow = new Row("AccountContractNotificationEmails");
             notifyEmailRow.set("CONTRACTNOTIFICATIONID",contractNotifyID);
             notifyEmailRow.set("EMAILADDRESS",email);
             dob.addRow(notifyEmailRow);
         }
     }

    /**
     * Compares the contract's stored tax ids with the "#----#"-separated ids from the form.
     * Removed taxes are deleted from the database and from contractDo, and added ones are inserted
     * through a separate DataObject and mirrored in contractDo. With stored {1,2} and a form value
     * of "2#----#3#----#", tax 1 is removed and tax 3 is added. Both changes go into elStr.
     */
    private void saveContractTax(AccountContractForm f,Long contractId,StringBuilder elStr,DataObject contractDo) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn("ContractTax", "CONTRACTID"), contractId, QueryConstants.EQUAL);
        Table tb = Table.getTable("ContractTax");
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
        sqImpl.addSelectColumn(Column.getColumn("ContractTax", "*"));
        sqImpl.setCriteria(criteria);
        DataObject getDataObject = DataAccessUtil.getInstance().get(sqImpl);
        Set existingTax = new HashSet();
        Iterator oldTaxList = getDataObject.getRows("ContractTax");
        while(oldTaxList.hasNext())
        {
            Row r_tax = (Row)oldTaxList.next();
            existingTax.add((Long)r_tax.get("TAXID"));
        }
        // String.split drops trailing empty strings, so the trailing separator that
        // setAccountContractInfoInform writes after each id yields no extra element.
        String[] taxIds = f.getTaxTypes().split("#----#");
        Set newTax = new HashSet();
        for(int i=0;i<taxIds.length;i++)
        {
            if(taxIds[0]!=null && !taxIds[i].equals("")){
                newTax.add(new Long(taxIds[i]));
            }
        }
        // oldTaxes keeps the full stored set, because existingTax is cut down to the removed ids
        // on the next line and the additions must be worked out against the original set.
        Set oldTaxes = new HashSet();
        oldTaxes.addAll(existingTax);
        existingTax.removeAll(newTax);
        if(!existingTax.isEmpty())
        {
             Vector taxNames = DBUtilities.getInstance().getResultVector("TaxType", new Criteria(Column.getColumn("TaxType","TAXID"), existingTax.toArray(), QueryConstants.IN),"TAXNAME");
             elStr.append("Removed taxes are ").append(taxNames.toString().replace("[","").replace("]", "")).append("\n");
             Criteria crit = new Criteria(new Column("ContractTax","TAXID"), existingTax.toArray(),QueryConstants.IN);
             crit = crit.and(new Criteria(new Column("ContractTax", "CONTRACTID"), contractId, QueryConstants.EQUAL));
             ResourcesUtil.getInstance().delete(crit);
             contractDo.deleteRows("ContractTax",new Criteria(new Column("ContractTax","TAXID"), existingTax.toArray(),QueryConstants.IN));
        }
        newTax.removeAll(oldTaxes);
        DataObject saveTax = ResourcesUtil.getInstance().constructDataObject();
        if(!newTax.isEmpty())
        {
            Vector taxNames = DBUtilities.getInstance().getResultVector("TaxType", new Criteria(Column.getColumn("TaxType","TAXID"), newTax.toArray(), QueryConstants.IN),"TAXNAME");
            elStr.append("New Taxes are").append(taxNames.toString().replace("]","").replace("[", "")).append("\n");
            Iterator addTax = newTax.iterator();
            while(addTax.hasNext())
            {
               Row addTaxes = new Row("ContractTax");
               addTaxes.set("CONTRACTID",contractId);
               addTaxes.set("TAXID",addTax.next());
               contractDo.addRow(addTaxes);
               saveTax.addRow(addTaxes);
            }
        }
        logger.log(Level.INFO,"Inside saveAccount Contract().. Account Contract added ...");
        ResourcesUtil.getInstance().add(saveTax);
    }
    
    /**
     * Left joins keep the contract row even when it has no tax, notification, bill-cycle,
     * default-contract, escalation or bill-rule rows. The result holds every column of each joined
     * table for the one CONTRACTID.
     */
    protected SelectQueryImpl getContractSQL(Long contractId){
        Criteria criteria = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, QueryConstants.EQUAL);
        Table tb = Table.getTable("AccountContract");
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
        Join join = new Join("AccountContract", "ContractTax", new String[]{"CONTRACTID"}, new String[]{"CONTRACTID"}, Join.LEFT_JOIN);
        Join join1 = new Join("AccountContract", "AccContExpNotification", new String[]{"CONTRACTID"}, new String[]{"CONTRACTID"}, Join.LEFT_JOIN);
        Join join2 = new Join("AccountContract", "BillCycle", new String[]{"CONTRACTID"}, new String[]{"CONTRACTID"}, Join.LEFT_JOIN);
        Join join3 = new Join("AccountContract", "AccountToDefaultContract", new String[]{"CONTRACTID"}, new String[]{"CONTRACTID"}, Join.LEFT_JOIN);
        Join join4 = new Join("AccountContract", "AccountContractToEscalate", new String[]{"CONTRACTID"}, new String[]{"CONTRACTID"}, Join.LEFT_JOIN);
        Join join5 = new Join("AccountContract", "ServicePlanToBillRule", new String[]{"CONTRACTID"}, new String[]{"CONTRACTID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join);
        sqImpl.addJoin(join1);
        sqImpl.addJoin(join2);
        sqImpl.addJoin(join3);
        sqImpl.addJoin(join4);
        sqImpl.addJoin(join5);
        sqImpl.addSelectColumn(Column.getColumn("AccountContract", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ContractTax", "*"));
        sqImpl.addSelectColumn(Column.getColumn("AccContExpNotification", "*"));
        sqImpl.addSelectColumn(Column.getColumn("BillCycle", "*"));
        sqImpl.addSelectColumn(Column.getColumn("AccountToDefaultContract", "*"));
        sqImpl.addSelectColumn(Column.getColumn("AccountContractToEscalate", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ServicePlanToBillRule", "*"));
        sqImpl.setCriteria(criteria);
        return sqImpl;
    }

    /**
     * Reads the four notification ids from the contract row and fetches those AccContNotification
     * rows with their users and emails. It merges them into the same contractDo it was given and
     * returns that object; an empty DataObject is returned unchanged.
     */
    private DataObject getContractNotificationDO(Long contractId, DataObject contractDo) throws Exception
    {
        if (!contractDo.isEmpty() && contractDo.containsTable("AccountContract")) {
            Row r_contract = contractDo.getFirstRow("AccountContract");
            Long[] selectedList = new Long[4];
            selectedList[0] = (Long)r_contract.getLong("POSTNOTIFICATIONID");
            selectedList[1] = (Long)r_contract.getLong("PRENOTIFICATIONID");
            selectedList[2] = (Long)r_contract.getLong("USAGENOTIFICATIONID");
            selectedList[3] = (Long)r_contract.getLong("BILLINGNOTIFICATIONID");
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("AccContNotification"));
            Join join = new Join("AccContNotification", "AccountContractNotificationUsers", new String[]{"CONTRACTNOTIFICATIONID"}, new String[]{"CONTRACTNOTIFICATIONID"}, Join.LEFT_JOIN);
            Join join1 = new Join("AccContNotification", "AccountContractNotificationEmails", new String[]{"CONTRACTNOTIFICATIONID"}, new String[]{"CONTRACTNOTIFICATIONID"}, Join.LEFT_JOIN);
            Criteria c = new Criteria(Column.getColumn("AccContNotification", "CONTRACTNOTIFICATIONID"), selectedList, QueryConstants.IN);
            sqImpl.setCriteria(c);
            sqImpl.addSelectColumn(Column.getColumn("AccContNotification", "*"));
            sqImpl.addSelectColumn(Column.getColumn("AccountContractNotificationEmails", "*"));
            sqImpl.addSelectColumn(Column.getColumn("AccountContractNotificationUsers", "*"));
            sqImpl.addJoin(join);
            sqImpl.addJoin(join1);
            DataObject obj = DataAccessUtil.getInstance().get(sqImpl);
            contractDo.merge(obj);
        }
        return contractDo;
    }
    
   /**
    * Two queries, one for the contract with its joined tables and one for its notification
    * recipients, merged into a single DataObject. Every method that reads notification rows relies
    * on this combined shape.
    */
   private DataObject getContractDO(Long contractId) throws Exception{
       SelectQueryImpl sqImpl = getContractSQL(contractId);
       DataObject contractDo = DataAccessUtil.getInstance().get(sqImpl);
       getContractNotificationDO(contractId, contractDo);
       return contractDo;
   }
   
    /**
     * Copies a loaded contract into the form and sets request attributes for the page. In renew
     * mode the form becomes a new contract starting one millisecond after the old expiry, which is
     * midnight of the next day. itemID, expiry, contract number and default flag are not copied
     * then, so the submit follows the add path.
     */
    protected void setAccountContractInfoInform(DataObject contractDo, AccountContractForm f, HttpServletRequest req) throws Exception
    {
        if(!contractDo.isEmpty() && contractDo.containsTable("AccountContract"))
        {
            Row r_contract = contractDo.getFirstRow("AccountContract");
            Long contractId = (Long)r_contract.get("CONTRACTID");
            f.setServicePlanId((Long)r_contract.get("SERVICEPLANID"));
            Long startLong = (Long)r_contract.get("STARTDATE");
            Long expiryLong = (Long)r_contract.get("EXPIRYDATE");
            f.setAccountName(AccountUtil.getInstance().getAccountName((Long)r_contract.get("ACCOUNTID")));
            Long servicePlanId = (Long)r_contract.get("SERVICEPLANID");
            ServicePlanDetails spDet = MSPBillingUtil.getInstance().getServicePlan(servicePlanId);
            boolean isRenew = false;
            if("renew".equals(req.getParameter("mode")))
            {
                isRenew = true;
            }
            if(isRenew)
            {
                startLong = expiryLong + 1;
                f.setRenewedContractId(contractId);
            }
            else
            {
                f.setItemID(contractId.toString());
                f.setExpiryDate(DateTime.longdateToString(expiryLong,"yyyy-MM-dd"));
                f.setContractNo((String)r_contract.get("CONTRACTNO"));
                if("Weekly".equals(MSPBillingUtil.getInstance().getServicePlan(servicePlanId).getTimePeriod()))
                {
                    Long nextBillingDate = (Long)r_contract.get("BILLINGDATE");
                    f.setNextBillingDate(DateTime.longdateToString(nextBillingDate, "yyyy-MM-dd"));
                }
                else
                {
                    f.setBillingDate((Long)r_contract.get("BILLINGDATE"));
                }
                // The left join puts the AccountToDefaultContract table in the DataObject only
                // when this contract is the account's default.
                if(contractDo.containsTable("AccountToDefaultContract"))
                {
                    f.setDefaultContract("on");
                }  
            }
            f.setStartDate(DateTime.longdateToString(startLong,"yyyy-MM-dd"));
            f.setContractName((String)r_contract.get("CONTRACTNAME"));
            f.setDateFormat((String)r_contract.get("REPORTDATEFORMAT"));
            if(r_contract.get("PAYBEFORE") !=null){
                f.setPayBeforeDays(String.valueOf(r_contract.get("PAYBEFORE")));
            }
            f.setOverrideSPCost((Boolean)r_contract.get("OVERRIDESPCOST"));
            if(f.getOverrideSPCost()){
                if(r_contract.get("BASECHARGE") != null){
                    f.setBaseCharge((Double)r_contract.get("BASECHARGE"));
                }
                if(!"Fixed Charge".equals(spDet.getPlanType())){
                    if(r_contract.get("ALLOWANCE") != null){
                        f.setAllowance((Long)r_contract.get("ALLOWANCE"));                    
                    }
                    // The plan's default pricing row is the ServicePlanToBillRule row with a null
                    // BILLRULEID. With differential pricing all four hourly costs are copied;
                    // otherwise there is one fixed cost, per hour or per request depending on plan
                    // type.
                    Row defaultBRRow = contractDo.getRow("ServicePlanToBillRule", new Criteria(Column.getColumn("ServicePlanToBillRule","BILLRULEID"), null, QueryConstants.EQUAL));
                    if(spDet.getDiffrentialPricing()){
                    f.setOperationalHourCost((Double)defaultBRRow.get("OPHOURCOST"));
                    f.setNonOperationalHourCost((Double)defaultBRRow.get("NONOPHOURCOST"));
                    f.setWeekendHourCost((Double)defaultBRRow.get("WEEKENDHOURCOST"));
                    f.setHolidayHourCost((Double)defaultBRRow.get("HOLIDAYHOURCOST"));
                    }
                    else{
                        if("Charge Per Hour".equals(spDet.getPlanType())){
                            f.setFixedCost((Double)defaultBRRow.get("FIXEDCOSTPERHOUR"));
                        }
                        else{
                            f.setFixedCost((Double)defaultBRRow.get("FIXEDCOSTPERREQ"));
                        }
                    }
                    // The per-contract bill-rule JSON is added only when getBillingMode() returns
                    // 1.
                    if(spDet.getBillingMode()==1){
                            req.setAttribute("SP_BILL_RULE_DETAILS_JSON",CriteriaBasedBillingUtil.getSPBillRuleAndCostJSONObject("AccountContract",contractId));
                    }
                }
            }
            f.setBillRuleMap(CriteriaBasedBillingUtil.getInstance().initBillRuleMap(true));
            req.setAttribute("BILL_RULE_DETAILS_JSON", CriteriaBasedBillingUtil.getBillRuleAndCostJSONObject());
            f.setDescription((String)r_contract.get("DESCRIPTION"));
            // Runs for every mode, so billingDate holds the raw BILLINGDATE even for weekly plans
            // and renewals; the weekly branch above only adds nextBillingDate.
            f.setBillingDate((Long)r_contract.get("BILLINGDATE"));
            f.setBillingEmail((String)r_contract.get("BILLINGEMAILID"));
            f.setCurrency((String)r_contract.get("CURRENCY"));
            f.setDiscountRate((Double)r_contract.get("DISCOUNTRATE"));
            f.setUsageLimit((Integer)r_contract.get("USAGENOTIFYLIMIT"));
            f.setUsageNotifyEmail((String)r_contract.get("USAGENOTIFYEMAIL"));
            f.setBillUnclosed((Boolean)r_contract.get("BILLUNCLOSED"));
            f.setBillingReportType((String)r_contract.get("BILLINGREPORTTYPE"));
            f.setRoundOffValue((Long)r_contract.get("ROUNDOFF_TS"));
            // The round-off checkbox is derived from whether a value is stored, which matches how
            // addOrUpdateContract clears ROUNDOFF_TS when the box is off.
            if(r_contract.get("ROUNDOFF_TS")!=null){
                f.setRoundOffTimeSpent(true);
            }else{
                f.setRoundOffTimeSpent(false);
            }
            req.setAttribute("serviceplanid", r_contract.get("SERVICEPLANID"));
            // Builds the same format saveContractTax splits. Taxes 2 and 3 become
            // "2#----#3#----#", with a separator after every id.
            if(contractDo.containsTable("ContractTax")) {
                Iterator optionList = contractDo.getRows("ContractTax");
                String selectedTaxIds = "";
                while(optionList.hasNext())
                {
                    String separator = "#----#";
                    Row r_tax = (Row)optionList.next();
                    Long taxIds = (Long)r_tax.get("TAXID");
                    selectedTaxIds = selectedTaxIds + taxIds.toString() + separator;
                }
                f.setSelectedTax(selectedTaxIds);
            }
            else
            {
                f.setSelectedTax("");
            }
            Iterator expiryUsersList = null;
            Iterator expiryMailsList = null;
            JSONObject techsJson =  new JSONObject();
            // Reads all four notification rows. Pre- and post-expiry rows also give the day
            // counts, and each row's users and emails become one JSON array keyed by its
            // NOTIFYTYPE. The "billExpiry" type is stored under "billingMail" to match the name
            // the page uses for the billing field.
            ArrayList<Long> notifyIds = new ArrayList<Long>(Arrays.asList(r_contract.getLong("PRENOTIFICATIONID"), r_contract.getLong("POSTNOTIFICATIONID"), r_contract.getLong("USAGENOTIFICATIONID"), r_contract.getLong("BILLINGNOTIFICATIONID")));
            for(Long notifyId : notifyIds)
            {
                    Row accNotifyRow = (Row)contractDo.getRow("AccContNotification", new Criteria(Column.getColumn("AccContNotification", "CONTRACTNOTIFICATIONID"), notifyId, QueryConstants.EQUAL));
                    String notifyType = accNotifyRow.getString("NOTIFYTYPE");
                    if("preExpiry".equals(notifyType))
                    {
                        f.setPreExpiryDays(accNotifyRow.getLong("NOTIFYDAYS"));
                    }
                    else if ("postExpiry".equals(notifyType))
                    {
                        f.setPostExpiryDays(accNotifyRow.getLong("NOTIFYDAYS"));
                    }
                    expiryUsersList = contractDo.getRows("AccountContractNotificationUsers", new Criteria(Column.getColumn("AccountContractNotificationUsers", "CONTRACTNOTIFICATIONID"), notifyId, QueryConstants.EQUAL));
                    expiryMailsList = contractDo.getRows("AccountContractNotificationEmails", new Criteria(Column.getColumn("AccountContractNotificationEmails", "CONTRACTNOTIFICATIONID"), notifyId, QueryConstants.EQUAL));
                    if("billExpiry".equals(notifyType)){
                        techsJson.put("billingMail",constructNotifyUsersAndMailJson(expiryMailsList, expiryUsersList));
                    }else{
                        techsJson.put(notifyType, constructNotifyUsersAndMailJson(expiryMailsList, expiryUsersList));
                    }
            }
            req.setAttribute("techniciansSelect2Data", techsJson);
            Long closedDate = (Long)r_contract.get("CLOSEDDATE");
            f.setClosedDate(DateTime.longdateToString((Long)r_contract.get("CLOSEDDATE"),"yyyy-MM-dd"));
            // The closed date is flagged only when it differs from the expiry, which
            // addOrUpdateContract never causes, since it sets them equal.
            if(!isRenew && !closedDate.equals(expiryLong))
            {
                req.setAttribute("showClosedDate",true);
            }
        }
    }
    
    /**
     * Loads every EscalateToN row whose ESCALATETOID is in the given list.
     */
    private DataObject getEscalationDO(ArrayList escalateIds) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateIds.toArray(), QueryConstants.IN);
        Table tb = Table.getTable("EscalateToN");
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
        sqImpl.addSelectColumn(Column.getColumn("EscalateToN", "*"));
        sqImpl.setCriteria(criteria);
        return DataAccessUtil.getInstance().get(sqImpl);
    }
    
    /**
     * Loads the account's contracts, comparing STARTDATE with the current time using comparison
     * code 5.
     */
    private DataObject getFutureContractDO(Long accountId) throws Exception
    {
        Long time = System.currentTimeMillis();
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountContract"));
        Criteria crit = new Criteria(Column.getColumn("AccountContract","ACCOUNTID"),accountId,QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("AccountContract", "STARTDATE"),time, 5));
        sq.setCriteria(crit);
        sq.addSelectColumn(Column.getColumn("AccountContract","*"));
        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * Columns left out of the change text written by addDetailsToErrorLog. These are housekeeping
     * and key columns that a save sets or that do not come from user edits.
     */
    private static List nonConsiderColumns = Arrays.asList("BILLSENT","ISNOTIFIED","ISACTIVECONTRACT","CLOSEDDATE","ACCOUNTID","CONTRACTID","ROUNDOFFVALUE", "REPORTDATEFORMAT");
      
    /**
     * Walks every AccountContract column outside nonConsiderColumns and appends "X is changed from
     * A to B" when the current value differs from the value originally loaded. Nulls become "NIL",
     * so clearing or filling a column is logged. STARTDATE and EXPIRYDATE are shown as yyyy-MM-dd.
     * It then does the same for the pre- and post-expiry notification rows.
     */
    private void addDetailsToErrorLog(DataObject editContDO, StringBuilder elStr) throws Exception
    {
       Row contRow = editContDO.getRow("AccountContract");
       Long exDBDate = (Long) contRow.getOriginalValue("EXPIRYDATE");
       Long exDODate = (Long) contRow.get("EXPIRYDATE");
       List columnNames = contRow.getColumns();
       int size = columnNames.size();
       for(int i=0; i<size; i++)
       {
         String colName = columnNames.get(i).toString();
         if(!nonConsiderColumns.contains(colName))
         {
           Object dbValue = (Object) contRow.getOriginalValue(colName);
           Object doValue = (Object) contRow.get(colName);
           if(dbValue==null)
           {
            dbValue = "NIL";
           }
           if(doValue==null)
           {
            doValue = "NIL";
           }
           if(!doValue.equals(dbValue))
           {
             if("STARTDATE".equals(colName) || "EXPIRYDATE".equals(colName))
             {
               elStr.append(columnNames.get(i)+" is changed from ").append(DateTime.longdateToString((Long) dbValue,"yyyy-MM-dd")).append(" to ").append(DateTime.longdateToString((Long) doValue,"yyyy-MM-dd")).append("\n");
             }
             else
             {
               elStr.append(columnNames.get(i)+" is changed from ").append(dbValue).append(" to ").append(doValue).append("\n");
             }
           }
         }
       }
       Row preExpRow = (Row) editContDO.getRow("AccContNotification", new Criteria(Column.getColumn("AccContNotification", "NOTIFYTYPE"), "preExpiry", QueryConstants.EQUAL));
       Row postExpRow = (Row) editContDO.getRow("AccContNotification", new Criteria(Column.getColumn("AccContNotification", "NOTIFYTYPE"), "postExpiry", QueryConstants.EQUAL));
       errorLogforExp(preExpRow,  exDBDate,  exDODate, elStr);
       errorLogforExp(postExpRow, exDBDate, exDODate, elStr);
    }
    
    /**
     * Logs changed columns of one notification row, prefixed with its type. NOTIFYDATE is turned
     * into whole days away from the old and new expiry, so moving the expiry while keeping the
     * same day count logs nothing. Old notify E−3d with new expiry E+10d and notify E+7d gives 3
     * and 3, so no entry is made.
     */
    private void errorLogforExp(Row expRow, Long expDBDate, Long expDODate, StringBuilder elStr)
    {
            List colNames = expRow.getColumns();
            int size = colNames.size();
            for(int i=0; i<size; i++)
            {
               String colName = colNames.get(i).toString();
               Object dbValue = expRow.getOriginalValue(colName);
               Object doValue = expRow.get(colName);
               // Columns that had no original value are skipped, so newly filled columns on this
               // row are not logged.
               if(!doValue.equals(dbValue) && dbValue!=null) 
               {
                   boolean diff = true;
                   String notifType = (String) expRow.get("NOTIFYTYPE");
                  if("NOTIFYDATE".equals(colName))
                  {
                     if("preExpiry".equals(notifType))
                     {
                         dbValue = (expDBDate - (Long)dbValue)/(24*60*60*1000);
                         doValue = (expDODate - (Long)doValue)/(24*60*60*1000);
                        
                      }
                     else if("postExpiry".equals(notifType))
                     {
                         dbValue = ((Long)dbValue - expDBDate)/(24*60*60*1000);
                         doValue = ((Long)doValue - expDODate)/(24*60*60*1000);
                      }
                     if(doValue.equals(dbValue)){
                         diff = false;
                     }
                  }
                  if(diff){
                    colName = notifType + "_" + colName;
                    elStr.append(colName+ " is changed from ").append(dbValue).append(" to ").append(doValue).append("\n");
                  }
            }
        }
    }
    
    /**
     * Reads the default currency from the cached DEFAULT_CONFIG DataObject. On a cache miss it
     * loads DefaultConfigValue and caches it with a dependency on that table. The CURRENCY of the
     * first row is returned.
     */
    private String getDefaultCurrency() throws Exception
    {
        DataObject defConfig=(DataObject)CacheUtil.getFromCache("DEFAULT_CONFIG");
        if((defConfig==null)||(defConfig.isEmpty())){
            defConfig=DataAccessUtil.getInstance().get("DefaultConfigValue", (Criteria)null);
            if((defConfig!=null)&&(!defConfig.isEmpty())){
                List dependentTables = new ArrayList();
                dependentTables.add("DefaultConfigValue");
                CacheUtil.addToCache("DEFAULT_CONFIG", defConfig, dependentTables);
            }
        }
        String currency = (String)defConfig.getFirstValue("DefaultConfigValue","CURRENCY");        
        return currency;
    }

    /**
     * Builds two parallel "#----#"-separated strings sorted by TAXNAME, so the i-th id matches the
     * i-th label. A tax with rate 5.0 gets the label "name (5.0%)". Both are set as StringBuilder
     * attributes.
     */
    private void setTaxtypesInRequest(HttpServletRequest req) throws Exception
    {
        String separator = "#----#";
        StringBuilder availableTaxIds = new StringBuilder();
        StringBuilder availableTaxNames = new StringBuilder();
        SelectQuery query =  new SelectQueryImpl(new Table("TaxType"));
        query.addSelectColumn(Column.getColumn("TaxType","TAXID"));
        query.addSelectColumn(Column.getColumn("TaxType","TAXNAME"));
        query.addSelectColumn(Column.getColumn("TaxType","TAXRATE"));
        query.addSortColumn(new SortColumn(Column.getColumn("TaxType","TAXNAME"),true));
        DataObject dataObject = ResourcesUtil.getInstance().get(query);
        Iterator tax = dataObject.getRows("TaxType");
        Row taxRow = null;
        while (tax.hasNext())
        {
            taxRow = (Row) tax.next();
            Long taxId = (Long)taxRow.get("TAXID");
            String taxName = (String)taxRow.get("TAXNAME");
            Double taxRate = (Double)taxRow.get("TAXRATE");
            String val = taxName+" ("+taxRate+"%)";
            availableTaxIds.append(taxId).append(separator);
            availableTaxNames.append(val).append(separator);
        }
        req.setAttribute("availableTaxIds",availableTaxIds);
        req.setAttribute("availableTaxNames",availableTaxNames);
    }
    /**
     * Returns the WorkLog RoundOffInterval global setting as a Long. If the value is missing, not
     * numeric or fails to load, a warning is logged and 0 is returned.
     */
    private  Long getGlobalRoundOffValue() throws Exception{
        try{
            Long globalRoundOffValue = Long.valueOf((String)ServiceDeskUtil.getInstance().getGlobalConfigParamValue("WorkLog", "RoundOffInterval"));
            if(globalRoundOffValue!=null){
            return globalRoundOffValue;
        }
            }catch(Exception e){
                logger.log(Level.WARNING,"Exception while trying to load round off value from GlobalConfig:",e);
            }
        return 0L;
        }
    /**
     * Builds one array with users first, each with their id and display name, then emails with the
     * address used as both id and name. Either iterator may be null, and that source is then
     * skipped.
     */
    private JSONArray constructNotifyUsersAndMailJson(Iterator mails,Iterator users)throws Exception
    {
        JSONArray result = new JSONArray();
        if(users!=null)
        {
        while(users.hasNext()){
            JSONObject obj = new JSONObject();
            Row r_users = (Row)users.next();
            Long userId = (Long)r_users.get("USERID");
            obj.put("id",userId);
            obj.put("name",ServiceDeskUtil.getInstance().getUserName(userId));
            result.put(obj);
        }
        }
        if(mails!=null)
        {
        while(mails.hasNext()){
            JSONObject obj = new JSONObject();
            Row r_mails = (Row)mails.next();
            String mailId = (String)r_mails.get("EMAILADDRESS");
            obj.put("id",mailId);
            obj.put("name",mailId);
            result.put(obj);
        }
        }
        return result;
    }
    /**
     * Email-only overload; it passes null so no user entries are added.
     */
    private JSONArray constructNotifyUsersJson(String mails)throws Exception
    {
        return constructNotifyUsersJson(mails,null);
    }
    /**
     * Splits mails on ", ", the same separator used when the form's email vectors are built. An
     * empty string adds no email entries; a null string reaches split and throws.
     */
    private JSONArray constructNotifyUsersJson(String mails,Iterator users)throws Exception
    {
        JSONArray result = new JSONArray();
        if(users!=null)
        {
        while(users.hasNext()){
            JSONObject obj = new JSONObject();
            Row r_users = (Row)users.next();
            Long userId = (Long)r_users.get("USERID");
            obj.put("id",userId);
            obj.put("name",ServiceDeskUtil.getInstance().getUserName(userId));
            result.put(obj);
        }
        }
        if(!"".equals(mails))
        {
          String[] mailsArr = mails.split(", ");
          for(String mail : mailsArr)
          {
           JSONObject obj = new JSONObject();
           obj.put("id",mail);
           obj.put("name",mail);
           result.put(obj);
          }
        }
        return result;
    }

    /**
     * Public and non-final, so a subclass can supply the behaviour. addOrUpdateContract calls it
     * only under an SCP license, before the DataObject is saved.
     */
    public void handleAddOrUpdateContractForSCP(AccountContractForm f, DataObject dob , boolean addContract) throws Exception {
        // SCP Changes only
    }

    /**
     * Called from addOrUpdateContract under an SCP license with the final start and expiry millis.
     * A subclass can throw a DataAccessException with the message execute maps to the
     * product-overlap text.
     */
    public void checkProductOverLap(AccountContractForm f, Long startLong, Long endLong, boolean addContract) throws Exception {
      // SCP Changes only
    }

    /**
    * Gathers the Contract Details to be shown in the view
    * @param contractDO - contractDO gathered from the DB which includes all the details of the particular contract
    * @param spDet - ServicePlanDetails Object containing all the details of Service Plan Associated to the Contract
    * @return HashMap containing all the required values
    */
    protected HashMap getDetailsViewProps(DataObject contractDO, ServicePlanDetails spDet) throws Exception
    {
        // The consumed percentage comes from total and remaining allowance. A total of 40 with 10
        // remaining gives (40−10)/40·100 = 75. isRenewableContract is always true,
        // isDefaultContract is set only outside SCP, and isUsageBlocked can be true only for an
        // ACTIVE contract.
        HashMap detailsViewProps = new HashMap();

        Long contractId=(Long)contractDO.getFirstValue("AccountContract", "CONTRACTID");
        Long totalAllowance = MSPBillingUtil.getInstance().getAllowance(contractId);
        String totalAllowanceStr = MSPBillingUtil.getInstance().getAllowanceValue(contractId, totalAllowance);
        detailsViewProps.put("totalAllowance", totalAllowanceStr);

        Long consumedAllowance =MSPBillingUtil.getInstance().getConsumedUnits(contractId);
        String consumedAllowanceStr = MSPBillingUtil.getInstance().getAllowanceValue(contractId, consumedAllowance);
        detailsViewProps.put("consumedAllowance", consumedAllowanceStr);

        Long remainingAllowance= MSPBillingUtil.getInstance().getRemainingAllowance(contractId);
        String remainingAllowanceStr = MSPBillingUtil.getInstance().getAllowanceValue(contractId, remainingAllowance);
        detailsViewProps.put("remainingAllowance", remainingAllowanceStr);

        Double allowanceConsumedPercentage = ((totalAllowance-remainingAllowance)/(double)totalAllowance)*100;
        detailsViewProps.put("allowanceConsumedPercentage", CommonUtil.getInstance().getDoubleAsString(allowanceConsumedPercentage));
        
        String contractStatus = MSPBillingUtil.getInstance().getContractStatus(contractDO);
        String contractStatusI18N = MSPBillingUtil.getInstance().getContractStatusI18n(contractStatus);
        detailsViewProps.put("contractStatus", contractStatus);
        detailsViewProps.put("contractStatusI18N", contractStatusI18N);
        
        boolean isActiveContract = "ACTIVE".equals(contractStatus);
        detailsViewProps.put("isActiveContract", isActiveContract);
        
        if(!ServiceDeskUtil.isSCPLicense()){
            detailsViewProps.put("isDefaultContract", contractDO.containsTable("AccountToDefaultContract"));
        }
        detailsViewProps.put("isRenewableContract", true);
        detailsViewProps.put("isUsageBlocked", (isActiveContract && MSPBillingUtil.getInstance().isFurtherUsageBlockedForCurrentBillCycle(contractId)) );

        detailsViewProps.put("billingReportModuleID", (Long)DBUtilities.getInstance().getResultObject("Report_Modules", new Criteria(Column.getColumn("Report_Modules","MODULE_NAME"), ("sdp.reports.customReport.billingreports") ,QueryConstants.EQUAL), "MODULE_ID") );
        return detailsViewProps;
    }
    
    /**
     * Shared by the details, terminate, print-preview and post-save paths. The form is filled
     * first, then the plan and the computed view properties go into the request.
     */
    private void updateRequestForContractDetailsView(HttpServletRequest request, Long contractId, AccountContractForm form, DataObject contractDO, DataObject defaultContractDO) throws Exception{
        setAccountContractInfoInform(contractDO, form, request);
        ServicePlanDetails spDet = MSPBillingUtil.getInstance().getServicePlanForContract(contractId);
        request.setAttribute("servicePlanDetails", spDet);
        HashMap detailsViewProps = getDetailsViewProps(contractDO, spDet);
        request.setAttribute("detailsViewProps", detailsViewProps);
    }
    
    /**
     * Pairs the attId and visibility_status request values by index, so the two arrays must be
     * sent in the same order. Boolean.valueOf gives true only for "true", ignoring case. With no
     * attId values the map is empty.
     */
    private HashMap<Long, Boolean> getAttachmentsList(HttpServletRequest req) throws Exception {
        String[] attIDs = req.getParameterValues("attId");
        String[] visibility_status = req.getParameterValues("visibility_status");
        HashMap attachmentsList = new HashMap();
        if (attIDs != null) {
            for (int i = 0; i < attIDs.length; i++) {
                attachmentsList.put(Long.valueOf(attIDs[i]), Boolean.valueOf(visibility_status[i]));
            }
        }
        return attachmentsList;
    }
    
    /**
     * Clears the per-bill-rule cost fields after a failed add. execute then sets a fresh bill-rule
     * map, so the redisplayed form does not keep the rejected rule values.
     */
    private void setFormValueNull(AccountContractForm f)
    {
     f.setBillRule(null);
     f.setOperationalHourCostBR(null);
     f.setNonOperationalHourCostBR(null);
     f.setWeekendHourCostBR(null);
     f.setHolidayHourCostBR(null);
    }
    
}
