/*
 * Stores, reads back and evaluates bill rules for criteria-based billing. constructCBBCriteria
 * turns the admin form's rows of criterion index, condition and value into one Criteria over a
 * SELECT of WorkOrder and its joined tables. persistBillRuleSelectQuery stores that query and
 * links it to the BillRule row through BillRule_SelectQuery, and fillBillRuleSelectQueryDetails
 * walks the stored Criteria back into form rows. At billing time applyRules builds one request,
 * with a real or simulated worklog if needed, as a DataObject and tests the plan's rules in order,
 * returning the first match. Criterion indexes and columns live in two static maps shared by all
 * callers; entries for custom and UDF fields are added only when the form-initialising methods
 * run.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.form.BillRuleForm;
import com.adventnet.servicedesk.utils.CBBMSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;
import com.calvodex.sdpod.v3api.utils.ProductTypeApiUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance fields: all shared state is in the static criterion maps and the static index
 * counter. Callers use the single instance from getInstance for the instance methods, and several
 * helpers are static.
 */
public class CriteriaBasedBillingUtil {

    private static Logger logger = Logger.getLogger(CriteriaBasedBillingUtil.class.getName());

    /**
     * Private so that the eagerly built CBBUTIL_INSTANCE is the only instance handed out.
     */
    private CriteriaBasedBillingUtil() {
    }

    private static final CriteriaBasedBillingUtil CBBUTIL_INSTANCE = new CriteriaBasedBillingUtil();

    private static final long CITYPE_ADDITIONAL_FIELD_BASE_IDX = 10000;

    /**
     * Returns the instance created at class load; no lazy creation or locking is involved, so
     * every caller gets the same object.
     */
    public static final CriteriaBasedBillingUtil getInstance() {
        Vector results = new Vector();
        return CBBUTIL_INSTANCE;
    }

    /**
     * Bill Rule criteria identifying constants: Request generic fields: 1-100, boolean fields: 101-200,
     * other table fields: 200+, CI type additional fields: 10000+, request and worklog UDFs: 100000+
     */
    // Counter for CI type additional field criteria indexes
    private static long brIndex = 10000;
    // Request Related Common Fields
    private static final long BR_LEVEL = 1;
    private static final long BR_IMPACT = 2;
    private static final long BR_URGENCY = 3;
    private static final long BR_PRIORITY = 4;
    private static final long BR_MODE = 5;
    private static final long BR_REQUEST_TYPE = 6;
    private static final long BR_SERVICE_CATEGORY = 7;
    private static final long BR_TECHNICIAN = 8;
    private static final long BR_WORKLOG_TECHNICIAN = 9;
    private static final long BR_ACCOUNT = 10;
    private static final long BR_CATEGORY = 11;
    private static final long BR_SUBCATEGORY = 12;
    private static final long BR_ITEM = 13;
    private static final long BR_ASSET_TYPE = 14;
    private static final long BR_REQUEST_AND_SERVICE_TEMPLATE = 15;
    private static final long BR_SITE = 16;
    private static final long BR_WORKLOGTYPE = 17;
    private static final long BR_REQUEST_STATUS = 18;
    private static final long BR_REQUEST_APPROVAL_STATUS = 19;
    private static final long BR_REQUEST_CLOSURE_CODE = 20;
    // Boolean Columns
    private static final long BR_VIP_USER = 101;
    private static final long BR_IS_OVERDUE = 102;
    private static final long BR_IS_FROVERDUE = 103;
    // Requester Related Fields
    private static final long BR_REQUESTER = 201;
    private static final long BR_DEPARTMENT = 202;
    // Other Tables
    private static final long BR_SLA = 204;
    private static final long BR_SUBJECT = 205;

    private static final long BR_TECHNICIAN_JOB_TITLE = 206;
    private static final long BR_WORKLOG_TECHNICIAN_JOB_TITLE = 207;
    private static final long BR_SUPPORT_GROUP = 208;

    /**
     * Kind of value a criterion holds. getCriteria uses it to decide how the form's value text
     * becomes a Criteria value, and getListFromCriteria uses it to decide how a stored value is
     * shown again.
     */
    private enum BRCRITERIACOLUMNDATATYPE {

        NUMBER,
        STRING,
        BOOLEAN,
        SELECT
    };

    /**
     * Conditions offered in the form. intValue is the number kept in the form's condition array
     * and used as the condition map key; it is not the ordinal. getComparatorFor* turn it into a
     * database comparator and getBRConditionIdxFromComparator turns it back.
     */
    private enum BRCRITERIACONDITION {

        CONTAINS(1), DOES_NOT_CONTAIN(2), IS(3), IS_NOT(4), STARTS_WITH(5), ENDS_WITH(6);

        private final int intValue;

        private BRCRITERIACONDITION(int intValue) {
            this.intValue = intValue;
        }
    };

    /**
     * Only the ordinal is used: AND is 0 and OR is 1. The same integers appear in the form's
     * relation field and in slot 4 of each read-back row.
     */
    private enum BRCRITERIARELATION {

        AND, OR
    };
    /**
     * Criterion indexes whose values are lists of ids. getColumnTypeForBRCriteria treats these,
     * plus pick-list UDF columns, as NUMBER, so their values are parsed into Long arrays.
     */
    private static List<Long> numericColumnTypeForBRCriteriaList = new ArrayList();
    /**
     * Criterion indexes holding a single true or false. They read back as BOOLEAN and are the only
     * criteria with multi-select turned off.
     */
    private static List<Long> booleanColumnTypeForBRCriteriaList = new ArrayList();

    /**
     * Reverse lookup from a column's table alias joined to its column name to its criterion index,
     * for example SDUser_TECH followed by JOBTITLE. Read-back uses it to recognise stored columns.
     * It is static and mutable, and the init methods write to it at run time.
     */
    private static Map<String, Long> columnNameVsBrCriteriaIdxNumber = new HashMap(50, 0.75f);
    /**
     * Maps each criterion index to the Column that a criterion on it filters. The fixed entries
     * come from the static block below. UDF and custom-field entries are added or overwritten each
     * time the form-initialising methods run.
     */
    private static Map<Long, Column> brCriteriaIdxVsColumnMap = new HashMap(50, 0.75f);

    /**
     * A UDF criterion index is this base plus the field's COLUMNALIASESID; for example, id 57
     * gives 100057. getBRCriteriaHashForField recognises UDF criteria as any index above this
     * base.
     */
    private static final long REQ_AND_WL_UDF_CRITERIA_IDX_BASE = 100000;

    /**
     * Single-column key arrays passed to Join constructors in the query builders. Each array names
     * the join column on one side of one join.
     */
    private static final String[] WORKORDER_WORKORDERID = new String[]{"WORKORDERID"};
    private static final String[] WORKORDERSTATES_WORKORDERID = new String[]{"WORKORDERID"};
    private static final String[] WORKORDER_SITEID = new String[]{"SITEID"};
    private static final String[] ACCOUNTSITEMAPPING_SITEID = new String[]{"SITEID"};
    private static final String[] ACCOUNTSITEMAPPING_ACCOUNTID = new String[]{"ACCOUNTID"};
    private static final String[] ACCOUNTDEFINITION_ACCOUNTID = new String[]{"ORG_ID"};
    private static final String[] WORKORDER_REQUESTERID = new String[]{"REQUESTERID"};
    private static final String[] SDUSER_USERID = new String[]{"USERID"};
    private static final String[] AAAUSER_USER_ID = new String[]{"USER_ID"};
    private static final String[] WORKORDER_DEPTID = new String[]{"DEPTID"};
    private static final String[] DEPARTMENTDEFINITION_DEPTID = new String[]{"DEPTID"};
    private static final String[] SITEDEFINITION_SITEID = new String[]{"SITEID"};
    private static final String[] SLADEFINITION_SLAID = new String[]{"SLAID"};
    private static final String[] WORKORDER_SLAID = new String[]{"SLAID"};
    private static final String[] SDORGANIZATION_ORG_ID = new String[]{"ORG_ID"};
    private static final String[] SUBCATEGORYDEFINITION_SUBCATEGORYID = new String[]{"SUBCATEGORYID"};
    private static final String[] WORKORDERSTATES_SUBCATEGORYID = new String[]{"SUBCATEGORYID"};
    private static final String[] ITEMDEFINITION_ITEMID = new String[]{"ITEMID"};
    private static final String[] WORKORDERSTATES_ITEMID = new String[]{"ITEMID"};
    private static final String[] WORKORDERTOCHARGE_WORKORDERID = new String[]{"WORKORDERID"};
    private static final String[] WORKORDERTOCHARGE_CHARGEID = new String[]{"CHARGEID"};
    private static final String[] CHARGESTABLE_CHARGEID = new String[]{"CHARGEID"};
    private static final String[] RESOURCES_RESOURCEID = new String[]{"RESOURCEID"};
    private static final String[] RESOURCES_COMPONENTID = new String[]{"COMPONENTID"};
    private static final String[] COMPONENTDEFINITION_COMPONENTID = new String[]{"COMPONENTID"};
    private static final String[] COMPONENTDEFINITION_COMPONENTTYPEID = new String[]{"COMPONENTTYPEID"};
    private static final String[] COMPONENTTYPE_COMPONENTTYPEID = new String[]{"COMPONENTTYPEID"};
    private static final String[] COMPONENTTYPE_RESOURCETYPEID = new String[]{"RESOURCETYPEID"};
    private static final String[] RESOURCETYPE_RESOURCETYPEID = new String[]{"RESOURCETYPEID"};
    private static final String[] WORKORDER_QUEUE_WORKORDERID = new String[]{"WORKORDERID"};
    private static final String[] WORKORDER_QUEUE_QUEUEID = new String[]{"QUEUEID"};
    private static final String[] QUEUEDEFINITION_QUEUEID = new String[]{"QUEUEID"};
    private static final String[] WORKORDERSTATES_OWNERID = new String[]{"OWNERID"};
    private static final String[] CHARGESTABLE_TECHNICIANID = new String[]{"TECHNICIANID"};
    private static final String[] ACCOUNTDEFINITION_CIID = new String[]{"CIID"};
    private static final String[] SDUSER_CIID = new String[]{"CIID"};

    // initializing list for NUMERIC type bill rule criteria. Request Generic Fields: 1-100
    static {
        numericColumnTypeForBRCriteriaList.add(BR_LEVEL);
        numericColumnTypeForBRCriteriaList.add(BR_IMPACT);
        numericColumnTypeForBRCriteriaList.add(BR_URGENCY);
        numericColumnTypeForBRCriteriaList.add(BR_PRIORITY);
        numericColumnTypeForBRCriteriaList.add(BR_MODE);
        numericColumnTypeForBRCriteriaList.add(BR_REQUEST_TYPE);
        numericColumnTypeForBRCriteriaList.add(BR_SERVICE_CATEGORY);
        numericColumnTypeForBRCriteriaList.add(BR_TECHNICIAN);
        numericColumnTypeForBRCriteriaList.add(BR_WORKLOG_TECHNICIAN);
        numericColumnTypeForBRCriteriaList.add(BR_ACCOUNT);
        numericColumnTypeForBRCriteriaList.add(BR_CATEGORY);
        numericColumnTypeForBRCriteriaList.add(BR_SUBCATEGORY);
        numericColumnTypeForBRCriteriaList.add(BR_ITEM);
        numericColumnTypeForBRCriteriaList.add(BR_ASSET_TYPE);
        numericColumnTypeForBRCriteriaList.add(BR_REQUEST_AND_SERVICE_TEMPLATE);
        numericColumnTypeForBRCriteriaList.add(BR_SITE);
        numericColumnTypeForBRCriteriaList.add(BR_WORKLOGTYPE);
        numericColumnTypeForBRCriteriaList.add(BR_REQUEST_STATUS);
        numericColumnTypeForBRCriteriaList.add(BR_REQUEST_APPROVAL_STATUS);
        numericColumnTypeForBRCriteriaList.add(BR_REQUEST_CLOSURE_CODE);
    }

    //  initializing list for BOOLEAN type bill rule criteria: 101-200
    static {
        booleanColumnTypeForBRCriteriaList.add(BR_VIP_USER);
        booleanColumnTypeForBRCriteriaList.add(BR_IS_OVERDUE);
        booleanColumnTypeForBRCriteriaList.add(BR_IS_FROVERDUE);
    }

    // initializing brCriteria-vs-column mapping and its reverse lookup
    static {
        brCriteriaIdxVsColumnMap.put(BR_LEVEL, Column.getColumn("WorkOrderStates", "LEVELID"));
        brCriteriaIdxVsColumnMap.put(BR_IMPACT, Column.getColumn("WorkOrderStates", "IMPACTID"));
        brCriteriaIdxVsColumnMap.put(BR_URGENCY, Column.getColumn("WorkOrderStates", "URGENCYID"));
        brCriteriaIdxVsColumnMap.put(BR_PRIORITY, Column.getColumn("WorkOrderStates", "PRIORITYID"));
        brCriteriaIdxVsColumnMap.put(BR_MODE, Column.getColumn("WorkOrder", "MODEID"));
        brCriteriaIdxVsColumnMap.put(BR_REQUEST_TYPE, Column.getColumn("WorkOrderStates", "REQUESTTYPEID"));
        brCriteriaIdxVsColumnMap.put(BR_SERVICE_CATEGORY, Column.getColumn("WorkOrder", "SERVICEID"));
        brCriteriaIdxVsColumnMap.put(BR_TECHNICIAN, Column.getColumn("WorkOrderStates", "OWNERID"));
        brCriteriaIdxVsColumnMap.put(BR_WORKLOG_TECHNICIAN, Column.getColumn("ChargesTable", "TECHNICIANID"));
        brCriteriaIdxVsColumnMap.put(BR_ACCOUNT, Column.getColumn("AccountDefinition", "ORG_ID"));
        brCriteriaIdxVsColumnMap.put(BR_CATEGORY, Column.getColumn("WorkOrderStates", "CATEGORYID"));
        brCriteriaIdxVsColumnMap.put(BR_SUBCATEGORY, Column.getColumn("WorkOrderStates", "SUBCATEGORYID"));
        brCriteriaIdxVsColumnMap.put(BR_ITEM, Column.getColumn("WorkOrderStates", "ITEMID"));
        brCriteriaIdxVsColumnMap.put(BR_ASSET_TYPE, Column.getColumn("ComponentType", "COMPONENTTYPEID"));
        brCriteriaIdxVsColumnMap.put(BR_REQUEST_AND_SERVICE_TEMPLATE, Column.getColumn("WorkOrder", "TEMPLATEID"));
        brCriteriaIdxVsColumnMap.put(BR_SITE, Column.getColumn("WorkOrder", "SITEID"));
        brCriteriaIdxVsColumnMap.put(BR_WORKLOGTYPE, Column.getColumn("ChargesTable", "WORKLOGTYPEID"));
        brCriteriaIdxVsColumnMap.put(BR_VIP_USER, Column.getColumn("SDUser", "ISVIPUSER"));
        brCriteriaIdxVsColumnMap.put(BR_IS_OVERDUE, Column.getColumn("WorkOrderStates", "ISOVERDUE"));
        brCriteriaIdxVsColumnMap.put(BR_IS_FROVERDUE, Column.getColumn("WorkOrderStates", "IS_FR_OVERDUE"));
        brCriteriaIdxVsColumnMap.put(BR_REQUESTER, Column.getColumn("AaaUser", "FIRST_NAME"));
        brCriteriaIdxVsColumnMap.put(BR_DEPARTMENT, Column.getColumn("DepartmentDefinition", "DEPTNAME"));
        // Other table fields
        brCriteriaIdxVsColumnMap.put(BR_SLA, Column.getColumn("SLADefinition", "SLANAME"));
        brCriteriaIdxVsColumnMap.put(BR_SUBJECT, Column.getColumn("WorkOrder", "TITLE"));

        // These two use aliases because SDUser is joined several times, once for the owner and
        // once for the worklog technician, and each job title must name the right copy.
        brCriteriaIdxVsColumnMap.put(BR_TECHNICIAN_JOB_TITLE, new Column("SDUser_TECH", "JOBTITLE"));
        brCriteriaIdxVsColumnMap.put(BR_WORKLOG_TECHNICIAN_JOB_TITLE, new Column("SDUser_WORKLOG_TECH", "JOBTITLE"));
        brCriteriaIdxVsColumnMap.put(BR_SUPPORT_GROUP, Column.getColumn("QueueDefinition", "QUEUENAME"));

        brCriteriaIdxVsColumnMap.put(BR_REQUEST_STATUS, Column.getColumn("WorkOrderStates", "STATUSID"));
        brCriteriaIdxVsColumnMap.put(BR_REQUEST_APPROVAL_STATUS, Column.getColumn("WorkOrderStates", "APPR_STATUSID"));
        brCriteriaIdxVsColumnMap.put(BR_REQUEST_CLOSURE_CODE, Column.getColumn("WorkOrderStates", "CLOSURECODEID"));

        logger.log(Level.FINE, "brCriteriaIdxVsColumnMap: {0}", brCriteriaIdxVsColumnMap);
        Iterator<Map.Entry<Long, Column>> criteriaVsColumnEntrySetItr;

        // Builds the reverse lookup once from the fixed entries. Later additions by
        // initAndGetAdditionalFieldsCriteriaMap and initAndGetTemplateAdditionalFieldsCriteriaMap
        // write to both maps themselves.
        criteriaVsColumnEntrySetItr = brCriteriaIdxVsColumnMap.entrySet()
                .iterator();
        while (criteriaVsColumnEntrySetItr.hasNext()) {
            Map.Entry<Long, Column> criteriaVsColumnEntry = criteriaVsColumnEntrySetItr.next();
            Column col = criteriaVsColumnEntry.getValue();
            columnNameVsBrCriteriaIdxNumber.put(col.getTableAlias() + col.getColumnName(), criteriaVsColumnEntry.getKey());
        }

        logger.log(Level.INFO, "columnNameVsBrCriteriaIdxNumber: {0}", columnNameVsBrCriteriaIdxNumber);
    }

    /**
     * Builds the bill-rule dropdown. Key 0 with the localized select label always comes first,
     * then rules in query order. With isEdit every rule is listed, including those marked deleted;
     * otherwise only rows with ISDELETED false are listed.
     */
    public Map<Long, String> initBillRuleMap(boolean isEdit) throws java.rmi.RemoteException, DataAccessException, Exception {
        Map<Long, String> billRuleMap = new LinkedHashMap();

        // Labels follow the current user's locale.
        final Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
        SDResourceBundle bnd = new SDResourceBundle(locale);

        billRuleMap.put(0L, bnd.getString("sdp.msp.admin.billrule.select"));
        if (isEdit) {
            billRuleMap.putAll(getBillRuleMap());
        } else {
            billRuleMap.putAll(getActiveBillRuleMap());
        }
        return billRuleMap;
    }

    /**
     * Returns the standard request-field criteria with labels in the user's locale, sorted by
     * label without regard to case. Site and department appear only under an MSP license. Impact
     * and urgency appear only when ProblemModule is enabled, and asset type only with Assets. The
     * template entry's label depends on ServiceCatalog, but its key is
     * BR_REQUEST_AND_SERVICE_TEMPLATE either way.
     */
    private Map<Long, String> initAndGetRequestFieldsCriteriaMap(SDResourceBundle bnd) throws Exception {

        Map<Long, String> criteriaMap = new LinkedHashMap();

        criteriaMap.put(BR_LEVEL, bnd.getString("sdp.requests.common.level"));
        criteriaMap.put(BR_PRIORITY, bnd.getString("sdp.requests.common.priority"));
        criteriaMap.put(BR_MODE, bnd.getString("sdp.requests.common.mode"));
        criteriaMap.put(BR_SERVICE_CATEGORY, bnd.getString("sdp.itil.common.service.category"));
        criteriaMap.put(BR_TECHNICIAN, bnd.getString("sdp.common.technician"));
        criteriaMap.put(BR_ACCOUNT, bnd.getString("sdp.msp.common.account"));
        criteriaMap.put(BR_CATEGORY, bnd.getString("sdp.common.category"));
        criteriaMap.put(BR_SUBCATEGORY, bnd.getString("sdp.msp.admin.billrule.criteria.subcategory"));
        criteriaMap.put(BR_ITEM, bnd.getString("sdp.common.item"));
        criteriaMap.put(BR_REQUESTER, bnd.getString("sdp.msp.admin.billrule.criteria.requester"));

        if (ServiceDeskUtil.isMSPLicense()) {
            criteriaMap.put(BR_SITE, bnd.getString("sdp.requests.common.site"));
            criteriaMap.put(BR_DEPARTMENT, bnd.getString("sdp.requests.common.dept"));
        }
        criteriaMap.put(BR_SLA, bnd.getString("sdp.admin.sla.title"));
        criteriaMap.put(BR_SUBJECT, bnd.getString("sdp.requests.common.title"));
        criteriaMap.put(BR_SUPPORT_GROUP, bnd.getString("sdp.msp.admin.billrule.criteria.supportgroup"));

        criteriaMap.put(BR_REQUEST_TYPE, bnd.getString("sdp.requests.common.requesttype"));
        criteriaMap.put(BR_IS_OVERDUE, bnd.getString("sdp.reportcols.mod1.overduestatus"));
        criteriaMap.put(BR_IS_FROVERDUE, bnd.getString("sdp.reportcols.mod1.froverduestatus"));

        if (ServiceDeskUtil.getInstance()
                .isModuleEnabled("ProblemModule")) {
            criteriaMap.put(BR_IMPACT, bnd.getString("sdp.msp.admin.billrule.criteria.impact"));
            criteriaMap.put(BR_URGENCY, bnd.getString("sdp.itil.common.urgency"));
        }

        if (ServiceDeskUtil.getInstance()
                .isModuleEnabled("Assets")) {
            criteriaMap.put(BR_ASSET_TYPE, bnd.getString("sdp.msp.admin.billrule.criteria.assettype"));
        }

        if (ServiceDeskUtil.getInstance()
                .isModuleEnabled("ServiceCatalog")) {
            criteriaMap.put(BR_REQUEST_AND_SERVICE_TEMPLATE, bnd.getString("sdp.msp.admin.billrule.criteria.reqandservicetemplates"));
        } else {
            criteriaMap.put(BR_REQUEST_AND_SERVICE_TEMPLATE, bnd.getString("sdp.msp.admin.billrule.criteria.requestemplates"));
        }

        criteriaMap.put(BR_REQUEST_STATUS, bnd.getString("sdp.reportcols.mod1.requeststatus"));
        criteriaMap.put(BR_REQUEST_APPROVAL_STATUS, bnd.getString("sdp.approve.apprstatus"));
        criteriaMap.put(BR_REQUEST_CLOSURE_CODE, bnd.getString("sdp.admin.change.closurecode"));

        return SortUtil.caseInSensitiveAlphabaticSortByValue(criteriaMap);
    }

    /**
     * Matches by prefix, so any type name that starts with Single Line, Multi Line, Pick List or
     * Radio qualifies. fieldType must not be null, because startsWith is called on it directly.
     */
    private static boolean isRequestAndWLUdfTypeSupportedInBillRule(String fieldType) {
        return fieldType.startsWith("Single Line")
                || fieldType.startsWith("Multi Line")
                || fieldType.startsWith("Pick List")
                || fieldType.startsWith("Radio");
    }

    /**
     * Request UDF tables are whatever RequestUDFUtil lists for the flags given. Their supported
     * fields are registered in the static maps as a side effect.
     */
    private Map<Long, FieldDetail> initAndGetRequestAdditionalFieldsCriteriaMap() throws Exception {

        final ArrayList requestUdfTables = RequestUDFUtil.getInstance().getUDFTableList(true, false, true, true);
        return initAndGetAdditionalFieldsCriteriaMap(requestUdfTables);
    }

    /**
     * Worklog UDFs sit in one table whose physical name comes from
     * MDHSettings.getDynamicTableName. The same call is used wherever the worklog UDF table is
     * joined or filled.
     */
    private Map<Long, FieldDetail> initAndGetWorklogAdditionalFieldsCriteriaMap() throws Exception {
        final ArrayList wlUdfTables = new ArrayList();
        wlUdfTables.add(MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields"));
        return initAndGetAdditionalFieldsCriteriaMap(wlUdfTables);
    }

    /**
     * Reads the ColumnAliases rows for the given tables. Each field of a supported type gets a
     * criterion index of base plus COLUMNALIASESID, and its API name, alias and type are recorded
     * for the form. Its column is also registered in both static maps, which is what lets a stored
     * Criteria on it be read back later. Running this again writes the same entries again.
     */
    private Map<Long, FieldDetail> initAndGetAdditionalFieldsCriteriaMap(ArrayList udfTables) throws Exception {
        Map<Long, FieldDetail> additionalFieldsCriteriaMap = new LinkedHashMap();

        // An IN criterion over all the table names fetches the fields of every table with one
        // query.
        final Criteria cr = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), udfTables.toArray(), QueryConstants.IN);
        final DataObject udfDO = ResourcesUtil.getInstance().get("ColumnAliases", cr);

        // When none of the tables has fields, the returned map is empty and no map entries are
        // added.
        if (udfDO.containsTable("ColumnAliases")) {
            final Iterator<Row> udfRows = udfDO.getRows("ColumnAliases");
            while (udfRows.hasNext()) {

                final Row udfRow = udfRows.next();
                String udfColumnName = (String) udfRow.get("COLUMNNAME");
                String udfFieldType = (String) udfRow.get("FIELD_TYPE");
                if(isRequestAndWLUdfTypeSupportedInBillRule(udfFieldType)){
                    long udfColumnCriteriaIdx = REQ_AND_WL_UDF_CRITERIA_IDX_BASE;
                    // For example, COLUMNALIASESID 42 becomes criterion index 100042.
                    udfColumnCriteriaIdx += udfRow.getLong("COLUMNALIASESID");
                    String udfTableName = (String) udfRow.get("TABLENAME");                    

                    additionalFieldsCriteriaMap.put(udfColumnCriteriaIdx, new FieldDetail(udfRow.getString("API_NAME"), (String) udfRow.get("ALIASNAME"), udfFieldType));
                    brCriteriaIdxVsColumnMap.put(udfColumnCriteriaIdx, Column.getColumn(udfTableName, udfColumnName));

                    // The key must be the table name followed by the column name, the same form
                    // getBRCriteriaIdxForColumn builds from the Column stored in a saved query.
                    columnNameVsBrCriteriaIdxNumber.put(udfTableName + udfColumnName, udfColumnCriteriaIdx);
                }
            }
        }

        return additionalFieldsCriteriaMap;
    }

    /**
     * Condition dropdown. Key 0 is the choose prompt; the other keys are the enum intValues,
     * inserted in the order IS, IS NOT, CONTAINS, DOES NOT CONTAIN, STARTS WITH, ENDS WITH, which
     * a LinkedHashMap keeps.
     */
    private Map<Integer, String> initAndGetConditionMap(SDResourceBundle bnd) {

        Map<Integer, String> conditionMap = new LinkedHashMap();

        conditionMap.put(0, bnd.getString("sdp.admin.group.user.addgroup.condition.choose"));
        conditionMap.put(BRCRITERIACONDITION.IS.intValue, bnd.getString("sdp.admin.group.user.addgroup.condition.is"));
        conditionMap.put(BRCRITERIACONDITION.IS_NOT.intValue, bnd.getString("sdp.admin.group.user.addgroup.condition.isnot"));
        conditionMap.put(BRCRITERIACONDITION.CONTAINS.intValue, bnd.getString("sdp.admin.group.user.addgroup.condition.contains"));
        conditionMap.put(BRCRITERIACONDITION.DOES_NOT_CONTAIN.intValue, bnd.getString("sdp.admin.group.user.addgroup.condition.doesnotcontain"));
        conditionMap.put(BRCRITERIACONDITION.STARTS_WITH.intValue, bnd.getString("sdp.admin.group.user.addgroup.condition.startswith"));
        conditionMap.put(BRCRITERIACONDITION.ENDS_WITH.intValue, bnd.getString("sdp.admin.group.user.addgroup.condition.endswith"));

        return conditionMap;
    }

    /**
     * Copies a rule inside a user transaction: clone, add, write the system log with operation
     * code 1, then commit. The copy gets new BILLRULEID and RULESQID values, but its
     * BillRule_SelectQuery row keeps the original QUERYID, so both rules point at the same stored
     * select query.
     */
    public void copyBillRule(Long brIdToCopy, String copyToBillRuleName) throws javax.transaction.NotSupportedException, javax.transaction.SystemException, Exception {

        ResourcesUtil.getInstance().getUserTransaction().begin();
        DataObject newBillRuleDO = getClonedBillRuleDO(brIdToCopy, copyToBillRuleName);
        ResourcesUtil.getInstance().add(newBillRuleDO);
        populateBillRuleSystemLog("Copy Bill Rule:\nbrIdToCopy: " + brIdToCopy + "; copyToBillRuleName: " + copyToBillRuleName, 1);
        ResourcesUtil.getInstance().getUserTransaction().commit();
    }

    /**
     * Loads the rule with its link rows through a left join and clones each row into a fresh
     * DataObject. The one BILLRULEID holder is set on the new BillRule row and as RULEID on every
     * cloned link row, so the link rows refer to the new rule through that same holder.
     */
    private DataObject getClonedBillRuleDO(Long billRuleId, String copyToBillRuleName) throws java.rmi.RemoteException, DataAccessException, Exception {

        DataObject billRuleDOFromDB = getBillRuleDOFromDB(billRuleId);
        DataObject newBillRuleDO = ResourcesUtil.getInstance().constructDataObject();
        UniqueValueHolder billRuleIdUvh = MSPDeskUtil.getUVHForColumn("BillRule", "BILLRULEID");
        Iterator itr = billRuleDOFromDB.getRows("BillRule");
        while (itr.hasNext()) {

            Row billRuleRowInDB = (Row) itr.next();
            billRuleIdUvh.setGenerated(false);
            Row billRuleRowClone = (Row) billRuleRowInDB.clone();
            // An empty target name becomes the source name, an underscore and the current
            // millisecond clock value. For example, a rule named Gold is copied as Gold_ followed
            // by that number.
            if (copyToBillRuleName.equals("")) {
                copyToBillRuleName = (String) billRuleRowInDB.get("NAME") + "_" + System.currentTimeMillis();
            }
            billRuleRowClone.set("NAME", copyToBillRuleName);
            billRuleRowClone.set("BILLRULEID", billRuleIdUvh);
            // The copy is always active, even when the source rule was marked deleted.
            billRuleRowClone.set("ISDELETED", false);
            newBillRuleDO.addRow(billRuleRowClone);

            // Link rows are read inside the BillRule loop. Because the query filters on one
            // BILLRULEID, the outer loop runs once and the links are not cloned twice.
            Iterator itrSQ = billRuleDOFromDB.getRows("BillRule_SelectQuery");
            while (itrSQ.hasNext()) {

                Row billRuleSQRowInDB = (Row) itrSQ.next();
                // A fresh key holder for each link row keeps the cloned RULESQID values distinct
                // from each other.
                UniqueValueHolder billRuleSQIdUvh = MSPDeskUtil.getUVHForColumn("BillRule_SelectQuery", "RULESQID");
                Row billRuleSQRowClone = (Row) billRuleSQRowInDB.clone();
                billRuleSQRowClone.set("RULEID", billRuleIdUvh);
                billRuleSQRowClone.set("RULESQID", billRuleSQIdUvh);
                newBillRuleDO.addRow(billRuleSQRowClone);

            }
        }

        logger.log(Level.FINE, "updatedClonedBillRuleDO::: {0} \n\n billRuleDOFromDB::: {1}", new Object[]{newBillRuleDO, billRuleDOFromDB});

        return newBillRuleDO;
    }

    /**
     * Copies the stored rule's name, description, deleted flag and six cost fields into the form,
     * then its criteria rows. When no rule has that id, the form is left as it was.
     */
    public void setBillRuleDetailsInForm(BillRuleForm brForm, Long billRuleId) throws java.rmi.RemoteException, DataAccessException, Exception {
        DataObject billRuleBasicDetailsDO = getBillRuleBasicDetailsDO(billRuleId);
        logger.log(Level.FINE, "getBillRuleDetailsFromDB - billRuleBasicDetailsDO::: {0}", billRuleBasicDetailsDO);
        if (!billRuleBasicDetailsDO.isEmpty()) {
            Row billRuleRow = billRuleBasicDetailsDO.getRow("BillRule");
            brForm.setBillRuleId((Long) billRuleRow.get("BILLRULEID"));
            brForm.setBillRuleName((String) billRuleRow.get("NAME"));
            brForm.setDescription((String) billRuleRow.get("DESCRIPTION"));
            brForm.setIsDeleted((Boolean) billRuleRow.get("ISDELETED"));
            brForm.setFixedCostPerRequest((Double) billRuleRow.get("FIXEDCOSTPERREQ"));
            brForm.setFixedCostPerHour((Double) billRuleRow.get("FIXEDCOSTPERHOUR"));
            brForm.setOperationalHourCost((Double) billRuleRow.get("OPHOURCOST"));
            brForm.setNonOperationalHourCost((Double) billRuleRow.get("NONOPHOURCOST"));
            brForm.setWeekendHourCost((Double) billRuleRow.get("WEEKENDHOURCOST"));
            brForm.setHolidayHourCost((Double) billRuleRow.get("HOLIDAYHOURCOST"));

            // Runs after setBillRuleId, because the select query is looked up from the id now on
            // the form.
            fillBillRuleSelectQueryDetails(brForm);
        }
    }

    /**
     * Decodes the stored Criteria into rows of five values: criterion index, condition intValue,
     * raw value text, display text and relation ordinal. The form's single relation is taken from
     * the first row. getCriteriaValueInList sets that row's relation to the operator joining it to
     * the next row, and to AND when there is only one criterion.
     */
    private void fillBillRuleSelectQueryDetails(BillRuleForm brForm) throws Exception {
        SelectQuery billRuleSelectQuery = getBillRuleSelectQuery(brForm.getBillRuleId());
        Criteria criteria = billRuleSelectQuery.getCriteria();
        logger.log(Level.FINE, "Main::criteria: " + criteria);

        List<List> ccvrList = getCriteriaValueInList(criteria);
        logger.log(Level.FINE, "ccvrList: " + ccvrList);

        brForm.setRelation((Integer) ccvrList.get(0).get(4));
        brForm.setBrRowList(ccvrList);
    }

    /**
     * Walks the left spine of the tree that constructCBBCriteria builds. For ((A or B) or C), the
     * root gives C with no operator yet, so AND. Its left side gives B tagged with the root's OR,
     * then leaf A tagged with OR. Inserting each at index 0 gives [A, B, C] in entry order, each
     * row carrying the operator to the following row.
     */
    private List<List> getCriteriaValueInList(Criteria criteria) throws Exception {
        List<List> ccvrList = new ArrayList();

        String operator = null;
        do {
            List innerList;
            Criteria rc = criteria.getRightCriteria();
            if (rc != null) {
                innerList = getListFromCriteria(rc, operator);
                operator = criteria.getOperator();
            } else {
                innerList = getListFromCriteria(criteria, operator);
            }
            ccvrList.add(0, innerList);

            criteria = criteria.getLeftCriteria();
        } while (criteria != null);

        return ccvrList;
    }

    /**
     * Builds one form row from a leaf Criteria. The criterion index comes from the reverse lookup,
     * so the column must already be registered there. The comparator and value give back the
     * condition, and the value is rendered according to the column's type.
     */
    private List getListFromCriteria(Criteria criteria, String operator) throws Exception {
        List innerList = new ArrayList();

        Column column = criteria.getColumn();
        long brCriteriaIdx = getBRCriteriaIdxForColumn(column);
        innerList.add(getBRCriteriaIdxForColumn(column)); // BillRule Criteria column
        int comparator = criteria.getComparator();
        Object value = criteria.getValue();
        // For id criteria the comparator alone decides IS or IS NOT. The value text is only
        // inspected for the wildcard comparators 2 and 3, which only string criteria use.
        BRCRITERIACONDITION comparatorIdx = getBRConditionIdxFromComparator(comparator, value.toString());
        innerList.add(comparatorIdx.intValue);   // Criteria comparison

        BRCRITERIACOLUMNDATATYPE brCriteriaColumnType = getColumnTypeForBRCriteria(brCriteriaIdx, column);
        switch (brCriteriaColumnType) {
            // getCriteria stores ids as a Long array. For example, {3, 7} gives raw text 3,7 and a
            // display such as "High" or "Low".
            case NUMBER:
                Object[] valueObjectArray = (Object[]) value;
                innerList.add(getValueStringFromCriteriaValueObjectArray(valueObjectArray)); // Criteria value separated by ","
                innerList.add(getDisplayValuesForIds(brCriteriaIdx, valueObjectArray));
                break;

            // A single Boolean; the display is the localized yes or no label in quotes.
            case BOOLEAN:
                innerList.add(value);
                innerList.add(getDisplayValuesForBoolean(brCriteriaIdx, value.toString()));
                break;

            // String criteria leave the raw-value slot empty and put the user's text, with
            // wildcards removed, in the display slot. For example, *net* under CONTAINS becomes
            // net.
            case STRING:
                innerList.add("");
                innerList.add(trimAndGetActualValueForComparator(value.toString(), comparatorIdx));
                break;
            default :
                logger.log(Level.INFO, "BRCRITERIACOLUMNDATATYPE not matched: comparatorIdx: {0}; value: {1}", new Object[]{comparatorIdx, value});
                break;
        }

        // Added last, so the relation is always at index 4, where fillBillRuleSelectQueryDetails
        // reads it.
        innerList.add(getRelationIdxFromOperator(operator).ordinal());  // Criteria relation with next criteria. (AND/OR)

        return innerList;
    }

    /**
     * Looks the value up in the yes/no options, keyed by the strings true and false, and wraps the
     * label in double quotes.
     */
    private String getDisplayValuesForBoolean(long brCriteriaIdx, String valueString) throws Exception {
        String displayValue;

        Map hash = getBRCriteriaHashForField(brCriteriaIdx);
        displayValue = "\"" + (String) hash.get(valueString) + "\"";

        return displayValue;
    }

    /**
     * Undoes getModifiedStringValue. CONTAINS and DOES NOT CONTAIN drop the first and last
     * characters, STARTS WITH drops the last and ENDS WITH drops the first. IS and IS NOT keep the
     * text as it is. For example, abc* under STARTS WITH gives abc.
     */
    private String trimAndGetActualValueForComparator(String value, BRCRITERIACONDITION comparatorIdx) {

        logger.log(Level.FINE, "trimAndGetActualValueForComparator: value: {0}; comparatorIdx: {1}", new Object[]{value, comparatorIdx});
        switch (comparatorIdx) {
            case CONTAINS:
                value = value.substring(1, value.length() - 1);
                break;
            case DOES_NOT_CONTAIN:
                value = value.substring(1, value.length() - 1);
                break;
            case STARTS_WITH:
                value = value.substring(0, value.length() - 1);
                break;
            case ENDS_WITH:
                value = value.substring(1);
                break;
            default:
                logger.log(Level.INFO, "No comparatorIdx matched");
                break;
        }
        logger.log(Level.FINE, "return trimAndGetActualValueForComparator: value: {0}", value);
        return value;
    }

    /**
     * Uses no spaces after the commas, the same format getAsLongValueArray splits. An empty array
     * gives an empty string.
     */
    private String getValueStringFromCriteriaValueObjectArray(Object[] valueObjectArray) {
        // comma-separated string of the criteria values
        StringBuffer valSB = new StringBuffer();
        if (valueObjectArray.length > 0) {
            valSB.append(valueObjectArray[0].toString());
            for (int i = 1; i < valueObjectArray.length; i++) {
                valSB.append(',').append(valueObjectArray[i].toString());
            }
        }

        return valSB.toString();
    }

    /**
     * Fetches the id-to-label options for the criterion and renders the given ids through them.
     */
    private String getDisplayValuesForIds(long brCriteriaIdx, Object[] objArray) throws Exception {

        String displayValues = null;

        Map hash = getBRCriteriaHashForField(brCriteriaIdx);

        displayValues = getCriteriaValueAsORSeperatedString(objArray, hash);

        return displayValues;
    }

    /**
     * Each label is wrapped in double quotes and the labels are joined by " or ". Each id is
     * looked up as a Long built from its string form. An id with no label renders as "".
     */
    private String getCriteriaValueAsORSeperatedString(Object[] idObjArray, Map hash) {

        StringBuilder displayValue;

        displayValue = new StringBuilder("");
        logger.log(Level.FINE, "getCriteriaValueAsORSeperatedString: idObjArray: {0}", idObjArray);

        for (int i = 0; i < idObjArray.length; i++) {
            if (displayValue.length() != 0) {
                displayValue.append(" or ");
            }
            if (idObjArray[i] != null) {
                Object objV = hash.get(new Long(idObjArray[i].toString()));
                if (objV == null) {
                    objV = "";
                }
                displayValue.append('"').append(objV).append('"');
            }
        }
        return displayValue.toString();
    }

    /**
     * Splits on commas without trimming the pieces; for example, 3,7 gives {"3", "7"}. Null or
     * blank input returns null, not an empty array, so callers must check for null.
     */
    public String[] getCommaSepeatedCriteriaValueIdsAsArray(String criteriaValIdsStr) {

        String[] criteriaValIdsArray = null;

        if (criteriaValIdsStr != null && !"".equals(criteriaValIdsStr.trim())) {
            criteriaValIdsArray = criteriaValIdsStr.split(",");
        }

        return criteriaValIdsArray;
    }

    /**
     * Resolves the rule's stored query id through BillRule_SelectQuery, then loads the full
     * SelectQuery with QueryUtil. Returns null when the rule has no link row.
     */
    private static SelectQuery getBillRuleSelectQuery(Long billRuleId) throws java.rmi.RemoteException, DataAccessException, Exception {

        SelectQuery sql = null;
        Long billRuleSelectQueryId = getBillRuleSelectQueryId(billRuleId);
        if (billRuleSelectQueryId != null) {
            sql = QueryUtil.getSelectQuery(billRuleSelectQueryId);
        }

        return sql;
    }

    /**
     * Returns the link row's QUERYID, or null when the rule has no link row.
     */
    private static Long getBillRuleSelectQueryId(Long billRuleId) throws java.rmi.RemoteException, DataAccessException, Exception {

        Long sqlId = null;
        DataObject dataObject = getBillRuleSelectQueryTableDO(billRuleId);
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getRow("BillRule_SelectQuery");
            sqlId = (Long) row.get("QUERYID");
        }

        return sqlId;
    }

    private static DataObject getBillRuleSelectQueryTableDO(Long billRuleId) throws java.rmi.RemoteException, DataAccessException, Exception {

        SelectQuery billRuleSelectQueryTblSQL = getBillRuleSelectQueryTableSQL(billRuleId);
        return DataAccessUtil.getInstance().get(billRuleSelectQueryTblSQL);
    }

    /**
     * Looks a rule up by its NAME; used by the name-availability check.
     */
    private static DataObject getBillRuleBasicDetailsDO(String billRuleName) throws java.rmi.RemoteException, DataAccessException, Exception {

        return DataAccessUtil.getInstance().get(getBillRuleBasicDetailsSelectQuery(billRuleName));
    }

    private static DataObject getBillRuleBasicDetailsDO(Long billRuleId) throws java.rmi.RemoteException, DataAccessException, Exception {

        return DataAccessUtil.getInstance().get(getBillRuleBasicDetailsSelectQuery(billRuleId));
    }

    /**
     * Builds the map of every rule, including deleted ones, and looks the id up. Each call
     * therefore queries BillRule, and an unknown id gives null.
     */
    public static String getBillRuleName(Long billRuleId) throws java.rmi.RemoteException, DataAccessException, Exception {

        return getBillRuleMap().get(billRuleId);
    }

    /**
     * Active means ISDELETED is false; the inactive variant below selects rows where it is true.
     */
    private static Map<Long, String> getActiveBillRuleMap() throws java.rmi.RemoteException, DataAccessException, Exception {
        return getBillRuleMap(getActiveBillRuleDO());
    }

    private static Map<Long, String> getBillRuleMap() throws java.rmi.RemoteException, DataAccessException, Exception {
        return getBillRuleMap(getBillRuleDO());
    }

    private static Map<Long, String> getInActiveBillRuleMap() throws java.rmi.RemoteException, DataAccessException, Exception {
        return getBillRuleMap(getInActiveBillRuleDO());
    }

    /**
     * The map's Long keys become string keys in the JSON object.
     */
    public static JSONObject getInActiveBillRuleJSONObject() throws java.rmi.RemoteException, DataAccessException, Exception {
        JSONObject inActiveJSONObject = new JSONObject(getInActiveBillRuleMap());
        return inActiveJSONObject;
    }

    /**
     * Null or empty input gives an empty map. Entry order follows the DataObject's row order.
     */
    private static Map<Long, String> getBillRuleMap(DataObject billRuleDO) throws java.rmi.RemoteException, DataAccessException, Exception {
        Map<Long, String> billRuleMap = new LinkedHashMap();
        if (billRuleDO != null && !billRuleDO.isEmpty()) {
            Iterator rows = billRuleDO.getRows("BillRule");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Long billRuleId = (Long) row.get("BILLRULEID");
                String billRuleName = (String) row.get("NAME");
                billRuleMap.put(billRuleId, billRuleName);
            }
        }
        return billRuleMap;
    }
    
    /**
     * Keyed by rule id as text. Each value holds the id and the six cost fields of an active rule.
     * A null cost leaves that key out, because org.json's put removes a key given null.
     */
    public static JSONObject getBillRuleAndCostJSONObject() throws java.rmi.RemoteException, DataAccessException , Exception {
        JSONObject brCostDetailsjsonObject = new JSONObject();
        DataObject billRuleDO = getActiveBillRuleDO();
        if(!billRuleDO.isEmpty()){
            Iterator rows = billRuleDO.getRows("BillRule");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Long billRuleId = (Long) row.get("BILLRULEID");
                Double fixedCostPerHour = (Double) row.get("FIXEDCOSTPERHOUR");
                Double fixedCostPerRequest = (Double) row.get("FIXEDCOSTPERREQ");
                Double opHourCost = (Double) row.get("OPHOURCOST");
                Double nonOpHourCost = (Double) row.get("NONOPHOURCOST");
                Double weekendHourCost = (Double) row.get("WEEKENDHOURCOST");
                Double holidayHourCost = (Double) row.get("HOLIDAYHOURCOST");
                JSONObject costDetailsjsonObject = new JSONObject();
                costDetailsjsonObject.put("BILLRULEID", billRuleId);
                costDetailsjsonObject.put("FIXEDCOSTPERHOUR", fixedCostPerHour);
                costDetailsjsonObject.put("FIXEDCOSTPERREQ", fixedCostPerRequest);
                costDetailsjsonObject.put("OPHOURCOST", opHourCost);
                costDetailsjsonObject.put("NONOPHOURCOST", nonOpHourCost);
                costDetailsjsonObject.put("WEEKENDHOURCOST", weekendHourCost);
                costDetailsjsonObject.put("HOLIDAYHOURCOST", holidayHourCost);                
                brCostDetailsjsonObject.put(billRuleId.toString(), costDetailsjsonObject);
            }
        }
        logger.log(Level.FINE, "getBillRuleAndCostJSONObject - brCostDetailsjsonObject:::{0}",brCostDetailsjsonObject);
       return brCostDetailsjsonObject; 
    }
    
    
    /**
     * Lists active plan-to-rule mappings for a service plan or, for any other module value, a
     * contract, sorted by ascending ORDERID. The kept rows are keyed "0", "1", "2" and so on in
     * that order, so the keys stay consecutive even when rows are skipped.
     */
    public static JSONObject getSPBillRuleAndCostJSONObject(String module, Long moduleId) throws java.rmi.RemoteException, DataAccessException , Exception {
        JSONObject spbrCostDetailsjsonObject = new JSONObject();
        DataObject billRuleDO = getServicePlanToBillRuleDO(module, moduleId);
        if(!billRuleDO.isEmpty()){
            Iterator rows = billRuleDO.getRows("ServicePlanToBillRule");
            int i = 0;
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Long billRuleId = (Long) row.get("BILLRULEID");
                if(billRuleId != null){ // Hiding plan with no associated billrule.
                    Long orderId = (Long) row.get("ORDERID");  
                    Double fixedCostPerHour = (Double) row.get("FIXEDCOSTPERHOUR");
                    Double fixedCostPerRequest = (Double) row.get("FIXEDCOSTPERREQ");
                    Double opHourCost = (Double) row.get("OPHOURCOST");
                    Double nonOpHourCost = (Double) row.get("NONOPHOURCOST");
                    Double weekendHourCost = (Double) row.get("WEEKENDHOURCOST");
                    Double holidayHourCost = (Double) row.get("HOLIDAYHOURCOST");
                    JSONObject costDetailsjsonObject = new JSONObject();
                    costDetailsjsonObject.put("BILLRULEID", billRuleId);
                    costDetailsjsonObject.put("ORDERID", orderId);  
                    costDetailsjsonObject.put("FIXEDCOSTPERHOUR", fixedCostPerHour);
                    costDetailsjsonObject.put("FIXEDCOSTPERREQ", fixedCostPerRequest);
                    costDetailsjsonObject.put("OPHOURCOST", opHourCost);
                    costDetailsjsonObject.put("NONOPHOURCOST", nonOpHourCost);
                    costDetailsjsonObject.put("WEEKENDHOURCOST", weekendHourCost);
                    costDetailsjsonObject.put("HOLIDAYHOURCOST", holidayHourCost);                
                    spbrCostDetailsjsonObject.put(""+i, costDetailsjsonObject);
                    i++;
                }                
            }
        }
        logger.log(Level.FINE, "getSPBillRuleAndCostJSONObject - spbrCostDetailsjsonObject::: {0}",spbrCostDetailsjsonObject);
       return spbrCostDetailsjsonObject; 
    }

    private static DataObject getBillRuleDO() throws java.rmi.RemoteException, DataAccessException, Exception {
        SelectQueryImpl billRuleDetailsSelectQuery = getBillRuleBasicDetailsSelectQuery();
        DataObject billRuleDO = DataAccessUtil.getInstance().get(billRuleDetailsSelectQuery);
        return billRuleDO;
    }

    private static DataObject getActiveBillRuleDO() throws java.rmi.RemoteException, DataAccessException, Exception {
        SelectQueryImpl billRuleDetailsSelectQuery = getActiveBillRuleBasicDetailsSelectQuery();
        DataObject billRuleDO = DataAccessUtil.getInstance().get(billRuleDetailsSelectQuery);
        return billRuleDO;
    }

    private static DataObject getInActiveBillRuleDO() throws java.rmi.RemoteException, DataAccessException, Exception {
        SelectQueryImpl billRuleDetailsSelectQuery = getInActiveBillRuleBasicDetailsSelectQuery();
        DataObject billRuleDO = DataAccessUtil.getInstance().get(billRuleDetailsSelectQuery);
        return billRuleDO;
    }
    
    /**
     * Criteria and sort are set on a fresh query each call, so repeated calls do not stack
     * conditions.
     */
    private static DataObject getServicePlanToBillRuleDO(String module, Long moduleId) throws java.rmi.RemoteException, DataAccessException, Exception {
        SelectQueryImpl servicePlanToBillRuleSelectQuery = getServicePlanToBillRuleSelectQuery();
        servicePlanToBillRuleSelectQuery.setCriteria(getCriteriaForServicePlanToBillRule(module, moduleId));
        servicePlanToBillRuleSelectQuery.addSortColumn(getSortColumnForServicePlanToBillRule());
        DataObject servicePlanToBillRuleDO = DataAccessUtil.getInstance().get(servicePlanToBillRuleSelectQuery);
        return servicePlanToBillRuleDO;
    }
    
    private static SortColumn getSortColumnForServicePlanToBillRule() {
        return getSortColumnForServicePlanToBillRule(true);
    }

    private static SortColumn getSortColumnForServicePlanToBillRule(boolean isAscending) {
        Column col = Column.getColumn("ServicePlanToBillRule", "ORDERID");
        return new SortColumn(col, isAscending);
    }

    private static SelectQueryImpl getBillRuleBasicDetailsSelectQuery(Long billRuleId) {

        SelectQueryImpl billRuleDetailsSelectQuery = getBillRuleBasicDetailsSelectQuery();
        billRuleDetailsSelectQuery.setCriteria(getCriteriaForBillRule(billRuleId));
        return billRuleDetailsSelectQuery;
    }

    private static SelectQueryImpl getBillRuleBasicDetailsSelectQuery(String billRuleName) {

        SelectQueryImpl billRuleDetailsSelectQuery = getBillRuleBasicDetailsSelectQuery();
        billRuleDetailsSelectQuery.setCriteria(getCriteriaForBillRule(billRuleName));
        return billRuleDetailsSelectQuery;
    }

    private static Criteria getCriteriaForBillRule(Long billRuleId) {

        return new Criteria(Column.getColumn("BillRule", "BILLRULEID"), billRuleId, QueryConstants.EQUAL);
    }
    
    private static Criteria getCriteriaForBillRule(boolean isDeleted) {

        return new Criteria(Column.getColumn("BillRule", "ISDELETED"), isDeleted, QueryConstants.EQUAL);
    }
    
    /**
     * Only mappings with ISACTIVEMAPPING true are included. The module ServicePlan filters by
     * SERVICEPLANID; any other value, including null, filters by CONTRACTID.
     */
    private static Criteria getCriteriaForServicePlanToBillRule(String module, Long moduleId) {
        Criteria crit = new Criteria(Column.getColumn("ServicePlanToBillRule", "ISACTIVEMAPPING"), true, QueryConstants.EQUAL);
        if("ServicePlan".equals(module)){
            crit = crit.and(new Criteria(Column.getColumn("ServicePlanToBillRule", "SERVICEPLANID"), moduleId, QueryConstants.EQUAL));
        }else{
            crit = crit.and(new Criteria(Column.getColumn("ServicePlanToBillRule", "CONTRACTID"), moduleId, QueryConstants.EQUAL));
        }
        
        return crit;
    }

    private static Criteria getCriteriaForBillRule(String billRuleName) {

        return new Criteria(Column.getColumn("BillRule", "NAME"), billRuleName, QueryConstants.EQUAL, false);
    }

    private static Criteria getCriteriaForBillRuleSelectQuery(Long billRuleId) {

        return new Criteria(Column.getColumn("BillRule_SelectQuery", "RULEID"), billRuleId, QueryConstants.EQUAL);
    }

    private static SelectQuery getBillRuleSelectQueryTableSQL(Long billRuleId) {

        SelectQuery sql = getBillRuleSelectQueryTableSQL();
        Criteria criteria = getCriteriaForBillRuleSelectQuery(billRuleId);
        sql.setCriteria(criteria);

        return sql;
    }

    /**
     * Selects every column of BillRule_SelectQuery with no criteria; the overload above adds the
     * RULEID filter.
     */
    private static SelectQuery getBillRuleSelectQueryTableSQL() {

        SelectQueryImpl billRuleSelectQuery = new SelectQueryImpl(Table.getTable("BillRule_SelectQuery"));
        billRuleSelectQuery.addSelectColumn(Column.getColumn("BillRule_SelectQuery", "*"));
        return billRuleSelectQuery;

    }

    private static SelectQueryImpl getBillRuleBasicDetailsSelectQuery() {
        return getSelectSQLForTable("BillRule");
    }

    private static SelectQueryImpl getActiveBillRuleBasicDetailsSelectQuery() {
        return getBillRuleBasicDetailsSelectQuery(false);
    }

    private static SelectQueryImpl getInActiveBillRuleBasicDetailsSelectQuery() {
        return getBillRuleBasicDetailsSelectQuery(true);
    }

    private static SelectQueryImpl getBillRuleBasicDetailsSelectQuery(boolean isDeleted) {
        SelectQueryImpl brSQL = getSelectSQLForTable("BillRule");
        brSQL.setCriteria(getCriteriaForBillRule(isDeleted));
        return brSQL;
    }
    
    private static SelectQueryImpl getServicePlanToBillRuleSelectQuery() {
        return getSelectSQLForTable("ServicePlanToBillRule");
    }

    /**
     * Starting point for most lookups here: one table, all of its columns, and no criteria or
     * sort.
     */
    private static SelectQueryImpl getSelectSQLForTable(String tableName) {

        SelectQueryImpl selectQueryImpl = new SelectQueryImpl(Table.getTable(tableName));
        selectQueryImpl.addSelectColumn(Column.getColumn(tableName, "*"));
        return selectQueryImpl;
    }

    /**
     * Copies the array into a list and removes index 0; for example, {0, 5, 9} gives [5, 9]. Null
     * gives an empty list. An empty array makes ArrayList.remove(0) throw
     * IndexOutOfBoundsException.
     */
    public static List<Long> removeFirstElementAndGetAsList(Long[] lArray) {

        List<Long> alist = new ArrayList();

        if (lArray != null) {
            Collections.addAll(alist, lArray);
            alist.remove(0);
        }

        return alist;
    }

    /**
     * Same as the Long version, for Double arrays.
     */
    public static List<Double> removeFirstElementAndGetAsList(Double[] dArray) {
        List<Double> alist = new ArrayList();

        if (dArray != null) {
            Collections.addAll(alist, dArray);
            alist.remove(0);
        }

        return alist;
    }

    /**
     * Combines the full WorkOrder join query, worklog tables included, with the form's criteria.
     * The stored query keeps those joins, so columns such as ChargesTable or SDUser_TECH resolve
     * when the rule is evaluated.
     */
    private SelectQuery getCBBSelectQueryToAdd(BillRuleForm brForm) throws Exception {
        SelectQuery selectQuery = getSQLForWorkorderPersonalityDependents();

        Criteria criteria = constructCBBCriteria(brForm);

        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

    /**
     * Builds an unsaved BillRule row from the form; BILLRULEID is filled when the object is added.
     */
    private DataObject getBasicBillRuleDetailsDOToAdd(BillRuleForm brForm) throws java.rmi.RemoteException, DataAccessException, Exception {

        DataObject basicBillRuleDOToAdd = ResourcesUtil.getInstance().constructDataObject();

        Row row = fillBillRuleRow(new Row("BillRule"), brForm);
        basicBillRuleDOToAdd.addRow(row);

        return basicBillRuleDOToAdd;
    }
    
    /**
     * Copies the name, description, deleted flag and six costs from the form. The same method
     * serves new rows and loaded rows, so on update every one of these columns is overwritten,
     * null form values included.
     */
    private Row fillBillRuleRow(Row row, BillRuleForm brForm) {
        
        row.set("NAME", brForm.getBillRuleName());
        row.set("DESCRIPTION", brForm.getDescription());
        row.set("ISDELETED", brForm.getIsDeleted());
        row.set("FIXEDCOSTPERREQ", brForm.getFixedCostPerRequest());
        row.set("FIXEDCOSTPERHOUR", brForm.getFixedCostPerHour());
        row.set("OPHOURCOST", brForm.getOperationalHourCost());
        row.set("NONOPHOURCOST", brForm.getNonOperationalHourCost());
        row.set("WEEKENDHOURCOST", brForm.getWeekendHourCost());
        row.set("HOLIDAYHOURCOST", brForm.getHolidayHourCost());

        return row;
    }

    private DataObject getBillRuleSelectQueryDoToAdd(Long billRuleId, Long queryID) throws DataAccessException, java.rmi.RemoteException, Exception {
        DataObject billRule_SelectQueryDO = ResourcesUtil.getInstance().constructDataObject();
        Row billRule_SelectQueryRow = new Row("BillRule_SelectQuery");

        billRule_SelectQueryRow.set("RULEID", billRuleId);
        billRule_SelectQueryRow.set("QUERYID", queryID);
        billRule_SelectQueryDO.addRow(billRule_SelectQueryRow);
        return billRule_SelectQueryDO;
    }

    /**
     * Refreshes the loaded BillRule row from the form and marks the rule's link rows for deletion
     * in the same object. The update that follows removes the old link before
     * persistBillRuleSelectQuery adds a new one. The previously stored select query itself is not
     * touched here.
     */
    private DataObject getBillRulesDOToUpdateInDB(DataObject billRuleDOToUpdateWith, BillRuleForm brForm) throws DataAccessException {
        logger.log(Level.FINE, "getBillRulesDOToUpdateInDB - billRuleDOToUpdateWith :::" + billRuleDOToUpdateWith + "\n getBillRulesDOToUpdateInDB - brForm::" + brForm.toString());

        Row row = fillBillRuleRow(billRuleDOToUpdateWith.getRow("BillRule"), brForm);
        billRuleDOToUpdateWith.updateRow(row);

        deleteBillRuleSlectQueryInDO(brForm.getBillRuleId(), billRuleDOToUpdateWith);

        return billRuleDOToUpdateWith;
    }

    private void deleteBillRuleSlectQueryInDO(Long billRuleId, DataObject billRuleDOToUpdateWith) throws DataAccessException {
        Criteria crit1 = getCriteriaForBillRuleSelectQuery(billRuleId);
        billRuleDOToUpdateWith.deleteRows("BillRule_SelectQuery", crit1);
    }

    /**
     * Reads the current rows first, then applies the form's changes. The form must carry the
     * BILLRULEID being edited.
     */
    private DataObject getBillRuleDetailsDOToUpdate(BillRuleForm brForm) throws java.rmi.RemoteException, DataAccessException, Exception {

        DataObject billRuleDO = getBillRuleDOFromDB(brForm.getBillRuleId());
        billRuleDO = getBillRulesDOToUpdateInDB(billRuleDO, brForm);

        return billRuleDO;
    }

    /**
     * A left join, so a rule without a link row still comes back with its BillRule row.
     */
    private DataObject getBillRuleDOFromDB(Long billRuleId) throws java.rmi.RemoteException, DataAccessException, Exception {

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("BillRule"));
        sql.addJoin(new Join("BillRule", "BillRule_SelectQuery", new String[]{"BILLRULEID"}, new String[]{"RULEID"}, Join.LEFT_JOIN));

        sql.addSelectColumn(Column.getColumn("BillRule", "*"));
        sql.addSelectColumn(Column.getColumn("BillRule_SelectQuery", "*"));
        Criteria crit1 = new Criteria(Column.getColumn("BillRule", "BILLRULEID"), billRuleId, QueryConstants.EQUAL);
        sql.setCriteria(crit1);

        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * Adds * wildcards for the text conditions. CONTAINS and DOES NOT CONTAIN wrap both ends, so
     * net becomes *net*. STARTS WITH gives net* and ENDS WITH gives *net. IS and IS NOT return the
     * text unchanged.
     */
    private static String getModifiedStringValue(int condition, String valueString) {

        if (condition == BRCRITERIACONDITION.CONTAINS.intValue
                || condition == BRCRITERIACONDITION.DOES_NOT_CONTAIN.intValue) {
            valueString = "*" + valueString + "*";
        } else if (condition == BRCRITERIACONDITION.STARTS_WITH.intValue) {
            valueString = valueString + "*";
        } else if (condition == BRCRITERIACONDITION.ENDS_WITH.intValue) {
            valueString = "*" + valueString;
        }

        return valueString;

    }

    /**
     * Turns a stored comparator and value back into a condition. Comparator 2 is shared by three
     * conditions, so the position of the * decides: at both ends means CONTAINS, at the end only
     * means STARTS WITH, at the start only means ENDS WITH. Comparator 3 with * at both ends is
     * DOES NOT CONTAIN. Every other comparator goes to the one-argument overload.
     */
    private BRCRITERIACONDITION getBRConditionIdxFromComparator(int comparator, String value) throws Exception {

        BRCRITERIACONDITION comparatorIdx = null;

        if (comparator == 2) {
            if (value.startsWith("*") && value.endsWith("*")) {
                comparatorIdx = BRCRITERIACONDITION.CONTAINS;
            } else if (value.endsWith("*")) {
                comparatorIdx = BRCRITERIACONDITION.STARTS_WITH;
            } else if (value.startsWith("*")) {
                comparatorIdx = BRCRITERIACONDITION.ENDS_WITH;
            }
        } else if (comparator == 3) {
            if (value.startsWith("*") && value.endsWith("*")) {
                comparatorIdx = BRCRITERIACONDITION.DOES_NOT_CONTAIN;
            }
        } else {
            comparatorIdx = getBRConditionIdxFromComparator(comparator);
        }

        return comparatorIdx;
    }

    /**
     * Inverse of the comparators chosen below: 8 and 0 are both produced for IS (numbers, and
     * booleans or strings), 9 and 1 for IS NOT, and 3 for DOES NOT CONTAIN.
     */
    private BRCRITERIACONDITION getBRConditionIdxFromComparator(int comparator) {

        BRCRITERIACONDITION comparatorIdx = null;

        if (comparator == 8 || comparator == 0) {
            comparatorIdx = BRCRITERIACONDITION.IS;
        } else if (comparator == 9 || comparator == 1) {
            comparatorIdx = BRCRITERIACONDITION.IS_NOT;
        } else if (comparator == 3) {
            comparatorIdx = BRCRITERIACONDITION.DOES_NOT_CONTAIN;
        }

        return comparatorIdx;
    }

    /**
     * Id-list criteria support only IS (comparator 8) and IS NOT (9). Any other condition throws,
     * which aborts building the rule's criteria.
     */
    private static int getComparatorForNumber(int condition) throws Exception {

        int comparator;

        if (condition == BRCRITERIACONDITION.IS.intValue) {
            comparator = 8;
        } else if (condition == BRCRITERIACONDITION.IS_NOT.intValue) {
            comparator = 9;
        } else {
            throw new Exception("Comparator Type for Number not supported. condition value: " + condition);
        }

        return comparator;
    }

    /**
     * Boolean criteria use 0 for IS and 1 for IS NOT, the same codes as string equality. Other
     * conditions throw.
     */
    private static int getComparatorForBoolean(int condition) throws Exception {

        int comparator;

        if (condition == BRCRITERIACONDITION.IS.intValue) {
            comparator = 0;
        } else if (condition == BRCRITERIACONDITION.IS_NOT.intValue) {
            comparator = 1;
        } else {
            throw new Exception("Comparator Type for Boolean not supported. condition value: " + condition);
        }

        return comparator;
    }

    /**
     * CONTAINS, STARTS WITH and ENDS WITH all use comparator 2, because the wildcards added by
     * getModifiedStringValue tell them apart. DOES NOT CONTAIN uses 3, IS uses 0 and IS NOT uses
     * 1.
     */
    private static int getComparatorForString(int condition) throws Exception {

        int comparator;

        if (condition == BRCRITERIACONDITION.CONTAINS.intValue
                || condition == BRCRITERIACONDITION.STARTS_WITH.intValue
                || condition == BRCRITERIACONDITION.ENDS_WITH.intValue) {

            comparator = 2;
        } else if (condition == BRCRITERIACONDITION.DOES_NOT_CONTAIN.intValue) {
            comparator = 3;
        } else if (condition == BRCRITERIACONDITION.IS.intValue) {
            comparator = 0;
        } else if (condition == BRCRITERIACONDITION.IS_NOT.intValue) {
            comparator = 1;
        } else {
            throw new Exception("Comparator Type for String not supported. condition value: " + condition);
        }

        return comparator;
    }

    /**
     * A column on a UDF or custom field has an entry only after the method that registers it has
     * run in this JVM. Reading back rules on such fields therefore depends on initBillRuleForm or
     * the same init methods running first.
     */
    private static long getBRCriteriaIdxForColumn(Column column) {

        // lookup key is the table alias followed directly by the column name
        return columnNameVsBrCriteriaIdxNumber.get(column.getTableAlias() + column.getColumnName());
    }

    /**
     * Returns null for an index never registered.
     */
    public static Column getColumnForBRCriteria(long brCriteriaNum) {
        return brCriteriaIdxVsColumnMap.get(brCriteriaNum);
    }

    /**
     * Only BOOLEAN criteria are single-select; every other criterion, free-text ones included,
     * reports true.
     */
    public boolean isMultiSelectEnabledForBRCriteriaId(long brCriteriaNum) {
        boolean isMultiSelectEnabled;

        BRCRITERIACOLUMNDATATYPE brCriteriaColumnType = getColumnTypeForBRCriteria(brCriteriaNum);

        if (brCriteriaColumnType == BRCRITERIACOLUMNDATATYPE.BOOLEAN) {
            isMultiSelectEnabled = false;
        } else {
            isMultiSelectEnabled = true;
        }

        return isMultiSelectEnabled;
    }

    /**
     * Fetches the registered column itself, so the UDF checks in the overload see the right alias
     * and name.
     */
    private static BRCRITERIACOLUMNDATATYPE getColumnTypeForBRCriteria(long brCriteriaNum) {

        return getColumnTypeForBRCriteria(brCriteriaNum, brCriteriaIdxVsColumnMap.get(brCriteriaNum));
    }

    /**
     * NUMBER is checked before BOOLEAN. Fixed id criteria and pick-list UDF columns are NUMBER,
     * the three boolean indexes are BOOLEAN, and everything else is STRING, including text UDFs
     * and custom fields.
     */
    private static BRCRITERIACOLUMNDATATYPE getColumnTypeForBRCriteria(long brCriteriaNum, Column column) {

        BRCRITERIACOLUMNDATATYPE brCriteriaColumnType;

        if (numericColumnTypeForBRCriteriaList.contains(brCriteriaNum) || isSelectableRequestUdfColumn(column) || isSelectableWLUdfColumn(column)) {
            brCriteriaColumnType = BRCRITERIACOLUMNDATATYPE.NUMBER;
        } else if (booleanColumnTypeForBRCriteriaList.contains(brCriteriaNum)) {
            brCriteriaColumnType = BRCRITERIACOLUMNDATATYPE.BOOLEAN;
        } else {
            brCriteriaColumnType = BRCRITERIACOLUMNDATATYPE.STRING;
        }

        return brCriteriaColumnType;
    }

    /**
     * Request pick-list UDFs are recognised by name alone: a column starting UDF_PICK on an alias
     * starting Request_Additional_Fields_.
     */
    private static boolean isSelectableRequestUdfColumn(Column column) {
        return column != null && column.getColumnName().startsWith("UDF_PICK") && column.getTableAlias().startsWith("Request_Additional_Fields_");
    }

    /**
     * A null column, or any alias not starting with WorkLog_Fields, is never a worklog pick list.
     */
    private static boolean isSelectableWLUdfColumn(Column column) {
        // worklog columns not named UDF_PICK are checked for the pick list field type in ColumnAliases
        if(column != null   && column.getTableAlias().startsWith("WorkLog_Fields")){
        String columnName = column.getColumnName();
        if (columnName.startsWith("UDF_PICK")) {
            return true;
        }

        // This ColumnAliases query runs on every call that reaches it. Any exception is logged and
        // the column is treated as not selectable.
        try {
                   Criteria cr = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields"), QueryConstants.EQUAL);
                   cr = cr.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, QueryConstants.EQUAL));
                   DataObject udfDO = ResourcesUtil.getInstance().get("ColumnAliases", cr);
                    if(udfDO.isEmpty()){
                        return false;
                    }
                   Row columnDetails = udfDO.getRow("ColumnAliases");
                   String fieldType = columnDetails.getString("FIELD_TYPE");
                   // Only the exact type Pick List counts, so worklog Radio fields not named
                   // UDF_PICK classify as STRING.
                   if (!"Pick List" .equals(fieldType)) {
                       return false;
                   }
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting column details in bill rule criteria:", e);
            return false;
        }
        }else{
            return false; 
        }
    }

    // making criteria with correct condition and values
    private static Criteria getCriteria(Column column, BRCRITERIACOLUMNDATATYPE columnTypeEnum, int condition, String valueString) throws Exception {

        Criteria c1 = null;
        Long[] longValueArray;

        switch (columnTypeEnum) {
            // The value arrives comma-separated; for example, 3,7 becomes {3L, 7L}, and the
            // Criteria receives the whole array.
            case NUMBER:
                longValueArray = getAsLongValueArray(valueString);
                c1 = new Criteria(column, longValueArray, getComparatorForNumber(condition));
                break;

            // Only one boolean is used. Boolean.valueOf makes any text other than true, in any
            // case, mean false.
            case BOOLEAN:
                c1 = getBRCriteriaForBooleanColumnType(column, condition, valueString);
                break;

            // The text is wildcarded and the comparator chosen from the same condition, so the two
            // stay consistent for the read-back in getBRConditionIdxFromComparator.
            case STRING:
                c1 = new Criteria(column, getModifiedStringValue(condition, valueString), getComparatorForString(condition), false);
                break;

            case SELECT:
                c1 = new Criteria(column, getModifiedStringValue(condition, valueString), getComparatorForString(condition), false);
                break;

        }

        return c1;
    }

    private static Criteria getBRCriteriaForBooleanColumnType(Column column, int condition, String valueString) throws Exception {
        return new Criteria(column, Boolean.valueOf(valueString), getComparatorForBoolean(condition));
    }

    /**
     * Splits on commas and parses each piece as a Long without trimming. So 3, 7 (with a space)
     * throws NumberFormatException, and an empty string also throws, because split returns one
     * empty piece.
     */
    private static Long[] getAsLongValueArray(String valueString) throws NumberFormatException {

        Long[] longValueArray = null;

        String[] strArray = valueString.split(",");
        longValueArray = new Long[strArray.length];
        for (int i = 0; i < strArray.length; i++) {
            longValueArray[i] = new Long(strArray[i]);
        }

        return longValueArray;
    }

    /**
     * Builds one Criteria from the form's parallel arrays: entry i uses critList[i], condList[i]
     * and valueList[i], and every join uses the form's single relation. Entries A, B and C with OR
     * give ((A or B) or C), the left-deep tree that getCriteriaValueInList walks back. An empty
     * criterion array returns null.
     */
    private static Criteria constructCBBCriteria(BillRuleForm brForm) throws Exception {

        Criteria mainCriteria = null;

        Long critList[] = brForm.getCriteria();
        Integer condList[] = brForm.getCondition();
        String valueList[] = brForm.getValue();
        Integer relation = brForm.getRelation();

        int listSize = critList.length;

        for (int i = 0; i < listSize; i++) {
            // The criterion and condition arrays must not contain nulls, since each entry is
            // unboxed here.
            long brCriteriaItemId = critList[i].longValue();
            int condition = condList[i].intValue();
            String valueString = valueList[i];

            Column column = getColumnForBRCriteria(brCriteriaItemId);
            // The type is worked out from the registered column, so a pick-list UDF's value is
            // parsed as ids, not matched as text.
            BRCRITERIACOLUMNDATATYPE columnTypeEnum = getColumnTypeForBRCriteria(brCriteriaItemId, column);

            Criteria currentCriteria = getCriteria(column, columnTypeEnum, condition, valueString);

            if (mainCriteria == null) {
                mainCriteria = currentCriteria;
            } else {
                mainCriteria = addToExistingCriteria(mainCriteria, currentCriteria, relation);
            }
        }
        logger.log(Level.FINE, "constructCBBCriteria - mainCriteria {0}", mainCriteria);
        return mainCriteria;
    }

    /**
     * Null, or any text other than OR (ignoring case and surrounding spaces), counts as AND.
     */
    private BRCRITERIARELATION getRelationIdxFromOperator(String operator) {

        BRCRITERIARELATION relationIdx;

        if ((operator != null) && "OR".equalsIgnoreCase(operator.trim())) {
            relationIdx = BRCRITERIARELATION.OR;
        } else {
            relationIdx = BRCRITERIARELATION.AND;
        }

        return relationIdx;
    }

    /**
     * Compares the relation with the enum ordinals: 1 joins with or and 0 joins with and. Any
     * other number returns mainCriteria without the new criterion.
     */
    private static Criteria addToExistingCriteria(Criteria mainCriteria, Criteria currentCriteria, Integer relationCondition) {

        if (BRCRITERIARELATION.OR.ordinal() == relationCondition) { //it is an OR condition.  

            mainCriteria = mainCriteria.or(currentCriteria);
        } else if (BRCRITERIARELATION.AND.ordinal() == relationCondition) { //it is an AND condition.  

            mainCriteria = mainCriteria.and(currentCriteria);
        }

        return mainCriteria;
    }

    /**
     * The shape used for stored bill-rule queries, with the worklog tables included.
     */
    private SelectQuery getSQLForWorkorderPersonalityDependents() {
        return getSQLForWorkorderPersonalityDependents(true);
    }

    /**
     * Builds the SELECT whose joins define every table and alias a bill-rule criterion can name.
     * WorkOrderStates is the one inner join; the rest use LEFT_JOIN or the alias form. SDUser
     * appears under separate aliases for requester, owner and worklog technician.
     * UserAdditionalFields appears under aliases that
     * initAndGetTemplateAdditionalFieldsCriteriaMap rebuilds when it registers custom fields. With
     * the flag false, ChargesTable, WorkOrderToCharge, the worklog UDF table and the
     * worklog-technician aliases are left out.
     */
    private SelectQuery getSQLForWorkorderPersonalityDependents(boolean addWorklogRelatedTables) {

        SelectQuery sqi = new SelectQueryImpl(Table.getTable("WorkOrder"));

        Join join1 = new Join("WorkOrder", "WorkOrderStates", WORKORDER_WORKORDERID, WORKORDERSTATES_WORKORDERID, Join.INNER_JOIN);
        sqi.addJoin(join1);
        // Site, account, requester and the other lookup tables use LEFT_JOIN, so a request lacking
        // them still yields its WorkOrder row.
        Join join2 = new Join("WorkOrder", "SiteDefinition", WORKORDER_SITEID, SITEDEFINITION_SITEID, Join.LEFT_JOIN);
        sqi.addJoin(join2);
        Join join22 = new Join("SiteDefinition", "SDOrganization", SITEDEFINITION_SITEID, SDORGANIZATION_ORG_ID, Join.LEFT_JOIN);
        sqi.addJoin(join22);
        Join join3 = new Join("WorkOrder", "WorkOrderAccountMapping", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
        sqi.addJoin(join3);
        Join join4 = new Join("WorkOrderAccountMapping", "AccountDefinition", new String[]{"ACCOUNTID"}, ACCOUNTDEFINITION_ACCOUNTID, Join.LEFT_JOIN);
        sqi.addJoin(join4);
        Join join41 = new Join("AccountDefinition", "PortalAccounts", ACCOUNTDEFINITION_ACCOUNTID, new String[]{"ACCOUNTID"}, Join.LEFT_JOIN);
        sqi.addJoin(join41);
        Join join5 = new Join("WorkOrder", "SDUser", WORKORDER_REQUESTERID, SDUSER_USERID, Join.LEFT_JOIN);
        sqi.addJoin(join5);
        Join join6 = new Join("SDUser", "AaaUser", SDUSER_USERID, AAAUSER_USER_ID, Join.LEFT_JOIN);
        sqi.addJoin(join6);
        Join join61 = new Join("SDUser", "PortalUsers", SDUSER_USERID, new String[]{"USERID"}, Join.LEFT_JOIN);
        sqi.addJoin(join61);

        //Request Additional Joins
        Join join52 = new Join("WorkOrder", "SDUser", WORKORDER_REQUESTERID, SDUSER_USERID, "WorkOrder", "SDUser_REQ_ADNL", 1);
        sqi.addJoin(join52);
        Join join610 = new Join("SDUser", "PortalUsers", SDUSER_USERID, new String[]{"USERID"}, "SDUser_REQ_ADNL", "PortalUsers_REQ_ADNL", 1);
        sqi.addJoin(join610);
        sqi.addSelectColumn(new Column("SDUser_REQ_ADNL", "*"));
        sqi.addSelectColumn(new Column("PortalUsers_REQ_ADNL", "*"));

        // SDUser_TECH is the owner alias that BR_TECHNICIAN_JOB_TITLE and the
        // Tech_UserAdditionalFields join refer to.
        Join join51 = new Join("WorkOrderStates", "SDUser", WORKORDERSTATES_OWNERID, SDUSER_USERID, "WorkOrderStates", "SDUser_TECH", 1);
        sqi.addJoin(join51);
        // Technician Additional Joins
        Join join53 = new Join("WorkOrderStates", "SDUser", WORKORDERSTATES_OWNERID, SDUSER_USERID, "WorkOrderStates", "SDUser_TECH_ADNL", 1);
        sqi.addJoin(join53);
        Join join513 = new Join("SDUser", "PortalUsers", SDUSER_USERID, new String[]{"USERID"}, "SDUser_TECH_ADNL", "PortalUsers_TECH_ADNL", 1);
        sqi.addJoin(join513);
        sqi.addSelectColumn(new Column("SDUser_TECH_ADNL", "*"));
        sqi.addSelectColumn(new Column("PortalUsers_TECH_ADNL", "*"));

        Join join7 = new Join("WorkOrder", "DepartmentDefinition", WORKORDER_DEPTID, DEPARTMENTDEFINITION_DEPTID, Join.LEFT_JOIN);
        sqi.addJoin(join7);
        Join join8 = new Join("WorkOrder", "SLADefinition", WORKORDER_SLAID, SLADEFINITION_SLAID, Join.LEFT_JOIN);
        sqi.addJoin(join8);
        Join join9 = new Join("WorkOrderStates", "SubCategoryDefinition", WORKORDERSTATES_SUBCATEGORYID, SUBCATEGORYDEFINITION_SUBCATEGORYID, Join.LEFT_JOIN);
        sqi.addJoin(join9);
        Join join10 = new Join("WorkOrderStates", "ItemDefinition", WORKORDERSTATES_ITEMID, ITEMDEFINITION_ITEMID, Join.LEFT_JOIN);
        sqi.addJoin(join10);
        // Asset-type criteria reach ComponentType through Resources and ComponentDefinition, all
        // left joined.
        Join join11 = new Join("WorkOrder", "Resources", new String[]{"ASSETID"}, RESOURCES_RESOURCEID, Join.LEFT_JOIN);
        sqi.addJoin(join11);
        Join join12 = new Join("Resources", "ComponentDefinition", RESOURCES_COMPONENTID, COMPONENTDEFINITION_COMPONENTID, Join.LEFT_JOIN);
        sqi.addJoin(join12);
        Join join13 = new Join("ComponentDefinition", "ComponentType", COMPONENTDEFINITION_COMPONENTTYPEID, COMPONENTTYPE_COMPONENTTYPEID, Join.LEFT_JOIN);
        sqi.addJoin(join13);
        Join join14 = new Join("ComponentType", "ResourceType", COMPONENTTYPE_RESOURCETYPEID, RESOURCETYPE_RESOURCETYPEID, Join.LEFT_JOIN);
        sqi.addJoin(join14);

        // Worklog criteria, namely worklog type, worklog technician, its job title and worklog
        // UDFs, name these tables.
        if (addWorklogRelatedTables) {
            Join join15 = new Join("WorkOrder", "WorkOrderToCharge", WORKORDER_WORKORDERID, WORKORDERTOCHARGE_WORKORDERID, Join.LEFT_JOIN);
            sqi.addJoin(join15);
            Join join16 = new Join("WorkOrderToCharge", "ChargesTable", WORKORDERTOCHARGE_CHARGEID, CHARGESTABLE_CHARGEID, Join.LEFT_JOIN);
            sqi.addJoin(join16);

            Join join161 = new Join("ChargesTable", "SDUser", CHARGESTABLE_TECHNICIANID, SDUSER_USERID, "ChargesTable", "SDUser_WORKLOG_TECH", 1);
            sqi.addJoin(join161);
            Join join71 = new Join("SDUser", "PortalUsers", SDUSER_USERID, new String[]{"USERID"}, "SDUser_WORKLOG_TECH", "PortalUsers_WORKLOG_TECH", 1);
            sqi.addJoin(join71);
            sqi.addSelectColumn(new Column("SDUser_WORKLOG_TECH", "*"));
            sqi.addSelectColumn(new Column("PortalUsers_WORKLOG_TECH", "*"));
            sqi.addSelectColumn(Column.getColumn("ChargesTable", "*"));
            // Worklog UDF Additional Joins
            final Join worklogfieldsJoin = new Join("WorkOrderToCharge", MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields"), WORKORDERTOCHARGE_CHARGEID, new String[] {"WORKLOGID"} , Join.LEFT_JOIN);
            sqi.addJoin(worklogfieldsJoin);
            sqi.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields"), "*"));
        }

        Join join17 = new Join("WorkOrder", "WorkOrder_Queue", WORKORDER_WORKORDERID, WORKORDER_QUEUE_WORKORDERID, Join.LEFT_JOIN);
        sqi.addJoin(join17);
        Join join18 = new Join("WorkOrder_Queue", "QueueDefinition", WORKORDER_QUEUE_QUEUEID, QUEUEDEFINITION_QUEUEID, Join.LEFT_JOIN);
        sqi.addJoin(join18);
        // If request UDF columns cannot be added, the failure is logged and the query is returned
        // without them.
        try {
            RequestUDFUtil.getInstance().appendUDFColumns(sqi, null);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception trying to append RequestUDF columns:", e);
        }
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderAccountMapping", "*"));
        sqi.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
        sqi.addSelectColumn(Column.getColumn("SDUser", "*"));
        sqi.addSelectColumn(Column.getColumn("PortalUsers", "*"));
        sqi.addSelectColumn(Column.getColumn("ComponentType", "*"));
        sqi.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
        sqi.addSelectColumn(Column.getColumn("AaaUser", "*"));
        sqi.addSelectColumn(new Column("SDUser_TECH", "*"));
        sqi.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
        sqi.addSelectColumn(Column.getColumn("SLADefinition", "*"));
        sqi.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
        sqi.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        sqi.addSelectColumn(Column.getColumn("SubCategoryDefinition", "*"));
        sqi.addSelectColumn(Column.getColumn("ItemDefinition", "*"));
        // Request Additional Joins
        final Join userJoin = new Join("SDUser", "UserAdditionalFields", new String[]{"USERID"}, new String[]{"INSTANCE_ID"}, "SDUser_REQ_ADNL", "UserAdditionalFields", 1);
        sqi.addJoin(userJoin);
        sqi.addSelectColumn(Column.getColumn("UserAdditionalFields", "*"));

        // Technician Additional Joins
        final Join techUserJoin = new Join("SDUser", "UserAdditionalFields", new String[]{"USERID"}, new String[]{"INSTANCE_ID"}, "SDUser_TECH", "Tech_UserAdditionalFields", 1);
        sqi.addJoin(techUserJoin);
        sqi.addSelectColumn(Column.getColumn("Tech_UserAdditionalFields", "*"));

        final Join userTechJoin = new Join("SDUser", "UserAdditionalFields", new String[]{"USERID"}, new String[]{"INSTANCE_ID"}, "SDUser_TECH_ADNL", "Tech_UserAdditionalFieldsTechnician", 1);
        sqi.addJoin(userTechJoin);
        sqi.addSelectColumn(new Column("SDUser_TECH_ADNL", "*"));
        sqi.addSelectColumn(new Column("Tech_UserAdditionalFieldsTechnician", "*"));

        // The worklog-technician aliases carry the _WORKLOG_TECH suffix that worklog custom-field
        // criteria are registered under.
        if (addWorklogRelatedTables) {
            final Join techWLJoin = new Join("SDUser", "UserAdditionalFields", new String[]{"USERID"}, new String[]{"INSTANCE_ID"}, "SDUser_WORKLOG_TECH", "Tech_UserAdditionalFields_WORKLOG_TECH", 1);
            sqi.addJoin(techWLJoin);
            sqi.addSelectColumn(new Column("SDUser_WORKLOG_TECH", "*"));
            sqi.addSelectColumn(Column.getColumn("ChargesTable", "*"));
            sqi.addSelectColumn(Column.getColumn("Tech_UserAdditionalFields_WORKLOG_TECH", "*"));

            final Join userTechWLJoin = new Join("SDUser", "UserAdditionalFields", new String[]{"USERID"}, new String[]{"INSTANCE_ID"}, "SDUser_WORKLOG_TECH", "Tech_UserAdditionalFieldsTechnician_WORKLOG_TECH", 1);
            sqi.addJoin(userTechWLJoin);
            sqi.addSelectColumn(Column.getColumn("Tech_UserAdditionalFieldsTechnician_WORKLOG_TECH", "*"));
        }

        // Account Additional fields 
        final Join accountJoin = new Join("PortalAccounts", "AccountAdditionalFields", new String[]{"ACCOUNTID"}, new String[]{"INSTANCE_ID"}, Join.LEFT_JOIN);
        sqi.addJoin(accountJoin);
        sqi.addSelectColumn(Column.getColumn("AccountAdditionalFields", "*"));

        logger.log(Level.FINE, "getSQLForWorkorderPersonalityDependents: SQL DO: {0}", sqi);

        return sqi;
    }

    /**
     * Picks the query shape for one request. A worklog id that is neither null nor -1 keeps the
     * worklog tables and filters ChargesTable to that charge; otherwise the worklog tables are
     * dropped. With no workorder id, the worklog-free shape is returned with no criteria at all.
     */
    private SelectQuery getSQLForWorkorderPersonalityDependents(Long workorderId, Long worklogId) {

        SelectQuery sqi = null;

        if (workorderId != null) {
            Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderId, QueryConstants.EQUAL);
            if (worklogId != null && worklogId != -1) {
                sqi = getSQLForWorkorderPersonalityDependents();
                criteria = criteria.and(new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), worklogId, QueryConstants.EQUAL));
            } else {
                sqi = getSQLForWorkorderPersonalityDependents(false);
            }
            sqi.setCriteria(criteria);
        } else {
            sqi = getSQLForWorkorderPersonalityDependents(false);
        }

        return sqi;
    }

    /**
     * Returns the id-to-label options for a criterion. The form's pick lists use it, and so does
     * the display text on read-back. Most maps are sorted by label without regard to case;
     * technician, account, site and category maps are used as their utilities return them. Indexes
     * not listed and not above the UDF base, such as custom fields, give null.
     */
    public Map getBRCriteriaHashForField(long selectedCriteriaId) throws Exception {

        Map hash = null;

        if (selectedCriteriaId == BR_LEVEL) {
            hash = SortUtil.caseInSensitiveAlphabaticSortByValue(WorkOrderUtil.getInstance().levelDefinition());
        } else if (selectedCriteriaId == BR_IMPACT) {
            hash = SortUtil.caseInSensitiveAlphabaticSortByValue(SDUtil.impactDefinition());
        } else if (selectedCriteriaId == BR_URGENCY) {
            hash = SortUtil.caseInSensitiveAlphabaticSortByValue(SDUtil.urgencyDefinition());
        } else if (selectedCriteriaId == BR_PRIORITY) {
            hash = SortUtil.caseInSensitiveAlphabaticSortByValue(WorkOrderUtil.getInstance().priorityDefinition());
        } else if (selectedCriteriaId == BR_MODE) {
            hash = SortUtil.caseInSensitiveAlphabaticSortByValue(WorkOrderUtil.getInstance().modeDefinition());
        } else if (selectedCriteriaId == BR_REQUEST_TYPE) {
            hash = SortUtil.caseInSensitiveAlphabaticSortByValue(SDUtil.requestTypeDefinition());
        } else if (selectedCriteriaId == BR_SERVICE_CATEGORY) {
            hash = SortUtil.caseInSensitiveAlphabaticSortByValue(SDUtil.serviceDefinition());
        } else if (selectedCriteriaId == BR_TECHNICIAN || selectedCriteriaId == BR_WORKLOG_TECHNICIAN) {
            hash = SDUtil.getTechMap();
        } else if (selectedCriteriaId == BR_WORKLOGTYPE) {
            hash = SortUtil.caseInSensitiveAlphabaticSortByValue(MSPWorklogUtil.getInstance().getAllWorkLogTypes());
        } else if (selectedCriteriaId == BR_ACCOUNT) {
            hash = AccountUtil.getInstance().getAllAccounts(true);
        } else if (selectedCriteriaId == BR_SITE) {
            hash = AccountUtil.getInstance().getSitesForAllAccounts(ServiceDeskUtil.getInstance().getUserId(), true);
        } else if (selectedCriteriaId == BR_CATEGORY) {
            hash = SDUtil.getCategoryMap();
        } else if (selectedCriteriaId == BR_SUBCATEGORY) {
            hash = SortUtil.caseInSensitiveAlphabaticSortByValue(MSPWorkOrderUtil.getInstance().popupSubCategoryDefinition());
            // Adds an extra option under key -3, labelled not assigned in the user's locale, after
            // the sort.
            hash.put(-3L, new SDResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).getString("sdp.common.notassigned"));
        } else if (selectedCriteriaId == BR_ITEM) {
            hash = SortUtil.caseInSensitiveAlphabaticSortByValue(MSPWorkOrderUtil.getInstance().popupItemDefinition());
        } else if (selectedCriteriaId == BR_ASSET_TYPE) {
            hash = SortUtil.caseInSensitiveAlphabaticSortByValue(getProductTypesForCMDB());
        } else if (selectedCriteriaId == BR_REQUEST_AND_SERVICE_TEMPLATE) {
            // Must agree with the label choice in initAndGetRequestFieldsCriteriaMap, which uses
            // the same module check.
            if (ServiceDeskUtil.getInstance()
                    .isModuleEnabled("ServiceCatalog")) {
                hash = getRequestAndServiceTemplateHash();
            } else {
                hash = getRequestTemplateHash();
            }
        } else if (selectedCriteriaId == BR_REQUEST_STATUS) {
            hash = SortUtil.caseInSensitiveAlphabaticSortByValue(WorkOrderUtil.getInstance().statusDefinition());
        } else if (selectedCriteriaId == BR_REQUEST_APPROVAL_STATUS) {
            hash = SortUtil.caseInSensitiveAlphabaticSortByValue(ApprovalUtil.getApprStatusMap());
        } else if (selectedCriteriaId == BR_REQUEST_CLOSURE_CODE) {
            hash = SortUtil.caseInSensitiveAlphabaticSortByValue(WorkOrderUtil.getInstance().requestClosureCodes());
        } else if (selectedCriteriaId == BR_VIP_USER || selectedCriteriaId == BR_IS_OVERDUE || selectedCriteriaId == BR_IS_FROVERDUE) {
            hash = getBooleanOptions();
        } else if (selectedCriteriaId > REQ_AND_WL_UDF_CRITERIA_IDX_BASE) {
            Column udfColumn = getColumnForBRCriteria(selectedCriteriaId);
            DataObject udfDO = null;
            Row udfRow = null;
            String pickListTable = null;
            
            Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), udfColumn.getTableAlias(), QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), udfColumn.getColumnName(), QueryConstants.EQUAL));
            
            // Worklog fields are read from the database; request fields come from the request
            // template cache, filtered with the same criteria.
            if(udfColumn.getTableAlias().startsWith("WorkLog_Fields")) {
                udfDO = DataAccessUtil.getInstance().get("ColumnAliases", crit);
                udfRow = udfDO.getRow("ColumnAliases");
                pickListTable = "UDF_PickListValues"; 
            }else{
                udfDO = RequestTemplateCacheUtil.getInstance().getAllRequestUDFDOFromCache();
                udfRow = udfDO.getRow("ColumnAliases", crit);
                pickListTable = "Request_UDF_PickListValues";
            }
                      
            Map<Long, String> optionsMap = new HashMap();
            
            // A field with no ColumnAliases row gives an empty option map.
            if(udfRow != null){
                final SelectQuery pickSQL = new SelectQueryImpl(Table.getTable(pickListTable));
                pickSQL.addSelectColumn(Column.getColumn(pickListTable, "PickListID"));
                pickSQL.addSelectColumn(Column.getColumn(pickListTable, "VALUE"));
                final Criteria columnIdCrit = new Criteria(Column.getColumn(pickListTable, "FIELD_ID"), udfRow.getLong("COLUMNALIASESID"), QueryConstants.EQUAL);
                pickSQL.setCriteria(columnIdCrit);
                DataObject pickValuesDO = DataAccessUtil.getInstance().get(pickSQL);
                Iterator pickValueRows = pickValuesDO.getRows(pickListTable);
                while(pickValueRows.hasNext()){
                    Row pickValueRow = (Row)pickValueRows.next();
                    optionsMap.put(pickValueRow.getLong("PickListID"), pickValueRow.getString("VALUE"));
                }
            }
            hash = SortUtil.caseInSensitiveAlphabaticSortByValue(optionsMap); 
        }

        return hash;
    }
    
    /**
     * Keys and labels come straight from the product type API's id and display_name values.
     */
    private Map getProductTypesForCMDB() throws Exception{
        Map returnMap = new HashMap();
        JSONObject prodTypeJson = ProductTypeApiUtil.getInstance().getAllProductTypes();
        JSONArray prodArray =prodTypeJson.getJSONArray("all_product_types");
        for(int i = 0; i < prodArray.length(); i++){
            JSONObject obj = prodArray.getJSONObject(i);
            returnMap.put(obj.get("id"), obj.get("display_name"));
        }
        return returnMap;
    }

    /**
     * Keys are the strings false and true, matching Boolean.toString, so
     * getDisplayValuesForBoolean can find a stored Boolean's label.
     */
    private Map<String, String> getBooleanOptions() throws Exception {
        Map<String, String> hash = new LinkedHashMap(2);
        final Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
        SDResourceBundle bnd = new SDResourceBundle(locale);
        hash.put("false", bnd.getString("sdp.admin.settings.no"));
        hash.put("true", bnd.getString("sdp.admin.settings.yes"));
        return hash;
    }

    private Map<Long, String> getRequestAndServiceTemplateHash() throws Exception {

        return getHashFromRequestTemplateListDO(getAllRequestAndServiceTemplatesDO());
    }

    private Map<Long, String> getRequestTemplateHash() throws Exception {

        return getHashFromRequestTemplateListDO(getAllRequestTemplatesDO());
    }

    /**
     * Checks that the table is present before reading, and keeps the query's name order through
     * the LinkedHashMap.
     */
    private Map<Long, String> getHashFromRequestTemplateListDO(DataObject requestTemplateListDO) throws Exception {
        Map<Long, String> hash = new LinkedHashMap();

        if (!requestTemplateListDO.isEmpty() && requestTemplateListDO.containsTable("RequestTemplate_List")) {
            Iterator iterVal = requestTemplateListDO.getRows("RequestTemplate_List");
            while (iterVal.hasNext()) {
                Row row = (Row) iterVal.next();
                hash.put((Long) row.get("TEMPLATEID"), (String) row.get("TEMPLATENAME"));
            }
        }
        return hash;
    }

    /**
     * Used when the service catalog is on: every template, catalog ones included, sorted by name.
     */
    private DataObject getAllRequestAndServiceTemplatesDO() throws Exception {

        SelectQueryImpl templateSQL = getSelectSQLForTable("RequestTemplate_List");
        templateSQL.addSortColumn(new SortColumn(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), true));
        DataObject templateDO = DataAccessUtil.getInstance().get(templateSQL);

        return templateDO;
    }

    /**
     * Only templates with IS_CATALOG_TEMPLATE false, sorted by name.
     */
    private DataObject getAllRequestTemplatesDO() throws Exception {

        SelectQueryImpl templateSQL = getSelectSQLForTable("RequestTemplate_List");
        Criteria criteria = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), false, QueryConstants.EQUAL);
        templateSQL.setCriteria(criteria);
        templateSQL.addSortColumn(new SortColumn(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), true));
        DataObject templateDO = DataAccessUtil.getInstance().get(templateSQL);

        return templateDO;
    }

    /*
     * Mark a billRule as deleted, so that it is excluded from the active bill rule list while the row itself is kept.
     */
    public void markBillRuleAsDeleted(String brIdToDelete) throws java.rmi.RemoteException, DataAccessException, Exception {

        // A single UPDATE on BILLRULEID. The link rows and the stored query stay, and no explicit
        // transaction is started here. The system log uses operation code 3.
        UpdateQueryImpl uql = new UpdateQueryImpl("BillRule");
        Criteria cri = new Criteria(Column.getColumn("BillRule", "BILLRULEID"), brIdToDelete, QueryConstants.EQUAL);
        uql.setCriteria(cri);
        uql.setUpdateColumn("ISDELETED", Boolean.TRUE);
        ResourcesUtil.getInstance().update(uql);
        populateBillRuleSystemLog("Delete Bill Rule:\nMARKED AS DELETED BILL RULE ID: " + brIdToDelete, 3);
    }

    /**
     * Removes the rule row outright, unlike markBillRuleAsDeleted, and logs with operation code 3.
     */
    public void deleteBillRule(String brIdToDelete) throws java.rmi.RemoteException, DataAccessException, Exception {
        ResourcesUtil.getInstance().delete(new Criteria(new Column("BillRule", "BILLRULEID"), brIdToDelete, QueryConstants.EQUAL));
        populateBillRuleSystemLog("Delete Bill Rule:\nDELETED BILL RULE ID: " + brIdToDelete, 3);
    }

    /**
     * Inside one user transaction: reload the rule, overwrite it from the form, remove its link
     * rows, write that, then store a newly built select query with a new link row, and commit.
     */
    public void updateBillRuleInTransaction(BillRuleForm brForm) throws DataAccessException, NotSupportedException, SystemException, java.rmi.RemoteException, SecurityException, IllegalStateException, javax.transaction.RollbackException, javax.transaction.HeuristicMixedException, javax.transaction.HeuristicRollbackException, QueryConstructionException, Exception {

        ResourcesUtil.getInstance().getUserTransaction().begin();
        DataObject billRuleDetailsDOToUpdate = getBillRuleDetailsDOToUpdate(brForm);
        billRuleDetailsDOToUpdate = ResourcesUtil.getInstance().update(billRuleDetailsDOToUpdate);
        
        persistBillRuleSelectQuery(brForm.getBillRuleId(), brForm);
        ResourcesUtil.getInstance().getUserTransaction().commit();

    }

    /**
     * The BillRule row is added first, because its generated BILLRULEID is read from the returned
     * object and needed for the link row.
     */
    public void saveBillRuleInTransaction(BillRuleForm brForm) throws javax.transaction.NotSupportedException, javax.transaction.SystemException, java.rmi.RemoteException, DataAccessException, QueryConstructionException, SecurityException, IllegalStateException, javax.transaction.RollbackException, javax.transaction.HeuristicMixedException, javax.transaction.HeuristicRollbackException, Exception {

        ResourcesUtil.getInstance().getUserTransaction().begin();

        DataObject basicBillRuleDOToAdd = getBasicBillRuleDetailsDOToAdd(brForm);
        basicBillRuleDOToAdd = ResourcesUtil.getInstance().add(basicBillRuleDOToAdd);

        Row row = basicBillRuleDOToAdd.getRow("BillRule");
        Long billRuleId = (Long) row.get("BILLRULEID");
        
        persistBillRuleSelectQuery(billRuleId, brForm);
        
        ResourcesUtil.getInstance().getUserTransaction().commit();

    }

    /**
     * Builds the criteria query from the form and stores its definition with
     * QueryUtil.addSelectQueryIntoDO. Adding that object assigns QUERYID, which goes into a new
     * link row. The SQL text is rendered only for the FINE log. The system log records code 1 when
     * the form has no id (new rule) and code 2 otherwise.
     */
    private void persistBillRuleSelectQuery(Long billRuleId, BillRuleForm brForm) throws java.rmi.RemoteException, DataAccessException, QueryConstructionException, Exception {
        SelectQuery selectSQL = getCBBSelectQueryToAdd(brForm);
        String sqlQuery = RelationalAPI.getInstance().getSelectSQL(selectSQL);
        logger.log(Level.FINE, "SAVE :: sqlQuery::" + sqlQuery);
        DataObject dataobject = ResourcesUtil.getInstance().constructDataObject();
        Row row = QueryUtil.addSelectQueryIntoDO(selectSQL, dataobject);
        ResourcesUtil.getInstance().add(dataobject);
        logger.log(Level.FINE, "  dataobject {0}", dataobject);
        Long queryID = (Long) row.get("QUERYID");
        DataObject billRule_SelectQueryDO = getBillRuleSelectQueryDoToAdd(billRuleId, queryID);
        ResourcesUtil.getInstance().add(billRule_SelectQueryDO);
        
        if (brForm.getBillRuleId() == null) {
            populateBillRuleSystemLog("New Bill Rule added:\n"+brForm.toString(), 1);
        } else {
            populateBillRuleSystemLog("Bill Rule updated:\n"+brForm.toString(), 2);
        }
    }
    
    /**
     * Every bill-rule log entry goes under Admin and Bill Rule. The operation codes used in this
     * class are 1 for add and copy, 2 for update and 3 for both delete methods.
     */
    private void populateBillRuleSystemLog(String logDetails, int operation) throws Exception{
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Bill Rule", logDetails, "", 2, operation);
    }

    /**
     * Fills every criteria dropdown. As a side effect it registers UDF and custom-field columns in
     * the static maps, so it must run before rules using such fields are built or read back. The
     * relation defaults to AND.
     */
    public void initBillRuleForm(BillRuleForm f) throws Exception {

        final Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
        SDResourceBundle bnd = new SDResourceBundle(locale);

        f.setRequestFieldsCriteriaMap(initAndGetRequestFieldsCriteriaMap(bnd));
        f.setRequestAdditionalFieldsCriteriaMap(initAndGetRequestAdditionalFieldsCriteriaMap());
        // Account custom fields, sorted by label; their alias is the table name the API reports.
        f.setAccountAdditionalFieldsCriteriaMap(SortUtil.caseInSensitiveAlphabaticSortByValue(initAndGetCITypeAdditionalFieldsCriteriaMap("Account")));

        f.setRequesterFieldsCriteriaMap(initAndGetRequesterFieldsCriteriaMap(bnd));
        f.setTechnicianAdditionalFieldsCriteriaMap(initAndGetTechnicianAdditionalFieldsCriteriaMap(bnd));
        f.setWorklogFieldsCriteriaMap(initAndGetWorklogFieldsCriteriaMap(bnd));
        f.setWorklogAdditionalFieldsCriteriaMap(initAndGetWorklogAdditionalFieldsCriteriaMap());

        f.setConditionMap(initAndGetConditionMap(bnd));

        f.setRelation(BRCRITERIARELATION.AND.ordinal());
    }

    /**
     * Technician custom fields registered under the _WORKLOG_TECH alias suffix, plus worklog type,
     * worklog technician and that technician's job title.
     */
    private Map<Long, String> initAndGetWorklogFieldsCriteriaMap(SDResourceBundle bnd) throws Exception {
        Map<Long, String> worklogFieldsCriteriaMap = initAndGetCITypeAdditionalFieldsCriteriaMap("Technician", true);

        worklogFieldsCriteriaMap.put(BR_WORKLOGTYPE, bnd.getString("sdp.requests.common.worklogtype"));
        worklogFieldsCriteriaMap.put(BR_WORKLOG_TECHNICIAN, bnd.getString("sdp.msp.admin.billrule.criteria.worklog.technician"));
        worklogFieldsCriteriaMap.put(BR_WORKLOG_TECHNICIAN_JOB_TITLE, bnd.getString("sdp.msp.admin.billrule.criteria.worklogtechnician.jobtitle"));

        return SortUtil.caseInSensitiveAlphabaticSortByValue(worklogFieldsCriteriaMap);
    }

    /**
     * The owner's custom fields under Tech_ aliases, plus the owner's job title.
     */
    private Map<Long, String> initAndGetTechnicianAdditionalFieldsCriteriaMap(SDResourceBundle bnd) throws Exception {

        Map<Long, String> technicianAdditionalFieldsCriteriaMap = initAndGetCITypeAdditionalFieldsCriteriaMap("Technician");
        technicianAdditionalFieldsCriteriaMap.put(BR_TECHNICIAN_JOB_TITLE, bnd.getString("sdp.msp.admin.billrule.criteria.jobtitle"));

        return SortUtil.caseInSensitiveAlphabaticSortByValue(technicianAdditionalFieldsCriteriaMap);
    }

    /**
     * Requester custom fields come from the User module with unprefixed aliases, plus the VIP
     * flag.
     */
    private Map<Long, String> initAndGetRequesterFieldsCriteriaMap(SDResourceBundle bnd) throws Exception {

        Map<Long, String> requesterFieldsCriteriaMap = initAndGetCITypeAdditionalFieldsCriteriaMap("Requester");

        requesterFieldsCriteriaMap.put(BR_VIP_USER, bnd.getString("sdp.admin.requesterDef.vipuser"));

        return SortUtil.caseInSensitiveAlphabaticSortByValue(requesterFieldsCriteriaMap);
    }

    /**
     * A name is free when no rule has it, or when the rule found is the one being edited, with the
     * same id. New rules pass null, so any rule already using that name blocks them. Deleted rules
     * count as well, since the name lookup does not filter ISDELETED.
     */
    public boolean checkBillRuleNameAvailabilityToAddOrUpdate(String billRuleName, Long billRuleId) throws DataAccessException, java.rmi.RemoteException, Exception {

        boolean billRuleNameAvaiability = false;
        DataObject billRuleBasicDetailsDO = getBillRuleBasicDetailsDO(billRuleName);
        if (billRuleBasicDetailsDO.isEmpty()) {
            billRuleNameAvaiability = true;
        } else if (billRuleId != null) {
            Row row = billRuleBasicDetailsDO.getRow("BillRule");
            if (billRuleId.equals(row.get("BILLRULEID"))) {
                billRuleNameAvaiability = true;
            }
        }

        return billRuleNameAvaiability;

    }

    /**
     * The current user is recorded as the history owner.
     */
    public void addToWorkOrderToCostTable(Long workorderId) throws Exception {
        addToWorkOrderToCostTable(workorderId, ServiceDeskUtil.getInstance().getUserId());
    }

    /**
     * For incident-based plans, writes a history entry for the request. Only Charge Per Incident
     * plans run the rules; on a match, the matched rule's fixed per-request cost and plan-rule id
     * are stored. When nothing matches, the history records Bill Rule: None.
     */
    public void addToWorkOrderToCostTable(Long workorderId, Long loggerUserId) throws Exception {
        Long contractId = MSPBillingUtil.getInstance().getContractId(workorderId);
        AccountContractDetails conDetails = MSPBillingUtil.getInstance().getContractCostDetails(contractId);
        
        if (conDetails != null && MSPBillingUtil.isIncidentBasedServicePlan(conDetails.getPlanType())) {
            SPBillRuleDetails matchedSPBillRuleDetails = null;
            if ("Charge Per Incident".equals(conDetails.getPlanType())) {
                matchedSPBillRuleDetails = applyRules(workorderId, conDetails);
                if (matchedSPBillRuleDetails != null) {
                    CostDetails costDetails = matchedSPBillRuleDetails.getCostDetails();
                    addToWorkOrderToCostTable(workorderId, costDetails.getFixedCostPerReq(), matchedSPBillRuleDetails.getSpBrId());
                }
            }
            // Runs for every incident-based plan, matched or not.
            updateBillRuleDetailsInEntityHistory(workorderId, null, conDetails.getServicePlanDetails().getServicePlanName(), matchedSPBillRuleDetails, "BillRuleHistory", loggerUserId, null, "request");
        }
    }

    /**
     * Writes one history row and one diff row recording the plan and the matched rule's name. For
     * example, worklog 12, plan Gold and rule Basic give "Worklog ID: 12, Service Plan : Gold,
     * Bill Rule: Basic". A request uses WorkOrderHistory keyed by WORKORDERID; request_task uses
     * TaskDetailsHistory keyed by TASKID.
     */
    public void updateBillRuleDetailsInEntityHistory(Long entityID, Long worklogId, String servicePlanName, SPBillRuleDetails matchedSPBillRuleDetails, String operationString, Long loggedUserId, String contractName, String parentEntity) throws Exception {
        final StringBuffer desc = new StringBuffer("");
        if (worklogId != null) {
            desc.append("Worklog ID: " + worklogId);
        }
        if (contractName != null) {
            desc.append(", Contract Name: " + contractName);
        }
        // The license decides whether the plan is labelled Support Plan or Service Plan.
        if (ServiceDeskUtil.isSCPLicense()) {
            desc.append(", Support Plan : " + servicePlanName);
        } else {
            desc.append(", Service Plan : " + servicePlanName);
        }

        if (matchedSPBillRuleDetails != null && matchedSPBillRuleDetails.getBillRuleId() != null) {
            desc.append(", Bill Rule: ").append(getBillRuleName(matchedSPBillRuleDetails.getBillRuleId()));
        } else {
            desc.append(", Bill Rule: None");
        }
        operationString = "BillRuleHistory";

        // A null owner falls back to the system user.
        if (loggedUserId == null) {
            loggedUserId = HdServiceDeskUtil.getInstance().getSystemUser();
        }

        DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
        String historyTableName = null;
        String diffHistoryTableName = null;
        String pkColumnName = null;

        if ("request_task".equals(parentEntity)) {
            historyTableName = "TaskDetailsHistory";
            diffHistoryTableName = "TaskDetailsHistoryDiff";
            pkColumnName = "TASKID";
        } else if ("request".equals(parentEntity)) {
            historyTableName = "WorkOrderHistory";
            diffHistoryTableName = "WorkOrderHistoryDiff";
            pkColumnName = "WORKORDERID";
        }

        Row historyRow = new Row(historyTableName);
        historyRow.set(pkColumnName, entityID);
        historyRow.set("OPERATIONOWNERID", loggedUserId);
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
        historyRow.set("OPERATION", operationString);
        historyDO.addRow(historyRow);

        Row historyDiffRow = new Row(diffHistoryTableName);
        // The diff row takes HISTORYID from the unsaved history row, so both rows are tied
        // together when added in one object.
        historyDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
        historyDiffRow.set("COLUMNNAME", operationString);
        historyDiffRow.set("CURRENT_VALUE", desc);
        historyDO.addRow(historyDiffRow);

        DataAccessUtil.getInstance().add(historyDO);
    }
    /**
     * Keeps one WorkOrderToCost row per request. It creates the row when none exists; otherwise it
     * sets the new fixed cost and plan-rule id on the first existing row. Either way the object is
     * then written with ResourcesUtil.update.
     */
    private void addToWorkOrderToCostTable(Long workorderId, Double fixedCostPerRequest, Long spBrId) throws java.rmi.RemoteException, Exception {

        logger.log(Level.FINE, "addToWorkOrderToCostTable workorderId: {0}; fixedCostPerRequest: {1}; spBrId: {2}", new Object[]{workorderId, fixedCostPerRequest, spBrId});

        SelectQueryImpl selectSql = getSelectSQLForTable("WorkOrderToCost");
        Criteria criteria = new Criteria(Column.getColumn("WorkOrderToCost", "WORKORDERID"), workorderId, QueryConstants.EQUAL);
        selectSql.setCriteria(criteria);
        DataObject woToCostDO = ResourcesUtil.getInstance().get(selectSql);
        Row woToCostRow = null;
        if (woToCostDO == null || !woToCostDO.containsTable("WorkOrderToCost")) {
            woToCostDO = ResourcesUtil.getInstance().constructDataObject();
            woToCostRow = new Row("WorkOrderToCost");
            woToCostRow.set("WORKORDERID", workorderId);
            updateWOToCostRowValues(woToCostRow, fixedCostPerRequest, spBrId);
            woToCostDO.addRow(woToCostRow);
        } else {
            logger.log(Level.FINE, "Updating existing WorkOrderToCost entry");
            woToCostRow = woToCostDO.getFirstRow("WorkOrderToCost");
            updateWOToCostRowValues(woToCostRow, fixedCostPerRequest, spBrId);
            woToCostDO.updateRow(woToCostRow);
        }

        ResourcesUtil.getInstance().update(woToCostDO);

    }

    private void updateWOToCostRowValues(Row woToCostRow, Double fixedCostPerRequest, Long spBrId) {

        woToCostRow.set("FIXEDCOST", fixedCostPerRequest);
        woToCostRow.set("SPBRID", spBrId);
    }

    /**
     * Converts a match to JSON for callers. Null gives only an ERRORMSG. Any exception is caught,
     * printed, and reported in ERRORMSG with its message. The fixed per-request cost is not
     * included.
     */
    public JSONObject getSPBillRuleDetailsJSONObject(SPBillRuleDetails spBillRuleDetails) throws Exception {

        JSONObject spBillRuleDetailsJSONObject = new JSONObject();
        try {
            if (spBillRuleDetails != null) {
                spBillRuleDetailsJSONObject.put("spBrId", spBillRuleDetails.getSpBrId());
                spBillRuleDetailsJSONObject.put("billRuleId", spBillRuleDetails.getBillRuleId());
                CostDetails costDetails = spBillRuleDetails.getCostDetails();
                spBillRuleDetailsJSONObject.put("fixedCostPerHour", costDetails.getFixedCostPerHour());
                spBillRuleDetailsJSONObject.put("opHourCost", costDetails.getOperationalHourCost());
                spBillRuleDetailsJSONObject.put("nonOpHourCost", costDetails.getNonOperationalHourCost());
                spBillRuleDetailsJSONObject.put("weekendHourCost", costDetails.getWeekendHourCost());
                spBillRuleDetailsJSONObject.put("holidayHourCost", costDetails.getHolidayHourCost());
                spBillRuleDetailsJSONObject.put("ERRORMSG", "");
                // Looking up the name queries every rule each time.
                spBillRuleDetailsJSONObject.put("billRuleName", getBillRuleName(spBillRuleDetails.getBillRuleId()));

            } else {
                spBillRuleDetailsJSONObject.put("ERRORMSG", "NO COST DETAILS FOR THIS WORKORDER");
            }
        } catch (Exception e) {
            e.printStackTrace();
            spBillRuleDetailsJSONObject.put("ERRORMSG", "NO COST DETAILS FOR THIS WORKORDER" + " - ExceptionMsg: " + e.getMessage());
        }
        return spBillRuleDetailsJSONObject;

    }

    /**
     * The shorter overloads pass null for the worklog custom fields and the contract id.
     */
    public JSONObject applyRulesAndGetSPBillRuleDetailsJSONForWLTech(Long workorderId, Long requestChargeId, Long worklogTechId, Long worklogTypeId) throws Exception {
        return applyRulesAndGetSPBillRuleDetailsJSONForWLTech(workorderId, requestChargeId, worklogTechId, worklogTypeId, null);
    }

    public JSONObject applyRulesAndGetSPBillRuleDetailsJSONForWLTech(Long workorderId, Long requestChargeId, Long worklogTechId, Long worklogTypeId, JSONObject worklogAddlFields) throws Exception {
        return applyRulesAndGetSPBillRuleDetailsJSONForWLTech(workorderId, requestChargeId, worklogTechId, worklogTypeId, worklogAddlFields, null);
    }

    /**
     * Logs the inputs, evaluates the rules, then wraps the result with
     * getSPBillRuleDetailsJSONObject.
     */
    public JSONObject applyRulesAndGetSPBillRuleDetailsJSONForWLTech(Long workorderId, Long requestChargeId, Long worklogTechId, Long worklogTypeId, JSONObject worklogAddlFields, Long contractId) throws Exception {

        logger.log(Level.INFO, "applyRulesAndGetSPBillRuleDetailsJSONForWLTech: workorderId: " + workorderId + "; requestChargeId: " + requestChargeId + "; worklogTechId: " + worklogTechId + "; worklogTypeId" + worklogTypeId);

        SPBillRuleDetails matchedSPBillRuleDetails = applyRulesAndGetSPBillRuleDetailsForWLTech(workorderId, requestChargeId, worklogTechId, worklogTypeId, worklogAddlFields, contractId);

        return getSPBillRuleDetailsJSONObject(matchedSPBillRuleDetails);
    }

    public SPBillRuleDetails applyRulesAndGetSPBillRuleDetailsForWLTech(Long workorderId, Long requestChargeId, Long worklogTechId, Long worklogTypeId) throws Exception {
        return applyRulesAndGetSPBillRuleDetailsForWLTech(workorderId, requestChargeId, worklogTechId, worklogTypeId, null);
    }

    public SPBillRuleDetails applyRulesAndGetSPBillRuleDetailsForWLTech(Long workorderId, Long requestChargeId, Long worklogTechId, Long worklogTypeId, JSONObject worklogAddlFields) throws Exception {
        return applyRulesAndGetSPBillRuleDetailsForWLTech(workorderId, requestChargeId, worklogTechId, worklogTypeId, worklogAddlFields, null);
    }

    /**
     * Rules are evaluated only when contract cost details are found and the request is in a
     * contract; otherwise the result is null.
     */
    public SPBillRuleDetails applyRulesAndGetSPBillRuleDetailsForWLTech(Long workorderId, Long requestChargeId, Long worklogTechId, Long worklogTypeId, JSONObject worklogAddlFields, Long contractId) throws Exception {

        logger.log(Level.FINE, "applyRulesAndGetSPBillRuleDetailsForWLTechNew: contractId: " + contractId + ";requestChargeId: " + requestChargeId + "; worklogTechId: " + worklogTechId + "; worklogTypeId" + worklogTypeId);

        SPBillRuleDetails matchedSPBillRuleDetails = null;

        AccountContractDetails conDetails = MSPBillingUtil.getInstance().getContractCostDetails(contractId);

        if (conDetails != null && MSPBillingUtil.getInstance().isRequestInContract(workorderId)) {
            matchedSPBillRuleDetails = applyRules(workorderId, requestChargeId, worklogTechId, worklogTypeId, conDetails, worklogAddlFields);
        }
        return matchedSPBillRuleDetails;
    }

    /**
     * A charge id of -1 sends getWorkOrderPersonality down the branch that adds no worklog rows,
     * and makes the query leave out the worklog tables.
     */
    private DataObject getWorkOrderPersonality(Long workorderId) throws Exception {
        return getWorkOrderPersonality(workorderId, -1L, -1L, -1L, null);
    }

    private Map<Long, String> initAndGetCITypeAdditionalFieldsCriteriaMap(String internalCITypeName) throws Exception {
        return initAndGetCITypeAdditionalFieldsCriteriaMap(internalCITypeName, false);
    }

    /**
     * For Technician, merges the module's own custom fields with the User module's fields aliased
     * with Tech_ and the Technician suffix. Requester reads the User module. Entries are keyed by
     * criterion index, so a duplicate index keeps the later label.
     */
    private Map<Long, String> initAndGetCITypeAdditionalFieldsCriteriaMap(String internalCITypeName, boolean isWorklogRealted) throws Exception {

        Map<Long, String> ciTypeAdditionalFieldsCriteriaMap = new LinkedHashMap();

        Map<Long, String> templateAdditionalFieldsCriteriaMap = null;
        if ("Requester".equals(internalCITypeName)) {
            templateAdditionalFieldsCriteriaMap = initAndGetTemplateAdditionalFieldsCriteriaMap("User", null, isWorklogRealted);
        } else {
            templateAdditionalFieldsCriteriaMap = initAndGetTemplateAdditionalFieldsCriteriaMap(internalCITypeName, null, isWorklogRealted);
        }

        Map<Long, String> templateAdditionalFieldsCriteriaMap1 = null;
        if ("Technician".equals(internalCITypeName)) {
            templateAdditionalFieldsCriteriaMap1 = initAndGetTemplateAdditionalFieldsCriteriaMap("User", internalCITypeName, isWorklogRealted);
        }

        if (templateAdditionalFieldsCriteriaMap1 != null) {
            templateAdditionalFieldsCriteriaMap.putAll(templateAdditionalFieldsCriteriaMap1);
        }
        ciTypeAdditionalFieldsCriteriaMap.putAll(templateAdditionalFieldsCriteriaMap);
        return ciTypeAdditionalFieldsCriteriaMap;
    }

    /**
     * Lists the module's custom fields through the udf_fields API, page by page. Each single-line,
     * multi-line or pick-list field becomes a criterion: its alias is built to match a join alias
     * in the rule query, its index is reused or newly assigned, and both static maps are updated.
     * The returned map links each index to the field's display name.
     */
    private Map<Long, String> initAndGetTemplateAdditionalFieldsCriteriaMap(String internalCITypeName, String otherCITypeNameToAddWith, boolean isWorklogRealted) throws Exception {
        Map<Long, String> ciTypeAdditionalFieldsCriteriaMap = new LinkedHashMap();

        Long moduleId = null;
        if("User".equals(internalCITypeName)){
            moduleId = CustomModuleUtil.getEntityID("orguser");
        }else{
            // Other modules use the lower-cased name; for example, Account becomes account.
            moduleId = CustomModuleUtil.getEntityID(internalCITypeName.toLowerCase());
        }
        final JSONObject inputData = new JSONObject();
        final JSONObject module = new JSONObject();
        module.put("id", moduleId);
        inputData.put("module", module);
        
        final JSONObject list_info = new JSONObject();
        // start_index goes 1, 101, 201 and so on, until list_info.has_more_rows is false or
        // absent.
        list_info.put("row_count",100);
        
        boolean hasMoreRows = true;
        int startIndex = 1;
        // fetch the UDF fields page by page, 100 per call
        while(hasMoreRows) {
        list_info.put("start_index", startIndex);
        inputData.put("list_info", list_info);
        APIRequest apiCFGetResponse = SDPAPIUtil.invokeListAPICall("udf_field", inputData, null, "/udf_fields", null, MDHThreadLocal.getUserId(), true, false, null, null, null, true);
        final JSONArray apiCFResultJSONArray = (JSONArray) apiCFGetResponse.result.getResultJSON(EntityOperation.GET).get("udf_fields");

        hasMoreRows = apiCFGetResponse.result.getResultJSON(EntityOperation.GET).getJSONObject("list_info").optBoolean("has_more_rows");
        
        if(hasMoreRows) {
            startIndex+=100;
        }
        
        logger.log(Level.FINE, " apiCFResultJSONArray: {0}", apiCFResultJSONArray);
        for (int i = 0; i < apiCFResultJSONArray.length(); i++) {
            JSONObject customField = apiCFResultJSONArray.getJSONObject(i);
            String display_name = (String) customField.get("display_name");
            String fieldType = (String) customField.get("field_type");
            // Only exact Single Line, Multi Line and Pick List types become criteria here, unlike
            // the prefix test used for request and worklog UDFs.
            if (fieldType != null && ("Single Line".equals(fieldType) || "Multi Line".equals(fieldType) || "Pick List".equals(fieldType))) {
                String columnName = (String) customField.get("column_name");
                String tableName = (String) customField.get("table_name");
                
                String tableNameAlias = tableName;
                // Alias rules, for a reported table UserAdditionalFields: Technician gives
                // Tech_UserAdditionalFields, and User with Technician gives
                // Tech_UserAdditionalFieldsTechnician. With isWorklogRealted, either gets
                // _WORKLOG_TECH appended. These must equal the join aliases in
                // getSQLForWorkorderPersonalityDependents and getWorklogTechAndAdnlDO for the
                // criteria to resolve.
                if ("Technician".equals(internalCITypeName) || "Technician".equals(otherCITypeNameToAddWith)) {
                    tableNameAlias = "Tech_" + tableNameAlias;
                }
                if ("User".equals(internalCITypeName)) {
                    if (otherCITypeNameToAddWith != null) {
                        tableNameAlias = tableNameAlias + otherCITypeNameToAddWith;
                    }
                }
                if (isWorklogRealted && ("Technician".equals(internalCITypeName) || "Technician".equals(otherCITypeNameToAddWith))) {
                    tableNameAlias = tableNameAlias + "_WORKLOG_TECH";
                }

                Column column = new Column(tableNameAlias, columnName);

                // An alias and column seen before keep their index, so reloading the form reuses
                // indexes. New pairs take ++brIndex, so the first one gets 10001. The counter is
                // static and only grows while the JVM runs.
                Long brCriteriaIdx = columnNameVsBrCriteriaIdxNumber.get(tableNameAlias + columnName);
                if (brCriteriaIdx == null) {
                    brCriteriaIdx = ++brIndex;
                }

                ciTypeAdditionalFieldsCriteriaMap.put(brCriteriaIdx, display_name);
                brCriteriaIdxVsColumnMap.put(brCriteriaIdx, column);
                logger.log(Level.FINE, "CITypeAdditionalFields - brCriteriaIdxVsColumnMap entry: brCriteriaIdx: " + brCriteriaIdx + "; column: " + column + "; brIndex: " + brIndex);
                columnNameVsBrCriteriaIdxNumber.put(tableNameAlias + columnName, brCriteriaIdx);
                logger.log(Level.FINE, "CITypeAdditionalFields - columnNameVsBrCriteriaIdxNumber entry: tableName+columnName: " + tableNameAlias + columnName + "; brCriteriaIdx: " + brCriteriaIdx);
            }
        }
        }
        return ciTypeAdditionalFieldsCriteriaMap;
    }

    /**
     * Builds the data a rule is tested against. A null charge id means a worklog not yet saved:
     * ChargesTable, worklog UDF and link rows are made in memory and the technician's rows copied
     * in. A positive id loads the saved worklog and overlays the given changes. Any other id
     * leaves out worklog data. Nothing here saves the object.
     */
    private DataObject getWorkOrderPersonality(Long workorderId, Long requestChargeId, Long worklogTechId, Long worklogTypeId, JSONObject worklogAddlFields) throws Exception {

        DataObject woPersonalityDO = null;
        SelectQuery woPersonalitySql = getSQLForWorkorderPersonalityDependents(workorderId, requestChargeId);
        woPersonalityDO = DataAccessUtil.getInstance().get(woPersonalitySql);

        if (requestChargeId == null) {
            Row chargesTableRow = new Row("ChargesTable");
            // A new worklog without a technician is attributed to the current user.
            if (worklogTechId == null) {
                worklogTechId = ServiceDeskUtil.getInstance().getUserId();
            }
            chargesTableRow.set("TECHNICIANID", worklogTechId);
            chargesTableRow.set("WORKLOGTYPEID", worklogTypeId);
            if (worklogAddlFields != null) {
                final String udfTableName = MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields");
                final Map udfMap = ServiceDeskUtil.getInstance().getUserDefinedFieldsAsMap(udfTableName);
                final Row workLog_Fields = new Row(udfTableName);

                // Keys are matched to UDF definitions through getUserDefinedFieldsAsMap; unknown
                // keys and unsupported types are skipped. Pick-list and radio values arrive as
                // objects, and their id is stored; other values are stored as text.
                final Iterator<?> keys = worklogAddlFields.keys();
                while (keys.hasNext()) {
                    final String key = (String) keys.next();
                    final Object colValue = worklogAddlFields.get(key);
                    final Map udfValueMap = (Map) udfMap.get(key);

                    if (colValue != null && udfValueMap != null) {
                        String colName = (String) udfValueMap.get("column_name");
                        String fieldType = (String) udfValueMap.get("field_type");
                        if(isRequestAndWLUdfTypeSupportedInBillRule(fieldType)){
                            if ("Radio" .equals(fieldType) || "Pick List" .equals(fieldType)) {
                                // A JSON null pick value is simply not set on the new row.
                                if (colValue != JSONObject.NULL) {
                                    workLog_Fields.set(colName, ((JSONObject) colValue).getLong("id"));
                                }
                            } else {
                                workLog_Fields.set(colName, colValue.toString());
                            }
                        }
                    }
                }

                woPersonalityDO.addRow(workLog_Fields);
            }
            woPersonalityDO.addRow(chargesTableRow);
            Row workorderToChargeRow = new Row("WorkOrderToCharge");
            workorderToChargeRow.set("WORKORDERID", workorderId);
            // CHARGEID is read from the unsaved ChargesTable row, so the link row matches it
            // inside this object.
            workorderToChargeRow.set("CHARGEID", chargesTableRow.get("CHARGEID"));
            woPersonalityDO.addRow(workorderToChargeRow);

            logger.log(Level.FINE, "workorderToChargeRow: {0}", workorderToChargeRow);

            // The technician's SDUser and custom-field rows are added under their _WORKLOG_TECH
            // aliases, so technician criteria have data to match.
            DataObject worklogTechAndAdnlFieldsDO = getWorklogTechAndAdnlDO(worklogTechId);

            Row sdUser_Worklog_TechRow = worklogTechAndAdnlFieldsDO.getRow("SDUser_WORKLOG_TECH");
            logger.log(Level.FINE, "getWorkOrderPersonality :::sdUser_Worklog_TechRow1: {0}", sdUser_Worklog_TechRow);

            woPersonalityDO.addRow(sdUser_Worklog_TechRow);

            Row technician_Worklog_TechRow = worklogTechAndAdnlFieldsDO.getRow("Tech_UserAdditionalFields_WORKLOG_TECH");
            if (technician_Worklog_TechRow != null) {
                woPersonalityDO.addRow(technician_Worklog_TechRow);
            }

            Row user_Technician_Worklog_TechRow = worklogTechAndAdnlFieldsDO.getRow("Tech_UserAdditionalFieldsTechnician_WORKLOG_TECH");
            if (user_Technician_Worklog_TechRow != null) {
                woPersonalityDO.addRow(user_Technician_Worklog_TechRow);
            }

        } else if (requestChargeId > 0) {
            // The query already loaded this charge's rows; only the values passed in are overlaid.
            Row chargesTableRow = woPersonalityDO.getRow("ChargesTable");

            if (worklogTypeId != null) {
                chargesTableRow.set("WORKLOGTYPEID", worklogTypeId);
            }

            if (worklogAddlFields != null) {
                final String udfTableName = MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields");
                final Map udfMap = ServiceDeskUtil.getInstance().getUserDefinedFieldsAsMap(udfTableName);
                // The worklog UDF row is found through its relation to the charge row; if it is
                // missing, a new one is created and added.
                Row workLog_Fields = woPersonalityDO.getRow(udfTableName, chargesTableRow);
                boolean addRow = false;
                if (workLog_Fields == null) {
                    workLog_Fields = new Row(udfTableName);
                    addRow = true;
                }

                final Iterator<?> keys = worklogAddlFields.keys();
                while (keys.hasNext()) {
                    final String key = (String) keys.next();
                    final Object colValue = worklogAddlFields.get(key);
                    final Map udfValueMap = (Map) udfMap.get(key);

                    if (colValue != null && udfValueMap != null) {
                        String colName = (String) udfValueMap.get("column_name");
                        String fieldType = (String) udfValueMap.get("field_type");
                        if(isRequestAndWLUdfTypeSupportedInBillRule(fieldType)){
                            if ("Radio" .equals(fieldType) || "Pick List" .equals(fieldType)) {
                                // Unlike the new-worklog branch, a JSON null here clears the
                                // stored pick value.
                                if (colValue != JSONObject.NULL) {
                                    workLog_Fields.set(colName, ((JSONObject) colValue).getLong("id"));
                                }else{
                                    workLog_Fields.set(colName, null);
                                }
                            } else {
                                workLog_Fields.set(colName, colValue.toString());
                            }
                        }
                    }
                }
                if (addRow) {
                    woPersonalityDO.addRow(workLog_Fields);
                } else {
                    woPersonalityDO.updateRow(workLog_Fields);
                }
            }

            // Changing the technician swaps in the new technician's rows. Values are copied column
            // by column where both rows exist. A row is added when only the new technician has
            // one, and removed when only the old one did.
            if (worklogTechId != null) {
                chargesTableRow.set("TECHNICIANID", worklogTechId);

                DataObject worklogTechAndAdnlFieldsDO = getWorklogTechAndAdnlDO(worklogTechId);

                Row sdUser_Worklog_TechRow = woPersonalityDO.getRow("SDUser_WORKLOG_TECH");
                Row sdUser_Worklog_TechRow_db = worklogTechAndAdnlFieldsDO.getRow("SDUser_WORKLOG_TECH");
                sdUser_Worklog_TechRow = updateAllColumnValuesToRow(sdUser_Worklog_TechRow_db, sdUser_Worklog_TechRow);
                woPersonalityDO.updateRow(sdUser_Worklog_TechRow);
                logger.log(Level.FINE, "getWorkOrderPersonality :::sdUser_Worklog_TechRow_db2: {0}", sdUser_Worklog_TechRow_db);

                Row technician_Worklog_TechRow = woPersonalityDO.getRow("Tech_UserAdditionalFields_WORKLOG_TECH");
                Row technician_Worklog_TechRow_db = worklogTechAndAdnlFieldsDO.getRow("Tech_UserAdditionalFields_WORKLOG_TECH");
                if (technician_Worklog_TechRow != null && technician_Worklog_TechRow_db != null) {
                    technician_Worklog_TechRow = updateAllColumnValuesToRow(technician_Worklog_TechRow_db, technician_Worklog_TechRow);
                } else if (technician_Worklog_TechRow_db != null) {
                    woPersonalityDO.addRow(technician_Worklog_TechRow_db);
                } else if (technician_Worklog_TechRow != null) {
                    woPersonalityDO.deleteRow(technician_Worklog_TechRow);
                }
                Row user_Technician_Worklog_TechRow = woPersonalityDO.getRow("Tech_UserAdditionalFieldsTechnician_WORKLOG_TECH");
                Row user_Technician_Worklog_TechRow_db = worklogTechAndAdnlFieldsDO.getRow("Tech_UserAdditionalFieldsTechnician_WORKLOG_TECH");
                if (user_Technician_Worklog_TechRow != null && user_Technician_Worklog_TechRow_db != null) {
                    user_Technician_Worklog_TechRow = updateAllColumnValuesToRow(user_Technician_Worklog_TechRow_db, user_Technician_Worklog_TechRow);
                } else if (user_Technician_Worklog_TechRow_db != null) {
                    woPersonalityDO.addRow(user_Technician_Worklog_TechRow_db);

                } else if (user_Technician_Worklog_TechRow != null) {
                    woPersonalityDO.deleteRow(user_Technician_Worklog_TechRow);
                }
            }
            woPersonalityDO.updateRow(chargesTableRow);
        } else {
            // Charge ids of zero or below, such as the -1 used for request-only evaluation, skip
            // all worklog handling.
            logger.log(Level.INFO, "getWorkOrderPersonality :::CALLED FOR CPR - SO NO NEED OF WORKLOG RELATED TABLES");
        }
        return woPersonalityDO;

    }

    /**
     * Copies each column value of fromRow into toRow and returns toRow. Columns present only in
     * toRow keep their values.
     */
    private Row updateAllColumnValuesToRow(Row fromRow, Row toRow) {
        List columnList = fromRow.getColumns();
        for (Object columnObj : columnList) {
            String columnName = (String) columnObj;
            toRow.set(columnName, fromRow.get(columnName));
        }
        return toRow;
    }

    /**
     * Loads one user under the SDUser_WORKLOG_TECH alias with PortalUsers and two
     * UserAdditionalFields aliases. These are the same aliases the rule query joins, so the rows
     * can be placed straight into a request's object.
     */
    private DataObject getWorklogTechAndAdnlDO(Long technicianId) throws java.rmi.RemoteException, DataAccessException, Exception {

        SelectQueryImpl sq = new SelectQueryImpl(new Table("SDUser", "SDUser_WORKLOG_TECH"));
        Join join61 = new Join("SDUser", "PortalUsers", SDUSER_USERID, new String[]{"USERID"}, "SDUser_WORKLOG_TECH", "PortalUsers_WORKLOG_TECH", 1);
        sq.addJoin(join61);

        // Technician Additional Joins
        final Join userTechJoin = new Join("SDUser", "UserAdditionalFields", new String[]{"USERID"}, new String[]{"INSTANCE_ID"}, "SDUser_WORKLOG_TECH", "Tech_UserAdditionalFieldsTechnician_WORKLOG_TECH", 1);
        sq.addJoin(userTechJoin);
        sq.addSelectColumn(Column.getColumn("Tech_UserAdditionalFieldsTechnician_WORKLOG_TECH", "*"));

        final Join userJoin = new Join("SDUser", "UserAdditionalFields", new String[]{"USERID"}, new String[]{"INSTANCE_ID"}, "SDUser_WORKLOG_TECH", "Tech_UserAdditionalFields_WORKLOG_TECH", 1);
        sq.addJoin(userJoin);
        sq.addSelectColumn(Column.getColumn("Tech_UserAdditionalFields_WORKLOG_TECH", "*"));

        Criteria crit = new Criteria(new Column("SDUser_WORKLOG_TECH", "USERID"), technicianId, QueryConstants.EQUAL);

        sq.setCriteria(crit);
        sq.addSelectColumn(new Column("SDUser_WORKLOG_TECH", "*"));
        sq.addSelectColumn(new Column("PortalUsers_WORKLOG_TECH", "*"));

        logger.log(Level.FINE, "getWorklogTechAndAdnlDO :::sq: {0}", sq);
        DataObject dataObject = DataAccessUtil.getInstance().get(sq);
        return dataObject;

    }

    /**
     * Request-only evaluation, with no worklog rows.
     */
    public SPBillRuleDetails applyRules(Long workorderId, AccountContractDetails conDetails) throws Exception {

        DataObject workorderPersonalityDO = getWorkOrderPersonality(workorderId);
        return applyRules(workorderId, workorderPersonalityDO, conDetails);
    }

    public SPBillRuleDetails applyRules(Long workorderId, Long requestChargeId, Long worklogTechId, Long worklogTypeId, AccountContractDetails conDetails) throws Exception {
        return applyRules(workorderId, requestChargeId, worklogTechId, worklogTypeId, conDetails, null);
    }

    /**
     * Only Charge Per Hour plans include worklog data; other plan types test the request alone.
     */
    public SPBillRuleDetails applyRules(Long workorderId, Long requestChargeId, Long worklogTechId, Long worklogTypeId, AccountContractDetails conDetails, JSONObject worklogAddlFields) throws Exception {

        logger.log(Level.FINE, "applyRules workorderId:" + workorderId + ";requestChargeId:" + requestChargeId + ";worklogTechId:" + worklogTechId + "; worklogTypeId:" + worklogTypeId + "; spDetails.getPlanType()::::::" + conDetails.getPlanType());

        DataObject workorderPersonalityDO = null;
        if ("Charge Per Hour".equals(conDetails.getPlanType())) {
            workorderPersonalityDO = getWorkOrderPersonality(workorderId, requestChargeId, worklogTechId, worklogTypeId, worklogAddlFields);
        } else {
            workorderPersonalityDO = getWorkOrderPersonality(workorderId);
        }

        return applyRules(workorderId, workorderPersonalityDO, conDetails);
    }

    /**
     * Tests the plan's rules in the map's insertion order and returns the first whose stored
     * criteria match. When nothing matches, the last entry without a bill rule is returned, and a
     * later match replaces any such entry seen earlier. A rule that throws is logged and skipped.
     * With no match and no rule-less entry, the result is null.
     */
    public SPBillRuleDetails applyRules(Long workorderId, DataObject workorderPersonalityDO, AccountContractDetails conDetails) throws Exception {

        SPBillRuleDetails spBillRuleDetails;
        SPBillRuleDetails matchedSPBillRuleDetails = null;

        boolean isMatched = false;

        LinkedHashMap<Long, SPBillRuleDetails> spBillRuleDetailsMap = conDetails.getSPBillRuleDetailsMap();

        logger.log(Level.FINE, "applyRules for spBillRuleDetailsMap::" + spBillRuleDetailsMap + "; workorderId:" + workorderId + "; Merged-WorkOrderPersonalityDO: " + workorderPersonalityDO);

        long startTime = System.currentTimeMillis();

        if (!spBillRuleDetailsMap.isEmpty()) {
            Set<Long> keySet = spBillRuleDetailsMap.keySet();
            for (Long spBrId : keySet) {
                spBillRuleDetails = spBillRuleDetailsMap.get(spBrId);
                Long billRuleId = spBillRuleDetails.getBillRuleId();

                if(billRuleId == null){ // entry without a bill rule is kept as the fallback match
                    matchedSPBillRuleDetails = spBillRuleDetails;
                    continue;
                }
                
                try {
                    // The stored query is loaded on every evaluation. A rule without a link row
                    // gives null, which applyBillRule treats as no match.
                    SelectQuery billRuleSelectQuery = getBillRuleSelectQuery(billRuleId);
                    isMatched = applyBillRule(workorderPersonalityDO, billRuleSelectQuery);

                    if (isMatched) {
                        matchedSPBillRuleDetails = spBillRuleDetails;
                        logger.log(Level.FINE, "Matched billRuleId: " + billRuleId + "; matchedSPBillRuleDetails::" + matchedSPBillRuleDetails);
                        break;
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception occured while applying billrule :" + billRuleId, e);
                }
            }
        }
        logger.log(Level.FINE, "applyRules called:::matchedSPBillRuleDetails object " + matchedSPBillRuleDetails + " for workorderId: " + workorderId + "; spDetails:" + conDetails.getServicePlanDetails().getServicePlanName() + "; Bill Rule Execution Time in ms: " + (System.currentTimeMillis() - startTime));
        return matchedSPBillRuleDetails;
    }

    /**
     * No query, or a query without criteria, counts as no match. Otherwise the decision is
     * delegated to CBBMSPWorkOrderUtil.matchesRule, with the assembled object and the stored
     * criteria.
     */
    private boolean applyBillRule(DataObject workorderDO, SelectQuery billRuleSelectQuery) throws Exception {
        boolean isMatched = false;

        if (billRuleSelectQuery != null) {
            Criteria criteria = billRuleSelectQuery.getCriteria();
            if (criteria != null) {
                isMatched = CBBMSPWorkOrderUtil.getInstance().matchesRule(workorderDO, criteria);
            }
        }
        return isMatched;
    }

}
