package com.adventnet.servicedesk.software.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Software licenses: a license is a Resources row with a SoftwareLicense row (LICENSEID =
 * RESOURCEID, TRACKBY); an installation (SoftwareInfo) uses the license named by its LICENSEID.
 */
public class SoftwareUtil {

	private static final Logger LOGGER = Logger.getLogger(SoftwareUtil.class.getName());

	private static final SoftwareUtil INSTANCE = new SoftwareUtil();

	private SoftwareUtil() {
	}

	public static SoftwareUtil getInstance() {
		return INSTANCE;
	}

	/** The set columns of the license's Resources and SoftwareLicense rows (the same for view and edit). */
	public Hashtable getLicenseInformation(Long licenseId, boolean forEdit) throws Exception {
		Hashtable info = new Hashtable();
		DataObject resourceDO = DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), licenseId, QueryConstants.EQUAL));
		DataObject licenseDO = DataAccessUtil.getInstance().get("SoftwareLicense", new Criteria(Column.getColumn("SoftwareLicense", "LICENSEID"), licenseId, QueryConstants.EQUAL));
		Row[] rows = { resourceDO.getRow("Resources"), licenseDO.getRow("SoftwareLicense") };
		for (Row row : rows) {
			if (row == null) {
				continue;
			}
			for (Object col : row.getColumns()) {
				Object value = row.get((String) col);
				if (value != null) {
					info.put(col, value);
				}
			}
		}
		return info;
	}

	/** The installations no longer use a license. */
	public void handleRemoveLicense(Long[] installationIds, HttpServletRequest request) throws Exception {
		if (installationIds == null || installationIds.length == 0) {
			return;
		}
		UpdateQueryImpl uq = new UpdateQueryImpl("SoftwareInfo");
		uq.setUpdateColumn("LICENSEID", null);
		uq.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"), installationIds, QueryConstants.IN));
		int count = DataAccessUtil.getInstance().update(uq);
		LOGGER.log(Level.INFO, "License removed from {0} installations", count);
	}
}
