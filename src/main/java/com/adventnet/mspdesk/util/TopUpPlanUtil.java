/*
 * Reads top-up plans from TopUpPlan into TopUpPlanDetails objects and maintains the
 * TopUpPlanToServicePlan rows that link them to service plans. One shared instance comes from
 * getInstance; it holds no data besides the logger, so every read goes to the database. The
 * private getTopUpPlans builds the common query, optionally joined to the mapping table, and the
 * public lookups only supply its criteria. mapTopUpPlans and recomputeMappingForTopUpPlan both
 * decide through isMappable, which compares a plan's unit counts with the service plan's PLANTYPE.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the top-up plans (TopUpPlan) and keeps their mapping to rechargeable service plans
 * (TopUpPlanToServicePlan). A top-up plan with zero request units is not mapped to a plan billed
 * per request, and one with zero hour units is not mapped to a plan billed per hour, since it
 * would add nothing to such a contract.
 */
public class TopUpPlanUtil {

    private static Logger logger = Logger.getLogger(TopUpPlanUtil.class.getName());

    private static TopUpPlanUtil topUpPlanUtil = null;

    public static synchronized TopUpPlanUtil getInstance() {
        if (topUpPlanUtil == null) {
            topUpPlanUtil = new TopUpPlanUtil();
        }
        return topUpPlanUtil;
    }

    /**
     * Casts each column to its Java type; the TopUpPlanDetails constructor then turns a null
     * price, unit count or flag into 0 or false.
     */
    private TopUpPlanDetails toDetails(Row row) {
        return new TopUpPlanDetails((Long) row.get("TOPUPPLANID"), (String) row.get("TOPUPPLANNAME"),
                (String) row.get("DESCRIPTION"), (Double) row.get("PRICE"), (Long) row.get("REQUESTUNITS"),
                (Long) row.get("HOURUNITS"), (Boolean) row.get("MAPFUTURESERVICEPLANS"));
    }

    /**
     * With joinMapping true, the inner join keeps only top-up plans that have at least one mapping
     * row and lets the criteria name TopUpPlanToServicePlan columns. Rows are read from the
     * TopUpPlan table and keyed by id, so a plan matched by several mapping rows appears once.
     * Sorting by name, ascending, fixes the LinkedHashMap's order.
     */
    private LinkedHashMap<Long, TopUpPlanDetails> getTopUpPlans(Criteria criteria, boolean joinMapping) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("TopUpPlan"));
        sq.addSelectColumn(Column.getColumn("TopUpPlan", "*"));
        if (joinMapping) {
            sq.addJoin(new Join("TopUpPlan", "TopUpPlanToServicePlan", new String[]{"TOPUPPLANID"}, new String[]{"TOPUPPLANID"}, Join.INNER_JOIN));
        }
        if (criteria != null) {
            sq.setCriteria(criteria);
        }
        sq.addSortColumn(new SortColumn(Column.getColumn("TopUpPlan", "TOPUPPLANNAME"), true));
        DataObject dob = DataAccessUtil.getInstance().get(sq);
        LinkedHashMap<Long, TopUpPlanDetails> topUpPlans = new LinkedHashMap<Long, TopUpPlanDetails>();
        Iterator rows = dob.getRows("TopUpPlan");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            topUpPlans.put((Long) row.get("TOPUPPLANID"), toDetails(row));
        }
        return topUpPlans;
    }

    /** The top-up plan with the given id, or null when there is none. */
    public TopUpPlanDetails getTopUpPlanDetails(Long topUpPlanId) throws Exception {
        if (topUpPlanId == null) {
            return null;
        }
        DataObject dob = DataAccessUtil.getInstance().get("TopUpPlan", new Criteria(Column.getColumn("TopUpPlan", "TOPUPPLANID"), topUpPlanId, QueryConstants.EQUAL));
        // Guards against a DataObject with no TopUpPlan rows, so getFirstRow is reached only when
        // a match exists.
        if (dob.isEmpty() || !dob.containsTable("TopUpPlan")) {
            return null;
        }
        return toDetails(dob.getFirstRow("TopUpPlan"));
    }

    /** All top-up plans by id, in name order. */
    public LinkedHashMap<Long, TopUpPlanDetails> getAllTopUpPlanDetails() throws Exception {
        return getTopUpPlans(null, false);
    }

    /** The top-up plans mapped to the given service plan, by id, in name order. */
    public HashMap<Long, TopUpPlanDetails> getTopUpPlans(Long servicePlanId) throws Exception {
        // Returns the LinkedHashMap from the private query under a HashMap type, so iteration
        // still follows name order.
        return getTopUpPlans(new Criteria(Column.getColumn("TopUpPlanToServicePlan", "SERVICEPLANID"), servicePlanId, QueryConstants.EQUAL), true);
    }

    /** The top-up plans marked to be mapped to service plans created from now on. */
    public HashMap<Long, TopUpPlanDetails> getTopUpPlansForNewServicePlan() throws Exception {
        // No join here, because the flag is a TopUpPlan column; plans without any mapping are
        // therefore included too.
        return getTopUpPlans(new Criteria(Column.getColumn("TopUpPlan", "MAPFUTURESERVICEPLANS"), Boolean.TRUE, QueryConstants.EQUAL), false);
    }

    /** The service plans the given top-up plan is mapped to: service plan id to plan name. */
    public HashMap<Long, String> getServicePlans(Long topUpPlanId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("TopUpPlanToServicePlan"));
        sq.addSelectColumn(Column.getColumn("TopUpPlanToServicePlan", "*"));
        sq.addSelectColumn(Column.getColumn("ServicePlan", "SERVICEPLANID"));
        sq.addSelectColumn(Column.getColumn("ServicePlan", "SERVICEPLANNAME"));
        // The inner join drops mapping rows whose service plan no longer exists. The result is
        // read from the DataObject's ServicePlan table, keyed by plan id and in name order.
        sq.addJoin(new Join("TopUpPlanToServicePlan", "ServicePlan", new String[]{"SERVICEPLANID"}, new String[]{"SERVICEPLANID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(Column.getColumn("TopUpPlanToServicePlan", "TOPUPPLANID"), topUpPlanId, QueryConstants.EQUAL));
        sq.addSortColumn(new SortColumn(Column.getColumn("ServicePlan", "SERVICEPLANNAME"), true));
        DataObject dob = DataAccessUtil.getInstance().get(sq);
        LinkedHashMap<Long, String> servicePlans = new LinkedHashMap<Long, String>();
        Iterator rows = dob.getRows("ServicePlan");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            servicePlans.put((Long) row.get("SERVICEPLANID"), (String) row.get("SERVICEPLANNAME"));
        }
        return servicePlans;
    }

    /**
     * Gives false both when the plan has request units and when no plan has this id, so a false
     * result does not prove the plan exists.
     */
    public boolean isZeroReqTopUpPlan(Long topUpPlanId) throws Exception {
        TopUpPlanDetails details = getTopUpPlanDetails(topUpPlanId);
        return details != null && details.getReqUnits().longValue() == 0L;
    }

    /**
     * Works like isZeroReqTopUpPlan but on hour units; an unknown id also gives false.
     */
    public boolean isZeroHrTopUpPlan(Long topUpPlanId) throws Exception {
        TopUpPlanDetails details = getTopUpPlanDetails(topUpPlanId);
        return details != null && details.getHrUnits().longValue() == 0L;
    }

    /** The PLANTYPE of the service plan, or null when there is no such plan. */
    private String getPlanType(Long servicePlanId) throws Exception {
        DataObject spDO = DataAccessUtil.getInstance().get("ServicePlan", new Criteria(Column.getColumn("ServicePlan", "SERVICEPLANID"), servicePlanId, QueryConstants.EQUAL));
        if (spDO.isEmpty() || !spDO.containsTable("ServicePlan")) {
            return null;
        }
        return (String) spDO.getFirstValue("ServicePlan", "PLANTYPE");
    }

    /**
     * Whether a top-up plan adds anything to a service plan of the given type: plans billed per
     * hour need hour units, plans billed per request (and fixed-charge plans) need request units.
     */
    private boolean isMappable(TopUpPlanDetails details, String planType) {
        if (details == null) {
            return false;
        }
        // Any other type, including null when the service plan was not found, falls to the
        // hour-unit check. Example: a top-up plan with 5 request units and 0 hour units maps to a
        // "Fixed Charge" plan but not to a plan of any other type.
        if ("Charge Per Incident".equals(planType) || "Fixed Charge".equals(planType)) {
            return details.getReqUnits().longValue() != 0L;
        }
        return details.getHrUnits().longValue() != 0L;
    }

    /**
     * Replaces the top-up plans mapped to the service plan with the selected ones. Returns false
     * when a selected plan could not be mapped (unknown, or with no units for the plan's type) or
     * the mapping could not be stored; the others are mapped all the same.
     */
    public boolean mapTopUpPlans(Long servicePlanId, String[] topUpPlanIds) {
        boolean success = true;
        try {
            String planType = getPlanType(servicePlanId);
            // Existing mappings are removed before the new list is checked, so a selected plan
            // that fails the checks ends up unmapped rather than keeping an older mapping. A null
            // or empty list therefore just clears the service plan's mappings.
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("TopUpPlanToServicePlan", "SERVICEPLANID"), servicePlanId, QueryConstants.EQUAL));
            if (topUpPlanIds == null || topUpPlanIds.length == 0) {
                return true;
            }
            // All accepted rows go into one DataObject, which a single add call stores after the
            // loop.
            DataObject dob = ResourcesUtil.getInstance().constructDataObject();
            List<Long> added = new ArrayList<Long>();
            for (String topUpPlanIdStr : topUpPlanIds) {
                if (topUpPlanIdStr == null || topUpPlanIdStr.trim().isEmpty()) {
                    continue;
                }
                Long topUpPlanId;
                try {
                    // Ids are trimmed first, so " 12 " parses as 12; text that is not a number
                    // sets the result to false and is skipped.
                    topUpPlanId = Long.valueOf(topUpPlanIdStr.trim());
                } catch (NumberFormatException nfe) {
                    success = false;
                    continue;
                }
                // A repeated id is skipped without touching success, so it neither adds a second
                // row nor fails the call.
                if (added.contains(topUpPlanId)) {
                    continue;
                }
                if (!isMappable(getTopUpPlanDetails(topUpPlanId), planType)) {
                    logger.log(Level.INFO, "Top Up Plan {0} is not mapped to Service Plan {1}", new Object[]{topUpPlanId, servicePlanId});
                    success = false;
                    continue;
                }
                Row row = new Row("TopUpPlanToServicePlan");
                row.set("TOPUPPLANID", topUpPlanId);
                row.set("SERVICEPLANID", servicePlanId);
                dob.addRow(row);
                added.add(topUpPlanId);
            }
            // The add is skipped when nothing was accepted, for example when every id was blank or
            // unmappable.
            if (!added.isEmpty()) {
                ResourcesUtil.getInstance().add(dob);
            }
        } catch (Exception ex) {
            // Any exception from the reads, the delete or the add is logged here and turned into a
            // false result instead of being thrown.
            logger.log(Level.SEVERE, "Exception while mapping Top Up Plans to Service Plan " + servicePlanId, ex);
            success = false;
        }
        return success;
    }

    /**
     * After a top-up plan is saved with zero request units or zero hour units, removes its
     * mappings to the service plans it no longer adds anything to.
     */
    public void recomputeMappingForTopUpPlan(Long topUpPlanId) throws Exception {
        TopUpPlanDetails details = getTopUpPlanDetails(topUpPlanId);
        // An id with no top-up plan leaves all mappings untouched.
        if (details == null) {
            return;
        }
        HashMap<Long, String> servicePlans = getServicePlans(topUpPlanId);
        for (Long servicePlanId : servicePlans.keySet()) {
            // Looks up each service plan's type separately, one query per mapped plan. When the
            // plan's units no longer fit that type, it deletes just the one row that pairs the two
            // ids.
            if (!isMappable(details, getPlanType(servicePlanId))) {
                Criteria crit = new Criteria(Column.getColumn("TopUpPlanToServicePlan", "TOPUPPLANID"), topUpPlanId, QueryConstants.EQUAL);
                crit = crit.and(new Criteria(Column.getColumn("TopUpPlanToServicePlan", "SERVICEPLANID"), servicePlanId, QueryConstants.EQUAL));
                ResourcesUtil.getInstance().delete(crit);
                logger.log(Level.INFO, "Top Up Plan {0} unmapped from Service Plan {1}", new Object[]{topUpPlanId, servicePlanId});
            }
        }
    }
}
