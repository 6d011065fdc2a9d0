/*
 * Reads knowledge-base topics and their parent tree, and moves solutions between topics.
 * getParentMap maps every topic id to its parent (0 for a root) through a left join of KB_Topics
 * and TopicHierarchy. getSubTopicIds and getTopicsDetailsAsJSONObj each call it, then run a
 * name-sorted KB_Topics query and look up each topic's parent in that map. getInstance creates the
 * instance lazily once and caches it for every later call.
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
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Knowledge base topics (KB_Topics) and their tree (TopicHierarchy: TOPICID -> PARENTID; a topic
 * without a row is a root, shown under the parent id 0). getInstance() returns the class
 * registered under TOPIC_UTIL, so callers reach the MSP override.
 */
public class TopicUtil {

	/**
	 * Cached on the first getInstance call; the synchronized getInstance ensures only one instance
	 * is created.
	 */
	private static TopicUtil topicUtil = null;

	/**
	 * Public so that the TopicUtil::new fallback supplier and subclasses can construct it.
	 */
	public TopicUtil() {
	}

	public static synchronized TopicUtil getInstance() {
		if (topicUtil == null) {
			topicUtil = ServiceDeskUtil.getUtilClassInstance("TOPIC_UTIL", TopicUtil.class, TopicUtil::new);
		}
		return topicUtil;
	}

	public String getTopicName(Long topicId) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("KB_Topics", "TOPICID"), topicId, QueryConstants.EQUAL);
		return (String) DBUtilities.getInstance().getResultObject("KB_Topics", crit, "TOPICNAME");
	}

	/** The direct sub-topics of a topic, by name; the topic id 0 gives the root topics. */
	public ArrayList getSubTopicIds(Long topicId) throws Exception {
		ArrayList subTopics = new ArrayList();
		Map parents = getParentMap();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("KB_Topics"));
		sq.addSelectColumn(Column.getColumn("KB_Topics", "*"));
		sq.addSortColumn(new SortColumn(Column.getColumn("KB_Topics", "TOPICNAME"), true));
		DataObject topicDO = DataAccessUtil.getInstance().get(sq);
		// Topics come sorted by name, so the returned ids follow name order. Roots "Network" (1)
		// and "Email" (2), with topic 3 under 1, give [2, 1] for id 0 and [3] for id 1.
		for (Iterator it = topicDO.getRows("KB_Topics"); it.hasNext();) {
			Long id = (Long) ((Row) it.next()).get("TOPICID");
			// getParentMap gives each topic a parent of at least 0, so id 0 matches exactly the
			// roots. A null topicId matches nothing and gives an empty list.
			if (parents.get(id).equals(topicId)) {
				subTopics.add(id);
			}
		}
		return subTopics;
	}

	/**
	 * Every topic and the tree: "topicDetails" holds {topicID, topicName} entries and
	 * "topicHierarchyDetails" {topicID, parentID} entries for the topics that have a parent, each
	 * array with its count at index 0 and the entries from index 1; "personalizedTopics" holds the
	 * user's SelectedTopicsId preference.
	 */
	public JSONObject getTopicsDetailsAsJSONObj() throws Exception {
		Map parents = getParentMap();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("KB_Topics"));
		sq.addSelectColumn(Column.getColumn("KB_Topics", "*"));
		sq.addSortColumn(new SortColumn(Column.getColumn("KB_Topics", "TOPICNAME"), true));
		DataObject topicDO = DataAccessUtil.getInstance().get(sq);
		JSONArray rootTopics = new JSONArray();
		JSONArray topicHierarchy = new JSONArray();
		int topicsCount = 0;
		int topicHierarchyCount = 0;
		for (Iterator it = topicDO.getRows("KB_Topics"); it.hasNext();) {
			Row row = (Row) it.next();
			Long topicId = (Long) row.get("TOPICID");
			Map topicDetailsMap = new HashMap();
			topicDetailsMap.put("topicID", topicId);
			topicDetailsMap.put("topicName", row.get("TOPICNAME"));
			// put(index, value) fills positions from 1, leaving index 0 free for the count written
			// after the loop; JSONArray pads the gap with null until then.
			rootTopics.put(++topicsCount, topicDetailsMap);
			Long parentId = (Long) parents.get(topicId);
			// Roots (parent 0) are left out of the hierarchy array. With three topics of which one
			// is a child, topicDetails holds the count 3 plus three entries, and
			// topicHierarchyDetails holds the count 1 plus one entry.
			if (parentId.longValue() != 0) {
				Map topicHierarchyDetailsMap = new HashMap();
				topicHierarchyDetailsMap.put("topicID", topicId);
				topicHierarchyDetailsMap.put("parentID", parentId);
				topicHierarchy.put(++topicHierarchyCount, topicHierarchyDetailsMap);
			}
		}
		Map countMap = new HashMap();
		countMap.put("topicsDetailsCount", topicsCount);
		// Index 0 is written only after the loop, once the count is known, replacing the padding.
		rootTopics.put(0, countMap);
		countMap = new HashMap();
		countMap.put("topicsHierarchyCount", topicHierarchyCount);
		topicHierarchy.put(0, countMap);
		Map personalizedTopicsJSON = new HashMap();
		// The preference is read under the key SelectedTopicsId for the account of the current
		// ServiceDeskUtil context.
		personalizedTopicsJSON.put("personalizedTopics", ServiceDeskUtil.getInstance().getUserPreference(ServiceDeskUtil.getInstance().getAccountId(), "SelectedTopicsId"));
		JSONObject allTopicDetails = new JSONObject();
		allTopicDetails.put("topicDetails", rootTopics);
		allTopicDetails.put("topicHierarchyDetails", topicHierarchy);
		allTopicDetails.put("personalizedTopics", personalizedTopicsJSON);
		return allTopicDetails;
	}

	/** Moves the solutions of a topic to another topic (before the topic is removed). */
	public void changeTopicForSolutions(Long topicID, Long solutionParentID) throws Exception {
		UpdateQueryImpl uq = new UpdateQueryImpl("Solution");
		// Every solution whose TOPICID equals topicID moves in one update; sub-topics and their
		// solutions are not touched.
		uq.setUpdateColumn("TOPICID", solutionParentID);
		uq.setCriteria(new Criteria(Column.getColumn("Solution", "TOPICID"), topicID, QueryConstants.EQUAL));
		DataAccessUtil.getInstance().update(uq);
	}

	/** Every topic's parent, 0 for a root. */
	private Map getParentMap() throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("KB_Topics"));
		sq.addJoin(new Join("KB_Topics", "TopicHierarchy", new String[] { "TOPICID" }, new String[] { "TOPICID" }, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("KB_Topics", "TOPICID"));
		sq.addSelectColumn(Column.getColumn("TopicHierarchy", "*"));
		DataObject dob = DataAccessUtil.getInstance().get(sq);
		Map parents = new HashMap();
		for (Iterator it = dob.getRows("KB_Topics"); it.hasNext();) {
			// Every topic starts as a root, so topics without a TopicHierarchy row keep parent 0.
			parents.put(((Row) it.next()).get("TOPICID"), Long.valueOf(0));
		}
		// The table can be absent from the DataObject when the join found no hierarchy rows at
		// all, so it is checked before iterating.
		if (dob.containsTable("TopicHierarchy")) {
			for (Iterator it = dob.getRows("TopicHierarchy"); it.hasNext();) {
				Row row = (Row) it.next();
				// A hierarchy row with a null PARENTID leaves the topic a root.
				if (row.get("PARENTID") != null) {
					parents.put(row.get("TOPICID"), row.get("PARENTID"));
				}
			}
		}
		return parents;
	}
}
