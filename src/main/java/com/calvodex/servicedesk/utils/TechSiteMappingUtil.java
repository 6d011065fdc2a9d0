/*
 * Works out which sites a technician may see. getAssociatedSites reads the technician's rows in
 * TechnicianSiteMapping, and getAssociatedAndReferencedSites drops the NULL entry and adds the
 * sites whose technician setting refers to one of those sites. getSiteRestrictedCriteria turns
 * that wider list into a query filter, and siteTechAccessibility turns it into a yes/no check.
 * Users for whom canUserViewAll holds are never restricted. The single instance holds no state, so
 * every call reads the tables afresh.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil;

/**
 * The sites a technician is associated with (table TechnicianSiteMapping: TECHNICIANID, SITEID;
 * a NULL SITEID stands for data that belongs to no site) and the sites that refer to them for
 * their technician settings (SiteConfigSettings CONFIGID 7, SETTINGDETAIL "refer").
 */
public class TechSiteMappingUtil {

    /** SiteConfigSettings CONFIGID of the technician association setting. */
    protected static final int TECH_CONFIG_ID = 7;

    /**
     * Shared stateless instance; the constructor is protected so a subclass can extend the class.
     */
    private static final TechSiteMappingUtil INSTANCE = new TechSiteMappingUtil();

    protected TechSiteMappingUtil() {
    }

    public static TechSiteMappingUtil getInstance() {
        return INSTANCE;
    }

    /** The sites of the logged-in user (a NULL site included when the user has one). */
    public ArrayList getAssociatedSites() throws Exception {
        return getAssociatedSites(ServiceDeskUtil.getInstance().getUserId());
    }

    /**
     * A null technician gives an empty list without a query. Duplicates are dropped, so a
     * technician mapped twice to site 3 and once to no site yields [3, null], in row order.
     */
    protected ArrayList getAssociatedSites(Long technicianId) throws Exception {
        ArrayList sites = new ArrayList();
        if (technicianId == null) {
            return sites;
        }
        Criteria crit = new Criteria(Column.getColumn("TechnicianSiteMapping", "TECHNICIANID"), technicianId, QueryConstants.EQUAL); //No I18N
        DataObject dob = DataAccessUtil.getInstance().get("TechnicianSiteMapping", crit); //No I18N
        Iterator rows = dob.getRows("TechnicianSiteMapping"); //No I18N
        while (rows.hasNext()) {
            Object siteId = ((Row) rows.next()).get("SITEID"); //No I18N
            // contains also matches null, so at most one NULL entry is kept.
            if (!sites.contains(siteId)) {
                sites.add(siteId);
            }
        }
        return sites;
    }

    /**
     * The technician's sites plus the sites that refer to one of them for technician settings.
     * No NULL entry: callers add it themselves when site-less data is to be included.
     */
    public ArrayList getAssociatedAndReferencedSites(Long technicianId) throws Exception {
        ArrayList sites = getAssociatedSites(technicianId);
        // Takes the NULL entry out so it is not sent into the IN list below; a technician mapped
        // only to no site ends with an empty list and skips the second query.
        sites.remove(null);
        if (!sites.isEmpty()) {
            Criteria crit = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), TECH_CONFIG_ID, QueryConstants.EQUAL); //No I18N
            crit = crit.and(new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", QueryConstants.EQUAL)); //No I18N
            // The IN list holds only the sites found before the loop, so referrals are followed
            // one level: with the technician on site 3, site 8 referring to 3 and site 9 referring
            // to 8, the result is [3, 8].
            crit = crit.and(new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), sites.toArray(), QueryConstants.IN)); //No I18N
            DataObject dob = DataAccessUtil.getInstance().get("SiteConfigSettings", crit); //No I18N
            Iterator rows = dob.getRows("SiteConfigSettings"); //No I18N
            while (rows.hasNext()) {
                Object siteId = ((Row) rows.next()).get("SITEID"); //No I18N
                // Skips rows without a SITEID and sites already held, such as a site that refers
                // to itself.
                if (siteId != null && !sites.contains(siteId)) {
                    sites.add(siteId);
                }
            }
        }
        return sites;
    }

    /**
     * Criteria limiting tableAlias.columnName to the technician's sites or to no site; null for
     * a user who may view all.
     */
    public Criteria getSiteRestrictedCriteria(Long technicianId, String tableAlias, String columnName) throws Exception {
        if (MSPAPIAdminUtil.getInstance().canUserViewAll(technicianId)) {
            return null;
        }
        // Starts with the no-site condition so site-less rows always match; with sites [3, 8] the
        // result is that condition OR the column IN (3, 8), and with no sites only the no-site
        // condition remains.
        Criteria crit = new Criteria(Column.getColumn(tableAlias, columnName), null, QueryConstants.EQUAL);
        ArrayList sites = getAssociatedAndReferencedSites(technicianId);
        if (!sites.isEmpty()) {
            crit = crit.or(new Criteria(Column.getColumn(tableAlias, columnName), sites.toArray(), QueryConstants.IN));
        }
        return crit;
    }

    /** Whether the logged-in user may work with data of the site (no site: always). */
    public boolean siteTechAccessibility(Long siteId) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        // A null site returns true before the view-all lookup is made.
        if (siteId == null || MSPAPIAdminUtil.getInstance().canUserViewAll(userId)) {
            return true;
        }
        // Referenced sites count too, so a site that refers to one of the user's sites is
        // accessible.
        return getAssociatedAndReferencedSites(userId).contains(siteId);
    }
}
