/*
 * A stateless singleton whose static check hands request access to WorkOrderUtil and refuses every
 * other entity, so another entity type stays hidden until it gets its own branch here.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.servicedesk.utils.WorkOrderUtil;

/**
 * Which parent records the signed-in user may see the tasks (and task worklogs) of.
 */
public class TaskScopeUtils {

	private static final TaskScopeUtils INSTANCE = new TaskScopeUtils();

	private TaskScopeUtils() {
	}

	public static TaskScopeUtils getInstance() {
		return INSTANCE;
	}

	/**
	 * Whether the signed-in user may view the record of the entity: for "request", the request
	 * access check of WorkOrderUtil; any other entity is refused.
	 */
	public static boolean userAllowedToViewEntity(String entityName, Long entityId) throws Exception {
		// A null id also falls through to false.
		if ("request".equals(entityName) && entityId != null) {
			return WorkOrderUtil.getInstance().checkUserAccessPersmission(entityId);
		}
		return false;
	}
}
