/*
 * Site administration helpers that each run a single query through DataAccessUtil: listing sites
 * into a request attribute, marking a site deleted, removing its settings rows, and reading
 * SiteDefinition rows before a delete. Deactivation only sets a flag on the row, whereas
 * deleteChildEntity removes SiteConfigSettings rows outright. One instance is shared through
 * getInstance.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * Sites (SiteDefinition rows). getInstance() returns the class registered under SITE_UTIL, so
 * callers reach the MSP override.
 */
public class SiteUtil {

	/**
	 * Set by the first getInstance call; every later call returns the same object.
	 */
	private static SiteUtil siteUtil = null;

	public SiteUtil() {
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance. The registered class
	 * is resolved once and not read again.
	 */
	public static synchronized SiteUtil getInstance() throws Exception {
		if (siteUtil == null) {
			siteUtil = ServiceDeskUtil.getUtilClassInstance("SITE_UTIL", SiteUtil.class, SiteUtil::new);
		}
		return siteUtil;
	}

	/** Puts the sites a site may refer its settings to in the request attribute referSiteList. */
	public void setFormReferSiteList(HttpServletRequest request) throws Exception {
		// The site map is copied into a Hashtable before it is turned into the list under
		// referSiteList.
		ServiceDeskUtil.getAsArrayList(new Hashtable(ServiceDeskUtil.getInstance().getAllSite()), request, "referSiteList");
	}

	/** Marks the site deleted; its rows stay stored. */
	public void deactivateSites(Long siteId) throws Exception {
		UpdateQueryImpl uq = new UpdateQueryImpl("SiteDefinition");
		uq.setUpdateColumn("ISDELETED", true);
		uq.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
		DataAccessUtil.getInstance().update(uq);
	}

	/** Removes the settings of the site (its SiteConfigSettings rows). */
	public void deleteChildEntity(Long siteId) throws Exception {
		// Removes the rows permanently, unlike deactivateSites, which only flags the site.
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), siteId, QueryConstants.EQUAL));
	}

	/** The SiteDefinition rows of the given sites, narrowed by the criteria when one is given. */
	public DataObject getBaseSiteDOForDelete(Long[] ids, Criteria criteria) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), ids, QueryConstants.IN);
		if (criteria != null) {
			// The extra criteria can only narrow the given ids, never widen them.
			crit = crit.and(criteria);
		}
		return DataAccessUtil.getInstance().get("SiteDefinition", crit);
	}
}
