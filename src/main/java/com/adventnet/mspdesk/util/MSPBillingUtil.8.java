package com.adventnet.mspdesk.util;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPBillingUtilStub;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the billing queries for an account's contract and works out bill cycle dates. Timestamps
 * are epoch milliseconds, and 0 from getPreviousBillDate means no bill exists yet.
 */
public class MSPBillingUtil implements MSPBillingUtilStub {

    private static java.util.logging.Logger logger = Logger.getLogger("com.adventnet.mspdesk.billing.MSPBillingUtil");

    public static final Long BILLED;
    public static final Long NOT_BILLED;
 
    /**
     * Returns one row per parent request with its charge columns summed, for hour-based contracts.
     * Which time column bounds the cycle depends on whether the contract bills unclosed requests.
     */
    public SelectQuery getReportQuery(Long startTime, Long time, Long accId, Long woContractId, Long billId, boolean considerBillingStatus, Long requestClosedStatusId) throws Exception {

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));

        sql.addJoin(new Join("WorkOrder", "WorkOrderAccountMapping", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, 2));

        sql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, 2));

        sql.addJoin(new Join("WorkOrder", "WorkOrderToCharge", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, 2));

        sql.addJoin(new Join("WorkOrderToCharge", "ChargesTable", new String[] {"CHARGEID"}, new String[] {"CHARGEID"}, 2));

        sql.addJoin(new Join("ChargesTable", "NoBillRequestCharges", new String[] {"CHARGEID"}, new String[] {"REQUESTCHARGEID"}, 2));

        sql.addJoin(new Join("ChargesTable", "WorklogToContract", new String[] {"CHARGEID"}, new String[] {"CHARGEID"}, 2));

        sql.addJoin(new Join("WorklogToContract", "WorklogBillingStatus", new String[] {"CHARGEID"}, new String[] {"CHARGEID"}, 2));
        
        sql.addJoin(new Join("ChargesTable", "DiffRequestCharges", new String[]{"CHARGEID"}, new String[]{"REQUESTCHARGEID"}, 1));
        
        sql.addJoin(new Join("ChargesTable", "WorkLogCharges", new String[]{"CHARGEID"}, new String[]{"REQUESTCHARGEID"}, 1));

        Column requestId = new Column("WorkOrder", "WORKORDERID", "Request Id");
        sql.addSelectColumn(requestId);

        Column subject = new Column("WorkOrder", "TITLE", "Subject");
        sql.addSelectColumn(subject);

        // Completed time is not in the group-by, so it is wrapped in an aggregate to allow
        // selecting it and sorting on it.
        Column completedTime = new Column("WorkOrder", "COMPLETEDTIME", "Completed Time").maximum();
        completedTime.setColumnAlias("Completed Time");
        sql.addSelectColumn(completedTime);

        // columns of actual time spent
        sql.addSelectColumn(getSummationColumn("ChargesTable", "TIMESPENT", "Time Spent"));
        
        // columns of billable and non billable session
        sql.addSelectColumn(getSummationColumn("WorkLogCharges", "TIMESPENT", "Acutal Time Spent"));
        
        sql.addSelectColumn(getSummationColumn("WorkLogCharges", "WORKLOGCOST", "Billable Time Spent Cost"));
        
        sql.addSelectColumn(getSummationColumn("NoBillRequestCharges", "REQUESTCHARGEID", "NonBillable"));

        sql.addSelectColumn(getSummationColumn ("ChargesTable", "OTHER_CHARGE", "Additional Cost"));
        
        // columns of type diff request charges - op, nonop, weekend and holiday hours and their costs
        
        sql.addSelectColumn(getSummationColumn("DiffRequestCharges", "OPERATIONALHOURS", "OperationalHour Units"));
        
        sql.addSelectColumn(getSummationColumn("DiffRequestCharges", "NONOPERATIONALHOURS", "NonOperationalHour Units"));
        
        sql.addSelectColumn(getSummationColumn("DiffRequestCharges", "WEEKENDHOURS", "WeekendHour Units"));
        
        sql.addSelectColumn(getSummationColumn("DiffRequestCharges", "HOLIDAYHOURS", "HolidayHour Units"));

        sql.addSelectColumn(getSummationColumn("DiffRequestCharges", "OPERATIONALHOURCOST", "OperationalHour Cost"));
        
        sql.addSelectColumn(getSummationColumn("DiffRequestCharges", "NONOPERATIONALHOURCOST", "NonOperationalHour Cost"));
        
        sql.addSelectColumn(getSummationColumn("DiffRequestCharges", "WEEKENDHOURCOST", "WeekendHour Cost"));
        
        sql.addSelectColumn(getSummationColumn("DiffRequestCharges", "HOLIDAYHOURCOST", "HolidayHour Cost"));

        Criteria crit = new Criteria(new Column("WorkOrderAccountMapping", "ACCOUNTID"), accId, 0);

        // When the contract bills unclosed requests, the cycle is bounded by when each charge was
        // created, and request status is not checked.
        if (woContractId != null && billUnclosed(woContractId)) {
            // Consider request to be closed only at the time of bill generation when the worklogs were generated within the cycle, irrespective of when the request was closed.

            Criteria cri1 = new Criteria(new Column("ChargesTable", "CREATEDTIME"), time, 7);
            // The lower bound applies only when billing status is ignored. Otherwise earlier
            // charges stay eligible, and the billing-status criteria decide which ones count.
            if (!considerBillingStatus) {
                cri1 = cri1.and(new Criteria(new Column("ChargesTable", "CREATEDTIME"), startTime, 5));
            }

            cri1 = commonBillingCriteriaForHourBasedContracts(cri1, accId, woContractId, billId, considerBillingStatus);

            crit = crit.and(cri1);
            sql.setCriteria(crit);
        } else {
            // Consider request to be closed only if it was closed within the cycle
            Criteria cri1 = new Criteria(new Column("WorkOrder", "COMPLETEDTIME"), time, 7);
            if (!considerBillingStatus) {
                cri1 = cri1.and(new Criteria(new Column("WorkOrder", "COMPLETEDTIME"), startTime, 5));
            }
            // Only this branch requires the request to be in the closed status.
            cri1 = cri1.and(new Criteria(new Column("WorkOrderStates", "STATUSID"), requestClosedStatusId, 0));

            cri1 = commonBillingCriteriaForHourBasedContracts(cri1, accId, woContractId, billId, considerBillingStatus);

            crit = crit.and(cri1);
            sql.setCriteria(crit);
        }
        ArrayList<Column> grpByColumns = new ArrayList<Column>();
        grpByColumns.add(requestId);
        grpByColumns.add(subject);
        sql.addGroupByColumns(grpByColumns);
        sql.addSortColumn(new SortColumn(completedTime, true));
        // This runs after setCriteria, so it works on the final criteria and they do not replace
        // its changes.
        MDHSettings.getInstance().updateHelpdeskCriteria(sql);
        return sql;
    }
    
    /**
     * Adds the filters both branches of getReportQuery share: contract, billing status, parent
     * requests only, and a bound from the account's last work order id.
     */
    private Criteria commonBillingCriteriaForHourBasedContracts(Criteria cri1, Long accId, Long woContractId, Long billId, boolean considerBillingStatus) throws Exception{
        cri1 = cri1.and(new Criteria(new Column("WorklogToContract", "CONTRACTID"), woContractId, 0));

        // Charges not yet billed always qualify.
        Criteria billingStatusCrit = new Criteria(new Column("WorklogBillingStatus", "BILLINGSTATUS"), NOT_BILLED, 0);
        if (considerBillingStatus) {
            if (billId != null) {
                // When a billId is given, charges already billed under that same bill also
                // qualify, so the bill can be regenerated and still see its own charges.
                Criteria billIdCrit = new Criteria(new Column("WorklogBillingStatus", "BILLINGSTATUS"), BILLED, 0);
                billIdCrit = billIdCrit.and(new Criteria(new Column("WorklogBillingStatus", "BILLID"), billId, 0));
                billingStatusCrit = billingStatusCrit.or(billIdCrit);
            }
        } else {
            // When billing status is ignored, charges billed through the contract mode also
            // qualify.
            billingStatusCrit = billingStatusCrit.or(new Criteria(Column.getColumn("WorklogBillingStatus", "BILLEDTHROUGH"), getworklogBillingMode("Contract"), 0));
        }
        cri1 = cri1.and(billingStatusCrit);

        cri1 = cri1.and(new Criteria(new Column("WorkOrder", "ISPARENT"), Boolean.TRUE, 0));

        cri1 = cri1.and(new Criteria(new Column("WorkOrder", "WORKORDERID"), getLastAccountWorkOrderId(accId), 5));
        return cri1;
    }

    /**
     * Loads the column definition from table metadata when the column has none.
     */
    protected Column getColumn(String tableName, String columnname) throws MetaDataException {
        Column column = Column.getColumn(tableName, columnname);
        if (column.getDefinition() == null) {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
            ColumnDefinition cd = td.getColumnDefinitionByName(column.getColumnName());
            column.setDefinition(cd);
        }
        return column;
    }

    /**
     * Returns one row per closed parent request under the contract, with its fixed cost and summed
     * additional cost.
     */
    public SelectQuery getQuery(Long startTime, Long time, Long accId, Long contractId, Long billId, boolean considerBillingStatus, Long requestClosedStatusId) throws Exception {

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));

        sql.addJoin(new Join("WorkOrder", "WorkOrderAccountMapping", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"},
            2));

        sql.addJoin(new Join("WorkOrder", "WorkorderToContract", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"},
            2));

        sql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"},
            2));

        sql.addJoin(new Join("WorkOrder", "NonBillableRequests", new String[] {"WORKORDERID"}, new String[] {"REQUESTID"},
            1));

        sql.addJoin(new Join("WorkOrder", "WorkOrderToCharge", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"},
            1));

        sql.addJoin(new Join("WorkOrderToCharge", "ChargesTable", new String[] {"CHARGEID"}, new String[] {"CHARGEID"}, 1));

        sql.addJoin(new Join("WorkOrder", "WorkOrderToCost", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, 1));

        sql.addJoin(new Join("ChargesTable", "WorklogBillingStatus", new String[] {"CHARGEID"}, new String[] {"CHARGEID"}, 1));

        sql.addJoin(new Join("WorkOrder", "WOJobSheetConfirmation", new String[] {"WORKORDERID"},
            new String[] {"WORKORDERID"},
            1));

        // Paired with the WOJobSheetConfirmation join, this matches only requests whose joined key
        // is null.
        Criteria jobSheetCrit = new Criteria(Column.getColumn("WOJobSheetConfirmation", "WORKORDERID"), null, 0);

        Column requestId = new Column("WorkOrder", "WORKORDERID", "Request Id");
        sql.addSelectColumn(requestId);

        Column subject = new Column("WorkOrder", "TITLE", "Subject");
        sql.addSelectColumn(subject);

        // Not aggregated, so it must also be in the group-by list below.
        Column nonBillable = new Column("NonBillableRequests", "ISBILLABLE", "NonBillable");
        nonBillable.setColumnAlias("NonBillable");
        sql.addSelectColumn(nonBillable);

        // A request can join several charge rows, so maximum yields a single fixed cost per group.
        Column fixedCostPerRequest = new Column("WorkOrderToCost", "FIXEDCOST", "FixedCostPerRequest").maximum();
        fixedCostPerRequest.setColumnAlias("FixedCostPerRequest");
        sql.addSelectColumn(fixedCostPerRequest);

        // Selects which charge rows add OTHER_CHARGE into "Additional Cost".
        Criteria addCostCrit = new Criteria(Column.getColumn("WorklogBillingStatus", "BILLINGSTATUS"), NOT_BILLED, 0);

        if (considerBillingStatus) {
            if (billId != null) {
                Criteria billIdCrit = new Criteria(new Column("WorkorderToContract", "BILLINGSTATUS"), BILLED, 0);

                billIdCrit = billIdCrit.and(new Criteria(new Column("WorkorderToContract", "BILLID"), billId,
                    0));
                
                // For a given bill, a charge counts only when its request was billed under that
                // bill and the charge was billed through the contract mode.
                billIdCrit = billIdCrit.and(new Criteria(Column.getColumn("WorklogBillingStatus", "BILLEDTHROUGH"), getworklogBillingMode("Contract"), 0));
                
                addCostCrit = addCostCrit.or(billIdCrit);
            }
        } else {
            addCostCrit = addCostCrit.or(new Criteria(Column.getColumn("WorklogBillingStatus", "BILLEDTHROUGH"), getworklogBillingMode("Contract"), 0));
        }

        // The CASE has no ELSE, so rows failing addCostCrit give NULL, and SUM skips them.
        CaseExpression addCostExp = new CaseExpression("Additional Cost");
        addCostExp.setDataType("BIGINT");
        addCostExp.addWhen(addCostCrit, getColumn("ChargesTable", "OTHER_CHARGE"));

        Column addCostColumn = addCostExp.summation();
        addCostColumn.setColumnAlias("Additional Cost");
        sql.addSelectColumn(addCostColumn);

        Column completedTime = new Column("WorkOrder", "COMPLETEDTIME", "Completed Time").maximum();
        completedTime.setColumnAlias("Completed Time");
        sql.addSelectColumn(completedTime);

        Criteria crit = new Criteria(new Column("WorkOrderAccountMapping", "ACCOUNTID"), accId, 0);

        crit = crit.and(jobSheetCrit);

        Criteria cri1 = new Criteria(new Column("WorkOrder", "COMPLETEDTIME"), time, 7);

        cri1 = cri1.and(new Criteria(new Column("WorkorderToContract", "CONTRACTID"), contractId, 0));

        // The same not-billed-or-this-bill rule as for charges, applied here at request level.
        if (considerBillingStatus) {
            Criteria billingStatusCrit = new Criteria(new Column("WorkorderToContract", "BILLINGSTATUS"), NOT_BILLED,
                    0);
            if (billId != null) {
                Criteria billIdCrit = new Criteria(new Column("WorkorderToContract", "BILLINGSTATUS"), BILLED,
                        0);
                billIdCrit = billIdCrit.and(new Criteria(new Column("WorkorderToContract", "BILLID"), billId,
                        0));
                billingStatusCrit = billingStatusCrit.or(billIdCrit);
            }
            cri1 = cri1.and(billingStatusCrit);
        } else {
            // The startTime bound is ANDed onto crit instead of cri1, which has the same effect
            // because crit and cri1 are ANDed together below.
            crit = crit.and(new Criteria(new Column("WorkOrder", "COMPLETEDTIME"), startTime, 5));
        }

        cri1 = cri1.and(new Criteria(new Column("WorkOrder", "WORKORDERID"), getLastAccountWorkOrderId(accId),
            5));

        cri1 = cri1.and(new Criteria(new Column("WorkOrder", "ISPARENT"), Boolean.TRUE, 0));

        cri1 = cri1.and(new Criteria(new Column("WorkOrderStates", "STATUSID"), requestClosedStatusId, 0));

        crit = crit.and(cri1);

        sql.setCriteria(crit);

        ArrayList<Column> grpByColumns = new ArrayList<Column>();
        grpByColumns.add(requestId);
        grpByColumns.add(subject);
        grpByColumns.add(nonBillable);
        sql.addGroupByColumns(grpByColumns);
        sql.addSortColumn(new SortColumn(completedTime, true));

        MDHSettings.getInstance().updateHelpdeskCriteria(sql);

        return sql;
    }
    
    /**
     * Checks whether the request was closed after the previous bill date, or after the contract start date when no bill exists yet.
     * 
     * @param contractId contract Id to get the last bill history.
     */
    public boolean checkReqInBillCycle(Long requestId, Long contractId) throws Exception {

      // Request completion time, compared with the cycle start below.
      Long reqClosedTime = (Long)DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria( Column.getColumn("WorkOrder" , "WORKORDERID") , requestId , 0) , "COMPLETEDTIME");

        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountContract"));
        sq.addSelectColumn( Column.getColumn("AccountContract" , "*") );
        Criteria cri = new Criteria( Column.getColumn("AccountContract" , "CONTRACTID") , contractId , 0 );
        cri = cri.and( new Criteria( Column.getColumn("AccountContract" , "ISACTIVECONTRACT") , true , 0 ) );
        sq.setCriteria(cri);
        DataObject contDo = DataAccessUtil.getInstance().get(sq);
        // Returns false if no active contract row matches.
        if(contDo.isEmpty()){
            return false;
        }
        Row row = contDo.getRow("AccountContract");
        // With no bill history yet, the cycle starts at the contract start date.
        Long startTime = getPreviousBillDate(contractId);
        if(startTime==0)
        {
        	startTime = (Long) row.get("STARTDATE");
        }
        // The comparison is strict, so a request closed exactly at the cycle start is outside the
        // cycle.
        if(startTime < reqClosedTime)
        {
        	return true;
        }
        return false; 
    }
    
    /**
     * To add bill cycle row for the contract
     * 
     * @param contId contract id to add bill row
     * @param accId account id to add bill row
     */
    
    public Row addBillCycleRow(Object contId , Long accId) throws Exception {
        // Only builds the row with its counters at zero. Nothing here stores it.
        Row billCycleRow = new Row("BillCycle");
        billCycleRow.set( "CONSUMEDUNITS",0 );
        billCycleRow.set( "BLOCKEDSTATE",0 );
        billCycleRow.set( "CONTRACTID",contId );
        billCycleRow.set( "ACCOUNTID",accId );
        billCycleRow.set( "OPERATIONALCONSUMEDUNITS" , 0 );
        return billCycleRow;
    }

    /**
     * To get the previous bill date from bill history table
     *
     * @param contractId contractId to get the last bill history.
     */
    public Long getPreviousBillDate(Long contractId) throws Exception {

        // MAX gives one row. With no history for the contract, the value is null.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("BillHistory"));
        Criteria crit = new Criteria(Column.getColumn("BillHistory", "CONTRACTID"), contractId, 0);
        Column col = new Column("BillHistory", "BILLENDDATE");
        col = col.maximum();
        col.setColumnAlias("BILLENDDATE");
        sql.addSelectColumn(col);
        sql.setCriteria(crit);

        Long prevBillDate = null;
        
        logger.log(Level.INFO, "Database connection is requested : getPreviousBillDate ");
        
        prevBillDate = (Long)SDQueryExecutor.execQuery(sql, new SDQueryExecutor.SDDataSetTransformer<Long>(){
       				@Override
       				public Long transform(DataSet ds) throws SQLException {
       					Long val = null;
       		        // Only the first row is read. The aggregate has no GROUP BY, so there is at
       		        // most one.
       		        while(ds.next()){
       		        	val = (Long) ds.getValue("BILLENDDATE");
       		        	break;
       		        }
       		        return val;
       				}
       		});
        

        // 0 stands for "no previous bill", and callers test for that value.
        return prevBillDate == null ? 0L : prevBillDate;
    }

    /**
     * To get the next billing date for the given contractId
     * 
     * @param contractId
     */
    public Long getNextBillingDate(Long contractId) throws Exception {
        // Returns null when no AccountContract row exists for the id.
        Criteria crit = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, 0);
        DataObject accContDO = DataAccessUtil.getInstance().get("AccountContract", crit);
        Long nextBillingDate = null;
        if(!accContDO.isEmpty()) {
            Row accContRow = accContDO.getRow("AccountContract");
            Long servicePlanId = (Long) accContRow.get("SERVICEPLANID");
            Long expiryDate = (Long) accContRow.get("EXPIRYDATE");
            // In the non-weekly branch, this value is used as a day of the month.
            int billDate = ((Long) accContRow.get("BILLINGDATE")).intValue();
            String spTimeType = getServicePlan(servicePlanId).getTimePeriod();
            Long startBillDate = getPreviousBillDate(contractId);
            Calendar cal = Calendar.getInstance();
            // Formatting and reparsing with a date-only pattern truncates a timestamp to midnight
            // of that day in the default time zone.
            DateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
            if("Weekly".equals(spTimeType)) {
                Date date = null;
                if(startBillDate == 0L) {
                    startBillDate = (Long) accContRow.get("BILLINGDATE");
                    date = formatter.parse(DateTime.longdateToString(startBillDate, "dd-MMM-yyyy"));
                    cal.setTime(date);
                } else {
                    date = formatter.parse(DateTime.longdateToString(startBillDate, "dd-MMM-yyyy"));
                    cal.setTime(date);
                    // A weekly cycle ends seven days after the previous bill end.
                    cal.add(Calendar.DATE, 7);
                }
            } else if ("ContractLength".equals(spTimeType)){
            	// A ContractLength plan bills once, on the expiry day.
            	Date date = formatter.parse(DateTime.longdateToString(expiryDate, "dd-MMM-yyyy"));
            	cal.setTime(date);
            }else {
                if(startBillDate == 0L) {
                    startBillDate = (Long) accContRow.get("STARTDATE");
                } else {
                    // Adding one millisecond moves a bill end stamped 23:59:59.999 to the next
                    // midnight, so the new cycle starts the day after the previous one ended.
                    startBillDate = startBillDate + 1;
                }
                Date date = formatter.parse(DateTime.longdateToString(startBillDate, "dd-MMM-yyyy"));
                cal.setTime(date);
                
                // if day of starting month is has already passed the bill date, we should make the bill date for next month
                if(billDate<cal.get(Calendar.DATE)){
                    cal.add(Calendar.MONTH, 1);
                }
                
                // Adding two more months makes the quarter end in the third month counted from the
                // cycle's first bill month. For example, 10 Jan with bill day 5 gives 5 Apr.
                if("Quarterly".equals(spTimeType)) {
                    cal.add(Calendar.MONTH, 2);
                } else if("HalfYearly".equals(spTimeType)) {
                    cal.add(Calendar.MONTH, 5);
                } else if ("Yearly".equals(spTimeType)){
                    cal.add(Calendar.MONTH, 11);
                }
                // check the bill date greater than the last date of the month.
                int lastDate = cal.getActualMaximum(Calendar.DATE);
                if(billDate>lastDate){
                	billDate=lastDate;
                }
                cal.set(Calendar.DATE, billDate);
            }
            // Billing dates are end-of-day instants, 23:59:59.999, which the +1 above depends on.
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            nextBillingDate = cal.getTimeInMillis();
            // The next billing date never passes the contract expiry.
            if(nextBillingDate>expiryDate) {
            	nextBillingDate = expiryDate;
            }
        }
        return nextBillingDate;
    }
}
