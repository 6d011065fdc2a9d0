/*
 * Reads and writes the user groups given to solutions, announcements and request templates.
 * getMapping picks the mapping table, item id column and item table for a module.
 * getSelectedUserGroupsList joins the mapping to UserGroups and hands the rows to getUGFromDO.
 * handleUserGroups replaces one item's mapping rows, taking the group ids from the caller through
 * toLongList or, for a solution given none, from getTopicUserGroups. The class keeps no state of
 * its own.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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
 * User groups (UserGroups: ID, NAME) given to items: solutions (SolutionUGMapping), announcements
 * (AnnouncementUGMapping) and request templates (TemplateUGMapping). A requester sees an item
 * when one of the item's groups belongs to the requester's account (UserGroupsAccMapping).
 * getInstance() hands out the MSP instance, which adds the account side.
 */
public class UserGroupUtil {

    /**
     * Protected so a subclass can be the instance getInstance hands out.
     */
    protected UserGroupUtil() {
    }

    public static UserGroupUtil getInstance() {
        return MSPUserGroupUtil.getInstance();
    }

    /** {mapping table, item column, item table} of a module. */
    protected String[] getMapping(String module) {
        // Matching ignores case, so "solution" and "SOLUTION" both pick the solution tables.
        if ("Solution".equalsIgnoreCase(module)) { //No I18N
            return new String[] {"SolutionUGMapping", "SOLUTIONID", "Solution"}; //No I18N
        }
        if ("Announcement".equalsIgnoreCase(module)) { //No I18N
            return new String[] {"AnnouncementUGMapping", "ANNOUNCEID", "Announcement"}; //No I18N
        }
        // Null or any other module name maps to request templates.
        return new String[] {"TemplateUGMapping", "TEMPLATEID", "RequestTemplate_List"}; //No I18N
    }

    /** The groups given to the item: group id -> name. */
    public Map getSelectedUserGroupsList(Long itemId, String module, String mode) throws Exception {
        String[] mapping = getMapping(module);
        SelectQuery query = new SelectQueryImpl(Table.getTable(mapping[0]));
        // The inner join drops mapping rows whose group no longer exists in UserGroups.
        query.addJoin(new Join(mapping[0], "UserGroups", new String[] {"USERGROUPID"}, new String[] {"ID"}, Join.INNER_JOIN)); //No I18N
        query.addSelectColumn(Column.getColumn(mapping[0], "*"));
        query.addSelectColumn(Column.getColumn("UserGroups", "*")); //No I18N
        query.setCriteria(new Criteria(Column.getColumn(mapping[0], mapping[1]), itemId, QueryConstants.EQUAL));
        // Only the UserGroups rows are read back, so an item without groups gives an empty map.
        return getUGFromDO(DataAccessUtil.getInstance().get(query));
    }

    /** The user groups of a DataObject's UserGroups rows: id -> name, by id. */
    public TreeMap getUGFromDO(DataObject dob) throws Exception {
        // Keys are ordered by ID; a null DataObject or one without UserGroups gives an empty map.
        TreeMap groups = new TreeMap();
        if (dob == null || !dob.containsTable("UserGroups")) { //No I18N
            return groups;
        }
        Iterator rows = dob.getRows("UserGroups"); //No I18N
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            groups.put(row.get("ID"), row.get("NAME")); //No I18N
        }
        return groups;
    }

    /**
     * Sets the item's groups. Given groups (ids as an array, a collection or comma separated text)
     * replace the item's groups. With none given, a solution gets the groups its topic leads to:
     * the super groups of the accounts that hold one of the topic's groups; other items keep their
     * groups.
     */
    public void handleUserGroups(DataObject itemDO, Object selectedGroups, String mode, String module) throws Exception {
        String[] mapping = getMapping(module);
        // Without the item's own row there is no item id, so nothing changes.
        if (itemDO == null || !itemDO.containsTable(mapping[2])) {
            return;
        }
        Row itemRow = itemDO.getRow(mapping[2]);
        Long itemId = (Long) itemRow.get(mapping[1]);
        List<Long> groups;
        // An empty collection or empty text still counts as given and clears all of the item's
        // groups.
        if (selectedGroups != null) {
            groups = toLongList(selectedGroups);
        } else if ("Solution".equalsIgnoreCase(module)) { //No I18N
            groups = getTopicUserGroups((Long) itemRow.get("TOPICID")); //No I18N
        } else {
            // Announcements and templates given no groups keep their mapping rows untouched.
            return;
        }
        // Deletes before adding, so the final rows are exactly the new list: groups "4,7" on a
        // template that held 4 and 9 leave 4 and 7.
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn(mapping[0], mapping[1]), itemId, QueryConstants.EQUAL));
        if (!groups.isEmpty()) {
            DataObject mappingDO = ResourcesUtil.getInstance().constructDataObject();
            for (Long groupId : groups) {
                Row row = new Row(mapping[0]);
                row.set(mapping[1], itemId);
                row.set("USERGROUPID", groupId); //No I18N
                mappingDO.addRow(row);
            }
            ResourcesUtil.getInstance().add(mappingDO);
        }
    }

    /** The super groups of the accounts that hold one of the topic's topic groups. */
    private List<Long> getTopicUserGroups(Long topicId) throws Exception {
        // A null topic gives no groups, so handleUserGroups clears the groups of a solution
        // without a topic.
        List<Long> groups = new ArrayList<>();
        if (topicId == null) {
            return groups;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("TopicGroupMapping")); //No I18N
        // Path of the joins: topic to its topic groups, to the accounts holding those groups, to
        // those accounts' user groups, kept only where ISSUPERGROUP is true.
        query.addJoin(new Join("TopicGroupMapping", "TopicGroupAccountMapping", new String[] {"TOPICGROUPID"}, new String[] {"TOPICGROUPID"}, Join.INNER_JOIN)); //No I18N
        query.addJoin(new Join("TopicGroupAccountMapping", "UserGroupsAccMapping", new String[] {"ACCOUNTID"}, new String[] {"ACCOUNTID"}, Join.INNER_JOIN)); //No I18N
        query.addSelectColumn(Column.getColumn("TopicGroupMapping", "*")); //No I18N
        query.addSelectColumn(Column.getColumn("TopicGroupAccountMapping", "*")); //No I18N
        query.addSelectColumn(Column.getColumn("UserGroupsAccMapping", "*")); //No I18N
        Criteria crit = new Criteria(Column.getColumn("TopicGroupMapping", "TOPICID"), topicId, QueryConstants.EQUAL); //No I18N
        crit = crit.and(new Criteria(Column.getColumn("UserGroupsAccMapping", "ISSUPERGROUP"), true, QueryConstants.EQUAL)); //No I18N
        query.setCriteria(crit);
        DataObject dob = DataAccessUtil.getInstance().get(query);
        if (dob.containsTable("UserGroupsAccMapping")) { //No I18N
            Iterator rows = dob.getRows("UserGroupsAccMapping"); //No I18N
            while (rows.hasNext()) {
                Long groupId = (Long) ((Row) rows.next()).get("USERGROUPID"); //No I18N
                // Several accounts can share a super group, so repeated ids are dropped and
                // first-seen order is kept.
                if (!groups.contains(groupId)) {
                    groups.add(groupId);
                }
            }
        }
        return groups;
    }

    /** Ids given as an array, a collection or comma separated text. */
    protected static List<Long> toLongList(Object ids) {
        List<Long> list = new ArrayList<>();
        if (ids == null) {
            return list;
        }
        Collection values;
        // Object arrays, long arrays and collections are read element by element; anything else,
        // such as a String or a Long, is split on commas after toString.
        if (ids instanceof Object[]) {
            values = java.util.Arrays.asList((Object[]) ids);
        } else if (ids instanceof long[]) {
            values = new ArrayList();
            for (long id : (long[]) ids) {
                values.add(id);
            }
        } else if (ids instanceof Collection) {
            values = (Collection) ids;
        } else {
            values = java.util.Arrays.asList(ids.toString().split(","));
        }
        for (Object value : values) {
            // Null and blank entries are skipped, so "4,,7" gives [4, 7].
            if (value == null || value.toString().trim().isEmpty()) {
                continue;
            }
            // Non-numeric text throws NumberFormatException out of the method; "4, 7, 4" gives [4,
            // 7].
            Long id = Long.valueOf(value.toString().trim());
            if (!list.contains(id)) {
                list.add(id);
            }
        }
        return list;
    }
}
