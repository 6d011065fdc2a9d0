/*
 * Finds which technicians serve a given set of sites by reading TechnicianSiteMapping rows whose
 * SITEID is in the list, collecting each technician once in the order the rows come back;
 * getInstance hands out the single shared instance.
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

/** The technician-site association read from the site side. */
public class MSPTechSiteMappingUtil extends TechSiteMappingUtil {

    /**
     * Created once when the class loads; every caller shares it, and it holds no state of its own.
     */
    private static final MSPTechSiteMappingUtil INSTANCE = new MSPTechSiteMappingUtil();

    protected MSPTechSiteMappingUtil() {
    }

    public static MSPTechSiteMappingUtil getInstance() {
        return INSTANCE;
    }

    /** The technicians associated with any of the sites (empty for no sites). */
    public ArrayList getAssociatedTechs(ArrayList siteIds) throws Exception {
        ArrayList techs = new ArrayList();
        // A null or empty list returns at once without a query, since an IN criteria needs at
        // least one value.
        if (siteIds == null || siteIds.isEmpty()) {
            return techs;
        }
        Criteria crit = new Criteria(Column.getColumn("TechnicianSiteMapping", "SITEID"), siteIds.toArray(), QueryConstants.IN); //No I18N
        DataObject dob = DataAccessUtil.getInstance().get("TechnicianSiteMapping", crit); //No I18N
        Iterator rows = dob.getRows("TechnicianSiteMapping"); //No I18N
        while (rows.hasNext()) {
            Object techId = ((Row) rows.next()).get("TECHNICIANID"); //No I18N
            // A technician mapped to several of the sites has one row per site, so this check
            // keeps each id once; for example rows (T1,S1), (T1,S2), (T2,S2) give [T1, T2].
            if (!techs.contains(techId)) {
                techs.add(techId);
            }
        }
        return techs;
    }
}
