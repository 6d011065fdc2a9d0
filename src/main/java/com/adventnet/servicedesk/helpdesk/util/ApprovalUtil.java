/*
 * Names the three approval states by id.
 */
package com.adventnet.servicedesk.helpdesk.util;

import java.util.Hashtable;
import java.util.Map;

/**
 * Request approvals. WorkOrderStates.APPR_STATUSID holds one of the approval states below.
 */
public class ApprovalUtil {

	private ApprovalUtil() {
	}

	/** Approval state id -> name. */
	public static Map<Long, String> getApprStatusMap() {
		// A new Hashtable is built on each call, so a caller changing its map affects no other
		// caller.
		Map<Long, String> states = new Hashtable<Long, String>();
		states.put(Long.valueOf(1), "Pending Approval");
		states.put(Long.valueOf(2), "Approved");
		states.put(Long.valueOf(3), "Denied");
		return states;
	}
}
