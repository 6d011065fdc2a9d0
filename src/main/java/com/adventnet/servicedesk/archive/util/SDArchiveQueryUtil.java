/*
 * Builds the select queries behind the archived-request pages and the archive run. It also builds
 * the criteria that limit a requester or sales rep to his own archived requests.
 * getArchiveViewCriteria combines three protected hooks (requester scope, manager-role widening,
 * filter-view criteria) that overrides can replace. Its result goes onto the list query here and
 * onto the detail query in ArchiveAction. The instance is resolved lazily from the registry and
 * shared.
 */
package com.adventnet.servicedesk.archive.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Queries over archived requests (Arc_WorkOrder) and the query that picks the requests an archive
 * rule moves to the archive. A requester sees the archived requests he raised. getInstance()
 * returns the class registered under ARCHIVE_QUERY_UTIL, so callers reach the MSP override.
 */
public class SDArchiveQueryUtil {

	private static SDArchiveQueryUtil archiveQueryUtil = null;

	public SDArchiveQueryUtil() {
	}

	/**
	 * Synchronized so the first concurrent callers resolve one shared instance; it is never reset.
	 */
	public static synchronized SDArchiveQueryUtil getInstance() throws Exception {
		if (archiveQueryUtil == null) {
			archiveQueryUtil = ServiceDeskUtil.getUtilClassInstance("ARCHIVE_QUERY_UTIL", SDArchiveQueryUtil.class, SDArchiveQueryUtil::new);
		}
		return archiveQueryUtil;
	}

	/**
	 * The archived requests a requester or sales rep may see under the filter view: the view's
	 * requester criteria and his scope, widened for his manager role (UserManager.MANAGERROLE).
	 * Null (no limit) for other users.
	 */
	public Criteria getArchiveViewCriteria(Long userId, String filterViewName) throws Exception {
		String userType = ServiceDeskUtil.getInstance().getUserType(userId);
		// Only Requester and SalesRep are limited. Every other user type, including an unknown or
		// null one, gets null and sees all archived requests.
		if (!"Requester".equals(userType) && !"SalesRep".equals(userType)) {
			return null;
		}
		Object managerRole = DBUtilities.getInstance().getResultObject("UserManager", new Criteria(Column.getColumn("UserManager", "USERID"), userId, QueryConstants.EQUAL), "MANAGERROLE");
		// The manager role is passed to the widening hook cast to Integer; the base hook ignores
		// it.
		Criteria scope = modifyScopeCriteriaForManagerRole(getRequsterScopeCriteria(userId), userId, (Integer) managerRole);
		// Null status criteria are passed, so in the base class the view criterion is again the
		// plain requester criterion; the view name is not used there.
		Criteria view = getFilterViewRequesterCriteria(userId, filterViewName, null);
		// The view and scope criteria are ANDed. Example: requester 5 gives REQUESTERID = 5 ANDed
		// with itself, which narrows nothing further.
		return view == null ? scope : view.and(scope);
	}

	/** The archived requests the user may see under the filter view (getArchiveViewCriteria). */
	public SelectQuery getArchivedRequestsQuery(Long userId, String filterViewName) throws Exception {
		SelectQuery sq = getListViewQuery(false);
		// This replaces, rather than adds to, the criteria on the list query, so criteria an
		// override sets in getListViewQuery are lost here.
		sq.setCriteria(getArchiveViewCriteria(userId, filterViewName));
		return sq;
	}

	/** The filter view's status criteria, limited to the requester's own requests. */
	protected Criteria getFilterViewRequesterCriteria(Long requesterId, String filterViewName, Criteria statusCriteria) throws Exception {
		Criteria requesterCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "REQUESTERID"), requesterId, QueryConstants.EQUAL);
		// Without status criteria only the requester criterion applies.
		if (statusCriteria == null) {
			return requesterCriteria;
		}
		return statusCriteria.and(requesterCriteria);
	}

	/** The archived requests with their columns. */
	protected SelectQuery getListViewQuery(boolean isExportOperation) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Arc_WorkOrder"));
		sq.addSelectColumn(Column.getColumn("Arc_WorkOrder", "*"));
		return sq;
	}

	/** The archived requests a requester may see: those he raised. */
	protected Criteria getRequsterScopeCriteria(Long requesterId) throws Exception {
		return new Criteria(Column.getColumn("Arc_WorkOrder", "REQUESTERID"), requesterId, QueryConstants.EQUAL);
	}

	/** The requester scope of a manager role; the base knows no manager role that widens it. */
	protected Criteria modifyScopeCriteriaForManagerRole(Criteria requesterScopeCriteria, Long userId, Integer userManagerRole) throws Exception {
		// Returned unchanged, so in the base class a manager sees only his own archived requests.
		return requesterScopeCriteria;
	}

	/** One archived request with its columns. */
	public SelectQuery getDetailViewQuery(Long id, boolean includeUDF) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Arc_WorkOrder"));
		sq.addSelectColumn(Column.getColumn("Arc_WorkOrder", "*"));
		// The detail query carries only the id criterion; callers AND any user scope onto it, as
		// ArchiveAction does.
		sq.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), id, QueryConstants.EQUAL));
		return sq;
	}

	/**
	 * The requests the archive rule moves: completed requests (WorkOrder.COMPLETEDTIME set),
	 * leaving out those doNotArchiveQuery selects (its first column is the request id).
	 */
	public SelectQuery getArchiveRuleSelectQuery(SelectQuery doNotArchiveQuery, String archiveRule, Boolean isArchiveRuleSchedulerDeletion) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
		sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		// COMPLETEDTIME not equal to null picks completed requests, so open requests are never
		// moved.
		Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "COMPLETEDTIME"), null, QueryConstants.NOT_EQUAL);
		if (doNotArchiveQuery != null) {
			// The exclusion is a NOT IN subquery over doNotArchiveQuery, which must select request
			// ids as its first column; a null query excludes nothing.
			criteria = criteria.and(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new DerivedColumn("doNotArchive", doNotArchiveQuery), QueryConstants.NOT_IN));
		}
		sq.setCriteria(criteria);
		return sq;
	}
}
