/*
 * Extends the base work-order template utility with account-aware behaviour. Field lists get
 * account-scoped categories and sites, template rules are filtered by the account a request acts
 * for, and access to a template is checked before field or rule data is returned. Account context
 * travels through a per-thread map: setCustomThreadLocalForFAFR stores the rule account and the
 * servlet request, getModifiedCacheName appends that account to rule cache names, and
 * modifyTemplateEventRulesCriteria narrows the rule query only for names built that way. Copied
 * rules keep their account mappings through a request attribute set before the base copy and
 * mapping rows written after it.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.servlet.MSPCustomThreadLocal;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPAGMappingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.setup.form.RequestTemplateForm;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.setup.form.MSPRequestTemplateForm;
import com.calvodex.servicedesk.utils.MSPRequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.MSPServiceCatalogUtil;
import com.calvodex.servicedesk.utils.MSPTemplateToGroupUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPWOTemplateUtil extends WOTemplateUtil {

	public MSPWOTemplateUtil() throws Exception {
	}

	/**
	 * Created on the first getInstance call and reused by every later caller.
	 */
	private static MSPWOTemplateUtil mspWOTemplateUtil = null;
	private static final Logger LOGGER = Logger.getLogger(MSPWOTemplateUtil.class.getName());

	public static MSPWOTemplateUtil getInstance() throws Exception {
		if (mspWOTemplateUtil == null) {
			mspWOTemplateUtil = new MSPWOTemplateUtil();
		}
		return mspWOTemplateUtil;
	}

	/**
	 * Starts from the base list and, only when the session holds persistentAccountId, replaces the
	 * allowed values of CATEGORYID with that account's categories and of SITEID with that
	 * account's sites for the logged-in user. The attribute is cast to String and parsed, so a
	 * non-numeric value throws NumberFormatException out of this method.
	 */
	public ArrayList getWOBulkEditFields(HttpServletRequest request) throws Exception {
		ArrayList fields = super.getWOBulkEditFields(request);
		if (request != null && request.getSession().getAttribute("persistentAccountId") != null) {
			Long accountId = new Long((String) request.getSession().getAttribute("persistentAccountId"));
			int fieldsSize = fields.size();
			for (int i = 0; i < fieldsSize; i++) {
				FieldDetail field = (FieldDetail) fields.get(i);
				String fieldName = field.getName();
				if ("CATEGORYID".equals(fieldName)) {
					Hashtable categoryMap = (Hashtable) MSPDeskUtil.getInstance().getCategoryHash(new Long(accountId.longValue()), true, true);
					field.setAllowedValues(HdServiceDeskUtil.getAsArrayList(categoryMap));
				} else if ("SITEID".equals(fieldName)) {
					boolean appendAccountName = false;
					// Account id 0 is passed with appendAccountName set to true; any other id is
					// passed with false.
					if (accountId.longValue() == 0) {
						appendAccountName = true;
					}
					Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
					Map accountSiteMap = AccountUtil.getInstance()
							.getSitesForAccounts(new Long[] { accountId }, loggedUserID, appendAccountName, 0);
					field.setAllowedValues(HdServiceDeskUtil.getAsArrayList(accountSiteMap));
				}
			}
		}
		return fields;
	}

	public ArrayList getWorkOrderFieldDetails(HttpServletRequest request, Object requestTemplate, String userType,
			String woID, String mode, DataObject woPersonality, boolean isArchiveMode, boolean fromFAFR)
			throws Exception {
		ArrayList fields = super.getWorkOrderFieldDetails(request, requestTemplate, userType, woID, mode,
				woPersonality, isArchiveMode, fromFAFR);
		// Outside an SCP license every SITEID field is made mandatory. The loop does not stop at
		// the first match, so duplicate SITEID entries are all changed.
		if (!ServiceDeskUtil.isSCPLicense()) {
			int fieldsSize = fields.size();
			for (int i = 0; i < fieldsSize; i++) {
				FieldDetail field = (FieldDetail) fields.get(i);
				if ("SITEID".equals(field.getName())) {
					field.setMandatory(true);
				}
			}
		}
		return fields;
	}

	public String getDefaultTemplateName() throws Exception {
		return getTemplateName(getDefaultTemplateID());
	}

	public DataObject getDOForTemplateMap() throws Exception {
		SelectQuery templatesSelectQuery = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
		templatesSelectQuery.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
		// A left join keeps templates that have no parent service; their ServiceDefinition columns
		// come back empty.
		Join serviceDefJoin = new Join("RequestTemplate_List", "ServiceDefinition", new String[] { "PARENT_SERVICE" },
				new String[] { "SERVICEID" }, Join.LEFT_JOIN);
		templatesSelectQuery.addJoin(serviceDefJoin);
		templatesSelectQuery.addSelectColumn(Column.getColumn("ServiceDefinition", "*"));
		// Rows are ordered by service name first and then by template name, both ascending.
		templatesSelectQuery.addSortColumn(
				new SortColumn(Column.getColumn("ServiceDefinition", "NAME"), Boolean.TRUE.booleanValue()));
		templatesSelectQuery.addSortColumn(new SortColumn(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"),
				Boolean.TRUE.booleanValue()));
		return DataAccessUtil.getInstance().get(templatesSelectQuery);
	}

	/**
	 * Works in two phases around the base copy. First, for each rule it builds a comma-separated
	 * list of the rule's accounts that the new template also allows, keyed by rule name, and
	 * stores the map as the copyRuleAccs request attribute. After the base copy it writes
	 * RuleAccountMapping rows for each copied rule found in that map by RULENAME. Because the key
	 * is the name, two rules with the same name share the last entry. Exceptions in either phase
	 * are printed and swallowed, so the base copy always runs and its result is returned.
	 */
	public JSONArray copySelectedRulesToTemplate(JSONArray rulesToCopy, Long oldTemplateId, Long newTemplateId,
			String module, String toModule) {
		ArrayList<Long> ruleAccounts = null;
		ArrayList<Long> newTemplateAccounts = null;
		Map<String, String> ruleAccMapping = new HashMap<String, String>();
		try {
			SDRequestWrapper request = (SDRequestWrapper) MSPThreadLocal.get().get("17");
			for (int i = 0; i < rulesToCopy.length(); i++) {
				JSONObject ruleData = rulesToCopy.getJSONObject(i);
				String ruleId = ruleData.get("RULEID").toString();
				String ruleName = ruleData.getString("RULENAME");
				String copyRuleAccounts = "";
				ruleAccounts = MSPDeskUtil.getInstance().getAccountsForItem("RuleData", "RULEID", "ALL_ACCOUNTS", ruleId,
						"RuleAccountMapping", "RULEID", "ACCOUNTID");
				// A rule with no account list, or whose first entry is null, maps to an empty
				// string, so no mapping rows are written for its copy.
				if (ruleAccounts == null || "".equals(ruleAccounts) || ruleAccounts.get(0) == null) {
					ruleAccMapping.put(ruleName, copyRuleAccounts);
					continue;
				} else {
					newTemplateAccounts = MSPDeskUtil.getInstance().getAccountsForTemplate(newTemplateId, module);
					// A null template account list keeps all of the rule's accounts; otherwise
					// only shared ones remain. Example: rule accounts [5, 7, 9] and template
					// accounts [7, 9, 11] give "7,9".
					if (newTemplateAccounts != null) {
						ruleAccounts.retainAll(newTemplateAccounts);
					}
					for (Iterator ruleAccIterator = ruleAccounts.iterator(); ruleAccIterator.hasNext();) {
						Long ruleAcc = (Long) ruleAccIterator.next();
						if ("".equals(copyRuleAccounts)) {
							copyRuleAccounts = ruleAcc.toString();
						} else {
							copyRuleAccounts = copyRuleAccounts + "," + ruleAcc.toString();
						}
					}
					ruleAccMapping.put(ruleName, copyRuleAccounts);
				}
			}
			// The attribute is set only after every rule was processed; an exception earlier in
			// the loop leaves it unset.
			request.setAttribute("copyRuleAccs", ruleAccMapping);
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONArray copiedRules = super.copySelectedRulesToTemplate(rulesToCopy, oldTemplateId, newTemplateId, module, toModule);
		// Each copied rule limited to accounts is mapped to the accounts it keeps.
		try {
			// All new mapping rows are gathered into one DataObject and added in a single call,
			// only when at least one row exists.
			DataObject ruleAccDO = DataAccessUtil.getInstance().constructDataObject();
			for (int i = 0; i < copiedRules.length(); i++) {
				Object newRuleId = copiedRules.getJSONObject(i).get("RULEID");
				String copyRuleAccounts = ruleAccMapping.get(copiedRules.getJSONObject(i).getString("RULENAME"));
				Criteria ruleCrit = new Criteria(Column.getColumn("RuleData", "RULEID"), newRuleId, QueryConstants.EQUAL);
				// No rows are written when the saved list is missing or empty, or when the copied
				// rule's ALL_ACCOUNTS value read from the database is TRUE.
				if (copyRuleAccounts == null || "".equals(copyRuleAccounts) || Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("RuleData", ruleCrit, "ALL_ACCOUNTS"))) {
					continue;
				}
				// Each piece came from Long.toString in the first phase, so Long.valueOf parses it
				// back.
				for (String ruleAcc : copyRuleAccounts.split(",")) {
					Row ruleAccRow = new Row("RuleAccountMapping");
					ruleAccRow.set("RULEID", newRuleId);
					ruleAccRow.set("ACCOUNTID", Long.valueOf(ruleAcc));
					ruleAccDO.addRow(ruleAccRow);
				}
			}
			if (!ruleAccDO.isEmpty()) {
				DataAccessUtil.getInstance().add(ruleAccDO);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return copiedRules;
	}

	/**
	 * After the base changes, and only for account-suffixed caches in an account-based request,
	 * the rule criteria are ANDed with "ALL_ACCOUNTS is true OR RULEID is in the active mappings
	 * for the thread-local account". Example: account 12 keeps rules marked for all accounts plus
	 * rules with an INACTIVE=false mapping to 12.
	 */
	protected Criteria modifyTemplateEventRulesCriteria(String cacheName, Criteria templateEventRulesCrit) {
		templateEventRulesCrit = super.modifyTemplateEventRulesCriteria(cacheName, templateEventRulesCrit);
		if (buildFAFRCacheAccountBased(cacheName)) {
			Criteria allAccCrit = new Criteria(Column.getColumn("RuleData", "ALL_ACCOUNTS"), (Object) Boolean.TRUE, QueryConstants.EQUAL);
			String accID = (String) MSPCustomThreadLocal.get("ruleAccountID");
			// With no rule account on the thread, only rules marked for all accounts pass.
			if (!"".equals(accID) && accID != null) {
				Long accountId = Long.parseLong(accID);
				SelectQueryImpl accountCritQuery = new SelectQueryImpl(new Table("RuleAccountMapping"));
				accountCritQuery.addSelectColumn(Column.getColumn("RuleAccountMapping", "RULEID"));
				Criteria inactiveMappingCrit = new Criteria(Column.getColumn("RuleAccountMapping", "INACTIVE"),
						(Object) Boolean.FALSE, QueryConstants.EQUAL);
				Criteria accountMappingCrit = new Criteria(Column.getColumn("RuleAccountMapping", "ACCOUNTID"),
						(Object) accountId, QueryConstants.EQUAL);
				accountCritQuery.setCriteria(inactiveMappingCrit.and(accountMappingCrit));
				DerivedColumn derivedColumn = new DerivedColumn("RULEID", accountCritQuery);
				allAccCrit = allAccCrit.or(new Criteria(Column.getColumn("RuleData", "RULEID"), (Object) derivedColumn,
						QueryConstants.IN));
			}
			templateEventRulesCrit = templateEventRulesCrit.and(allAccCrit);
		}
		return templateEventRulesCrit;
	}

	/**
	 * RuleAccountMapping is appended to the caller's list in place for every cache name, since the
	 * account filter above reads that table.
	 */
	protected void modifyDependentTables(ArrayList dependentTables, String cacheName) {
		dependentTables.add("RuleAccountMapping");
	}

	// This method is used to build Different caches for the different
	// operations in Template
	protected String getModifiedCacheName(String cacheName, String templateId, String module, String rulesRequired) {
		// Example: "rules_all" with thread account 12 becomes "rules_all_12_ACC", and with no
		// account "rules_all_NULL_ACC". Only names ending in _all are changed, and never for
		// module CM. The _ACC suffix is what buildFAFRCacheAccountBased checks, so each account
		// gets its own cache entry.
		if (cacheName.endsWith("_all") && isTemplateRuleRequestAccountBased() && !"CM".equals(module)) {
			String accountId = (String) MSPCustomThreadLocal.get("ruleAccountID");
			if (accountId == null || "".equals(accountId)) {
				accountId = "NULL";
			}
			cacheName = cacheName + "_" + accountId + "_ACC";
		}
		return cacheName;
	}

	private boolean buildFAFRCacheAccountBased(String cacheName) {
		// Both conditions must hold: a name without the _ACC suffix is never filtered, even in an
		// account-based request.
		if (cacheName.endsWith("_ACC") && isTemplateRuleRequestAccountBased()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Account-based when the servlet request stored by setCustomThreadLocalForFAFR has an
	 * operationType parameter, or failing that a mode parameter, whose value is not the text
	 * "null", or when the fromAPI thread value is exactly "true".
	 */
	private boolean isTemplateRuleRequestAccountBased() {
		HttpServletRequest req = (HttpServletRequest) MSPCustomThreadLocal.get("15");
		String isFromAPI = (String) MSPCustomThreadLocal.get("fromAPI");

		if (req != null) {
			String operationType = req.getParameter("operationType");
			if (operationType == null) {
				operationType = req.getParameter("mode");
			}
			if (operationType != null && !"null".equals(operationType)) {
				return true;
			}
		}
		if (isFromAPI != null && isFromAPI.equals("true")) {
			return true;
		}
		return false;
	}

	// this method is used to include the rule accounts for change + MSP mode
	// (template specific req)
	public JSONObject getRuleDataForRuleID(DataObject ruleListDO, Long ruleId, String fromMode, String templateId,
			String rulesRequired) {

		// Adds RULEACCS to the base rule JSON: a string from getAccountsForRule when the rule's
		// MODULE is "change" (any case), otherwise a JSON array when rulesRequired is
		// "templateSpecific". If the rule row is absent or a lookup fails, the exception is logged
		// and the base JSON is returned unchanged.
		JSONObject ruleJson = super.getRuleDataForRuleID(ruleListDO, ruleId, fromMode, templateId, rulesRequired);
		try {
			Criteria findRule = new Criteria(Column.getColumn("RuleData", "RULEID"), ruleId, QueryConstants.EQUAL);
			Row ruleDataRow = ruleListDO.getRow("RuleData", findRule);
			String module = (String) ruleDataRow.get("MODULE");
			if ("change".equalsIgnoreCase(module)) {
				String ruleAccs = MSPDeskUtil.getInstance().getAccountsForRule(ruleId.toString());
				if (!"".equals(ruleAccs) && ruleAccs != null) {
					ruleJson.put("RULEACCS", ruleAccs);
				}
			} else if ("templateSpecific".equals(rulesRequired)) {
				JSONArray ruleAccs = MSPDeskUtil.getInstance().getAccountsForRuleJSONArray(ruleId.toString());
				if (!"".equals(ruleAccs) && ruleAccs != null) {
					ruleJson.put("RULEACCS", ruleAccs);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception occured while getting accounts for rule {0} in MSPWOTemplateUtil", new Object[]{ruleId});
			e.printStackTrace();
		}
		return ruleJson;
	}

	protected void handleTechnicianGroup(RequestTemplateForm form, DataObject rtDO) throws Exception {
		// The form must be an MSPRequestTemplateForm, or the cast throws ClassCastException.
		MSPRequestTemplateForm mspForm = (MSPRequestTemplateForm) form;
		Long templateId = MSPTemplateToGroupUtil.getInstance().getRequestTemplateId(rtDO);
		// The groups saved for the template and the form's accounts are read before
		// handleTechnicianGroups runs, so they can be compared with the newly selected group ids
		// in "edit" mode.
		Set oldTechnicianGroups = MSPTemplateToGroupUtil.getInstance()
				.getSelectedGroupsList(templateId, mspForm.getRequestAccountList()).keySet();
		MSPTemplateToGroupUtil.getInstance().handleTechnicianGroups(rtDO, form.getSelectedGroupsId(),
				oldTechnicianGroups, "edit");
	}
	

	public DataObject getRequestTemplateListDO() throws Exception {
		HashMap mspThreadLocalMap = MSPThreadLocal.get();
		DataObject dob = null;
		try {
			// The whole per-thread map is cleared for the base call and restored in finally, so it
			// comes back even when the base call throws.
			MSPThreadLocal.set(null);
			dob = super.getRequestTemplateListDO();
		} finally {
			MSPThreadLocal.set(mspThreadLocalMap);
		}
		return dob;
	}


	public JSONObject getTemplateRulesAction(HttpServletRequest request) {

		Long entityId = null;
		String module = request.getParameter("module");
		// An entity id is taken only for INCIDENT or SERVICE requests that carry woID.
		if(("INCIDENT".equalsIgnoreCase(module) || "SERVICE".equalsIgnoreCase(module)) && request.getParameter("woID") != null)
		{
			entityId = Long.valueOf(request.getParameter("woID"));
		}
		// templateId is required; a missing or non-numeric value throws NumberFormatException.
		Long templateId=Long.valueOf(request.getParameter("templateId"));
		// The access check runs before the thread-local is set, so a rejected call returns
		// {"Error":"Unauthorised Access"} and leaves the thread state untouched.
		if (!isTemplateAvailableForUser(entityId, templateId,module)) {
			JSONObject errorJson = new JSONObject();
			errorJson.put("Error", "Unauthorised Access");
			return errorJson;
		}
		else {
		setCustomThreadLocalForFAFR(request);
		return super.getTemplateRulesAction(request);
	}
	}

	public JSONObject getFieldJsonAction(HttpServletRequest request) {
		// Unlike getTemplateRulesAction, no access check is made here before delegating.
		setCustomThreadLocalForFAFR(request);
		return super.getFieldJsonAction(request);
	}

	public JSONObject getFieldJSON(String module, Long templateId, HttpServletRequest request) {
		Long entityId = null;
		HttpServletRequest servletRequest = null;
		// When no request is passed, the one stored in the thread map by
		// setCustomThreadLocalForFAFR is used.
		if (request != null) {
			servletRequest = request;
		} else if (MSPCustomThreadLocal.get("15") != null) {
			servletRequest = (HttpServletRequest) MSPCustomThreadLocal.get("15");
		}
		if (servletRequest != null
				&& ("INCIDENT".equalsIgnoreCase(module) || "SERVICE".equalsIgnoreCase(module))
				&& (servletRequest.getParameter("woID") != null || servletRequest.getParameter("entityId") != null)) {
			// woID takes precedence over entityId, and an entityId of "null" or empty text is
			// ignored.
			if (servletRequest.getParameter("woID") != null) {
				entityId = Long.valueOf(servletRequest.getParameter("woID"));
			} else if (!"null".equals(servletRequest.getParameter("entityId"))
					&& !"".equals(servletRequest.getParameter("entityId"))) {
				entityId = Long.valueOf(servletRequest.getParameter("entityId"));
			}
		}
		if (!isTemplateAvailableForUser(entityId, templateId, module)) {
			JSONObject errorJson = new JSONObject();
			errorJson.put("Error", "Unauthorised Access");
			return errorJson;
		} else {
			// The resolved request, not the possibly null argument, is passed to the base method.
			return super.getFieldJSON(module, templateId, servletRequest);
		}
	}

	/**
	 * Cases are tried in order: CM is always allowed. INCIDENT or SERVICE with an entity requires
	 * the work order's template to equal templateId and the user to have access to the work order.
	 * CHANGE or RELEASE is allowed when the template has no account list or shares an account with
	 * the user. Any other positive templateId must exist in the cached template list. Everything
	 * else is allowed, and any exception denies access.
	 */
	public boolean isTemplateAvailableForUser(Long entityId, Long templateId, String module) {
		if ("CM".equals(module)) {
			return true;
		}
		try {
			if (entityId != null && ("INCIDENT".equalsIgnoreCase(module) || "SERVICE".equalsIgnoreCase(module))) {
				Long woTemplateId = MSPWOTemplateUtil.getInstance().getTemplateForWorkOrder(String.valueOf(entityId));
				// A work order without a template makes equals throw, which the catch turns into
				// false.
				if (woTemplateId.equals(templateId)
						&& MSPWorkOrderUtil.getInstance().checkUserAccessPersmission(entityId)) {
					return true;
				}
				return false;
			} else if (module != null && ("CHANGE".equalsIgnoreCase(module) || "RELEASE".equalsIgnoreCase(module))) {
				ArrayList templateAccounts = MSPDeskUtil.getInstance().getAccountsForTemplate(templateId, module);
				ArrayList userAccounts = AccountUtil.getInstance().getUserAccounts();
				if (templateAccounts == null) {
					return true;
				}
				// Example: user accounts [1, 2] and template accounts [2, 3] leave [2], so access
				// is granted.
				userAccounts.retainAll(templateAccounts);
				if (userAccounts.size() != 0) {
					return true;
				}
				return false;
			} else if (templateId != null && templateId > 0) {
				DataObject templatesDO = MSPRequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
				Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
				DataObject templateDO = templatesDO != null ? templatesDO.getDataObject("RequestTemplate_List", crit)
						: null;
				if (templateDO != null && !templateDO.isEmpty()) {
					return true;
				}
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while checking whether template available for user ", e);
			return false;
		}
	}

	/**
	 * Picks the rule account in this order: a requester's own account when it is non-zero, then
	 * the ruleAccount parameter, then the account owning the ruleSite parameter. "null", empty
	 * text and "undefined" count as absent, and when nothing applies ruleAccountID is left as it
	 * was. The request is stored last, so an exception before that leaves it unstored.
	 */
	public void setCustomThreadLocalForFAFR(HttpServletRequest request) {
		String accountId = request.getParameter("ruleAccount");
		String siteId = request.getParameter("ruleSite");
		try {
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			if ("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userId))) {
				Long reqAcc = AccountUtil.getInstance().getRequesterAccount(userId);
				if (reqAcc != null && reqAcc != 0) {
					MSPCustomThreadLocal.set("ruleAccountID", reqAcc.toString());
				}
			} else if (!"null".equals(accountId) && accountId != null && !"".equals(accountId)
					&& !"undefined".equals(accountId)) {
				MSPCustomThreadLocal.set("ruleAccountID", accountId);
			} else if (!"null".equals(siteId) && siteId != null && !"".equals(siteId) && !"undefined".equals(siteId)) {
				Long accId = AccountUtil.getInstance().getAccountForSite(new Long(siteId));
				MSPCustomThreadLocal.set("ruleAccountID", accId.toString());
			}
			MSPCustomThreadLocal.set("15", request);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in setting accountID in threadlocal for rules for excution. ", e);
		}
	}

	/**
	 * Technicians use WF_ACCOUNTID, falling back to ruleAccount. When neither gives a usable id
	 * the value stays 0 and sites of all accounts are returned; otherwise only that account's
	 * sites. Requesters get their own account's sites, and anyone else gets an empty map. A
	 * non-numeric id throws NumberFormatException.
	 */
	protected Map getSitesToLoadAllowedValues(HttpServletRequest request) throws Exception {
		if (request != null && "Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
			Long workFlowAccountID = (long) 0;
			String workFlowAccountIDStr = request
					.getParameter("WF_ACCOUNTID");
			if (workFlowAccountIDStr == null || workFlowAccountIDStr.isEmpty() || "null".equals(workFlowAccountIDStr)
					|| "undefined".equals(workFlowAccountIDStr)) {
				workFlowAccountIDStr = request.getParameter("ruleAccount");
			}
			if (workFlowAccountIDStr != null && !workFlowAccountIDStr.isEmpty() && !"null".equals(workFlowAccountIDStr)
					&& !"undefined".equals(workFlowAccountIDStr)) {
				workFlowAccountID = Long.valueOf(workFlowAccountIDStr);
			}
			if (workFlowAccountID == 0) {
				return AccountUtil.getInstance()
						.getSitesForAllAccounts(ServiceDeskUtil.getInstance().getUserId(), true);
			} else {
				return AccountUtil.getInstance().getSitesForAccount(workFlowAccountID,
						ServiceDeskUtil.getInstance().getUserId());
			}
		} else if (ServiceDeskUtil.getInstance().isLoggedInUserRequester()) {
			Long requesterAccount = AccountUtil.getInstance()
					.getRequesterAccount(ServiceDeskUtil.getInstance().getUserId());
			return AccountUtil.getInstance().getSitesForAccount(requesterAccount,
					ServiceDeskUtil.getInstance().getUserId(), false);
		}
		return new HashMap();
	}

	/**
	 * Only CATEGORYID and SERVICE are changed: they get the full category definition and the
	 * active service map; other fields keep their values.
	 */
	protected void modifyFieldDetails(FieldDetail fd) throws Exception {
		String fieldName = fd.getName();
		if ("CATEGORYID".equals(fieldName)) {
			fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().categoryDefinition()));
		} else if ("SERVICE".equals(fieldName)) {
			fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(MSPServiceCatalogUtil.getInstance().getActiveServiceMap()));
		}
	}

	/**
	 * Delegates the account check to the mapping utility registered for "request_template".
	 */
	public boolean isTemplateAssociatedToAccount(Long templateId, Long accountId) throws Exception {
		MSPAGMappingUtil msprequestTempUtil = (MSPAGMappingUtil) MSPAGMappingUtil.getInstance("request_template");
		return msprequestTempUtil.isTemplateValidForAccount(templateId, accountId);
	}
	
}
