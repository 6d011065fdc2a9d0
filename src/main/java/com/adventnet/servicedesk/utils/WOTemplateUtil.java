/*
 * Builds the request form for a request template and reads and copies the template's rules.
 * getWorkOrderFieldDetails assembles FieldDetail objects (title, requester, site, then the
 * definition-backed selects) and fills current values from the request's WorkOrder or
 * WorkOrderStates row. getFieldJSON flattens that list into JSON for getFieldJsonAction.
 * getTemplateRulesAction loads a template's RuleData rows once and turns each into JSON through
 * getRuleDataForRuleID, while copySelectedRulesToTemplate clones chosen rows onto another
 * template. The protected hooks are where a subclass returned by getInstance changes behaviour;
 * here they pass values through unchanged.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request templates: names, the default template, the request form fields and the field/form
 * rules (RuleData rows) of a template. getInstance() returns the class registered under
 * WOTEMPLATE_UTIL, so callers reach the MSP override.
 */
public class WOTemplateUtil {

	private static final Logger LOGGER = Logger.getLogger(WOTemplateUtil.class.getName());

	/**
	 * Filled on the first getInstance call and shared by every caller afterwards; nothing resets
	 * it, so the first class resolved stays in use.
	 */
	private static WOTemplateUtil woTemplateUtil = null;

	/** Request form fields whose choices come from a definition table. */
	private static final String[] DEFINITION_FIELDS = { "CATEGORYID", "PRIORITYID", "LEVELID", "MODEID", "STATUSID" };

	public WOTemplateUtil() {
	}

	/**
	 * Synchronized so that concurrent first calls cannot each create and store their own instance.
	 */
	public static synchronized WOTemplateUtil getInstance() throws Exception {
		if (woTemplateUtil == null) {
			// The key, the base class and a constructor reference go to ServiceDeskUtil, which
			// decides which class to instantiate.
			woTemplateUtil = ServiceDeskUtil.getUtilClassInstance("WOTEMPLATE_UTIL", WOTemplateUtil.class, WOTemplateUtil::new);
		}
		return woTemplateUtil;
	}

	/** The template marked ISDEFAULT (the lowest id when several are), or null. */
	public Long getDefaultTemplateID() throws Exception {
		Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL);
		DataObject dobj = DataAccessUtil.getInstance().get("RequestTemplate_List", crit);
		Long defaultId = null;
		// Keeps the smallest TEMPLATEID among the default rows: with rows 7 then 3, defaultId
		// becomes 7 and then 3 because 3 < 7.
		for (Iterator it = dobj.getRows("RequestTemplate_List"); it.hasNext();) {
			Long id = (Long) ((Row) it.next()).get("TEMPLATEID");
			if (defaultId == null || (id != null && id < defaultId)) {
				defaultId = id;
			}
		}
		// Null when no template has ISDEFAULT set, because the loop never runs.
		return defaultId;
	}

	public String getTemplateName(Long templateId) throws Exception {
		// A null id returns at once without querying.
		if (templateId == null) {
			return null;
		}
		Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
		return (String) DBUtilities.getInstance().getResultObject("RequestTemplate_List", crit, "TEMPLATENAME");
	}

	/** The template the request was raised with. */
	public Long getTemplateForWorkOrder(String woId) throws Exception {
		// Long.valueOf throws NumberFormatException when woId is null or not numeric, so callers
		// must pass a numeric id.
		Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), Long.valueOf(woId), QueryConstants.EQUAL);
		return (Long) DBUtilities.getInstance().getResultObject("WorkOrder", crit, "TEMPLATEID");
	}

	/** Every request template row. */
	public DataObject getRequestTemplateListDO() throws Exception {
		// The cast selects the Criteria overload of get for the null argument.
		return DataAccessUtil.getInstance().get("RequestTemplate_List", (Criteria) null);
	}

	/** Sites offered on the request form: every site. */
	protected Map getSitesToLoadAllowedValues(HttpServletRequest request) throws Exception {
		// getWorkOrderFieldDetails takes its site choices from this hook, while
		// getWOBulkEditFields calls getAllSite directly and so bypasses it.
		return ServiceDeskUtil.getInstance().getAllSite();
	}

	/** Hook to change a field before it is handed out; the fields are used as built here. */
	protected void modifyFieldDetails(FieldDetail fd) throws Exception {
	}

	/**
	 * The label key comes from the field name, e.g. PRIORITYID gives
	 * sdp.requests.column.priorityid. Each call queries the field's definition table again through
	 * WorkOrderUtil.
	 */
	private FieldDetail getDefinitionField(String fieldName) throws Exception {
		FieldDetail fd = new FieldDetail(fieldName, "sdp.requests.column." + fieldName.toLowerCase(), "select");
		WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
		Hashtable values;
		if ("CATEGORYID".equals(fieldName)) {
			values = woUtil.categoryDefinition();
		} else if ("PRIORITYID".equals(fieldName)) {
			values = woUtil.priorityDefinition();
		} else if ("LEVELID".equals(fieldName)) {
			values = woUtil.levelDefinition();
		} else if ("MODEID".equals(fieldName)) {
			values = woUtil.modeDefinition();
		} else {
			// STATUSID reaches this final branch, and so would any name not matched above.
			values = woUtil.statusDefinition();
		}
		// The id-to-name Hashtable is converted into the list form that setAllowedValues takes.
		fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(values));
		return fd;
	}

	/** Fields that can be changed on several requests at once, with their choices. */
	public ArrayList getWOBulkEditFields(HttpServletRequest request) throws Exception {
		// The five definition fields come first, in DEFINITION_FIELDS order, and site comes last.
		// No current values are filled and modifyFieldDetails is not called here.
		ArrayList fields = new ArrayList();
		for (String fieldName : DEFINITION_FIELDS) {
			fields.add(getDefinitionField(fieldName));
		}
		FieldDetail site = new FieldDetail("SITEID", "sdp.requests.column.siteid", "select");
		site.setAllowedValues(HdServiceDeskUtil.getAsArrayList(ServiceDeskUtil.getInstance().getAllSite()));
		fields.add(site);
		return fields;
	}

	/**
	 * The request form fields (title, requester, site and the definition fields), each with its
	 * choices and, when the request is given, its current value.
	 */
	public ArrayList getWorkOrderFieldDetails(HttpServletRequest request, Object requestTemplate, String userType, String woID, String mode, DataObject woPersonality, boolean isArchiveMode, boolean fromFAFR) throws Exception {
		// The order built here (title, requester, site, definition fields) is the order
		// getFieldJSON emits.
		ArrayList fields = new ArrayList();
		FieldDetail title = new FieldDetail("TITLE", "sdp.requests.column.title", "text");
		// Title is the only field marked mandatory.
		title.setMandatory(true);
		fields.add(title);
		// The requester field has type user and gets no allowed values.
		fields.add(new FieldDetail("REQUESTERID", "sdp.requests.column.requesterid", "user"));
		FieldDetail site = new FieldDetail("SITEID", "sdp.requests.column.siteid", "select");
		site.setAllowedValues(HdServiceDeskUtil.getAsArrayList(getSitesToLoadAllowedValues(request)));
		fields.add(site);
		for (String fieldName : DEFINITION_FIELDS) {
			fields.add(getDefinitionField(fieldName));
		}
		// The request is loaded only when the caller passed no DataObject, gave a non-empty id and
		// is not in archive mode. In archive mode without a passed DataObject the fields stay
		// without values.
		if (woPersonality == null && woID != null && !"".equals(woID) && !isArchiveMode) {
			woPersonality = WorkOrderUtil.getInstance().getWorkOrderPersonality(Long.valueOf(woID));
		}
		for (Object field : fields) {
			FieldDetail fd = (FieldDetail) field;
			// With no request data, fields keep only their choices, but the hook below still runs
			// for each one.
			if (woPersonality != null && !woPersonality.isEmpty()) {
				// The WorkOrder row is tried first and WorkOrderStates second. For example,
				// STATUSID, which modifyWODOForAdd stores on the WorkOrderStates row, is found
				// there when WorkOrder gives null.
				Object value = woPersonality.getFirstValue("WorkOrder", fd.getName());
				if (value == null && woPersonality.containsTable("WorkOrderStates")) {
					value = woPersonality.getFirstValue("WorkOrderStates", fd.getName());
				}
				if (value != null) {
					fd.setValue(value);
				}
			}
			// Runs after the value is set, so an override sees the field as filled.
			modifyFieldDetails(fd);
		}
		return fields;
	}

	/** Name under which the rules of a template are looked up. */
	protected String getModifiedCacheName(String cacheName, String templateId, String module, String rulesRequired) {
		// Every parameter except cacheName is ignored here; the name is passed on as the key for
		// modifyTemplateEventRulesCriteria.
		return cacheName;
	}

	/** Hook to narrow the rules of a template; all its rules are used as they are. */
	protected Criteria modifyTemplateEventRulesCriteria(String cacheName, Criteria templateEventRulesCrit) {
		return templateEventRulesCrit;
	}

	/** The columns of the rule's RuleData row as JSON (empty when the rule is not in the DataObject). */
	public JSONObject getRuleDataForRuleID(DataObject ruleListDO, Long ruleId, String fromMode, String templateId, String rulesRequired) {
		JSONObject ruleJson = new JSONObject();
		try {
			// The rule is searched for inside the given DataObject, without a database query.
			Row ruleRow = ruleListDO.getRow("RuleData", new Criteria(Column.getColumn("RuleData", "RULEID"), ruleId, QueryConstants.EQUAL));
			if (ruleRow != null) {
				for (Object col : ruleRow.getColumns()) {
					Object value = ruleRow.get((String) col);
					// Null columns are skipped, so a missing key in the JSON means the column was
					// null.
					if (value != null) {
						ruleJson.put((String) col, value);
					}
				}
			}
		} catch (Exception e) {
			// Errors are logged and the JSON built so far is returned rather than thrown.
			LOGGER.log(Level.SEVERE, "Exception while reading rule " + ruleId, e);
		}
		return ruleJson;
	}

	/**
	 * Copies the given rules (JSON with RULEID) of the old template to the new one, in the target
	 * module. Returns the new rules as {RULEID, RULENAME}.
	 */
	public JSONArray copySelectedRulesToTemplate(JSONArray rulesToCopy, Long oldTemplateId, Long newTemplateId, String module, String toModule) {
		JSONArray copied = new JSONArray();
		try {
			DataObject newRulesDO = DataAccessUtil.getInstance().constructDataObject();
			List<Row> newRows = new ArrayList<Row>();
			for (int i = 0; i < rulesToCopy.length(); i++) {
				// RULEID is read through toString, so both numeric and string ids in the input are
				// accepted.
				Long ruleId = Long.valueOf(rulesToCopy.getJSONObject(i).get("RULEID").toString());
				Criteria crit = new Criteria(Column.getColumn("RuleData", "RULEID"), ruleId, QueryConstants.EQUAL);
				// One query per selected rule; an id with no RuleData row is skipped without
				// notice.
				Row oldRow = DataAccessUtil.getInstance().get("RuleData", crit).getRow("RuleData");
				if (oldRow == null) {
					continue;
				}
				Row newRow = new Row("RuleData");
				for (Object col : oldRow.getColumns()) {
					// Every column except RULEID is copied, so the copy does not reuse the old
					// rule's key.
					if (!"RULEID".equals(col)) {
						newRow.set((String) col, oldRow.get((String) col));
					}
				}
				newRow.set("TEMPLATEID", newTemplateId);
				// A null toModule keeps the module of the original rule.
				if (toModule != null) {
					newRow.set("MODULE", toModule);
				}
				newRulesDO.addRow(newRow);
				newRows.add(newRow);
			}
			// All copies are stored in a single add, and only when at least one rule was found.
			if (!newRows.isEmpty()) {
				DataAccessUtil.getInstance().add(newRulesDO);
			}
			// The result is read from the same Row objects that were added.
			for (Row row : newRows) {
				JSONObject rule = new JSONObject();
				rule.put("RULEID", row.get("RULEID"));
				rule.put("RULENAME", row.get("RULENAME"));
				copied.put(rule);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while copying rules to template " + newTemplateId, e);
		}
		return copied;
	}

	/** Rules of a template (params templateId, module, rulesRequired): {"rules": [...]}. */
	public JSONObject getTemplateRulesAction(HttpServletRequest request) {
		JSONObject result = new JSONObject();
		JSONArray rules = new JSONArray();
		try {
			String templateId = request.getParameter("templateId");
			String module = request.getParameter("module");
			String rulesRequired = request.getParameter("rulesRequired");
			// For template 5 the name passed to the hooks is TemplateRules_5_all.
			String cacheName = getModifiedCacheName("TemplateRules_" + templateId + "_all", templateId, module, rulesRequired);
			// A missing or non-numeric templateId throws here, is caught below, and yields
			// {"rules": []}.
			Criteria crit = new Criteria(Column.getColumn("RuleData", "TEMPLATEID"), Long.valueOf(templateId), QueryConstants.EQUAL);
			crit = modifyTemplateEventRulesCriteria(cacheName, crit);
			DataObject ruleDO = DataAccessUtil.getInstance().get("RuleData", crit);
			for (Iterator it = ruleDO.getRows("RuleData"); it.hasNext();) {
				Long ruleId = (Long) ((Row) it.next()).get("RULEID");
				// Each rule is converted from the already fetched ruleDO, so no further query is
				// made per rule.
				rules.put(getRuleDataForRuleID(ruleDO, ruleId, request.getParameter("mode"), templateId, rulesRequired));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while reading template rules", e);
		}
		result.put("rules", rules);
		return result;
	}

	/** Fields of a template (params module, templateId). */
	public JSONObject getFieldJsonAction(HttpServletRequest request) {
		String templateId = request.getParameter("templateId");
		// A missing or empty templateId becomes null; a non-numeric one throws
		// NumberFormatException to the caller.
		Long tmplId = (templateId == null || "".equals(templateId)) ? null : Long.valueOf(templateId);
		return getFieldJSON(request.getParameter("module"), tmplId, request);
	}

	/**
	 * {"module", "templateId", "fields": [{"name", "mandatory", "value"?, "allowed_values"?: [[id,
	 * name], ...]}]} for the request form of the template.
	 */
	public JSONObject getFieldJSON(String module, Long templateId, HttpServletRequest request) {
		JSONObject result = new JSONObject();
		JSONArray fields = new JSONArray();
		try {
			String userType = ServiceDeskUtil.getInstance().getUserType(ServiceDeskUtil.getInstance().getUserId());
			// With a null request id and no DataObject, no current values are loaded, so only
			// choices and the hook's changes appear.
			ArrayList details = getWorkOrderFieldDetails(request, templateId, userType, null, "new", null, false, true);
			for (Object field : details) {
				FieldDetail fd = (FieldDetail) field;
				JSONObject fieldJson = new JSONObject();
				fieldJson.put("name", fd.getName());
				fieldJson.put("mandatory", fd.isMandatory());
				if (fd.getAllowedValues() != null) {
					fieldJson.put("allowed_values", fd.getAllowedValues());
				}
				if (fd.getDefaultValue() != null) {
					fieldJson.put("value", fd.getDefaultValue());
				}
				fields.put(fieldJson);
			}
		} catch (Exception e) {
			// On failure the fields collected so far are still returned.
			LOGGER.log(Level.SEVERE, "Exception while reading template fields", e);
		}
		result.put("module", module);
		// A null templateId leaves the key out, because org.json's put drops null values.
		result.put("templateId", templateId);
		result.put("fields", fields);
		return result;
	}
}
