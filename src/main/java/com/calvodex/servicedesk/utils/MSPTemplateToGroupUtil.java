/*
 * Reads and rewrites the support groups linked to a request template. getRequestTemplateId pulls
 * the template id out of a template DataObject, and both other methods start from that id.
 * getSelectedGroupsList joins TemplateGroupMapping to QueueDefinition and can narrow the groups to
 * those with no site or a site of the given accounts. handleTechnicianGroups compares the old and
 * new selections, deletes mappings that were dropped and inserts only those not already stored.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * The technician groups of request templates (TemplateGroupMapping: TEMPLATEID, QUEUEID), limited
 * to the groups of the template's accounts.
 */
public class MSPTemplateToGroupUtil extends TemplateToGroupUtil {

    private static final MSPTemplateToGroupUtil INSTANCE = new MSPTemplateToGroupUtil();

    protected MSPTemplateToGroupUtil() {
    }

    public static MSPTemplateToGroupUtil getInstance() {
        return INSTANCE;
    }

    /** The TEMPLATEID of the DataObject's RequestTemplate_List row, or null. */
    public Long getRequestTemplateId(DataObject templateDO) throws Exception {
        // Without the RequestTemplate_List table there is no id to read, and callers treat null as
        // "nothing to do".
        if (templateDO == null || !templateDO.containsTable("RequestTemplate_List")) { //No I18N
            return null;
        }
        return (Long) templateDO.getFirstValue("RequestTemplate_List", "TEMPLATEID"); //No I18N
    }

    /**
     * The template's groups: QUEUEID -> QUEUENAME. Given accounts (ids as an array, a collection or
     * comma separated text) keep only the groups without a site or on a site of those accounts.
     */
    public Map getSelectedGroupsList(Long templateId, Object accountIds) throws Exception {
        // With no template there is nothing to look up, so an empty sorted map comes back instead
        // of a query.
        if (templateId == null) {
            return new TreeMap();
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("TemplateGroupMapping")); //No I18N
        // The inner join keeps only mappings whose group still has a QueueDefinition row, and it
        // brings in the group's SITEID for the site filter below.
        query.addJoin(new Join("TemplateGroupMapping", "QueueDefinition", new String[] {"QUEUEID"}, new String[] {"QUEUEID"}, Join.INNER_JOIN)); //No I18N
        query.addSelectColumn(Column.getColumn("TemplateGroupMapping", "*")); //No I18N
        query.addSelectColumn(Column.getColumn("QueueDefinition", "*")); //No I18N
        Criteria crit = new Criteria(Column.getColumn("TemplateGroupMapping", "TEMPLATEID"), templateId, QueryConstants.EQUAL); //No I18N
        // toLongList is the same converter that handleTechnicianGroups uses, so accounts can come
        // as an array, a collection or comma-separated text; an empty result leaves every group of
        // the template in.
        List<Long> accounts = UserGroupUtil.toLongList(accountIds);
        if (!accounts.isEmpty()) {
            SelectQuery sites = new SelectQueryImpl(Table.getTable("AccountSiteMapping")); //No I18N
            sites.addSelectColumn(Column.getColumn("AccountSiteMapping", "SITEID")); //No I18N
            sites.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accounts.toArray(), QueryConstants.IN)); //No I18N
            // Groups whose SITEID is null belong to no site, so they are kept for any account set.
            Criteria siteCrit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, QueryConstants.EQUAL); //No I18N
            // The account sites are fetched as a sub-query, so the whole lookup is one database
            // call; for accounts [A1] mapped to sites S1 and S2, a group on S3 is dropped while
            // groups on S1, S2 or no site stay.
            siteCrit = siteCrit.or(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), new com.adventnet.ds.query.DerivedColumn("accountSites", sites), QueryConstants.IN)); //No I18N
            crit = crit.and(siteCrit);
        }
        query.setCriteria(crit);
        return getGFromDO(DataAccessUtil.getInstance().get(query));
    }

    /**
     * Gives the template the selected groups (ids as an array, a collection or comma separated
     * text): groups of oldGroups no longer selected are removed, newly selected ones added.
     */
    public void handleTechnicianGroups(DataObject templateDO, Object selectedGroupIds, Set oldGroups, String mode) throws Exception {
        // No template id (null DataObject or no RequestTemplate_List row) means no mappings are
        // touched.
        Long templateId = getRequestTemplateId(templateDO);
        if (templateId == null) {
            return;
        }
        List<Long> selected = UserGroupUtil.toLongList(selectedGroupIds);
        List<Long> old = UserGroupUtil.toLongList(oldGroups);
        // Removed is old minus selected: old [1,2,3] and selected [2,4] give [1,3], and only those
        // two mappings are deleted for this template.
        List<Long> removed = new ArrayList<>(old);
        removed.removeAll(selected);
        if (!removed.isEmpty()) {
            Criteria crit = new Criteria(Column.getColumn("TemplateGroupMapping", "TEMPLATEID"), templateId, QueryConstants.EQUAL); //No I18N
            crit = crit.and(new Criteria(Column.getColumn("TemplateGroupMapping", "QUEUEID"), removed.toArray(), QueryConstants.IN)); //No I18N
            ResourcesUtil.getInstance().delete(crit);
        }
        // Added is selected minus old, [4] in the same example; groups that are in both lists are
        // left untouched.
        List<Long> added = new ArrayList<>(selected);
        added.removeAll(old);
        if (!added.isEmpty()) {
            Criteria present = new Criteria(Column.getColumn("TemplateGroupMapping", "TEMPLATEID"), templateId, QueryConstants.EQUAL); //No I18N
            present = present.and(new Criteria(Column.getColumn("TemplateGroupMapping", "QUEUEID"), added.toArray(), QueryConstants.IN)); //No I18N
            // The old set can lag behind the table, so mappings already stored are read back and
            // taken out of the list to avoid inserting a pair twice.
            DataObject existing = DataAccessUtil.getInstance().get("TemplateGroupMapping", present); //No I18N
            Iterator rows = existing.getRows("TemplateGroupMapping"); //No I18N
            while (rows.hasNext()) {
                added.remove(((Row) rows.next()).get("QUEUEID")); //No I18N
            }
            if (!added.isEmpty()) {
                // All new rows go into one DataObject and are written with a single add call.
                DataObject mappingDO = ResourcesUtil.getInstance().constructDataObject();
                for (Long queueId : added) {
                    Row row = new Row("TemplateGroupMapping"); //No I18N
                    row.set("TEMPLATEID", templateId); //No I18N
                    row.set("QUEUEID", queueId); //No I18N
                    mappingDO.addRow(row);
                }
                ResourcesUtil.getInstance().add(mappingDO);
            }
        }
    }
}
