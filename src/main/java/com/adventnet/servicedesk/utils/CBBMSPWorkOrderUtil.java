/*
 * Walks a Criteria tree recursively: each leaf is tested against the request's DataObject by
 * WorkOrderUtil, and each inner node combines the results of its children. The class is a
 * stateless singleton.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;

/**
 * Matches the criteria of a bill rule against a request: each condition is looked up in the
 * request's DataObject the way business rules are (isTableRowPresentForCriteria of the registered
 * work order util, so the MSP account conditions apply), and the conditions are combined with
 * their AND / OR.
 */
public class CBBMSPWorkOrderUtil {

	private static final CBBMSPWorkOrderUtil INSTANCE = new CBBMSPWorkOrderUtil();

	private CBBMSPWorkOrderUtil() {
	}

	public static CBBMSPWorkOrderUtil getInstance() {
		return INSTANCE;
	}

	public boolean matchesRule(DataObject workorderDO, Criteria criteria) throws Exception {
		// A missing rule matches nothing.
		if (criteria == null) {
			return false;
		}
		Criteria left = criteria.getLeftCriteria();
		Criteria right = criteria.getRightCriteria();
		if (left == null && right == null) {
			// A leaf is looked up in the table named by its column's alias.
			return WorkOrderUtil.getInstance().isTableRowPresentForCriteria(workorderDO, criteria, criteria.getColumn().getTableAlias());
		}
		if (left == null || right == null) {
			// A node with only one child is judged by that child alone.
			return matchesRule(workorderDO, left != null ? left : right);
		}
		// Only an operator that reads OR, in any case and with spaces trimmed, gives OR; any other
		// or null operator gives AND. Both operators short-circuit, so under OR a matching left
		// side means the right side is never checked.
		if (criteria.getOperator() != null && "OR".equalsIgnoreCase(criteria.getOperator().trim())) {
			return matchesRule(workorderDO, left) || matchesRule(workorderDO, right);
		}
		return matchesRule(workorderDO, left) && matchesRule(workorderDO, right);
	}
}
