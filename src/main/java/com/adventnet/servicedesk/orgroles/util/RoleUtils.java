/*
 * Clears the given users from the organisational role mapping tables of every scope: organisation,
 * region, department and site.
 */
package com.adventnet.servicedesk.orgroles.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Organisational roles (OrgRoles, e.g. point of contact) held by users for the whole organisation,
 * a region, a department or a site: one mapping table per scope, each with ORGROLEID and USERID.
 */
public class RoleUtils {

	private static final RoleUtils INSTANCE = new RoleUtils();

	private static final String[] ROLE_TABLES = { "OrganizationRoleToUserMapping", "RegionRoleToUserMapping", "DeptRoleToUserMapping", "SiteRoleToUserMapping" };

	private RoleUtils() {
	}

	public static RoleUtils getInstance() {
		return INSTANCE;
	}

	/** The users no longer hold any organisational role. */
	public void deleteUserRoles(Long[] userIds) throws Exception {
		// Each scope table gets its own delete with USERID IN the ids. Unless the caller wraps
		// this in a transaction, an exception on a later table leaves the earlier tables already
		// cleared.
		for (String table : ROLE_TABLES) {
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(table, "USERID"), userIds, QueryConstants.IN));
		}
	}
}
