/*
 * Reads and writes software licenses through DataAccessUtil. getLicenseInformation joins a
 * license's Resources row to its SoftwareLicenses, SoftwareLicenseTypes and
 * SoftwareComplianceTracking rows and flattens their columns into one Hashtable. addLicense builds
 * the Resources, SoftwareLicenses and account mapping rows in one DataObject and writes them with
 * a single add. handleRemoveLicense clears SoftwareInfo.LICENSEID on chosen installations with one
 * UPDATE. The class keeps no state of its own and is reached through getInstance.
 */
package com.adventnet.servicedesk.software.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Software licenses: a license is a Resources row with a SoftwareLicenses row (same RESOURCEID), its
 * type (SoftwareLicenseTypes) and what it is tracked by (SoftwareComplianceTracking.TRACKBY); an
 * installation (SoftwareInfo) uses the license named by its LICENSEID.
 */
public class SoftwareUtil {

	private static final Logger LOGGER = Logger.getLogger(SoftwareUtil.class.getName());

	private static final SoftwareUtil INSTANCE = new SoftwareUtil();

	private SoftwareUtil() {
	}

	public static SoftwareUtil getInstance() {
		return INSTANCE;
	}

	/** The set columns of the license's Resources, SoftwareLicenses, SoftwareLicenseTypes and SoftwareComplianceTracking rows (the same for view and edit). */
	public Hashtable getLicenseInformation(Long licenseId, boolean forEdit) throws Exception {
		Hashtable info = new Hashtable();
		// This one list drives both the selected columns and the flattening loop below, so a table
		// added here is both fetched and read.
		String[] tables = { "Resources", "SoftwareLicenses", "SoftwareLicenseTypes", "SoftwareComplianceTracking" };
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
		// Left joins keep the Resources row even when the license has no SoftwareLicenses, type or
		// tracking row; such a table then gives no row and is skipped below.
		query.addJoin(new Join("Resources", "SoftwareLicenses", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("SoftwareLicenses", "SoftwareLicenseTypes", new String[] { "LICENSETYPEID" }, new String[] { "LICENSETYPEID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", new String[] { "TRACKBYID" }, new String[] { "TRACKBYID" }, Join.LEFT_JOIN));
		for (String table : tables) {
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
		// The criteria match the primary key, so each table gives at most one row, and that row is
		// what getRow(table) returns.
		query.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), licenseId, QueryConstants.EQUAL));
		DataObject licenseDO = DataAccessUtil.getInstance().get(query);
		// Keys are bare column names, so a name shared by two tables is kept once and the later
		// table in this order wins; for example, RESOURCEID from Resources is replaced by
		// SoftwareLicenses' RESOURCEID.
		for (String table : tables) {
			Row row = licenseDO.getRow(table);
			if (row == null) {
				continue;
			}
			for (Object col : row.getColumns()) {
				Object value = row.get((String) col);
				// Hashtable refuses null values, so a column that is not set is left out, and
				// callers see a missing key rather than null.
				if (value != null) {
					info.put(col, value);
				}
			}
		}
		return info;
	}

	/**
	 * Adds a license: its Resources row (name, licensed product, site; none for a site below 1, a
	 * license of the whole organization), its SoftwareLicenses row (type, installations bought,
	 * status "In Use") and its account (SWLicenseAccountMapping). Returns the license id.
	 */
	public Long addLicense(String name, Long productId, Long licenseTypeId, Long installationsCount, Long siteId, Long accountId) throws Exception {
		// Everything is collected in one DataObject and written by the single add below, so no row
		// is written if building fails first.
		DataObject licenseDO = DataAccessUtil.getInstance().constructDataObject();
		Row resource = new Row("Resources");
		resource.set("RESOURCENAME", name);
		resource.set("COMPONENTID", productId);
		// Examples: siteId -1 or 0 gives no site, and 5 stores 5.
		resource.set("SITEID", siteId == null || siteId < 1 ? null : siteId);
		resource.set("CREATEDTIME", System.currentTimeMillis());
		licenseDO.addRow(resource);
		Row license = new Row("SoftwareLicenses");
		// Both dependent rows take RESOURCEID from the Resources row before anything is written,
		// so all three refer to the id that the add assigns.
		license.set("RESOURCEID", resource.get("RESOURCEID"));
		license.set("LICENSETYPEID", licenseTypeId);
		license.set("STATUSID", CommonAssetUtil.getInstance().getLicenseStatusId("In Use"));
		// A missing count is stored as 0 installations bought.
		license.set("INSTALLATIONSCOUNT", installationsCount == null ? 0L : installationsCount);
		licenseDO.addRow(license);
		Row mapping = new Row("SWLicenseAccountMapping");
		mapping.set("RESOURCEID", resource.get("RESOURCEID"));
		mapping.set("ACCOUNTID", accountId);
		licenseDO.addRow(mapping);
		DataAccessUtil.getInstance().add(licenseDO);
		// Read after the add, once the generated id has been filled into this row.
		return (Long) resource.get("RESOURCEID");
	}

	/** The installations no longer use a license. */
	public void handleRemoveLicense(Long[] installationIds, HttpServletRequest request) throws Exception {
		// A null or empty array returns before any query, so no UPDATE with an empty IN list is
		// ever run.
		if (installationIds == null || installationIds.length == 0) {
			return;
		}
		UpdateQueryImpl uq = new UpdateQueryImpl("SoftwareInfo");
		uq.setUpdateColumn("LICENSEID", null);
		// One UPDATE covers every id through IN; an id that matches no installation changes
		// nothing.
		uq.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"), installationIds, QueryConstants.IN));
		int count = DataAccessUtil.getInstance().update(uq);
		// count is the number of rows the update changed, which can be lower than
		// installationIds.length.
		LOGGER.log(Level.INFO, "License removed from {0} installations", count);
	}
}
