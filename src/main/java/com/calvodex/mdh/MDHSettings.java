/*
 * Answers helpdesk questions for a single-helpdesk installation with fixed values, so callers
 * written for several helpdesks take their single-helpdesk branch: no filters are added, table
 * names stay unchanged, and only the default helpdesk is reachable.
 */
package com.calvodex.mdh;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.adventnet.ds.query.SelectQuery;

/**
 * Settings of the helpdesks. This installation runs a single helpdesk (the seeded default
 * helpdesk, id 1), so no multi-helpdesk (MDH) setup is active: tables keep their own names, queries
 * get no helpdesk filter, and there are no per-helpdesk id ranges.
 */
public class MDHSettings {

	/** Id of the seeded default helpdesk. */
	static final Long DEFAULT_HELPDESK_ID = 1L;

	private static final MDHSettings INSTANCE = new MDHSettings();

	/**
	 * Protected so the class can be subclassed, though getInstance always returns this class's own
	 * instance.
	 */
	protected MDHSettings() {
	}

	public static MDHSettings getInstance() {
		return INSTANCE;
	}

	/** Whether several helpdesks are set up; false, a single helpdesk. */
	public boolean isMDHSetup() {
		return false;
	}

	/** The single helpdesk serves IT, so the IT-only settings (assets, discovery) are offered. */
	public boolean isITHelpdesk() {
		return true;
	}

	/**
	 * Whether the user administers the organization above its helpdesks; with a single helpdesk
	 * there is no such level, so no one is.
	 */
	public boolean isOrganizationAdmin() {
		return false;
	}

	/** The helpdesks the user can open: the default helpdesk. */
	public List<Long> getAccessiblePortals() {
		// A new list on every call, so a caller may change it without affecting others.
		List<Long> portals = new ArrayList<>();
		portals.add(DEFAULT_HELPDESK_ID);
		return portals;
	}

	/** Whether the helpdesk is the default one; a missing id means the default. */
	public boolean isDefaultHelpdesk(Long helpdeskId) {
		return helpdeskId == null || DEFAULT_HELPDESK_ID.equals(helpdeskId);
	}

	/** Start -> end of the generated id ranges this helpdesk may use; none without MDH. */
	public Map<Long, Long> getAllowedRange() {
		// A new empty map on every call, so callers find no ranges to respect.
		return new HashMap<>();
	}

	/** Whether a data migration between helpdesks is running; never. */
	public boolean isMigrationOperationInvoked() {
		return false;
	}

	/** The name of a per-helpdesk table for the current helpdesk; the table's own name. */
	public String getDynamicTableName(String tableName) {
		return tableName;
	}

	/** Restricts the query to the current helpdesk; nothing to add with a single helpdesk. */
	public void updateHelpdeskCriteria(SelectQuery query) {
		// A single helpdesk: every row belongs to it.
	}
}
