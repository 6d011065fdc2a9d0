/*
 * Bills service contracts whose billing date has arrived and mails each bill.
 * checkForAccountBillSend selects the due contracts and works out each one's billing window from
 * the plan period, the billing day and the end of the last recorded bill. For each contract that
 * is due, generateAndSendContractReport writes a report file, mails it, resets or deletes the bill
 * cycle row and stores a BillHistory row. A scheduled run then recomputes consumed allowance for
 * the active contracts that were not billed. generateReport sets the shared resource bundle that
 * sendContractReport uses for its mail text, so a report must be generated before it is mailed.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.billing.datasource.BillValues;
import com.adventnet.mspdesk.billing.datasource.RequestCostDataSource;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generates and sends contract bills when the billing date of a contract is reached, and records the bill history.
 */
public class AccountBillNotification {
    private Logger logger = Logger.getLogger("com.adventnet.mspdesk.billing.AccountBillNotification");
    /**
     * Single shared instance, created lazily by getInstance and returned on every later call.
     */
    private static AccountBillNotification accountBillNotification = null;
    /**
     * Resource bundle built from the System user's locale. It stays null until generateReport has
     * run, and sendContractReport then uses it to localize the mail subject and message.
     */
    private SDResourceBundle bnd = null;

    /**
     * Default constructor for AccountBillNotification.
     *
    */
    private AccountBillNotification(){
        logger.log(Level.INFO," AccountBillNotification instantiated ");
    }
    /**
     * To get the object of AccountBillNotification
     *
    * @return AccountBillNotification
    */
    public static AccountBillNotification getInstance()
    {
        // Created on the first call and reused afterwards.
        if(accountBillNotification == null)
        {
            accountBillNotification = new AccountBillNotification();
        }

        return accountBillNotification;
    }
    /**
    * To initiate Bill Generation
    */
    public void checkForAccountBillSend(List expiredContracts, Long terminatedContract){
        logger.log(Level.INFO," inside checkForAccountContractExpiry ");
        // Exceptions are printed, not rethrown. An exception raised while processing one contract,
        // such as a date parse failure, ends the pass for the remaining contracts and skips the
        // allowance recalculation.
        try{
            checkAndContractBillDate(expiredContracts, terminatedContract);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Check for the bill date. To check the Contract bill date.
     * Contracts expiring today and Contracts terminated as on date will also get billed here
     * @param expiredContracts - List of contracts which are expiring today
     * @param terminatedContract - Contract id for contract which was terminated manually
     * @throws Exception
     */
    private void checkAndContractBillDate(List expiredContracts, Long terminatedContract) throws Exception{
        
        logger.info("inside checkForContractBillDate");
    	// This calendar is shared by every row in the loop and is changed for each contract. today
    	// and lastDate come from the current date, and lastDate keeps any value set further down
    	// for the rows that follow.
    	Calendar cal = Calendar.getInstance();
    	int today = cal.get(Calendar.DAY_OF_MONTH);
        int lastDate = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // billedActiveContracts will contain the ids of all active contracts whose bill is generated.
        // This is used while checking when the plan type is FIXED CHARGE
        ArrayList billedActiveContracts = new ArrayList();
        
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountContract"));
    	Join join = new Join("AccountContract", "ServicePlan", new String[]{"SERVICEPLANID"}, new String[]{"SERVICEPLANID"}, Join.INNER_JOIN);
    	sq.addJoin(join);
    	sq.addSelectColumn(Column.getColumn("AccountContract", "*"));
    	
    	// With no terminated contract the query selects active contracts whose plan is not
    	// ContractLength, plus any listed expired contract. For example, expired list [5] gives
    	// (active AND period != ContractLength) OR id IN (5). With a terminated contract id, only
    	// the expired list filters the rows.
    	Criteria crit1 = null;
 
    	if(terminatedContract == null){
    		crit1 = new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"), true, QueryConstants.EQUAL);
        	crit1 = crit1.and(new Criteria(Column.getColumn("ServicePlan", "TIMEPERIOD"), "ContractLength", QueryConstants.NOT_EQUAL));
    	}
    	if(expiredContracts!=null && !expiredContracts.isEmpty()){
    		Criteria crit2 = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), expiredContracts.toArray(), QueryConstants.IN);
    		if(crit1 == null){
    			crit1 = crit2;
    		}else{
    			crit1 = crit1.or(crit2);
    		}
    	}

    	sq.setCriteria(crit1);	
    	// Declared outside the loop, so a Weekly row, which never sets it, leaves the value from
    	// the last monthly-style row in place.
    	int billDate = 0;
       
        DataObject coDO = DataAccessUtil.getInstance().get(sq);
        if(!coDO.isEmpty() && coDO.containsTable("AccountContract"))
        {
            Iterator it = coDO.getRows("AccountContract");
            while(it.hasNext())
            {
                Row row = (Row)it.next();
                Long accId = (Long)row.get("ACCOUNTID");
                Long contId = (Long)row.get("CONTRACTID");
                Long servicePlanId = (Long)row.get("SERVICEPLANID");
                
                
                // Contracts in the expired list are billed up to their CLOSEDDATE rather than up
                // to today, so the calendar is moved to that date.
                boolean isExpired = false;
                // expired contracts are billed up to their closed date
                if(expiredContracts!=null && expiredContracts.contains(contId)){
                	isExpired = true;
                	Long expiryDate = 0L;
                	expiryDate = (Long)row.get("CLOSEDDATE");
                	cal.setTimeInMillis(expiryDate);
                }
                
                setMSPThreadLocalForAccount(accId); // NO I18N
                String spTimeType = MSPBillingUtil.getInstance().getServicePlan(servicePlanId).getTimePeriod();
                
                Long prevBillDate = 0l;
                Long currBillTime = null;

                // ContractLength plans reach this loop only through the expired list, because the
                // scheduled query excludes them. Their single bill runs from STARTDATE to the
                // closed date.
                if("ContractLength".equals(spTimeType)){
                	prevBillDate = (Long)row.get("STARTDATE");
                }
                else{
                	if(!"Weekly".equals(spTimeType)){
                		// For monthly-style plans BILLINGDATE holds a day of the month. For Weekly
                		// plans it holds a full timestamp, read as such further down.
                		billDate = ((Long)row.get("BILLINGDATE")).intValue();
                		
                		// A run on the 1st measures billing days above 27 against the previous
                		// month's length. For example, a billing day of 30 checked on the 1st of
                		// March after a 28-day February is clamped to 28.
                		if(billDate > 27 && today == 1){
                			Calendar calendar = Calendar.getInstance(); 
                			calendar.add(Calendar.MONTH, -1); 
                			lastDate = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                		}
                		
                		if(billDate > lastDate){
                			 billDate = lastDate;
                		 }
                	}
                	
                		// Returns the latest BILLENDDATE recorded for the contract, or 0 when it
                		// has never been billed.
                		prevBillDate = getPreviousBillEndDate(contId);
                	// First bill: the window starts at STARTDATE and the first due date is worked
                	// out from it. An expired contract keeps the closed date set above as its end.
                	if(prevBillDate == 0){
                		prevBillDate = (Long)row.get("STARTDATE");
                		
                		// If billing is done for active contracts, then calculate the next bill date
                		if(!isExpired){
                			DateFormat formatter;   
                			Date date = null; 
                			formatter = new SimpleDateFormat("dd-MMM-yyyy");  
                			// A weekly contract's first due date is the BILLINGDATE timestamp
                			// itself.
                			if("Weekly".equals(spTimeType)){
                				Long firstBillDate = (Long)row.get("BILLINGDATE");
                				date = formatter.parse(DateTime.longdateToString(firstBillDate, "dd-MMM-yyyy") );
                				cal.setTime(date);
                			}
                			else{
                				// Formatting and parsing through dd-MMM-yyyy drops the time of
                				// day, leaving midnight. Example: start on the 20th, billing day
                				// 5, Monthly gives the 5th of the next month; Quarterly adds two
                				// more months to that.
                				date = formatter.parse(DateTime.longdateToString(prevBillDate, "dd-MMM-yyyy") );   
                		    	cal.setTime(date);
    	                		if(billDate < cal.get(Calendar.DAY_OF_MONTH)){
    	                			cal.add(Calendar.MONTH, 1);
    	                		}
    	                		cal.set(Calendar.DAY_OF_MONTH, billDate);
    	                		if("Quarterly".equals(spTimeType))
    	                            cal.add(Calendar.MONTH, 2);
    	                        else if("HalfYearly".equals(spTimeType))
    	                            cal.add(Calendar.MONTH,5);
    	                        else if("Yearly".equals(spTimeType))
    	                            cal.add(Calendar.MONTH,11);
                			}	                		
	                     }
                	}
                	else{
                				
                			// Later bills start 1 ms after the previous bill's end so consecutive
                			// windows never overlap. currBillTime briefly holds the previous end
                			// as the base for the next due date.
                			currBillTime = prevBillDate;
            				prevBillDate = prevBillDate + 1;
            	
		                    if(!isExpired)
		                    {
		                		DateFormat formatter;   
		           			 	Date date;

		           			 	formatter = new SimpleDateFormat("dd-MMM-yyyy");
		           			 	date = formatter.parse(DateTime.longdateToString(currBillTime, "dd-MMM-yyyy") );
	           			 	
		           			 	cal.setTime(date);
		           			 	// The next weekly due date is the previous end plus 7 days,
		           			 	// realigned to BILLINGDATE's weekday. Example: billing on Monday
		           			 	// (2), landing on Wednesday (4) gives dayDiff 2 and moves back 2
		           			 	// days. Landing on Sunday (1) gives dayDiff -1 and moves back 6
		           			 	// days. A result that is not after the current time is pushed one
		           			 	// more week.
		           			 	if("Weekly".equals(spTimeType)){
		           			 		cal.add(Calendar.DATE, 7);
		                    		Calendar firstBillDateCal;
		                    		Long firstBillDate = (Long)row.get("BILLINGDATE");
		                    		date = formatter.parse(DateTime.longdateToString(firstBillDate, "dd-MMM-yyyy") );
		                    		firstBillDateCal = Calendar.getInstance();
		                    		firstBillDateCal.setTime(date);
		        	                if(cal.get(Calendar.DAY_OF_WEEK) != firstBillDateCal.get(Calendar.DAY_OF_WEEK)){	                
		        	                    int dayDiff = cal.get(Calendar.DAY_OF_WEEK) - firstBillDateCal.get(Calendar.DAY_OF_WEEK);
		        	                    if(dayDiff < 0)
		        	                        cal.add(Calendar.DATE, -(7 + dayDiff));
		        	                    else
		        	                        cal.add(Calendar.DATE, -dayDiff);
		        	                    Calendar currentTime = Calendar.getInstance();
		        	                    if(cal.compareTo(currentTime)<=0){
		        	                    	cal.add(Calendar.DATE, 7);
		        	                    }
		        	                }
		           			 	}	
		                		else{
		                			// The day is set to 1 before months are added so the
		                			// arithmetic starts from a day every month has; the billing
		                			// day is applied afterwards. Example: previous end on 28
		                			// February, Monthly, billing day 28 gives 1 February, then 1
		                			// March, then 28 March.
		                			cal.set(Calendar.DAY_OF_MONTH, 1);
		                			if("Monthly".equals(spTimeType))
				                        cal.add(Calendar.MONTH, 1);
				                    else if("Quarterly".equals(spTimeType))
				                        cal.add(Calendar.MONTH, 3);
				                    else if("HalfYearly".equals(spTimeType))
				                        cal.add(Calendar.MONTH,6);
				                    else if("Yearly".equals(spTimeType))
				                        cal.add(Calendar.YEAR,1);
		                        	cal.set(Calendar.DAY_OF_MONTH, billDate);
		                		}
		                	}
                		}
                	}
                
                // Scheduled runs stretch the due date to the last millisecond of the day so the
                // whole billing day falls inside the window. A run for a terminated contract keeps
                // the calendar's own time.
                if(terminatedContract == null){
                	cal.set(Calendar.HOUR_OF_DAY,23);
                	cal.set(Calendar.MINUTE,59);
                	cal.set(Calendar.SECOND,59);
                	cal.set(Calendar.MILLISECOND,999);
                }

            	currBillTime = cal.getTime().getTime();
           
                Long curTime = System.currentTimeMillis();
                logger.log(Level.FINE, " Contract ID {0},  Account ID:::: {1}, prevBillDate DATE {2}, currBillTime DATE:::{3}, CURRENT TIME::: {4}", new Object[]{contId, accId, prevBillDate, currBillTime, curTime});
                
                MSPBillingUtil.getInstance().getBillUnclosedMap();
            	// A bill is made once its due time has passed. An expired contract also needs a
            	// non-empty window, so one already billed up to its closed date, whose start is
            	// end + 1 ms, is skipped.
            	if((curTime >= currBillTime) && (!(isExpired) || (prevBillDate < currBillTime))){
            		
               	 	generateAndSendContractReport(prevBillDate,currBillTime,contId,accId,isExpired);
               	 	// Only active contracts are recorded here. The allowance recalculation skips
               	 	// them because their bill cycle was just reset.
               	 	if(!isExpired){
	                		billedActiveContracts.add(contId);
	               	 }
            	} 
            }
        }

        // recalculate allowance values with the values from database for active contracts
        if(terminatedContract == null){
        	// Runs only on scheduled passes, not when billing a manually terminated contract.
        	recalculateAllowanceForActiveContracts(billedActiveContracts);
        }
    }
    
    /**
     * Reads MAX(BILLENDDATE) of the contract's bill history. The transformer keeps the last row it
     * reads and returns 0 when no row comes back, which callers treat as "never billed".
     */
    private Long getPreviousBillEndDate(Long contractId) throws Exception{
    
		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("BillHistory"));
		Criteria crit=new Criteria(Column.getColumn("BillHistory","CONTRACTID"),contractId,QueryConstants.EQUAL);
		Column col=new Column("BillHistory","BILLENDDATE");
		col=col.maximum();
		col.setColumnAlias("BILLENDDATE");
		sql.addSelectColumn(col);
		sql.setCriteria(crit);
		
		logger.log(Level.INFO,"Database Connection is requested :BillDate Check in AccountBillNotification");
		Long prevBillDate=(Long)SDQueryExecutor.execQuery(sql,
                new SDQueryExecutor.SDDataSetTransformer<Long>(){
           @Override
           public Long transform(DataSet dataSet) throws SQLException {
               Long temp=0l;
               while(dataSet.next()){
                   temp=dataSet.getLong("BILLENDDATE");
               }
                return temp;
           }
        });
		
		return prevBillDate;
	}
    
	
	 /**
	  * Method to re calculate allowance values from database with that obtained from ticket fetch
	  * @param billedActiveContracts - all active contracts with bill generated
	  */
	
    private void recalculateAllowanceForActiveContracts(ArrayList billedActiveContracts) {

    	// Checks active contracts that were not billed in this pass and whose plan is not Fixed
    	// Charge, joined to their BillCycle row. For each one, consumption is recomputed from the
    	// day after the last bill, or from STARTDATE, up to now. Any difference from the stored
    	// counters is logged to the system log and overwritten. An exception is logged and ends
    	// the check for the remaining contracts.
    	try{
    		// Account id 0 is used here because this query spans contracts of all accounts.
    		setMSPThreadLocalForAccount(0l);
    		
    		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountContract"));
            sq.addJoin(new Join("AccountContract", "ServicePlan", new String[]{"SERVICEPLANID"},new String[]{"SERVICEPLANID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("AccountContract", "BillCycle", new String[]{"CONTRACTID"},new String[]{"CONTRACTID"}, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn("AccountContract", "*"));
            sq.addSelectColumn(Column.getColumn("BillCycle", "*"));
            
            Criteria crit = new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"), true, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), billedActiveContracts.toArray(), QueryConstants.NOT_IN));
            crit = crit.and(new Criteria(Column.getColumn("ServicePlan", "PLANTYPE"), "Fixed Charge", QueryConstants.NOT_EQUAL));
            sq.setCriteria(crit);	
            
            DataObject contractDO = DataAccessUtil.getInstance().get(sq);
            if(!contractDO.isEmpty() && contractDO.containsTable("AccountContract")){
            	
            	Iterator iter = contractDO.getRows("AccountContract");
            	Long closedStatusId = HdServiceDeskUtil.getInstance().getStatusID("Closed");
            	String logMessage = null;
            	while(iter.hasNext()){
            		
            		HashMap paramsMap = new HashMap();
            		Row row = (Row)iter.next();
                    Long contractId = (Long)row.get("CONTRACTID");
                    
                    logger.log(Level.INFO,"Checking allowance mismatch for contract {0}",contractId);
                    
                    ServicePlanDetails spDetails = MSPBillingUtil.getInstance().getServicePlanForContract(contractId);
                    Long fromDate = getPreviousBillEndDate(contractId);
                    // 0 means no bill history exists, so the window starts at the contract's
                    // STARTDATE; otherwise it starts 1 ms after the last bill's end, as in the
                    // billing loop.
                    if(fromDate.equals(0l)){
                    	fromDate = (Long)row.get("STARTDATE");
                    }
                    else{
            	    	fromDate = fromDate + 1;
                    }
                    
                    paramsMap.put("CONTRACTID", contractId);
            		paramsMap.put("SERVICEPLAN", spDetails);
            		paramsMap.put("ClosedStatusId", closedStatusId);
            		paramsMap.put("fromdate", fromDate);
            		paramsMap.put("todate", System.currentTimeMillis());
            		
            		RequestCostDataSource rcds = new RequestCostDataSource(paramsMap);
            		// The data source is read to its end first, because the consumed totals are
            		// read only after every row has been visited.
            		while(rcds.next()){}
            		Long consumedAllowance = rcds.getConsumedUnits().longValue();
            		Long operConsumedAllowance = rcds.getOperationalConsumed().longValue();
            		
            		// Fetches the BillCycle row joined to this contract row in the same
            		// DataObject.
            		Row billRow = contractDO.getRow("BillCycle", row);
            		if(billRow != null){
            			
            			Long prevConsumedAllowance = (Long)billRow.get("CONSUMEDUNITS");
            			Long prevOperConsumedAllowance = (Long)billRow.get("OPERATIONALCONSUMEDUNITS");
            	    	if(!prevConsumedAllowance.equals(consumedAllowance)){
            	    		logMessage = "Consumed Units mismatch found for Contract: "+ contractId + ". \nOld value: "+prevConsumedAllowance+" & New value: "+consumedAllowance;
            	    		ServiceDeskUtil.getInstance().populateSystemLog("Billing Contract", "Consumed Units",logMessage, "Allowance Mismatch", 2, 2);
            	    		
            	    		billRow.set("CONSUMEDUNITS", consumedAllowance);
            	    	}
            	    	// Operational units are compared only when the plan deducts operational
            	    	// hours alone.
            	    	if(rcds.isDeductOnlyOperHrs() && !prevOperConsumedAllowance.equals(operConsumedAllowance)){
            	    		logMessage = "Operational Consumed Units mismatch found for Contract: "+contractId+ ". \nOld value: "+prevOperConsumedAllowance+" & New value: "+operConsumedAllowance;
            	    		ServiceDeskUtil.getInstance().populateSystemLog("Billing Contract", "Operational Consumed Units", logMessage, "Allowance Mismatch", 2, 2);
            	    		
            	    		billRow.set("OPERATIONALCONSUMEDUNITS", operConsumedAllowance);
            	    	}
            	    	contractDO.updateRow(billRow);
            		}
            	}
            	// All changed BillCycle rows are written in one update after the loop.
            	ResourcesUtil.getInstance().update(contractDO);
            	
            }

    	}catch(Exception e){
    		logger.log(Level.SEVERE, "Exception while recalculating allowance", e);
    	}
    }

    
     /**
      * Reads the MSPThreadLocal map and records the account id as a string and two true flags
      * under fixed keys. A null id throws NullPointerException.
      */
     private void setMSPThreadLocalForAccount(Long accId) throws Exception{
     	
     	HashMap map = MSPThreadLocal.get();
        if(map == null){
        	map = new HashMap();
        }
        map.put("1", accId.toString());
	    map.put("11", true);
        map.put("14", true);

     }
     
    /**
    * To generate the Contract Report<br>
    * @param prevBillTime - Previous bill date
    * @param currBillTime - Current bill date
    * @param contId - Contract ID
    * @param accId - Account ID
    * @throws Exception
    */
    public void generateAndSendContractReport(Long prevBillTime, Long currBillTime, Long contId, Long accId, boolean isExpired) throws Exception
    {
        // The order matters. generateReport sets the bundle used for mailing, and addBillHistory,
        // which reads the bill totals from the cache, runs only after the report and the counter
        // reset. Exceptions are printed, not rethrown, so the calling loop still counts an active
        // contract as billed.
        try{
            
        	String reportFile = generateReport(prevBillTime, currBillTime, contId, accId);
        	sendContractReport(reportFile, contId, accId);

        	if(!isExpired){ // for active contracts, reset the bill cycle
        		resetBillCycleValues(contId);
        		MSPBillingUtil.getInstance().resetAccountContractValues(contId);
        	}
        	else{
        		// An expired contract's BillCycle row is deleted instead of reset, because it will
        		// not be billed again.
        		Criteria billCycleCrit = new Criteria(Column.getColumn("BillCycle", "CONTRACTID"), contId, QueryConstants.EQUAL);
	    		ResourcesUtil.getInstance().delete(billCycleCrit);
        	}
        	
        	DataObject billHistoryDO = addBillHistory(currBillTime, prevBillTime, contId, accId, reportFile);
        	if(billHistoryDO != null && !billHistoryDO.isEmpty()){
        		Long billId = (Long)billHistoryDO.getFirstValue("BillHistory", "BILLID");
        		MSPBillingUtil.getInstance().updateBillingStatus(prevBillTime,currBillTime, contId, accId, billId);
        		MSPBillingUtil.getInstance().handleBillInvoiceAttachment(billId, reportFile);
        	}
        	
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Mails a generated bill to the contract's users registered for bill_notify. Accounts that are
     * inactive under an SCP license get no mail, and nothing is sent when reportFile is null. The
     * contract's BILLINGREPORTTYPE picks the format: INLINEHTML, the default, embeds the file in
     * the body, and any other value attaches it.
     */
    public void sendContractReport(String reportFile, Long contractId, Long accId){
    	BufferedReader br = null;
    	try{
            
            String mailId = null;
            String reportType = "INLINEHTML";
            NotificationFactory nf = NotificationFactory.getInstance();
          
            if(ServiceDeskUtil.isSCPLicense() && AccountUtil.getInstance().isInactiveAccount(accId)){
            	// inactive account: no bill notification is sent
            }
            else{
                SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountContract"));
                sq.addJoin(new Join("AccountContract", "ServicePlan", new String[]{"SERVICEPLANID"},new String[]{"SERVICEPLANID"}, Join.INNER_JOIN));
                sq.addJoin(new Join("AccountContract", "AccountDefinition", new String[]{"ACCOUNTID"},new String[]{"ORG_ID"}, Join.INNER_JOIN));
                sq.addSelectColumn(Column.getColumn("AccountContract", "*"));
                sq.addSelectColumn(Column.getColumn("ServicePlan", "*"));
                sq.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
                sq.setCriteria(new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, QueryConstants.EQUAL));
                DataObject coDO = DataAccessUtil.getInstance().get(sq);

                String accountName = AccountUtil.getInstance().getAccountName(accId);
               
                if(!coDO.isEmpty() && coDO.containsTable("AccountContract"))
                {
                    Row row = coDO.getFirstRow("AccountContract");
                    if(row.get("BILLINGREPORTTYPE") != null){
                    	reportType = row.get("BILLINGREPORTTYPE").toString();
                    }
                }
                
                mailId = MSPBillingUtil.getInstance().getUserMailsForContract(contractId,"bill_notify");
                if(reportFile != null)
                {
                    Hashtable fld = ReportUtil.getInstance().getReportSettingVariables();
                    // The date in the subject and title is today's date in the report date format,
                    // not the bill's end date.
                    String dformat = fld.get("date_format").toString();
                    String date = (new SimpleDateFormat(dformat)).format(new Date());
                    String message = "Bill Details as Follows";
                    String contractName = MSPBillingUtil.getInstance().getContractNameFromContractId(contractId);
                    String subject= "Contract Bill is generated for "+accountName+" ,"+"Contract Name: "+contractName +" , "+"Billing Date:"+date;
                    String reportTitle = accountName + "_" +date;
                    // The bundle is non-null only after generateReport has run on this instance.
                    // If a lookup fails, the English defaults stay for whatever was not yet
                    // replaced.
                    if(bnd != null){
                    	try{
                    	message = bnd.getString("sdp.msp.billing.billemail.message");
                    	subject = bnd.getString("sdp.msp.billing.billemail.subject", new Object[]{accountName, date, contractName}); // NO I18N
                    	}catch(Exception ex){
                    		ex.printStackTrace();
                    	}
                    }
                    // Placeholders in the message are filled from the contract, plan and account
                    // rows fetched above.
                    message = NotificationStringParser.getInstance().getNotificationString(coDO, message);
                    
                    if("INLINEHTML".equals(reportType)){
                    	String line;
						StringWriter sw = new StringWriter();
						// The report file is read line by line and joined without line separators.
						// The body is the message, a <br>, then the report content, sent as HTML.
						br = new BufferedReader(new FileReader(reportFile));
						for (line = br.readLine(); line != null; line = br.readLine()) {
							sw.write(line);
						}
						// convert line breaks of the message to html breaks
						message = message.replaceAll("\r\n", "<br>");
						message = message.replaceAll("\n", "<br>"); // NO I18N
						nf.sendMailNotification(mailId, subject, message+"<br>"+sw.toString(), null, "text/html");
						sw.flush();
                    }
                    else{
                        // Non-inline types go as a plain-text mail with the report file attached
                        // under the account-and-date title.
                        nf.sendMailNotification(mailId, subject, message, null, "text/plain", new String[]{reportFile}, null, null, null,reportTitle);
                    }
                    
                }
            } 
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    	finally {
			// Closing failures are logged at INFO and otherwise ignored.
			try {
				br.close();
			} catch (Exception ex) {
				logger.log(Level.INFO, "Exception while closing stream");
			}
		}
    }
 
    /**
     * Stores one BillHistory row from the BillValues cached for the current user and contract. The
     * System user is used when no user is set, and the cache key is looked up under
     * "<userId>_cacheKey_<contractId>". Returns null and records nothing when the net amount or
     * closing balance is missing. BILLFILE stays empty because the report file is attached
     * separately by the caller.
     */
    private DataObject addBillHistory(Long currBillTime, Long prevBillTime, Long contId, Long accId, String reportFile) throws Exception{
    	
    	Long userId = ServiceDeskUtil.getInstance().getUserId();
    	if(userId==null){
    		userId = (Long) DBUtilities.getInstance().getResultObject("AaaUser",new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"),"System",QueryConstants.EQUAL),"USER_ID");
        }
    	
    	String cacheKey = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_cacheKey_"+contId);
    	BillValues bv = (BillValues)MSPCacheUtil.getFromCache(cacheKey);
    	
    	if(bv.getNetAmount() == null || bv.getClosingBalance() == null){
    		return null;
    	}
    	Double billAmt = Double.parseDouble(bv.getNetAmount());
    	double  closingBalance = Double.parseDouble(bv.getClosingBalance());
    	// The closing balance is truncated toward zero: "1250.75" is stored as 1250 and "-3.9" as
    	// -3.
    	long closebal=(long)closingBalance;
    	Row row = new Row("BillHistory");
    	// A net amount of zero, such as "0" or "0.00", marks the bill as already paid.
    	if( billAmt == 0)
    		row.set("BILLPAID",true);
    	else
    		row.set("BILLPAID",false);
    	row.set("BILLAMOUNT",billAmt);
        row.set("BILLDATE",System.currentTimeMillis());
		row.set("BILLFILE", "");
        row.set("BILLPAIDDATE",null);
        row.set("BILLUPDATETECH",null);
        row.set("CONTRACTID", contId);
        row.set("CLOSINGBALANCE",closebal);
		row.set("ACCOUNTID",accId);
        row.set("BILLSTARTDATE",prevBillTime);
        row.set("BILLENDDATE",currBillTime);
        row.set("TOPPEDUPALLOWANCE",bv.getToppedUpAllowance());
        row.set("UNITSCONSUMED",bv.getTotalConsumed());
        
        DataObject dob = ResourcesUtil.getInstance().constructDataObject();
        dob.addRow(row);
        return ResourcesUtil.getInstance().add(dob);
    }
    
    /**
     * Sets consumed units, blocked state and operational consumed units back to 0 for the
     * contract's BillCycle row. Exceptions, including a missing row, are logged at INFO and not
     * rethrown, so billing continues.
     */
    private void resetBillCycleValues(Long contractId) throws Exception
   	{
   		try{
   			Criteria crit = new Criteria(Column.getColumn("BillCycle", "CONTRACTID"), contractId, QueryConstants.EQUAL);
   			DataObject dob = DataAccessUtil.getInstance().get("BillCycle",crit);
   			Row billRow = dob.getRow("BillCycle");
   			billRow.set("CONSUMEDUNITS",0);
   			billRow.set("BLOCKEDSTATE",0);
   			billRow.set("OPERATIONALCONSUMEDUNITS",0);
   			dob.updateRow(billRow);
            ResourcesUtil.getInstance().update(dob);
   		}catch(Exception e){
   			logger.log(Level.INFO," EXCEPTION OCCURED IN resetBillCycleValues Method"+e);
   		}
   	}
    
    /**
     * Builds the billing summary report as the System user and writes it to a new file in
     * ../tempbillreports, relative to the working directory. The file name is the sanitized
     * account name plus the current milliseconds, with an extension chosen by the contract's
     * report type. The report period is given to the designer as dates only. Returns the file
     * path; as a side effect it sets bnd from the System user's locale.
     */
    public String generateReport(Long prevBillTime, Long currBillTime, Long contractId, Long accId) throws Exception{
        
        Long userId = (Long) DBUtilities.getInstance().getResultObject("AaaUser",new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"),"System",QueryConstants.EQUAL),"USER_ID");

        CoreReportDesigner crd = DesignerObject.getDesignerObject(userId);
        
        Properties prop = new Properties();
        
        String billFileFolder = ".."+File.separator+"tempbillreports";
        File f1 = new File(billFileFolder);            
        f1.mkdirs();
       
        String accName = AccountUtil.getInstance().getAccountName(accId);
        String dyna_file = billFileFolder+File.separator+StringUtil.getInstance().replaceSpecialCharactersInFileName(accName)+"_"+System.currentTimeMillis();
        String reportType=getReportType(contractId);
        String reportFile = null;
        switch (reportType) {
        case "CSV":
			reportFile = dyna_file + ".csv"; // No I18N
			break;
		case "PDF":
			reportFile = dyna_file + ".pdf"; // No I18N
			break;
        case "XLS":
			reportFile = dyna_file + ".xls"; // No I18N
			break;
        // Any type other than CSV, PDF or XLS, including HTML and INLINEHTML, is written as an
        // .html file.
        default:
			reportFile = dyna_file + ".html"; // No I18N
			break;
        }        
        logger.log(Level.FINE, "reportFile = {0}", reportFile);
        prop.setProperty("report_file", reportFile);
        prop.setProperty("report_type", reportType);
        // The chart image is written next to the report under the same base name with a .png
        // extension.
        prop.setProperty("graph_path", dyna_file + ".png");
        prop.setProperty("logo", System.getProperty("user.dir") + File.separator + ".." + File.separator + "custom" + File.separator + "customimages" + File.separator + "CompanyLogo.gif");
        prop.setProperty("contractId",String.valueOf(contractId));
       
        // Module id and report id both come from the report row whose title matches this key.
        Criteria userWithFirstName = new Criteria(Column.getColumn("SummaryMainReportDetails", "REPORT_TITLE"),"sdp.reports.customReport.billingreports",QueryConstants.LIKE);
        Long moduleId = (Long)DBUtilities.getInstance().getResultObject("SummaryMainReportDetails",userWithFirstName,"MODULE_ID");
        Long reportId = (Long)DBUtilities.getInstance().getResultObject("SummaryMainReportDetails",userWithFirstName,"REPORTID");
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SummaryMainReportDetails"));
        sq.addJoin(new Join("SummaryMainReportDetails","SubReportMapping",new String[]{"REPORTID"},new String[]{"REPORT_ID"},Join.INNER_JOIN));
        sq.setCriteria(new Criteria(Column.getColumn("SubReportMapping", "REPORT_ID"), reportId, QueryConstants.EQUAL));
        sq.addSelectColumn(Column.getColumn("SubReportMapping","SUBREPORT_ID"));
        // Collects the ids of every subreport mapped to the billing report; all of them go into
        // the summary.
        Vector<Long> vec = DBUtilities.getInstance().getResultAsVector(RelationalAPI.getInstance().getSelectSQL(sq));
        
        Properties crdProp = crd.getProperties();
        
        // The designer may not have properties yet, so an empty set is created and attached before
        // the designer is configured.
        if(crdProp == null)
        {
            crdProp = new Properties();
            crd.setProperties(crdProp);
        }
        crd.setModuleID(moduleId);
        crd.setReportTitle("Billing Report");   
        crd.setDateFilterColumn(0L);
        crd.setSubReportIds(vec.toArray(new Long[0]));
        // Both bounds are formatted as yyyy-MM-dd, so the report filters whole days and the times
        // of the billing window are dropped.
        crd.setPreFromDate((new SimpleDateFormat("yyyy-MM-dd")).format(new Date(prevBillTime)));
        crd.setPreToDate((new SimpleDateFormat("yyyy-MM-dd")).format(new Date(currBillTime)));
        Locale locale = ResourcesUtil.getInstance().getLocale(userId);
        // Replaces the shared bundle on every report generation; sendContractReport reads the
        // latest one.
        bnd = new SDResourceBundle(locale);
        ByteArrayOutputStream byteArrayOutputStream =  crd.generateSummaryReport(null,prop);
        ReportUtil.getInstance().writeStreamToFile(byteArrayOutputStream,reportFile);
        
        return reportFile;
    }
    
    // report types of all contracts are cached; contracts without one get "HTML"
    private String getReportType(Long contractId) throws Exception {
    	
    	ArrayList tableNames = new ArrayList(1);
    	tableNames.add("AccountContract");
    	// The map is cached under BILLINGREPORTTYPE and tied to the AccountContract table.
    	HashMap reportTypeMap = (HashMap) MSPCacheUtil.getFromCache("BILLINGREPORTTYPE", tableNames,false);

    	if(reportTypeMap == null){
    		// On a cache miss the map is built from every contract that has a matching
    		// AccountDefinition row, keeping only non-null report types.
    		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountContract"));
        	sq.addJoin(new Join("AccountContract", "AccountDefinition", new String[]{"ACCOUNTID"},new String[]{"ORG_ID"}, Join.INNER_JOIN));
        	sq.addSelectColumn(Column.getColumn("AccountContract", "*"));
        	
        	DataObject coDO = DataAccessUtil.getInstance().get(sq);
        	Iterator objRows = coDO.getRows("AccountContract");
    		reportTypeMap = new HashMap();
            while(objRows.hasNext()){
    			Row row = (Row)objRows.next();
    			if(row.get("BILLINGREPORTTYPE") != null){
    				reportTypeMap.put(row.get("CONTRACTID"), row.get("BILLINGREPORTTYPE"));
    			}
    		}

            MSPCacheUtil.addToCache("BILLINGREPORTTYPE", reportTypeMap, tableNames);
    	}
    	if(reportTypeMap.containsKey(contractId)){
    		return (String)reportTypeMap.get(contractId);
    	}
    	else{
    		return "HTML";
    	}
		
	}
}
