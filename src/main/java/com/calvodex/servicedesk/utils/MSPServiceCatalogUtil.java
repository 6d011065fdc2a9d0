/*
 * Answers per-account service catalog questions by querying ServiceTempAccMapping,
 * ServiceAccountMapping, ServiceDefinition and WorkOrder, along with the parent's
 * isCatalogTemplate. Workflow lookups try the account's row first and fall back to the default
 * row. deleteWorkflow removes account rows only, so the defaults survive it. The category method
 * returns criteria with subqueries for a caller's own ServiceDefinition query and runs nothing
 * itself. A static instance of this subclass is reached through its own getInstance.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.AccountUtilStub;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Service catalog per account. A catalog template's workflow (SLA and approval handling) is kept
 * per account in ServiceTempAccMapping (TEMPLATEID, ACCOUNTID, SLAID, ASSIGN_TECH_IF_APPROVED); the
 * row with a NULL ACCOUNTID is the template's default workflow. Service categories
 * (ServiceDefinition) are limited to accounts by ServiceAccountMapping (SERVICEID, ACCOUNTID); a
 * category without rows is open to every account.
 */
public class MSPServiceCatalogUtil extends ServiceCatalogUtil {

    private static final MSPServiceCatalogUtil INSTANCE = new MSPServiceCatalogUtil();

    protected MSPServiceCatalogUtil() {
    }

    public static MSPServiceCatalogUtil getInstance() {
        return INSTANCE;
    }

    /** Whether the request was raised from a service catalog template. */
    public Boolean isServiceRequest(Long workOrderId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL); //No I18N
        Object templateId = DBUtilities.getInstance().getResultObject("WorkOrder", crit, "TEMPLATEID"); //No I18N
        // A request without a TEMPLATEID is not a service request; otherwise the parent's
        // isCatalogTemplate decides. The boxed result is never null.
        return templateId != null && isCatalogTemplate(((Number) templateId).longValue());
    }

    /** The templates that have a default workflow (a ServiceTempAccMapping row without account). */
    public ArrayList getTemplatesWithDefaultWorkflow() throws Exception {
        ArrayList templates = new ArrayList();
        Criteria crit = new Criteria(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"), null, QueryConstants.EQUAL); //No I18N
        DataObject dob = DataAccessUtil.getInstance().get("ServiceTempAccMapping", crit); //No I18N
        Iterator rows = dob.getRows("ServiceTempAccMapping"); //No I18N
        while (rows.hasNext()) {
            Object templateId = ((Row) rows.next()).get("TEMPLATEID"); //No I18N
            // A template is listed once, however many rows without account it has, in the order
            // the rows are read.
            if (!templates.contains(templateId)) {
                templates.add(templateId);
            }
        }
        return templates;
    }

    /**
     * Whether a request of the template, raised for the account, is assigned to a technician once
     * approved: the account's workflow row decides, else the template's default workflow.
     */
    public boolean isAssignTechIfApprovedEnabled(Long templateId, Long requesterId, Long accountId) throws Exception {
        Criteria templateCrit = new Criteria(Column.getColumn("ServiceTempAccMapping", "TEMPLATEID"), templateId, QueryConstants.EQUAL); //No I18N
        Object value = null;
        // With no account, the account lookup is skipped and only the default row can decide.
        if (accountId != null) {
            Criteria accCrit = templateCrit.and(new Criteria(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL)); //No I18N
            value = DBUtilities.getInstance().getResultObject("ServiceTempAccMapping", accCrit, "ASSIGN_TECH_IF_APPROVED"); //No I18N
        }
        // A NULL flag on the account row also falls back to the default, so only a stored true or
        // false there overrides it. For example, account row false with default true gives false,
        // while account row NULL with default true gives true.
        if (value == null) {
            Criteria defCrit = templateCrit.and(new Criteria(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"), null, QueryConstants.EQUAL)); //No I18N
            value = DBUtilities.getInstance().getResultObject("ServiceTempAccMapping", defCrit, "ASSIGN_TECH_IF_APPROVED"); //No I18N
        }
        // Anything but Boolean.TRUE, including no row at all, means false.
        return Boolean.TRUE.equals(value);
    }

    /**
     * Removes the per-account workflows of the accounts (of the given templates only, when
     * templates are given).
     */
    public void deleteWorkflow(Long[] templateIds, Long[] accountIds) throws Exception {
        // No accounts means nothing is deleted, even when template ids are given, so the default
        // rows are never removed here.
        if (accountIds == null || accountIds.length == 0) {
            return;
        }
        Criteria crit = new Criteria(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"), accountIds, QueryConstants.IN); //No I18N
        // Without templates, the accounts' rows of every template go. For example, accounts {4}
        // with templates {10, 11} remove only (10, 4) and (11, 4).
        if (templateIds != null && templateIds.length > 0) {
            crit = crit.and(new Criteria(Column.getColumn("ServiceTempAccMapping", "TEMPLATEID"), templateIds, QueryConstants.IN)); //No I18N
        }
        DataAccessUtil.getInstance().delete(crit);
    }

    /** The service categories that are in use: SERVICEID -> NAME (deleted ones left out). */
    public Hashtable getActiveServiceMap() throws Exception {
        Hashtable services = new Hashtable();
        Criteria crit = null;
        TableDefinition td = MetaDataUtil.getTableDefinitionByName("ServiceDefinition"); //No I18N
        // The ISDELETED filter is added only when the table definition has that column; otherwise
        // no filter is applied.
        if (td != null && td.getColumnDefinitionByName("ISDELETED") != null) { //No I18N
            crit = new Criteria(Column.getColumn("ServiceDefinition", "ISDELETED"), false, QueryConstants.EQUAL); //No I18N
        }
        DataObject dob = DataAccessUtil.getInstance().get("ServiceDefinition", crit); //No I18N
        Iterator rows = dob.getRows("ServiceDefinition"); //No I18N
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // Hashtable accepts no null key or value, so each row needs both SERVICEID and NAME. A
            // later row with the same id replaces the earlier name.
            services.put(row.get("SERVICEID"), row.get("NAME")); //No I18N
        }
        return services;
    }

    /**
     * Criteria on ServiceDefinition.SERVICEID: the categories open to every account, or mapped to
     * the account (accountId > 0) or else to one of the user's accounts.
     */
    public Criteria getCriteriaForAccountBasedServiceCategories(long accountId, Long userId) throws Exception {
        Column serviceId = Column.getColumn("ServiceDefinition", "SERVICEID"); //No I18N
        SelectQuery mapped = new SelectQueryImpl(Table.getTable("ServiceAccountMapping")); //No I18N
        mapped.addSelectColumn(Column.getColumn("ServiceAccountMapping", "SERVICEID")); //No I18N
        // The base condition keeps categories with no ServiceAccountMapping row at all, which are
        // the ones open to every account.
        Criteria crit = new Criteria(serviceId, new DerivedColumn("mappedServices", mapped), QueryConstants.NOT_IN); //No I18N
        Object[] accounts;
        // A positive accountId limits the mapped categories to that single account; 0 or less uses
        // all of the user's accounts instead.
        if (accountId > 0) {
            accounts = new Object[] {accountId};
        } else {
            AccountUtilStub accountUtil = (AccountUtilStub) ServiceDeskUtil.getUtilClassInstance("ACCOUNT_UTIL", null); //No I18N
            List userAccounts = accountUtil.getUserAccounts(userId);
            // A null account list becomes an empty array, which leaves only the open categories.
            accounts = userAccounts == null ? new Object[0] : userAccounts.toArray();
        }
        // The IN subquery is added only when there are accounts. For example, accountId 0 with
        // user accounts {3, 5} gives the open categories OR those mapped to 3 or 5.
        if (accounts.length > 0) {
            SelectQuery accountMapped = new SelectQueryImpl(Table.getTable("ServiceAccountMapping")); //No I18N
            accountMapped.addSelectColumn(Column.getColumn("ServiceAccountMapping", "SERVICEID")); //No I18N
            accountMapped.setCriteria(new Criteria(Column.getColumn("ServiceAccountMapping", "ACCOUNTID"), accounts, QueryConstants.IN)); //No I18N
            crit = crit.or(new Criteria(serviceId, new DerivedColumn("accountServices", accountMapped), QueryConstants.IN)); //No I18N
        }
        return crit;
    }
}
