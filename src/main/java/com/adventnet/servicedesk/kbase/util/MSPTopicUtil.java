/*
 * Serves knowledge-base topics and topic groups in a multi-account setup, on top of the base topic
 * utility. For requesters, it loads the topics that hold approved solutions visible to the
 * requester's account. It then walks each of those topics up through a cached topic-to-parent map
 * to build an ancestor chain. Both maps are cached per account together with the tables they were
 * read from. Topic listing and sub-topic lookup use that chain, while other user types fall
 * through to the superclass. The remaining methods query topic groups, their account mappings,
 * their topics and their solutions directly.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPTopicUtil extends TopicUtil {

    private static Logger logger = Logger.getLogger(MSPTopicUtil.class.getName());

    /**
     * Holder whose static block runs on the first getInstance call, so the lookup below happens
     * once and lazily.
     */
    private static class ObjectHolder {

        public static MSPTopicUtil instance = null;

        static {
            try {
                // Uses the class configured under "TOPIC_UTIL" if one is returned, else a plain
                // MSPTopicUtil; if the lookup or the cast throws, the error is logged and instance
                // stays null.
                instance = (MSPTopicUtil) ServiceDeskUtil.getInstance().getUtilClassInstance("TOPIC_UTIL", null);
                if (instance == null) {
                    instance = new MSPTopicUtil();
                }
            } catch (Exception ex) {
                Logger.getLogger(MSPTopicUtil.class.getName()).log(Level.SEVERE, "Unable to instantiate class for MSPTopicUtil:", ex);
            }
        }
    }

    public static MSPTopicUtil getInstance() {
        return ObjectHolder.instance;
    }

    private static MSPTopicUtil mspTopicUtil = null;
    private static MessageUtil messageUtil = null;

    /**
     * Returns the global map of topic id to parent id taken from every TopicHierarchy row. It
     * reads the map from the cache under "TOPICS_HIERARCHY" or builds it with one query over the
     * whole table.
     */
    private HashMap getTopicHierarchyCache() throws Exception {
        HashMap topic_hierarchy = (HashMap) MSPCacheUtil.getFromCache("TOPICS_HIERARCHY");
        if (topic_hierarchy == null) {
            topic_hierarchy = new HashMap();
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("TopicHierarchy"));
            sqImpl.addSelectColumn(Column.getColumn(null, "*"));
            DataObject topicHierarchyDO = DataAccessUtil.getInstance().get(sqImpl);
            // With an empty TopicHierarchy table, an empty map is returned but not cached, so
            // every later call queries again.
            if (!topicHierarchyDO.isEmpty()) {
                // These table names are handed to the cache together with the map as the tables
                // the entry was built from.
                ArrayList tableNames = new ArrayList();
                tableNames.add("KB_Topics");
                tableNames.add("TopicHierarchy");
                Iterator rowIter = topicHierarchyDO.getRows("TopicHierarchy");
                while (rowIter.hasNext()) {
                    Row row = (Row) rowIter.next();
                    Long topicID = (Long) row.get("TOPICID");
                    Long parentId = (Long) row.get("PARENTID");
                    topic_hierarchy.put(topicID, parentId);
                }
                MSPCacheUtil.addToCache("TOPICS_HIERARCHY", topic_hierarchy, tableNames);
                logger.log(Level.FINE, "Cached object is: {0}", new Object[]{topic_hierarchy});
            }
        }
        return topic_hierarchy;

    }

    /**
     * Fills topicHierarchy, the chain being built, with topicId mapped to its parent and recurses
     * upward until it reaches a root or an already-recorded topic. A topic with no TopicHierarchy
     * row is treated as a root with parent 0. Example: with rows 5→3 and 3→1 and no row for 1, a
     * call on 5 adds 5→3, 3→1 and 1→0. The hierarchy cache is fetched again at each level.
     */
    private void getAncestors(Long topicId, HashMap topicHierarchy) throws Exception {
        logger.log(Level.FINE, "Processing  topicId {0}", new Object[]{topicId});
        HashMap topic_hierarchy = getTopicHierarchyCache();
        // Leaves that share ancestors reach the same topics more than once; this return keeps each
        // topic's entry single and stops the walk.
        if (topicHierarchy.containsKey(topicId)) {
            logger.log(Level.FINE, "topicId is already present");// No I18N
            return;
        }
        Long parentId = (Long) topic_hierarchy.get(topicId);
        if (parentId == null) {
            parentId = new Long(0);
        }
        topicHierarchy.put(topicId, parentId);
        // If the parent is already recorded, its own ancestors were added when it was recorded, so
        // climbing further adds nothing.
        if (topicHierarchy.containsKey(parentId) || parentId == 0) {
            logger.log(Level.FINE, "Hit the root / parent has already been processed");// No I18N
            return;
        }
        getAncestors(parentId, topicHierarchy);
    }

    /**
     * Gets the topics having approved solutions visible to the given account,
     * sorted by topic name
     *
     * @param accId
     * @return map of topic id to topic name
     * @throws Exception
     */
    protected LinkedHashMap getLeafTopics(Long accId) throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("KB_Topics"));
        // The left join to TopicHierarchy does not filter rows; the inner joins that follow keep
        // only topics with a solution mapped to one of the account's user groups.
        Join join = new Join("KB_Topics", "TopicHierarchy", new String[]{"TOPICID"}, new String[]{"TOPICID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join);
        join = new Join("KB_Topics", "Solution", new String[]{"TOPICID"}, new String[]{"TOPICID"}, Join.INNER_JOIN);
        sqImpl.addJoin(join);
        join = new Join("Solution", "SolutionUGMapping", new String[]{"SOLUTIONID"}, new String[]{"SOLUTIONID"}, Join.INNER_JOIN);
        sqImpl.addJoin(join);
        join = new Join("SolutionUGMapping", "UserGroupsAccMapping", new String[]{"USERGROUPID"}, new String[]{"USERGROUPID"}, Join.INNER_JOIN);
        sqImpl.addJoin(join);
        Criteria account = new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"), accId, QueryConstants.EQUAL);
        // The status id is looked up by the name "Approved", which is why Sol_StatusDefinition is
        // listed among the cached tables in getLeavesFromCache.
        Criteria status = new Criteria(Column.getColumn("Solution", "STATUSID"), SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved"), QueryConstants.EQUAL);
        sqImpl.setCriteria(account.and(status));
        // The ascending name sort survives into the result because getKeyValueMap fills a
        // LinkedHashMap in row order.
        SortColumn sortCol = new SortColumn(Column.getColumn("KB_Topics", "TOPICNAME"), true);
        sqImpl.addSortColumn(sortCol);
        LinkedHashMap topicsHash = this.getKeyValueMap("KB_Topics", sqImpl, "TOPICID", "TOPICNAME");
        logger.log(Level.INFO, "topicsHash:{0}", new Object[]{topicsHash});
        return topicsHash;
    }

    /**
     * Returns the leaf topics for an account from the "ALL_LEAF_TOPICS" cache entry keyed by
     * accountId, building them with getLeafTopics and caching them on a miss.
     */
    public LinkedHashMap getLeavesFromCache(Long accountId) throws Exception {
        LinkedHashMap leafTopics = (LinkedHashMap) MSPCacheUtil.getFromCache("ALL_LEAF_TOPICS", accountId);
        logger.log(Level.FINE, "leafTopics from cache:{0}", leafTopics);
        if (leafTopics == null) {
            leafTopics = getLeafTopics(accountId);
            ArrayList tableNames = new ArrayList();
            tableNames.add("TopicHierarchy");
            tableNames.add("KB_Topics");
            tableNames.add("Solution");
            tableNames.add("SolutionUGMapping");
            tableNames.add("UserGroupsAccMapping");
            tableNames.add("Sol_StatusDefinition");
            MSPCacheUtil.addToCache("ALL_LEAF_TOPICS", accountId, leafTopics, tableNames);
        }
        return leafTopics;
    }

    /**
     * Returns the per-account ancestor chain, in which every leaf and every ancestor maps to its
     * parent (0 for roots). Each leaf is followed by its not-yet-seen ancestors, in leaf order.
     * The cache is keyed by accountId only, so leaves are read only on a miss and must belong to
     * the same account.
     */
    private LinkedHashMap getAncestorChainFromCache(Long accountId, LinkedHashMap leaves) throws Exception {
        LinkedHashMap ancestorChain = (LinkedHashMap) MSPCacheUtil.getFromCache("TOPICS_CHAIN", accountId);
        logger.log(Level.FINE, "ancestorChain from cache{0}", new Object[]{ancestorChain});
        
        // Under an SCP license, with no account and no logged-in user, the cached chain is ignored
        // and rebuilt from the given leaves; the rebuilt chain is still written back to the cache.
        if (ServiceDeskUtil.getInstance().isSCPLicense() && accountId == null && ServiceDeskUtil.getInstance().getUserId() == null)
        {
        	logger.log(Level.FINE, "Not reading ancestorChain from cache for non login url ");
        	ancestorChain = null;
        }
        
        if (ancestorChain == null) {
            ancestorChain = new LinkedHashMap();
            Set set = leaves.entrySet();
            Iterator itr = set.iterator();
            while (itr.hasNext()) {
                Map.Entry entry = (Map.Entry) itr.next();
                Long topicId = (Long) entry.getKey();
                getAncestors(topicId, ancestorChain);
            }
            ArrayList tableNames = new ArrayList();
            tableNames.add("TopicHierarchy");
            tableNames.add("KB_Topics");
            tableNames.add("Solution");
            tableNames.add("SolutionUGMapping");
            tableNames.add("UserGroupsAccMapping");
            tableNames.add("Sol_StatusDefinition");
            MSPCacheUtil.addToCache("TOPICS_CHAIN", accountId, ancestorChain, tableNames);
            logger.log(Level.FINE, "caching ancestorChain {0} for accountId {1} ", new Object[]{ancestorChain, accountId});
        }
        return ancestorChain;
    }

    /**
     * Turns the ancestor chain into JSON with "topicDetails", "topicHierarchyDetails" and
     * "personalizedTopics". Both arrays store entries from index 1 and put a count object at index
     * 0. Example: chain {5:3, 3:1, 1:0} gives topicDetails [{topicsDetailsCount:3}, 5, 3, 1] and
     * topicHierarchyDetails [{topicsHierarchyCount:2}, 5→3, 3→1].
     */
    private JSONObject getAllTopicDetails(Long accountId, LinkedHashMap leaves) throws Exception {
        LinkedHashMap ancestorChain = getAncestorChainFromCache(accountId, leaves);
        Set set = ancestorChain.entrySet();
        Iterator itr = set.iterator();
        Map topicDetailsMap = new HashMap();
        Map topicHierarchyDetailsMap = new HashMap();
        JSONArray rootTopics = new JSONArray();
        JSONArray topicHierarchy = new JSONArray();
        int topicsCount = 0;
        int topicHierarchyCount = 0;
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            Long parentId = (Long) entry.getValue();
            System.out.println("The value of parentId here is :::" + parentId);

            topicsCount++;
            Long topicId = (Long) entry.getKey();
            topicDetailsMap.put("topicID", topicId);
            topicDetailsMap.put("topicName", getTopicName(topicId));
            rootTopics.put(topicsCount, topicDetailsMap);
            // Roots, whose parent is 0, appear in topicDetails but get no hierarchy entry.
            if (parentId != 0) {
                topicHierarchyCount++;
                topicHierarchyDetailsMap.put("topicID", topicId);
                topicHierarchyDetailsMap.put("parentID", parentId);
                topicHierarchy.put(topicHierarchyCount, topicHierarchyDetailsMap);
            }
            topicDetailsMap = new HashMap();
            topicHierarchyDetailsMap = new HashMap();
        }
        System.out.println("The value of topicsCount here s :::" + topicsCount);
        // After the loop both maps are fresh, so the count objects hold only their count key.
        topicDetailsMap.put("topicsDetailsCount", topicsCount);
        rootTopics.put(0, topicDetailsMap);
        topicHierarchyDetailsMap.put("topicsHierarchyCount", topicHierarchyCount);
        topicHierarchy.put(0, topicHierarchyDetailsMap);

        Map personalizedTopicsJSON = new HashMap();
        // The preference is read for the session's current account from ServiceDeskUtil, not for
        // the accountId argument.
        String personalizedTopics = ServiceDeskUtil.getInstance().getUserPreference(ServiceDeskUtil.getInstance().getAccountId(), "SelectedTopicsId");
        personalizedTopicsJSON.put("personalizedTopics", personalizedTopics);

        JSONObject allTopicDetails = new JSONObject();
        allTopicDetails.put("topicDetails", rootTopics);
        allTopicDetails.put("topicHierarchyDetails", topicHierarchy);
        allTopicDetails.put("personalizedTopics", personalizedTopicsJSON);
        System.out.println("The valueof returmimg json here is :::" + allTopicDetails);
        return allTopicDetails;
    }

    /**
     * For requesters, returns the direct children of topicId among topics visible to the
     * requester's account. These are the chain entries whose parent equals topicId, so passing 0
     * yields the visible roots. Example: with chain {5:3, 3:1, 1:0}, topic 1 gives [3]. Other user
     * types use the superclass.
     */
    @Override
    public ArrayList getSubTopicIds(Long topicId) throws Exception {
        if (ServiceDeskUtil.getInstance().getUserType().equals("Requester")) {
            logger.log(Level.FINE, "getting subtopics for {0}", new Object[]{topicId});
            ArrayList subTopics = new ArrayList();
            LinkedHashMap ancestorChain = new LinkedHashMap();
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            Long accountId = AccountUtil.getInstance().getRequesterAccount(userId);
            logger.log(Level.FINE, "Getting sub topics for userId {0} for accountId {1}", new Object[]{userId, accountId});
            ancestorChain = getAncestorChainFromCache(accountId, getLeavesFromCache(accountId));
            Set set = ancestorChain.entrySet();
            Iterator itr = set.iterator();
            while (itr.hasNext()) {
                Map.Entry entry = (Map.Entry) itr.next();
                Long parentId = (Long) entry.getValue();
                logger.log(Level.FINE, "", parentId);
                // A null topicId matches no entry, since parentId is never null in the chain.
                if (parentId.equals(topicId)) {
                    Long id = (Long) entry.getKey();
                    subTopics.add(id);
                }
            }
            logger.log(Level.FINE, "visible subTopics of topicId {0} are {1}", new Object[]{topicId, subTopics});
            return subTopics;
        } else {
            return super.getSubTopicIds(topicId);
        }
    }

    /**
     * Runs the caller's query and maps keyCol to valueCol for each row of tableName, in row order.
     * If a key repeats, the LinkedHashMap keeps the key's first position but the last row's value.
     */
    public LinkedHashMap getKeyValueMap(String tableName, SelectQuery sqImpl, String keyCol, String valueCol) throws Exception {
        logger.entering("SolutionUtil", "getKeyValueMap", new Object[]{tableName, sqImpl, keyCol, valueCol});
        LinkedHashMap hash = new LinkedHashMap();
        SelectQuery sq = (SelectQuery) sqImpl;
        // Adds "*" to the caller's query object itself, so the passed query is changed by this
        // call.
        sq.addSelectColumn(Column.getColumn(null, "*"));
        DataObject topicDO = DataAccessUtil.getInstance().get(sq);
        Iterator it = topicDO.getRows(tableName);
        int i = 0;
        while (it.hasNext()) {
            Row row = (Row) it.next();
            if (row != null) {
                hash.put(row.get(keyCol), row.get(valueCol));
            }
        }
        logger.exiting("SolutionUtil", "getKeyValueMap", hash);
        return hash;
    }

    /**
     * Requesters get the JSON built from their account's leaf topics and ancestor chain; other
     * user types get the superclass result.
     */
    @Override
    public JSONObject getTopicsDetailsAsJSONObj() throws Exception {
        if (ServiceDeskUtil.getInstance().getUserType().equals("Requester")) {
            JSONArray rootTopics = new JSONArray();
            JSONArray topicHierarchy = new JSONArray();
            JSONObject topicDetails = new JSONObject();
            Map topicDetailsMap = new HashMap();
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            Long accountId = AccountUtil.getInstance().getRequesterAccount(userId);
            logger.log(Level.INFO, "Get KBTopics for requester:{0} under accountId:{1}", new Object[]{userId, accountId});
            // Leaves come from the per-account cache; getAllTopicDetails then uses them only if
            // the chain cache misses.
            LinkedHashMap leafTopics = getLeavesFromCache(accountId);
            return getAllTopicDetails(accountId, leafTopics);
        } else {
            return super.getTopicsDetailsAsJSONObj();
        }
    }

    /**
     * Returns every topic group, sorted by group name ascending.
     */
    public DataObject getTopicGroupsDataObject() throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("KB_TopicGroup"));
        sqImpl.addSelectColumn(Column.getColumn("KB_TopicGroup", "*"));
        SortColumn sc = new SortColumn("KB_TopicGroup", "GROUPNAME", true);
        sqImpl.addSortColumn(sc);
        DataObject topicGroupDO = DataAccessUtil.getInstance().get(sqImpl);
        return topicGroupDO;
    }

    /**
     * Lists all topic groups as JSON maps of id, name and description from index 1, with
     * {topicGroupsCount: n} at index 0.
     */
    public JSONArray getTopicGroupDetails() throws Exception {
        JSONArray topicGroupDetails = new JSONArray();
        Map topicGroupDetailsMap = new HashMap();
        DataObject topicGroupsDO = getTopicGroupsDataObject();
        Iterator it = topicGroupsDO.getRows("KB_TopicGroup");
        int topicGroupsCount = 0;
        while (it.hasNext()) {
            Row row = (Row) it.next();
            if (row != null) {
                topicGroupsCount++;
                topicGroupDetailsMap.put("tGroupID", row.get("TOPICGROUPID"));
                topicGroupDetailsMap.put("tGroupName", row.get("GROUPNAME"));
                topicGroupDetailsMap.put("tGroupDesc", row.get("DESCRIPTION"));
            }
            topicGroupDetails.put(topicGroupsCount, topicGroupDetailsMap);
            topicGroupDetailsMap = new HashMap();
        }
        topicGroupDetailsMap.put("topicGroupsCount", topicGroupsCount);
        topicGroupDetails.put(0, topicGroupDetailsMap);
        return topicGroupDetails;
    }

    /**
     * Collects the accounts that can see a topic through the topic groups it belongs to. A topic
     * in no group yields an empty list. An account mapped through several groups appears once per
     * group.
     */
    public ArrayList getAccountsForTopic(Long topicId) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("KB_Topics"));
        sq.addJoin(new Join("KB_Topics", "TopicGroupMapping", new String[]{"TOPICID"}, new String[]{"TOPICID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("TopicGroupMapping", "TopicGroupAccountMapping", new String[]{"TOPICGROUPID"}, new String[]{"TOPICGROUPID"}, Join.LEFT_JOIN));
        sq.addSelectColumn(Column.getColumn(null, "*"));
        ArrayList accList = new ArrayList();
        sq.setCriteria(new Criteria(Column.getColumn("KB_Topics", "TOPICID"), topicId, QueryConstants.EQUAL));
        DataObject topicAccDO = DataAccessUtil.getInstance().get(sq);
        Iterator it = topicAccDO.getRows("TopicGroupMapping");
        while (it.hasNext()) {
            Row grpRow = (Row) it.next();
            Criteria grpCrit = new Criteria(Column.getColumn("TopicGroupMapping", "TOPICGROUPID"), grpRow.get("TOPICGROUPID"), QueryConstants.EQUAL);
            // Filters the already-fetched rows in memory to the mappings of this one group.
            Iterator accIter = topicAccDO.getRows("TopicGroupAccountMapping", grpCrit);
            // Outside an SCP license, a group with no account mapping counts as open to all. The
            // method then returns every account id plus 0 at once, skipping any remaining groups.
            if (!accIter.hasNext() && !ServiceDeskUtil.getInstance().isSCPLicense()) {
                accList.addAll(AccountUtil.getInstance().getAllAccounts(true, true).keySet());
                accList.add(new Long(0));
                return accList;
            }
            while (accIter.hasNext()) {
                Row r = (Row) accIter.next();
                accList.add((Long) r.get("ACCOUNTID"));
            }
        }
        return accList;
    }

    /**
     * Returns {"accTopicGroups": [{id, name}, ...]}; for accId ≤ 0 it lists every topic group.
     */
    public JSONObject getTopicGroupsDetailsWithAccountAsJSONObj(Long accId) throws Exception {
        JSONObject topicGroupHash = new JSONObject();
        JSONArray tpArray = new JSONArray();
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("KB_TopicGroup"));
        Join join = new Join("KB_TopicGroup", "TopicGroupAccountMapping", new String[]{"TOPICGROUPID"}, new String[]{"TOPICGROUPID"}, Join.LEFT_JOIN);
        sq.addJoin(join);
        sq.addSelectColumn(Column.getColumn(null, "*"));
        if (accId > 0) {
            // Matches ACCOUNTID against the id, given as a string, and against null; the left join
            // gives null ACCOUNTID to groups with no account mapping.
            Criteria accCrit = new Criteria(Column.getColumn("TopicGroupAccountMapping", "ACCOUNTID"), new String[]{accId.toString(), null}, QueryConstants.IN);
            sq.setCriteria(accCrit);
        }
        DataObject topicgroupDO = DataAccessUtil.getInstance().get(sq);
        if (!topicgroupDO.isEmpty()) {
            Iterator iter = topicgroupDO.getRows("KB_TopicGroup");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                JSONObject tpJSON = new JSONObject();
                tpJSON.put("id", (Long) row.get("TOPICGROUPID"));
                tpJSON.put("name", (String) row.get("GROUPNAME"));
                tpArray.put(tpJSON);
            }
        }
        topicGroupHash.put("accTopicGroups", tpArray);
        return topicGroupHash;
    }

    /**
     * Under an SCP license, this only delegates to the superclass. Otherwise it re-applies
     * user-group handling in "edit" mode to each solution that was under topicID.
     */
    @Override
    public void changeTopicForSolutions(Long topicID, Long solutionParentID) throws Exception {
        if (ServiceDeskUtil.getInstance().isSCPLicense()) {
            super.changeTopicForSolutions(topicID, solutionParentID);
            return;
        }
        // Collected before the superclass runs, so the list reflects the solutions the topic held
        // before the change.
        ArrayList<Long> solList = getSolutionsForTopic(topicID);
        super.changeTopicForSolutions(topicID, solutionParentID);
        for (Long solId : solList) {
            UserGroupUtil.getInstance().handleUserGroups(SolutionDetailsUtil.getInstance().getSolutionDataObject(solId), null, "edit", "Solution");
        }
    }

    /**
     * Returns true when the group has no account mapping at all, or when any of its mapped
     * accounts is among the user's accounts. Example: a group mapped to accounts 2 and 7 and a
     * user in accounts 7 and 9 gives true; a user only in account 9 gives false.
     */
    public boolean checkTopicGroupAssociation(Long userid, Long topicGroupId) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TopicGroupAccountMapping"));
        sq.addSelectColumn(Column.getColumn("TopicGroupAccountMapping", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("TopicGroupAccountMapping", "TOPICGROUPID"), topicGroupId, QueryConstants.EQUAL));
        DataObject topicgroupaccDO = DataAccessUtil.getInstance().get(sq);
        if (topicgroupaccDO.isEmpty()) {
            return true;
        }
        ArrayList userAcc = AccountUtil.getInstance().getUserAccounts(userid);
        Criteria accCrit = new Criteria(Column.getColumn("TopicGroupAccountMapping", "ACCOUNTID"), userAcc.toArray(), QueryConstants.IN);
        Iterator tgIter = topicgroupaccDO.getRows("TopicGroupAccountMapping", accCrit);
        if (tgIter.hasNext()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the account ids mapped to a topic group, or null rather than an empty list when the
     * group has no mapping.
     */
    public ArrayList<Long> getAccountsForTopicGroup(Long topicGroupId) throws Exception {
        ArrayList<Long> tgAccs = new ArrayList();
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TopicGroupAccountMapping"));
        sq.addSelectColumn(Column.getColumn("TopicGroupAccountMapping", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("TopicGroupAccountMapping", "TOPICGROUPID"), topicGroupId, QueryConstants.EQUAL));
        DataObject topicgroupaccDO = DataAccessUtil.getInstance().get(sq);
        if (topicgroupaccDO.isEmpty()) {
            return null;
        }
        Iterator tgIter = topicgroupaccDO.getRows("TopicGroupAccountMapping");
        while (tgIter.hasNext()) {
            Row r = (Row) tgIter.next();
            tgAccs.add(r.getLong("ACCOUNTID"));
        }
        return tgAccs;
    }

    /**
     * Returns topic group id to name for an account, read from the "topicGroupsForAccount" cache
     * or queried on a miss. An empty cached map counts as a miss, so an account with no groups is
     * queried on every call.
     */
    public HashMap getTopicGroupsForAccount(Long accountId) throws Exception {
        ArrayList tableNames = new ArrayList();
        tableNames.add("KB_TopicGroup");
        tableNames.add("TopicGroupAccountMapping");
        HashMap accTgs = (HashMap) MSPCacheUtil.getFromCache("topicGroupsForAccount", accountId, tableNames, true);
        if (accTgs == null || accTgs.isEmpty()) {
            accTgs = new HashMap();
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("KB_TopicGroup"));
            Join join = new Join("KB_TopicGroup", "TopicGroupAccountMapping", new String[]{"TOPICGROUPID"}, new String[]{"TOPICGROUPID"}, Join.LEFT_JOIN);
            sq.addJoin(join);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            // For a positive id, only groups mapped to that account are kept, with no match on
            // null as in the JSON variant above; otherwise every group is returned.
            if (accountId > 0) {
                Criteria accCrit = new Criteria(Column.getColumn("TopicGroupAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
                sq.setCriteria(accCrit);
            }
            DataObject topicgroupDO = DataAccessUtil.getInstance().get(sq);
            if (!topicgroupDO.isEmpty()) {
                Iterator iter = topicgroupDO.getRows("KB_TopicGroup");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    Long tgId = (Long) row.get("TOPICGROUPID");
                    String tgName = (String) row.get("GROUPNAME");
                    accTgs.put(tgId, tgName);
                }
            }
            MSPCacheUtil.addToCache("topicGroupsForAccount", accountId, accTgs, tableNames);
        }
        return accTgs;
    }

    /**
     * Retrieve the topic group id value for a given topic group name
     *
     * @param topicGroupName
     * @return
     */
    public Long getTopicGroupIdForName(String topicGroupName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("KB_TopicGroup", "GROUPNAME"), topicGroupName, QueryConstants.EQUAL, Boolean.TRUE);
        // Returns the TOPICGROUPID picked by DBUtilities.getResultObject for the rows matching the
        // name.
        Long topicGroupID = (Long) DBUtilities.getInstance().getResultObject("KB_TopicGroup", criteria, "TOPICGROUPID");
        logger.log(Level.FINE, "topicGroupID : {0} topicGroupName : {1}", new Object[]{topicGroupID, topicGroupName});

        return topicGroupID;
    }

    public String getTopicGroupNameForId(Long topicGroupId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("KB_TopicGroup", "TOPICGROUPID"), topicGroupId, QueryConstants.EQUAL, Boolean.TRUE);
        String topicGroupName = (String) DBUtilities.getInstance().getResultObject("KB_TopicGroup", criteria, "GROUPNAME");
        logger.log(Level.FINE, "topicGroupID : {0} topicGroupName : {1}", new Object[]{topicGroupId, topicGroupName});

        return topicGroupName;
    }

    /**
     * Gathers the ids of solutions whose topic belongs to any of the given groups; it returns an
     * empty list when nothing matches.
     */
    public ArrayList<Long> getSolutionsForTopicGroup(Object[] topicGroupIds) throws Exception {
        ArrayList<Long> solList = new ArrayList();
        SelectQuery sqImpl = getSelectQueryForTopicGroupSolutions(topicGroupIds);
        DataObject solDO = DataAccessUtil.getInstance().get(sqImpl);
        if (solDO != null && solDO.containsTable("Solution")) {
            Iterator it = solDO.getRows("Solution");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Long solId = (Long) r.get("SOLUTIONID");
                solList.add(solId);
            }
        }
        return solList;
    }

    public SelectQuery getSelectQueryForTopicGroupSolutions(Object[] topicGroupIds) throws Exception {
        SelectQuery sqImpl = (SelectQuery) new SelectQueryImpl(Table.getTable("Solution"));
        sqImpl.addSelectColumn(Column.getColumn("Solution", "*"));
        Join join1 = new Join("Solution", "KB_Topics", new String[]{"TOPICID"}, new String[]{"TOPICID"}, Join.LEFT_JOIN);
        Join join2 = new Join("KB_Topics", "TopicGroupMapping", new String[]{"TOPICID"}, new String[]{"TOPICID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join1);
        sqImpl.addJoin(join2);
        // A filter on the last left-joined table drops solutions whose topic has no group mapping,
        // so the outer joins act like inner ones here.
        Criteria crit = new Criteria(Column.getColumn("TopicGroupMapping", "TOPICGROUPID"), topicGroupIds, QueryConstants.IN);
        sqImpl.setCriteria(crit);
        return sqImpl;
    }

    /**
     * Returns topic id to name for topics mapped to any of the given groups. A list containing -1
     * skips the join and filter and returns every topic.
     */
    public LinkedHashMap getTopicsHashFromGroup(ArrayList topicGroupIds) throws Exception {
        LinkedHashMap topicHash = new LinkedHashMap();
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("KB_Topics"));
        sq.addSelectColumn(Column.getColumn("KB_Topics", "*"));
        if (!topicGroupIds.contains(new Long(-1))) {
            Join join = new Join("KB_Topics", "TopicGroupMapping", new String[]{"TOPICID"}, new String[]{"TOPICID"}, Join.LEFT_JOIN);
            sq.addJoin(join);
            sq.addSelectColumn(Column.getColumn("TopicGroupMapping", "*"));
            sq.setCriteria(new Criteria(Column.getColumn("TopicGroupMapping", "TOPICGROUPID"), topicGroupIds.toArray(), QueryConstants.IN));
        }
        DataObject topicDO = DataAccessUtil.getInstance().get(sq);
        if (!topicDO.isEmpty()) {
            Iterator iter = topicDO.getRows("KB_Topics");
            while (iter.hasNext()) {
                Row r = (Row) iter.next();
                Long topicId = (Long) r.get("TOPICID");
                String topicName = (String) r.get("TOPICNAME");
                topicHash.put(topicId, topicName);
            }
        }
        return topicHash;
    }

    /**
     * Returns the ids of the solutions whose TOPICID equals topicId.
     */
    public ArrayList<Long> getSolutionsForTopic(Long topicId) throws Exception {
        ArrayList<Long> solList = new ArrayList();
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Solution"));
        sqImpl.addSelectColumn(Column.getColumn("Solution", "SOLUTIONID"));
        sqImpl.addSelectColumn(Column.getColumn("Solution", "TOPICID"));
        sqImpl.setCriteria(new Criteria(Column.getColumn("Solution", "TOPICID"), topicId, QueryConstants.EQUAL));
        DataObject solDO = DataAccessUtil.getInstance().get(sqImpl);
        Iterator it = solDO.getRows("Solution");
        while (it.hasNext()) {
            Row r = (Row) it.next();
            solList.add((Long) r.get("SOLUTIONID"));
        }
        return solList;
    }

    /**
     * Returns the ids of the topics mapped to one topic group.
     */
    public ArrayList<Long> getTopicsFromGroup(Long topicGroupId) throws Exception {
        ArrayList<Long> topicList = new ArrayList();
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TopicGroupMapping"));
        sq.addSelectColumn(Column.getColumn("TopicGroupMapping", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("TopicGroupMapping", "TOPICGROUPID"), topicGroupId, QueryConstants.EQUAL));
        DataObject topicgroupDO = DataAccessUtil.getInstance().get(sq);
        if (!topicgroupDO.isEmpty()) {
            Iterator iter = topicgroupDO.getRows("TopicGroupMapping");
            while (iter.hasNext()) {
                Row r = (Row) iter.next();
                topicList.add((Long) r.get("TOPICID"));
            }
        }
        return topicList;
    }

    /**
     * Returns the names of the topic groups that contain the solution's topic; the result is empty
     * when that topic is in no group.
     */
    public ArrayList getTopicgroupsForSolution(Long solid) throws Exception {
        ArrayList tgList = new ArrayList();
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Solution"));
        sq.addSelectColumn(Column.getColumn("KB_TopicGroup", "*"));
        sq.addSelectColumn(Column.getColumn("Solution", "*"));
        sq.addSelectColumn(Column.getColumn("TopicGroupMapping", "*"));
        // Joins on the solution's TOPICID, so group membership is decided by the solution's topic.
        sq.addJoin(new Join("Solution", "TopicGroupMapping", new String[]{"TOPICID"}, new String[]{"TOPICID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("TopicGroupMapping", "KB_TopicGroup", new String[]{"TOPICGROUPID"}, new String[]{"TOPICGROUPID"}, Join.LEFT_JOIN));
        sq.setCriteria(new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solid, QueryConstants.EQUAL));
        DataObject tgDO = DataAccessUtil.getInstance().get(sq);
        Iterator iter = tgDO.getRows("KB_TopicGroup");
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            tgList.add(row.get("GROUPNAME"));
        }
        return tgList;
    }
}
