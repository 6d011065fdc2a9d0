/*
 * Checks whether a user may act on an asset by reading its Resources row and comparing its site
 * with the user's sites; one eagerly built instance serves all callers.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** Assets (Resources rows) and who may work on them. */
public class AssetUtil {

	private static final AssetUtil INSTANCE = new AssetUtil();

	private AssetUtil() {
	}

	public static AssetUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Whether the user may work on the asset: the asset exists and has no site, or its site is one
	 * of the user's sites (ServiceDeskUtil.getSites: every site for SDAdmin).
	 */
	public boolean isUserAllowed(Long userId, Long resourceId) throws Exception {
		DataObject resourceDO = DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
		// An unknown resource id is refused rather than allowed.
		if (!resourceDO.containsTable("Resources")) {
			return false;
		}
		Long siteId = (Long) resourceDO.getFirstValue("Resources", "SITEID");
		// An asset with no site is open to every user.
		if (siteId == null) {
			return true;
		}
		// getSites is asked for the Asset module, and the site id is looked up among the keys of
		// the map it returns.
		return ServiceDeskUtil.getInstance().getSites(userId, "Asset").containsKey(siteId);
	}
}
