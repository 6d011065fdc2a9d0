package com.adventnet.mspdesk.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPBillingUtilStub;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.MSPWorklogBean;
import com.calvodex.servicedesk.utils.MSPServiceCatalogUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Keeps the per-day WorkLogMetaData totals of worklog time and charges in step with the worklogs
 * as they are added or removed.
 */
public class MSPBillingUtil implements MSPBillingUtilStub{

    public void addOrUpdateWorklogsMeta(DataObject chargesDO, Long workOrderId, Long serviceCategoryId, Long accountId, Boolean isServiceRequest, Boolean isBillableWO, ArrayList openTasksList) throws Exception{
    	Long dateKey;
    	if(accountId == null){
    		accountId = MSPDeskUtil.getInstance().getWOAccountId(workOrderId);
    	}
    	if(!chargesDO.isEmpty() && accountId != null){
    		Iterator itr = chargesDO.getRows("ChargesTable");
    		while(itr.hasNext()){
    			Row chargesRow = (Row)itr.next();
    			// Charges with no start time have no date key and are skipped.
    			if(chargesRow != null && chargesRow.get("TS_STARTTIME") != null){
    			    Long taskID = null;
    			    Long chargeID = (Long)chargesRow.get("CHARGEID");
    			    Row taskChargeRow = chargesDO.getRow("TaskToCharge", new Criteria(Column.getColumn("TaskToCharge","CHARGEID"), chargeID, 0) );
    			    if(taskChargeRow != null){
    			        taskID = (Long) taskChargeRow.get("TASKID");
    			        // Charges tied to a task in openTasksList are not counted. openTasksList
    			        // must be non-null whenever a charge has a TaskToCharge row.
    			        if(openTasksList.contains(taskID)){
    			            continue;
                        }
                    }
    				dateKey = getDateKeyForMeta((Long)chargesRow.get("TS_STARTTIME"));
    				// Service category and the service-request flag are looked up at most once per
    				// call and then reused for the remaining charges.
    				if(serviceCategoryId == null){
	    				serviceCategoryId = getServiceCategory(workOrderId);
    				}
    				if(isServiceRequest == null){
    					isServiceRequest = MSPServiceCatalogUtil.getInstance().isServiceRequest(workOrderId);
    				}
    				Row wlToContractRow = chargesDO.getRow("WorklogToContract", chargesRow);
    				// Worklogs without a contract use contract 0, so they share one bucket per
    				// day, category, technician and account.
    				Long contractId = 0L;
    				if(wlToContractRow != null){
    					contractId = (Long)wlToContractRow.get("CONTRACTID");
    				}
    				Long technicianId = (Long)chargesRow.get("TECHNICIANID");
    				
    				Row nonBillableRow = chargesDO.getRow("NoBillRequestCharges", chargesRow);
    				Row woToChargeRow = chargesDO.getRow("WorkOrderToCharge", chargesRow);
    				Row nonBillableWORow = chargesDO.getRow("NonBillableRequests", woToChargeRow);
    				//Requests without an entry in the non-billable request table are billable.
    				if(isBillableWO == null){
	    				// This is resolved from the first counted charge and then reused for every
	    				// later charge in this call.
	    				isBillableWO = true;
	    				if(nonBillableWORow != null){
		    				isBillableWO = ((Boolean)nonBillableWORow.get("ISBILLABLE")).booleanValue();
	    				}
    				}
    				
    				boolean nonBillable = false;
    				// chargesDO must hold a NoBillRequestCharges row with a non-null
    				// ISBILLABLEWORKLOG for every charge that has a start time, because the flag
    				// is unboxed without a null check.
    				boolean isBillableFromDO = (Boolean)nonBillableRow.get("ISBILLABLEWORKLOG");
    				// A charge is non-billable when its own flag is false, or when its contract's
    				// plan is "Charge Per Incident" and the request itself is not billable.
    				if(!isBillableFromDO ||	("Charge Per Incident".equals(getPlanType(contractId)) && !isBillableWO)){
    					nonBillable = true;
    				}
    				// A bucket is one WorkLogMetaData row keyed by day, service category,
    				// technician, contract, account and service-request flag. getWorklogMetaDO
    				// matches all six.
    				DataObject metaDO = getWorklogMetaDO(dateKey, serviceCategoryId, technicianId, contractId, accountId, isServiceRequest);
    				if(metaDO.isEmpty()){
    					metaDO = ResourcesUtil.getInstance().constructDataObject();
    					// DAY, MONTH and YEAR come from the JVM default time zone, while dateKey
    					// is a UTC midnight boundary.
    					Calendar cal = Calendar.getInstance();
    					cal.setTimeInMillis(dateKey);
    					Row metaRow = new Row("WorkLogMetaData");
    					metaRow.set("DATE", dateKey);
    					metaRow.set("SERVICECATEGORYID", serviceCategoryId);
    					metaRow.set("TECHNICIANID", technicianId);
    					metaRow.set("CONTRACTID", contractId);
    					metaRow.set("ACCOUNTID", accountId);
    					metaRow.set("IS_CATALOG_TEMPLATE", isServiceRequest);
    					metaRow.set("DAY", cal.get(Calendar.DATE));
    					// Calendar.MONTH counts from zero, so one is added to store 1 to 12.
    					metaRow.set("MONTH", cal.get(Calendar.MONTH)+1L);
    					metaRow.set("YEAR", cal.get(Calendar.YEAR));
    					if(nonBillable){
    						metaRow.set("BILLABLETIME", 0L);
	    					metaRow.set("NONBILLABLETIME", (Long)chargesRow.get("TIMESPENT"));
    					}else{
    						metaRow.set("BILLABLETIME", (Long)chargesRow.get("TIMESPENT"));
	    					metaRow.set("NONBILLABLETIME", 0L);
    					}
    					metaRow.set("TECH_CHARGE", (Double)chargesRow.get("TECH_CHARGE"));
    					metaRow.set("OTHER_CHARGE", (Double)chargesRow.get("OTHER_CHARGE"));
    					metaRow.set("TOTAL_CHARGE", (Double)chargesRow.get("TOTAL_CHARGE"));
    					metaDO.addRow(metaRow);
    					// Each charge is stored before the next one is read, so a later charge in
    					// the same bucket finds this row through getWorklogMetaDO and adds to it
    					// instead of creating a second row.
    					ResourcesUtil.getInstance().add(metaDO);
    				}else{
    					Row metaRow = metaDO.getRow("WorkLogMetaData");
    					Double prevTotalCharge = (Double)metaRow.get("TOTAL_CHARGE");
    					Double prevTechCharge = (Double)metaRow.get("TECH_CHARGE");
    					Double prevOtherCharge = (Double)metaRow.get("OTHER_CHARGE");
    					Long prevBillableTime = (Long)metaRow.get("BILLABLETIME");
    					Long prevNonBillableTime = (Long)metaRow.get("NONBILLABLETIME");
    					// Only one of the two time columns grows, while all three charge totals
    					// grow in either case.
    					if(nonBillable){
    						metaRow.set("NONBILLABLETIME", prevNonBillableTime + (Long)chargesRow.get("TIMESPENT"));
    					}else{
    						metaRow.set("BILLABLETIME", prevBillableTime + (Long)chargesRow.get("TIMESPENT"));
    					}
    					metaRow.set("TOTAL_CHARGE", prevTotalCharge + (Double)chargesRow.get("TOTAL_CHARGE"));
    					metaRow.set("TECH_CHARGE", prevTechCharge + (Double)chargesRow.get("TECH_CHARGE"));
    					metaRow.set("OTHER_CHARGE", prevOtherCharge + (Double)chargesRow.get("OTHER_CHARGE"));
    					metaDO.updateRow(metaRow);
    					ResourcesUtil.getInstance().update(metaDO);
    				}
    			}
    		}
    	}
    	
    }

    public DataObject getWorklogMetaDO(Long date,Long serviceCategoryId,Long technicianId,Long contractId,Long accountId, boolean isServiceRequest) throws Exception{
    	SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkLogMetaData"));
    	
    	Criteria crit = new Criteria(Column.getColumn("WorkLogMetaData", "DATE"), date, 0);
        crit = crit.and(new Criteria(Column.getColumn("WorkLogMetaData", "SERVICECATEGORYID"), serviceCategoryId, 0));
        crit = crit.and(new Criteria(Column.getColumn("WorkLogMetaData", "TECHNICIANID"), technicianId, 0));
        crit = crit.and(new Criteria(Column.getColumn("WorkLogMetaData", "CONTRACTID"), contractId, 0));
        crit = crit.and(new Criteria(Column.getColumn("WorkLogMetaData", "ACCOUNTID"), accountId, 0));
        crit = crit.and(new Criteria(Column.getColumn("WorkLogMetaData", "IS_CATALOG_TEMPLATE"), isServiceRequest, 0));

    	sq.addSelectColumn(new Column("WorkLogMetaData","*"));
    	sq.setCriteria(crit);

    	return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * Fetches a single charge with the joined rows the meta methods read. It has no TaskToCharge
     * join, so the open-task skip never applies to its result.
     */
    public DataObject getWorklogDOForMeta(Long chargeId) throws Exception{
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ChargesTable"));
        sq.addJoin(new Join("ChargesTable","WorkOrderToCharge", new String[]{"CHARGEID"},new String[]{"CHARGEID"},2));
        sq.addJoin(new Join("WorkOrderToCharge","NonBillableRequests",new String[]{"WORKORDERID"},new String[]{"REQUESTID"},1));
        sq.addJoin(new Join("ChargesTable","WorklogToContract", new String[]{"CHARGEID"},new String[]{"CHARGEID"},1));
        sq.addJoin(new Join("ChargesTable","NoBillRequestCharges", new String[]{"CHARGEID"},new String[]{"REQUESTCHARGEID"},2));
        Criteria crit = new Criteria(new Column("ChargesTable","CHARGEID"), chargeId, 0);
        sq.addSelectColumn(new Column("ChargesTable","*"));
        sq.addSelectColumn(new Column("WorklogToContract","*"));
        sq.addSelectColumn(new Column("NoBillRequestCharges","*"));
        sq.addSelectColumn(new Column("NonBillableRequests","*"));
        sq.setCriteria(crit);
        return DataAccessUtil.getInstance().get(sq);
    }

    public DataObject getWorkOrderDOForBill(Long requestId) throws Exception{
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Criteria crit = new Criteria(new Column("WorkOrder","WORKORDERID"),requestId,0);
        sq.addSelectColumn(new Column("WorkOrder","WORKORDERID"));
        sq.addSelectColumn(new Column("WorkOrder","TITLE"));
        sq.setCriteria(crit);
        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * These overloads fill the missing arguments with null, and the full method then resolves them
     * from the work order.
     */
    public void removeWorklogsMeta(Long workOrderId, DataObject chargesDO) throws Exception{
    	removeWorklogsMeta(workOrderId, chargesDO,null);
    }
    
    public void removeWorklogsMeta(Long workOrderId, DataObject chargesDO, Long serviceCategoryId) throws Exception{
    	removeWorklogsMeta(workOrderId, chargesDO, serviceCategoryId, null);
    }
    
    public void removeWorklogsMeta(Long workOrderId, DataObject chargesDO, Long serviceCategoryId, Long accountId) throws Exception{
    	removeWorklogsMeta(workOrderId, chargesDO, serviceCategoryId, accountId, null);
    }
    
    public void removeWorklogsMeta(Long workOrderId, DataObject chargesDO,Long serviceCategoryId, Long accountId, Boolean isServiceRequest) throws Exception{
    	removeWorklogsMeta(workOrderId, chargesDO, serviceCategoryId, accountId, null, null);
    }
    
    /**
     * Reverses addOrUpdateWorklogsMeta for each charge. Billability is decided by the same rule so
     * that the same time column is reduced.
     */
    public void removeWorklogsMeta(Long workOrderId, DataObject chargesDO, Long serviceCategoryId, Long accountId, Boolean isServiceRequest, Boolean isBillableWO) throws Exception{
    	Long dateKey;
    	if(!chargesDO.isEmpty()){
    		Iterator itr = chargesDO.getRows("ChargesTable");
			while(itr.hasNext()){
				Row chargesRow = (Row)itr.next();
				if(chargesRow != null && chargesRow.get("TS_STARTTIME") != null){
					Row wlToContractRow = chargesDO.getRow("WorklogToContract", chargesRow);
					if(accountId == null){
						accountId = MSPDeskUtil.getInstance().getWOAccountId(workOrderId);
					}
					if(serviceCategoryId == null){
	    				serviceCategoryId = getServiceCategory(workOrderId);
					}
					Long contractId = 0L;
					if(wlToContractRow != null){
    					contractId = (Long)wlToContractRow.get("CONTRACTID");
					}
					dateKey = getDateKeyForMeta((Long)chargesRow.get("TS_STARTTIME"));
					Long technicianId = (Long)chargesRow.get("TECHNICIANID");
					if(isServiceRequest == null){
						isServiceRequest = MSPServiceCatalogUtil.getInstance().isServiceRequest(workOrderId);
					}
					DataObject metaDO = getWorklogMetaDO(dateKey, serviceCategoryId, technicianId, contractId, accountId, isServiceRequest);
					// If no bucket exists, the charge is ignored. A bucket whose totals reach zero
					// is kept.
					if(!metaDO.isEmpty()){
						Row metaRow = metaDO.getRow("WorkLogMetaData");
						Long totalBillableTime = (Long)metaRow.get("BILLABLETIME");
						Long totalNonBillableTime = (Long)metaRow.get("NONBILLABLETIME");
						Double prevTotalCharge = (Double)metaRow.get("TOTAL_CHARGE");
						Double prevTechCharge = (Double)metaRow.get("TECH_CHARGE");
						Double prevOtherCharge = (Double)metaRow.get("OTHER_CHARGE");

	    				Row nonBillableRow = chargesDO.getRow("NoBillRequestCharges", chargesRow);
	    				Row woToChargeRow = chargesDO.getRow("WorkOrderToCharge", chargesRow);
	    				Row nonBillableWORow = chargesDO.getRow("NonBillableRequests", woToChargeRow);
	    				//Requests without an entry in the non-billable request table are billable.
	    				if(isBillableWO == null){
		    				isBillableWO = true;
		    				if(nonBillableWORow != null){
			    				isBillableWO = ((Boolean)nonBillableWORow.get("ISBILLABLE")).booleanValue();
		    				}
	    				}
	    				
	    				boolean nonBillable = false;
	    				boolean isBillableFromDO = (Boolean)nonBillableRow.get("ISBILLABLEWORKLOG");
	    				if(!isBillableFromDO ||	("Charge Per Incident".equals(getPlanType(contractId)) && !isBillableWO)){
	    					nonBillable = true;
	    				}
						// Totals are subtracted without any floor, so they fall below zero if the
						// charge was never counted in this bucket.
						if(nonBillable){
							metaRow.set("NONBILLABLETIME", totalNonBillableTime - (Long)chargesRow.get("TIMESPENT"));
						}else{
							metaRow.set("BILLABLETIME", totalBillableTime - (Long)chargesRow.get("TIMESPENT"));
						}
						metaRow.set("TOTAL_CHARGE", prevTotalCharge - (Double)chargesRow.get("TOTAL_CHARGE"));
						metaRow.set("TECH_CHARGE", prevTechCharge - (Double)chargesRow.get("TECH_CHARGE"));
						metaRow.set("OTHER_CHARGE", prevOtherCharge - (Double)chargesRow.get("OTHER_CHARGE"));
						metaDO.updateRow(metaRow);
						ResourcesUtil.getInstance().update(metaDO);
					}
				}
			}
    	}
    }

    public void addOrRemoveWorklogMetaData( Long workOrderId, MSPWorklogBean mspBean, boolean isAdd) throws Exception{
      // With a null work order or bean, nothing is changed.
      if(workOrderId != null && mspBean != null){
        Long accountId = MSPDeskUtil.getInstance().getWOAccountId(workOrderId);
        Long serviceCategoryId = getServiceCategory(workOrderId);
        Long contractId = 0L;
        if(mspBean.getContractID() != null){
        contractId = mspBean.getContractID();
        }
        // The bean's start time must be non-null, because it is unboxed for the day key.
        Long dateKey = getDateKeyForMeta(mspBean.getStartTimeValue());
        Long technicianId = mspBean.getOwnerID();
        boolean isServiceRequest = MSPServiceCatalogUtil.getInstance().isServiceRequest(workOrderId);
        boolean isBillable = mspBean.isBillable();
        DataObject metaDO = getWorklogMetaDO(dateKey, serviceCategoryId, technicianId, contractId, accountId, isServiceRequest);
        // When no bucket exists, a new row is written with the bean's values, whatever isAdd is.
        if(metaDO.isEmpty()){
          metaDO = ResourcesUtil.getInstance().constructDataObject();
          Calendar cal = Calendar.getInstance();
          cal.setTimeInMillis(dateKey);
          Row metaRow = new Row("WorkLogMetaData");
          metaRow.set("DATE", dateKey);
          metaRow.set("SERVICECATEGORYID", serviceCategoryId);
          metaRow.set("TECHNICIANID", technicianId);
          metaRow.set("CONTRACTID", contractId);
          metaRow.set("ACCOUNTID", accountId);
          metaRow.set("IS_CATALOG_TEMPLATE", isServiceRequest);
          metaRow.set("DAY", cal.get(Calendar.DATE));
          metaRow.set("MONTH", cal.get(Calendar.MONTH)+1L);
          metaRow.set("YEAR", cal.get(Calendar.YEAR));
          if(isBillable){
            metaRow.set("BILLABLETIME", mspBean.getTimeSpentMilliSec());
            metaRow.set("NONBILLABLETIME", 0L);
          }else{
            metaRow.set("BILLABLETIME", 0L);
            metaRow.set("NONBILLABLETIME", mspBean.getTimeSpentMilliSec());
          }
          metaRow.set("TECH_CHARGE", mspBean.getTechCharge());
          metaRow.set("OTHER_CHARGE", mspBean.getOtherCharge());
          metaRow.set("TOTAL_CHARGE", mspBean.getTotalCharge());
          metaDO.addRow(metaRow);
          ResourcesUtil.getInstance().add(metaDO);
        }else{
          Row metaRow = metaDO.getRow("WorkLogMetaData");
          Long totalBillableTime = (Long)metaRow.get("BILLABLETIME");
          Long totalNonBillableTime = (Long)metaRow.get("NONBILLABLETIME");
          Double prevTotalCharge = (Double)metaRow.get("TOTAL_CHARGE");
          Double prevTechCharge = (Double)metaRow.get("TECH_CHARGE");
          Double prevOtherCharge = (Double)metaRow.get("OTHER_CHARGE");
          // The multiplier is -1 for removal. For example, a billable total of 7,200,000 minus a
          // 1,800,000 ms worklog becomes 5,400,000.
          Long multiplier = 1L;
          if(!isAdd){
            multiplier = -1L;
          }
          if(isBillable){
            metaRow.set("BILLABLETIME", totalBillableTime + ( multiplier * mspBean.getTimeSpentMilliSec()) );
          }else{
            metaRow.set("NONBILLABLETIME", totalNonBillableTime + ( multiplier * mspBean.getTimeSpentMilliSec()) );
          }
          metaRow.set("TOTAL_CHARGE", prevTotalCharge + (multiplier * mspBean.getTotalCharge()));
          metaRow.set("TECH_CHARGE", prevTechCharge + (multiplier * mspBean.getTechCharge()));
          metaRow.set("OTHER_CHARGE", prevOtherCharge + (multiplier * mspBean.getOtherCharge()));
          metaDO.updateRow(metaRow);
          ResourcesUtil.getInstance().update(metaDO);
        }
      }
    }

    public DataObject getRequestChargesDO(Long workOrderId) throws Exception {
        return getRequestChargesDO(workOrderId, false);
    }
    
    public DataObject getRequestChargesDO(Long workOrderId, Boolean isFormeta) throws Exception {
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ChargesTable"));
		sq.addJoin(new Join("ChargesTable", "WorkOrderToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 2));
		sq.addJoin(new Join("WorkOrderToCharge", "NonBillableRequests", new String[]{"WORKORDERID"}, new String[]{"REQUESTID"}, 1));
		sq.addJoin(new Join("ChargesTable", "WorklogToContract", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 1));
		sq.addJoin(new Join("ChargesTable", "NoBillRequestCharges", new String[]{"CHARGEID"}, new String[]{"REQUESTCHARGEID"}, 2));
		// TaskToCharge is joined so that addOrUpdateWorklogsMeta can tell task worklogs apart from
		// request worklogs.
		sq.addJoin(new Join("WorkOrderToCharge", "TaskToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 1));
        Criteria crit = new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), workOrderId, 0);

        // When task worklog billing is off, request worklogs are kept, and task worklogs are kept
        // only when they have a WorklogToContract row.
        if(!ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("WorkLog","enableTaskWorklogBilling")){
            Criteria taskWorklogUnderContract = new Criteria(Column.getColumn("TaskToCharge", "TASKID"), null,1);
            taskWorklogUnderContract = taskWorklogUnderContract.and(new Criteria(Column.getColumn("WorklogToContract", "CHARGEID"), null,1));

            Criteria taskWorklog = taskWorklogUnderContract.or(new Criteria(Column.getColumn("TaskToCharge", "TASKID"), null,0));
            crit = crit.and(taskWorklog);
        }
        // isFormeta is unboxed, so it must not be null. The one-argument overload passes false.
        if(isFormeta){
            // When the stored lastRequestTaskWorklogID is unset, 0 is used. A non-numeric value
            // throws NumberFormatException.
            Long lastRequestTaskWLID = 0L;
            String workLogParamValue = (String)ServiceDeskUtil.getInstance().getGlobalConfigParamValue("WorkLog","lastRequestTaskWorklogID");
            if (workLogParamValue != null) {
                lastRequestTaskWLID = Long.parseLong(workLogParamValue);
            }
            Criteria taskWorklogForMeta = new Criteria(Column.getColumn("TaskToCharge", "TASKID"), lastRequestTaskWLID,5);
            crit = crit.and(taskWorklogForMeta);
        }
        sq.setCriteria(crit);
		sq.addSelectColumn(Column.getColumn("WorkOrderToCharge", "*"));
        sq.addSelectColumn(Column.getColumn("NonBillableRequests", "*"));
        sq.addSelectColumn(new Column("ChargesTable", "*"));
        sq.addSelectColumn(new Column("WorklogToContract", "*"));
        sq.addSelectColumn(new Column("NoBillRequestCharges", "*"));
        sq.addSelectColumn(new Column("TaskToCharge", "*"));

		return DataAccessUtil.getInstance().get(sq);
    }

	public Long getServiceCategory(Long requestId) throws Exception{
    	Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestId, 0);
    	Long serviceCategoryId = (Long) DBUtilities.getInstance().getResultObject("WorkOrder",crit,"SERVICEID");
        // A request without a service category is bucketed under 0, which matches the contract
        // default.
        if(serviceCategoryId == null){
        	return 0L;
		}
		return serviceCategoryId;
    }
    
    /**
     * Truncates epoch milliseconds to the start of their UTC day, for example 90,000,000 becomes
     * 86,400,000. Because % keeps the sign, a negative time moves up toward zero, so -1 becomes 0.
     */
    public Long getDateKeyForMeta(Long time){
    	Long millisecsInDay = 24l*60l*60l*1000l;
    	return time - (time%millisecsInDay);
    }
}
