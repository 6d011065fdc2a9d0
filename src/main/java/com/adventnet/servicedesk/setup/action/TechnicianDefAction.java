package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * Technician admin: the sites a technician is associated with.
 */
public class TechnicianDefAction {

	/**
	 * The technician's sites (TechnicianSiteMapping): site id -> site name. A mapping with no site
	 * (data that belongs to no site) is the entry -1.
	 */
	public Hashtable getUserSiteIDs(Long technicianID) throws Exception {
		Hashtable sites = new Hashtable();
		Criteria crit = new Criteria(Column.getColumn("TechnicianSiteMapping", "TECHNICIANID"), technicianID, QueryConstants.EQUAL);
		DataObject mappingDO = DataAccessUtil.getInstance().get("TechnicianSiteMapping", crit);
		Iterator rows = mappingDO.getRows("TechnicianSiteMapping");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			Long siteId = (Long) row.get("SITEID");
			if (siteId == null) {
				sites.put(Long.valueOf(-1), ResourcesUtil.getInstance().getResourceBundle().getString("sdp.admin.technician.nosite"));
			} else {
				String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
				sites.put(siteId, siteName == null ? "" : siteName);
			}
		}
		return sites;
	}
}
