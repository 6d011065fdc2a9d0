/*
 * Looks up single values of knowledge-base solutions: a status id by its name from
 * Sol_StatusDefinition, and a solution's Solution row by its id. Each lookup uses one equality
 * criteria.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Solutions of the knowledge base (Solution) and their statuses (Sol_StatusDefinition).
 */
public class SolutionDetailsUtil {

	/**
	 * The single shared instance; the private constructor keeps callers on getInstance.
	 */
	private static final SolutionDetailsUtil INSTANCE = new SolutionDetailsUtil();

	private SolutionDetailsUtil() {
	}

	public static SolutionDetailsUtil getInstance() {
		return INSTANCE;
	}

	/** The id of the solution status with this name; null for an unknown name. */
	public Long getSolutionStatusId(String statusName) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("Sol_StatusDefinition", "STATUSNAME"), statusName, QueryConstants.EQUAL);
		// The matched STATUSID is cast to Long, so the column value must be a Long.
		return (Long) DBUtilities.getInstance().getResultObject("Sol_StatusDefinition", crit, "STATUSID");
	}

	/** The solution's Solution row. */
	public DataObject getSolutionDataObject(Long solutionId) throws Exception {
		return DataAccessUtil.getInstance().get("Solution", new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionId, QueryConstants.EQUAL));
	}
}
