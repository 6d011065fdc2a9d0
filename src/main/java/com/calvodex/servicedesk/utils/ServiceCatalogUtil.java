/*
 * Answers two service catalog questions: whether a request template is a catalog item, read from
 * its IS_CATALOG_TEMPLATE column, and whether the ServiceCatalog module is switched on. Both read
 * the current state on each call, and a single shared instance is used.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** Service catalog: which request templates are catalog items, and whether the module is on. */
public class ServiceCatalogUtil {

    private static final ServiceCatalogUtil INSTANCE = new ServiceCatalogUtil();

    protected ServiceCatalogUtil() {
    }

    public static ServiceCatalogUtil getInstance() {
        return INSTANCE;
    }

    /** Whether the template is a service catalog item (RequestTemplate_List.IS_CATALOG_TEMPLATE). */
    public boolean isCatalogTemplate(Long templateId) throws Exception {
        // Without an id there is no template, so the answer is simply false, with no query.
        if (templateId == null) {
            return false;
        }
        Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL); //No I18N
        Object isCatalog = DBUtilities.getInstance().getResultObject("RequestTemplate_List", crit, "IS_CATALOG_TEMPLATE"); //No I18N
        // Only a stored Boolean true counts; a missing row, a null value or any non-Boolean value
        // gives false.
        return Boolean.TRUE.equals(isCatalog);
    }

    /**
     * Passes the ServiceCatalog module name to ServiceDeskUtil and returns its answer unchanged.
     */
    public boolean isServiceCatalogModuleEnabled() throws Exception {
        return ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog"); //No I18N
    }
}
