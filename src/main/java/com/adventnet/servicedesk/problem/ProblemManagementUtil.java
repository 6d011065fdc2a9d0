/*
 * Deletes the ProblemToIncidentMapping rows that link one problem to the given requests, then logs
 * the acting user and the number of links removed.
 */
package com.adventnet.servicedesk.problem;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Problems and the incidents (requests) linked to them (ProblemToIncidentMapping: PROBLEMID,
 * WORKORDERID).
 */
public class ProblemManagementUtil {

	private static final Logger LOGGER = Logger.getLogger(ProblemManagementUtil.class.getName());

	private static final ProblemManagementUtil INSTANCE = new ProblemManagementUtil();

	private ProblemManagementUtil() {
	}

	public static ProblemManagementUtil getInstance() {
		return INSTANCE;
	}

	/** Unlinks the requests from the problem. */
	public void dissociateIncidentsFromProblem(String problemId, String[] incidentIds, Long userId) throws Exception {
		// Every id is parsed before anything is deleted, so one null or non-numeric id throws
		// NumberFormatException and removes no link at all.
		Long[] woIds = new Long[incidentIds.length];
		for (int i = 0; i < incidentIds.length; i++) {
			woIds[i] = Long.valueOf(incidentIds[i]);
		}
		// The problem criterion limits the delete to this problem, so a request that is also
		// linked to another problem keeps that other link.
		Criteria crit = new Criteria(Column.getColumn("ProblemToIncidentMapping", "PROBLEMID"), Long.valueOf(problemId), QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("ProblemToIncidentMapping", "WORKORDERID"), woIds, QueryConstants.IN));
		// The count covers only rows actually deleted; requests that were never linked to this
		// problem add nothing to it.
		int count = DataAccessUtil.getInstance().delete(crit);
		LOGGER.log(Level.INFO, "User {0} unlinked {1} requests from problem {2}", new Object[] { userId, count, problemId });
	}
}
