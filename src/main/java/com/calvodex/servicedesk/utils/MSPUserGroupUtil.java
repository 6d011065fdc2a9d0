/*
 * Reads and writes the link between accounts and user groups held in UserGroupsAccMapping.
 * getSuperGroup finds the group flagged ISSUPERGROUP for each account, and the single-account form
 * calls the list form. The DataObject query and the name map serve lookups of all of an account's
 * groups. updateSolutionUGS relies on getSuperGroup to turn accounts into their super groups
 * before it maps solutions to them.
 */
package com.calvodex.servicedesk.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
 * The account side of user groups: the groups of accounts (UserGroupsAccMapping: ACCOUNTID,
 * USERGROUPID, ISSUPERGROUP) and each account's super group, which gives the account's requesters
 * the solutions, templates and announcements mapped to it.
 */
public class MSPUserGroupUtil extends UserGroupUtil {

    /**
     * A single shared instance, created when the class loads.
     */
    private static final MSPUserGroupUtil INSTANCE = new MSPUserGroupUtil();

    protected MSPUserGroupUtil() {
    }

    public static MSPUserGroupUtil getInstance() {
        return INSTANCE;
    }

    /** The account's super group, or null. */
    public Long getSuperGroup(Long accountId) throws Exception {
        // Wraps the one id in a list so the list form's query is reused; the map's lookup returns
        // null when the account has no super group.
        Map<Long, Long> groups = getSuperGroup(java.util.Collections.singletonList(accountId));
        return groups.get(accountId);
    }

    /** The super groups of the accounts: account id -> group id (accounts without one left out). */
    public Map<Long, Long> getSuperGroup(List accountIds) throws Exception {
        Map<Long, Long> groups = new HashMap<>();
        // An empty or null list returns an empty map before any query, since an IN list needs
        // values.
        if (accountIds == null || accountIds.isEmpty()) {
            return groups;
        }
        Criteria crit = new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"), accountIds.toArray(), QueryConstants.IN); //No I18N
        // Only rows flagged as the super group are read, so an account's ordinary groups never
        // show up in this map.
        crit = crit.and(new Criteria(Column.getColumn("UserGroupsAccMapping", "ISSUPERGROUP"), true, QueryConstants.EQUAL)); //No I18N
        DataObject dob = DataAccessUtil.getInstance().get("UserGroupsAccMapping", crit); //No I18N
        Iterator rows = dob.getRows("UserGroupsAccMapping"); //No I18N
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // If an account had two flagged rows, the one read last would overwrite the other in
            // the map.
            groups.put((Long) row.get("ACCOUNTID"), (Long) row.get("USERGROUPID")); //No I18N
        }
        return groups;
    }

    /**
     * The UserGroups rows of the accounts' groups, with their UserGroupsAccMapping rows (every
     * account's groups when no accounts are given).
     */
    public DataObject getUsergroupsDOForAccounts(Long[] accountIds, Criteria extraCriteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("UserGroups")); //No I18N
        query.addJoin(new Join("UserGroups", "UserGroupsAccMapping", new String[] {"ID"}, new String[] {"USERGROUPID"}, Join.INNER_JOIN)); //No I18N
        query.addSelectColumn(Column.getColumn("UserGroups", "*")); //No I18N
        query.addSelectColumn(Column.getColumn("UserGroupsAccMapping", "*")); //No I18N
        // The caller's extra criteria come first and the account filter is ANDed onto it; with
        // neither, the query has no criteria and reads every mapped group.
        Criteria crit = extraCriteria;
        if (accountIds != null && accountIds.length > 0) {
            Criteria accCrit = new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"), accountIds, QueryConstants.IN); //No I18N
            // A null extraCriteria cannot take and(), so the account criteria alone is used in
            // that case.
            crit = crit == null ? accCrit : crit.and(accCrit);
        }
        query.setCriteria(crit);
        return DataAccessUtil.getInstance().get(query);
    }

    /** The groups of the accounts: group id -> name. */
    public Map getUsergroupsForAccounts(Long[] accountIds) throws Exception {
        // Passes no extra criteria; the rows are turned into the id-to-name map by getUGFromDO.
        return getUGFromDO(getUsergroupsDOForAccounts(accountIds, null));
    }

    /**
     * Gives the solutions to the accounts: each solution is mapped to each account's super group
     * (mappings already there are kept, none is added twice).
     */
    public void updateSolutionUGS(List accountIds, List<Long> solutionIds) throws Exception {
        if (accountIds == null || accountIds.isEmpty() || solutionIds == null || solutionIds.isEmpty()) {
            return;
        }
        // Ids may arrive as Strings, Integers or Longs, so each is turned into a Long through its
        // text; text that is not a number throws NumberFormatException.
        java.util.ArrayList<Long> accounts = new java.util.ArrayList<>();
        for (Object accountId : accountIds) {
            accounts.add(Long.valueOf(accountId.toString()));
        }
        Map<Long, Long> superGroups = getSuperGroup(accounts);
        // Accounts with no super group have nowhere to receive solutions, so nothing is written.
        if (superGroups.isEmpty()) {
            return;
        }
        // Only the pairs among these solutions and these groups are read, to find the mappings
        // that already exist.
        Criteria crit = new Criteria(Column.getColumn("SolutionUGMapping", "SOLUTIONID"), solutionIds.toArray(), QueryConstants.IN); //No I18N
        crit = crit.and(new Criteria(Column.getColumn("SolutionUGMapping", "USERGROUPID"), superGroups.values().toArray(), QueryConstants.IN)); //No I18N
        DataObject existing = DataAccessUtil.getInstance().get("SolutionUGMapping", crit); //No I18N
        java.util.Set<String> present = new java.util.HashSet<>();
        Iterator rows = existing.getRows("SolutionUGMapping"); //No I18N
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // Each pair is keyed as "solutionId_groupId", for example solution 5 and group 12 give
            // "5_12".
            present.add(row.get("SOLUTIONID") + "_" + row.get("USERGROUPID")); //No I18N
        }
        DataObject mappingDO = ResourcesUtil.getInstance().constructDataObject();
        boolean added = false;
        for (Long solutionId : solutionIds) {
            // Two accounts can share one super group, and the set visits each group once, in the
            // map's iteration order.
            for (Long groupId : new java.util.LinkedHashSet<>(superGroups.values())) {
                // add returns false for a key already present, whether it came from the table or
                // from a row built earlier in this loop, so each pair is inserted at most once.
                if (present.add(solutionId + "_" + groupId)) { //No I18N
                    Row row = new Row("SolutionUGMapping"); //No I18N
                    row.set("SOLUTIONID", solutionId); //No I18N
                    row.set("USERGROUPID", groupId); //No I18N
                    mappingDO.addRow(row);
                    added = true;
                }
            }
        }
        // The add call is skipped when every pair already existed.
        if (added) {
            ResourcesUtil.getInstance().add(mappingDO);
        }
    }
}
