/*
 * Serves the admin screens for bill rules. It shows the add page, loads a rule for editing, and on
 * POST saves, updates, copies or deletes rules. execute first checks access: the BillingContract
 * module must be on under an SCP license, and the user must hold SDAdmin. It then picks one
 * private helper from the "mode" parameter, or for a POST from the submitted button or parameter.
 * Each helper returns a forward name and may put success or failure messages on the request.
 * Writes go through CriteriaBasedBillingUtil, and failed writes call ServiceDeskUtil.rollback. One
 * audit entry is recorded for each request that gets past the access and method checks.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.mspdesk.util.CriteriaBasedBillingUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.setup.form.BillRuleForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillRuleAction {
	
	private static Logger logger = Logger.getLogger(BillRuleAction.class.getName());

	/**
	 * Forward names resolved through mapping.findForward; the list view is returned after every
	 * write helper and whenever loading the add or edit page fails.
	 */
	private static final String BILL_RULE_LIST_VIEW = "billRulesListView";
	private static final String BILL_RULE_ADD_NEW = "addNewBillRulePage";
	private static final String BILL_RULE_EDIT_PAGE = "editBillRulePage";
	

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		if (ServiceDeskUtil.getInstance().isSCPLicense() && !ServiceDeskUtil.getInstance().isModuleEnabled("BillingContract")) 
		{
			return mapping.findForward("AuthError");
		}		
		
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			return mapping.findForward("AuthError");
		}
		 request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		String forwardParam = BILL_RULE_LIST_VIEW;
		String mode = request.getParameter("mode");
		logger.log(Level.FINE, "BillRuleAction mode: {0}", mode);

		// Filled in by whichever branch runs and logged once before returning; the AuthError exits
		// return before this point and so record no audit entry.
		JSONObject userAuditObject = new JSONObject();
		userAuditObject.put("module", "billrule");
		userAuditObject.put("mode", "application");

		// The mode branch is taken for any HTTP method; a mode other than "add" or "edit" keeps
		// the list view but is still recorded as the audit action.
		if (mode != null) {
			BillRuleForm brForm = (BillRuleForm) form;
			if ("add".equals(mode)) {
				forwardParam = getFwdForAddBillRulePage(request, brForm);
			} 
			else if("edit".equals(mode))
			{
				forwardParam = editBillRule(request, brForm);
				userAuditObject.put("entityId", request.getParameter("BillRuleId"));
			}
			userAuditObject.put("action", mode);
		}
		else {
			// Without a mode, only POST is accepted; any other method returns AuthError without
			// auditing.
			if ("POST".equalsIgnoreCase(request.getMethod()))
			{
				// Copy and delete are recognised by a parameter whose value equals its own name,
				// and they are checked before the form buttons; a POST matching none of the
				// buttons below records no "action" key and shows the list view.
				if ("copyBillRules".equals(request.getParameter("copyBillRules"))) 
				{
					forwardParam = copyBillRule(request);
					userAuditObject.put("action", "copy_billrule");
				}
				else if ("deleteBillRules".equals(request.getParameter("deleteBillRules"))) 
				{
					forwardParam = deleteBillRules(request);
					userAuditObject.put("action", EntityOperation.DELETE);
				}
				else
				{
					BillRuleForm brForm = (BillRuleForm) form;
					logger.log(Level.FINE, "::::brForm.toString:::: {0}", brForm);
					if (brForm.getSaveButton() != null || brForm.getSaveAndAddNew() != null) 
					{
						forwardParam = addBillRule(request, brForm);
						userAuditObject.put("action", EntityOperation.ADD);
					}
					else if (brForm.getUpdateButton() != null || brForm.getUpdateAndAddNew() != null) 
					{
						forwardParam = updateBillRule(request, brForm);
						userAuditObject.put("action", EntityOperation.UPDATE);
					}
					// For the "and add new" buttons the form is reset and the add page replaces
					// the list view, but only when no "operation_failed" attribute is on the
					// request; otherwise the helper's forward stands.
					if(brForm.getSaveAndAddNew() !=null || brForm.getUpdateAndAddNew() != null )
					{
						 if(request.getAttribute("operation_failed") == null)
						 {
							brForm.reset(mapping, request);
							forwardParam = getFwdForAddBillRulePage(request, brForm);
						 }
					}
				}
			}
			else
			{
				return mapping.findForward("AuthError");
			}
		}
		UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, request);
		return mapping.findForward(forwardParam);
	}

	/**
	 * Saves the form in one call and returns the list view whether or not it succeeded; on any
	 * exception it adds the failure message, logs, and rolls back.
	 */
	private String addBillRule(HttpServletRequest request, BillRuleForm brForm) 
	{
		String returnTo = BILL_RULE_LIST_VIEW;
		ResourceBundle bnd = null;
		try
		{
			bnd = ResourcesUtil.getInstance().getResourceBundle(request);
			CriteriaBasedBillingUtil.getInstance().saveBillRuleInTransaction(brForm);
			ServiceDeskUtil.addSuccessMessage(request,bnd.getString("sdp.msp.admin.billrule.add.success"));
		} 
		catch (Exception e) 
		{
			ServiceDeskUtil.addFailureMessage(request,bnd.getString("sdp.msp.admin.billrule.add.exception"), false);
			logger.log(Level.SEVERE, "Exception in add Bill Rule ", e);
			e.printStackTrace();
			ServiceDeskUtil.rollback("Exception while rolling back transaction, add Bill Rule");
		}
		return returnTo;
	}

	/**
	 * Clears the form, parses the BillRuleId parameter as a Long, fills the form from the stored
	 * rule, then publishes its rows as JSON along with an isEditMode flag for the page. A missing
	 * or non-numeric id throws inside the try, so the user lands on the list view with a failure
	 * message; no rollback is attempted here.
	 */
	private String editBillRule( HttpServletRequest request,BillRuleForm brForm) 
	{
		String billRuleIdString = request.getParameter("BillRuleId");
		ResourceBundle bnd = null;
		String returnTo;
		try
		{
			bnd = ResourcesUtil.getInstance().getResourceBundle(request);
			brForm.initBillRuleForm();
			Long billRuleId = new Long(billRuleIdString);
			CriteriaBasedBillingUtil.getInstance().setBillRuleDetailsInForm(brForm,billRuleId);
			setJSONObjectInReq(brForm.getBrRowList(), request);
			request.setAttribute("isEditMode", true);
			returnTo = BILL_RULE_EDIT_PAGE;
			
		} 
		catch (Exception e) 
		{
			returnTo = BILL_RULE_LIST_VIEW;
			logger.log(Level.SEVERE, "Exception in edit bill rule ", e);
			e.printStackTrace();
			ServiceDeskUtil.addFailureMessage(request,bnd.getString("sdp.msp.admin.billrule.edit.exception"), false);
		}
		return returnTo;
	}
	
	/**
	 * Only initialises an empty form; nothing is saved, so failure just falls back to the list
	 * view with an error message.
	 */
	private String getFwdForAddBillRulePage(HttpServletRequest request, BillRuleForm brForm) {
		ResourceBundle bnd = null;
		String returnTo;
		try
		{
			bnd = ResourcesUtil.getInstance().getResourceBundle(request);
			brForm.initBillRuleForm();
			returnTo = BILL_RULE_ADD_NEW;
		} 
		catch (Exception e) 
		{
			returnTo = BILL_RULE_LIST_VIEW;
			logger.log(Level.SEVERE, "Exception in init bill rule page: ", e);
			e.printStackTrace();
			ServiceDeskUtil.addFailureMessage(request,bnd.getString("sdp.msp.admin.billrule.initialize.error"), false);
		}
		return returnTo;
	}

	/**
	 * Builds one JSON array element per inner row list, in list order, and stores the serialised
	 * string under JSON_ARRAY for the page script.
	 */
	public void setJSONObjectInReq(List<List> ccvrList, HttpServletRequest request) {
		JSONArray jsonArray = new JSONArray();
		for (List list : ccvrList) {
			jsonArray.put(list.toArray());
		}
		logger.log(Level.FINE, "jsonArray: "+jsonArray);
		request.setAttribute("JSON_ARRAY", jsonArray.toString());
		
	}

	/**
	 * Processes each checked id on its own, so one failure does not stop the others. If
	 * deleteBillRule throws DataAccessException, the change is rolled back and the rule is marked
	 * as deleted instead. Any other exception, or a failure of that fallback, puts the id in the
	 * failed list. If no checkbox is sent, a failure message is shown and nothing is attempted.
	 */
	private String deleteBillRules(HttpServletRequest request) throws RemoteException, DataAccessException, Exception 
	{
		String[] brIdsToDelete = request.getParameterValues("checkbox");
		List<String> deletedbrIdsList = new ArrayList();
		List<String> markedAsDeletedbrIdsList = new ArrayList();
		List<String> failedToDeleteBrIdsList = new ArrayList();
		ResourceBundle  bnd = ResourcesUtil.getInstance().getResourceBundle(request);
		if (brIdsToDelete == null)
		{
			ServiceDeskUtil.addFailureMessage(request,bnd.getString("sdp.msp.admin.billrule.delete.exception"), false);
			return BILL_RULE_LIST_VIEW;
		}
		
		for (String brIdToDelete : brIdsToDelete) 
		{
			try 
			{
				CriteriaBasedBillingUtil.getInstance().deleteBillRule(brIdToDelete);
				deletedbrIdsList.add(brIdToDelete);
			}
			catch (DataAccessException e) 
			{
				e.printStackTrace();
				ServiceDeskUtil.rollback("Exception while rolling back transaction, delete Bill Rule");
				try 
				{
					CriteriaBasedBillingUtil.getInstance().markBillRuleAsDeleted(brIdToDelete);
					markedAsDeletedbrIdsList.add(brIdToDelete);
				}
				catch (Exception e1) 
				{
					failedToDeleteBrIdsList.add(brIdToDelete);
					e1.printStackTrace();
				}
			}
			catch (Exception e) 
			{
				logger.log(Level.SEVERE, "Exception in delete bill rule id: ", brIdToDelete);
				e.printStackTrace();
				failedToDeleteBrIdsList.add(brIdToDelete);
			}
		}
		Object[] logVarArray = new Object[]{Arrays.asList(brIdsToDelete), deletedbrIdsList, markedAsDeletedbrIdsList, failedToDeleteBrIdsList};
		logger.log(Level.INFO, 
					"deleteBillRules brIdsToDelete: {0} ; deletedbrIdsList: {1} ; markedAsDeletedbrIdsList: {2} ; failedToDeleteBrIdsList: {3}",
					logVarArray);
		// Any failed id turns the whole result into a failure message. For example, with ids 1, 2
		// and 3 where 1 is deleted, 2 is only marked and 3 fails, the message names [3], then the
		// deleted list [1] and the marked list [2], joined by <br>. The lists are HTML-escaped
		// because the message itself carries markup.
		if(!failedToDeleteBrIdsList.isEmpty())
		{
			StringBuilder message = new StringBuilder(bnd.getString("sdp.msp.admin.billrule.delete.exception"));
			message = message.append(ServiceDeskUtil.escapeHtml(failedToDeleteBrIdsList.toString()));
			if(!deletedbrIdsList.isEmpty())
			{
				message = message.append("<br>").append(bnd.getString("sdp.msp.admin.billrule.deleted.list")).append(ServiceDeskUtil.escapeHtml(deletedbrIdsList.toString()));
			}
			if(!markedAsDeletedbrIdsList.isEmpty())
			{
				message = message.append("<br>").append(bnd.getString("sdp.msp.admin.billrule.markedasdeleted.list")).append(ServiceDeskUtil.escapeHtml(markedAsDeletedbrIdsList.toString()));
			}
			ServiceDeskUtil.addFailureMessage(request,message.toString(), false);
		}
		else
		{
			// All ids were handled: the deleted and marked notices are combined, with <br> only
			// when both lists are non-empty.
			StringBuilder successMsg = new StringBuilder();
			if(!deletedbrIdsList.isEmpty())
			{
				successMsg = successMsg.append(bnd.getString("sdp.msp.admin.billrule.delete.success"));
			}
			if(!markedAsDeletedbrIdsList.isEmpty())
			{
				if(!deletedbrIdsList.isEmpty())
				{
					successMsg = successMsg.append("<br>");
				}
				successMsg = successMsg.append(bnd.getString("sdp.msp.admin.billrule.markedasdeleted.success"));
			}
			ServiceDeskUtil.addSuccessMessage(request, successMsg.toString());
		}
		return BILL_RULE_LIST_VIEW;
	}

	/**
	 * Same flow as addBillRule but for updateBillRuleInTransaction; the result is always the list
	 * view.
	 */
	private String updateBillRule(HttpServletRequest request, BillRuleForm brForm)
	{
		ResourceBundle bnd = null;
		try 
		{
			bnd = ResourcesUtil.getInstance().getResourceBundle(request);
			CriteriaBasedBillingUtil.getInstance().updateBillRuleInTransaction(brForm);
			ServiceDeskUtil.addSuccessMessage(request,bnd.getString("sdp.msp.admin.billrule.update.success"));
		} 
		catch (Exception e)
		{
			ServiceDeskUtil.addFailureMessage(request,bnd.getString("sdp.msp.admin.billrule.update.exception"), false);
			logger.log(Level.SEVERE, "Exception in update Bill Rule ", e);
			e.printStackTrace();			
			ServiceDeskUtil.rollback("Exception while rolling back transaction, update Bill Rule");
		}
		return BILL_RULE_LIST_VIEW;
	}
	
	/**
	 * Copies only the first checked rule under the name in copyToBillRuleName. A missing checkbox
	 * or a non-numeric id throws inside the try, which produces the copy failure message and a
	 * rollback.
	 */
	private String copyBillRule(HttpServletRequest request)
	{
		ResourceBundle bnd = null;
		try 
		{
			bnd = ResourcesUtil.getInstance().getResourceBundle(request);
			String[] brIdsToCopy = request.getParameterValues("checkbox");
			Long brIdToCopy = new Long(brIdsToCopy[0]);
			String copyToBillRuleName = request.getParameter("copyToBillRuleName");
			logger.log(Level.INFO, "copyBillRule brIdToCopy:::"+brIdToCopy+"; copyToBillRuleName:"+copyToBillRuleName);
			CriteriaBasedBillingUtil.getInstance().copyBillRule(brIdToCopy, copyToBillRuleName);
			ServiceDeskUtil.addSuccessMessage(request,bnd.getString("sdp.msp.admin.billrule.copy.success"));
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Exception in copy Bill Rule ", e);
			e.printStackTrace();
			ServiceDeskUtil.addFailureMessage(request,bnd.getString("sdp.msp.admin.billrule.copy.exception"), false);
			ServiceDeskUtil.rollback("Exception while rolling back transaction, copy Bill Rule");
		}
		return BILL_RULE_LIST_VIEW;
	}
}
