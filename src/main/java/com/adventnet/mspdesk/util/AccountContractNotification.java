/*
 * Sends pre-expiry and post-expiry emails for account contracts and moves contracts between active
 * and inactive states. notifyContractExpiry runs the pre pass and then the post pass. Each pass
 * finds unsent AccContNotification rows joined to a contract, mails that contract's users when
 * addresses exist, and marks each row notified. switchContracts first deactivates matching active
 * contracts and returns their IDs. Only when no specific contract is given does it then activate
 * waiting contracts, adding a bill cycle row for each one. The single instance is created lazily
 * through getInstance.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AccountContractNotification {
	private Logger logger = Logger.getLogger("com.adventnet.mspdesk.billing.AccountContractNotification");
    /**
     * Holds the lone instance and stays null until the first getInstance call.
     */
    private static AccountContractNotification accountContractNotification = null;
	private AccountContractNotification() {
		logger.log(Level.INFO, " AccountContractNotification instantiated ");
	}

	public static AccountContractNotification getInstance() {
		if (accountContractNotification == null) {
			accountContractNotification = new AccountContractNotification();
		}
		return accountContractNotification;
	}

	/**
	 * Any exception is printed and swallowed, so callers never see a failure, and a failure in the
	 * pre pass also skips the post pass.
	 */
	public void checkForContractExpiry(Long terminatedContract) {
		logger.log(Level.INFO," inside checkForAccountContractExpiry ");
		try {
			notifyContractExpiry(terminatedContract);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null argument processes every qualifying contract, while a contract ID limits both passes
	 * to that one contract.
	 */
	public void notifyContractExpiry(Long terminatedContract) throws Exception {
		notifyPreOrPostExpiry("Acc_Cont_Pre_Notify" , "PRENOTIFICATIONID" , terminatedContract);
		notifyPreOrPostExpiry("Acc_Cont_Post_Notify" , "POSTNOTIFICATIONID" , terminatedContract);
	}

	/**
	 * columnName picks which AccountContract column, PRENOTIFICATIONID or POSTNOTIFICATIONID,
	 * links to AccContNotification, so one query shape serves both passes.
	 */
	public void notifyPreOrPostExpiry(String type , String columnName , Long terminatedContract) throws Exception {
		logger.log(Level.INFO, "inside notifyPreOrPostExpiry {0}", type);
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountContract"));
		// Because this is an inner join, contracts without a notification of this kind never
		// appear in the result.
		sq.addJoin(new Join("AccountContract","AccContNotification",new String[]{columnName},new String[]{"CONTRACTNOTIFICATIONID"},Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("AccountContract", "CONTRACTID"));
		sq.addSelectColumn(Column.getColumn("AccountContract", "*"));
		sq.addSelectColumn(Column.getColumn("AccContNotification", "*"));
		// Keeps only notification rows not yet sent whose NOTIFYDATE compares with the current
		// time under operator 6.
		Criteria crit = new Criteria(Column.getColumn("AccContNotification", "NOTIFYDATE"),System.currentTimeMillis(),6);
		crit= crit.and(new Criteria(Column.getColumn("AccContNotification", "ISNOTIFIED"),false,QueryConstants.EQUAL));
		if(terminatedContract != null){
			crit= crit.and(new Criteria(Column.getColumn("AccountContract", "CONTRACTID"),terminatedContract,QueryConstants.EQUAL));
		}
		sq.setCriteria(crit);
		DataObject coDO = DataAccessUtil.getInstance().get(sq);
		// An empty result has no AccContNotification table, so nothing is mailed or updated.
		if(coDO.containsTable("AccContNotification")){
			Iterator it = coDO.getRows("AccContNotification");
			Row row,contractRow;
			Long contractID,notifyID;
			String mailId;
			while(it.hasNext()){
				row = (Row) it.next();
				notifyID = (Long)row.get("CONTRACTNOTIFICATIONID");
				// The owning contract is found by matching the pass's link column against the
				// notification ID, not by the joined row.
				contractRow = coDO.getRow("AccountContract",(new Criteria(Column.getColumn("AccountContract", columnName),notifyID,QueryConstants.EQUAL)));
				contractID = (Long) contractRow.get("CONTRACTID");
				// The pre pass asks for "pre_expiry_notify" recipients, and any other type asks
				// for "post_expiry_notify".
				mailId = MSPBillingUtil.getInstance().getUserMailsForContract(contractID,"Acc_Cont_Pre_Notify".equals(type)? "pre_expiry_notify":"post_expiry_notify");
				// A null or empty address list skips mailing, but the row is still marked notified
				// below.
				if(mailId!= null && !mailId.equals("")){
					if("Acc_Cont_Pre_Notify".equals(type))
						localMailSend(contractID, mailId, "Acc_Cont_Pre_Notify");    
					else
						if("Acc_Cont_Post_Notify".equals(type))
							localMailSend(contractID, mailId, "Acc_Cont_Post_Notify");
					}
				// Marking the row prevents it from being picked again on later runs. If
				// localMailSend threw, this line is never reached, so the row stays unsent and is
				// retried next time.
				row.set("ISNOTIFIED", true);
				coDO.updateRow(row);
				// The whole DataObject is written once per row, not once after the loop.
				ResourcesUtil.getInstance().update(coDO);
			}
				
		}
	}
	
	/**
	 * Inactive contracts are skipped silently. The subject and the body both come from the
	 * templates configured for expType, filled from the contract DataObject.
	 */
	public void localMailSend(Long contractID,String emailID,String expType) throws Exception{
		try{
			if (!AccountUtil.getInstance().isInactiveAccountContract(contractID)) {    			
				NotificationStringParser nsp = NotificationStringParser.getInstance();
    			DataObject dobj		 = getContractDO(contractID);
    			JSONObject addInfo   = new JSONObject();
    			addInfo.put("isContent",false);
    			String desc          = nsp.getNotificationString(dobj, nsp.getSubjectConfiguration(expType), false, null, null, addInfo);
    			String content       = nsp.getNotificationString(dobj, nsp.getContentConfiguration(expType));
    			// A null message ID is only logged as a failure and is not thrown.
    			String messageID	 = NotificationFactory.getInstance().sendMailNotificationAsHtml(emailID, desc,content, null);
    			if(messageID != null){    				
    				logger.log(Level.INFO,"Mail sent Successfully.");
    			}
    			else{
    				logger.log(Level.INFO,"Mail sending failed.");
    			}    			
    		}         	
		}catch(Exception e){
			// Records the failure in the system log before rethrowing, and the rethrow aborts the
			// caller's loop for the rest of that pass.
			ServiceDeskUtil.getInstance().populateSystemLog("Admin",expType,"Error while sending mail to "+emailID,"", 2, 1);
			throw e;
		}
	}
	
	/**
	 * Left joins keep the contract row even when it has no account, service plan or bill cycle.
	 * The combined DataObject feeds the notification templates.
	 */
	private DataObject getContractDO(Long contractId) throws Exception{
    	SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountContract")); 
        String[] column5 = {"ACCOUNTID"};
        String[] column6 = {"ORG_ID"};
        Join join1 = new Join("AccountContract","AccountDefinition",column5,column6,Join.LEFT_JOIN);        
        sq.addJoin(join1);
        String[] column2 = {"SERVICEPLANID"};
        Join join2 = new Join("AccountContract","ServicePlan",column2,column2,Join.LEFT_JOIN);        
        sq.addJoin(join2);
        String[] column3 = {"CONTRACTID"};
        Join join3 = new Join("AccountContract","BillCycle",column3,column3,Join.LEFT_JOIN);        
        sq.addJoin(join3);
        sq.addSelectColumn(Column.getColumn("AccountContract", "*"));
        sq.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
        sq.addSelectColumn(Column.getColumn("ServicePlan", "*"));
        sq.addSelectColumn(Column.getColumn("BillCycle", "*"));        
        sq.setCriteria(new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId,QueryConstants.EQUAL));
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        return dobj;
    }

	/**
	 * Deactivates active contracts whose CLOSEDDATE compares with now under operator 6 and returns
	 * their IDs, or an empty list when none match. For example, a matching contract 42 with no
	 * CLOSEDDATE and an EXPIRYDATE of 1000 ends up closed at 1000, is made inactive, and yields
	 * [42].
	 */
	private List closeOldContract(Long terminatedContract) throws Exception {
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountContract")); 
        sq.addSelectColumn(Column.getColumn("AccountContract", "*"));
        Criteria crit = new Criteria(Column.getColumn("AccountContract", "CLOSEDDATE"),System.currentTimeMillis(),6);
        crit=crit.and(new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"),true,QueryConstants.EQUAL));
        if(terminatedContract != null){
        	crit= crit.and(new Criteria(Column.getColumn("AccountContract", "CONTRACTID"),terminatedContract,QueryConstants.EQUAL));
        }
        sq.setCriteria(crit);
        DataObject coDO = DataAccessUtil.getInstance().get(sq);
        List aList=new ArrayList();
        if(coDO.containsTable("AccountContract")){
            Iterator it = coDO.getRows("AccountContract");
            Row row;
            while(it.hasNext()){
                row = (Row) it.next();
                aList.add((Long) row.get("CONTRACTID"));
                Long expTime=(Long)row.get("EXPIRYDATE");
                Long closedTime=(Long)row.get("CLOSEDDATE");
                if(closedTime == null){
                    row.set("CLOSEDDATE",expTime);
                }
                row.set("ISACTIVECONTRACT",false);
                coDO.updateRow(row);                
            }
            // All deactivations are written in one update after the loop.
            ResourcesUtil.getInstance().update(coDO); 
         }
        return aList;
	}

	/**
	 * Passing a contract ID closes only that contract and skips activation. Passing null closes
	 * every match and then activates waiting contracts.
	 */
	public List switchContracts(Long terminatedContract) throws Exception {
		List expriedContracts = closeOldContract(terminatedContract);
		if(terminatedContract == null){
			activateNewContract();
		}
		return expriedContracts;
	}

	/**
	 * Selects inactive contracts by comparing STARTDATE (operator 6) and CLOSEDDATE (operator 5)
	 * with the current time. Each one gets a bill cycle row, is flagged active, and has
	 * checkLastAccountWorkorder run for its account.
	 */
	private void activateNewContract() throws Exception {
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountContract")); 
        sq.addSelectColumn(Column.getColumn("AccountContract", "*"));
        Criteria crit = new Criteria(Column.getColumn("AccountContract", "STARTDATE"),System.currentTimeMillis(),6);
        crit= crit.and(new Criteria(Column.getColumn("AccountContract", "CLOSEDDATE"),System.currentTimeMillis(),5));
        crit = crit.and(new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"),false,QueryConstants.EQUAL));
        sq.setCriteria(crit);
        DataObject coDO = DataAccessUtil.getInstance().get(sq);
        if(!coDO.isEmpty() && coDO.containsTable("AccountContract")){
        	Iterator it = coDO.getRows("AccountContract");        		
            Row row;
            Long accId;
            Long newContId;
            while(it.hasNext()){
                row = (Row) it.next();                
                accId = (Long) row.get("ACCOUNTID");
                newContId = (Long) row.get("CONTRACTID");
                
                DataObject dob = ResourcesUtil.getInstance().constructDataObject();
                Row billCycleRow = MSPBillingUtil.getInstance().addBillCycleRow(newContId, accId);                
                dob.addRow(billCycleRow);
                // Each bill cycle row is stored immediately in its own DataObject, separate from
                // the contract updates that are written at the end.
                ResourcesUtil.getInstance().add(dob);
                
                row.set("ISACTIVECONTRACT",true);
                coDO.updateRow(row);
                MSPBillingUtil.getInstance().checkLastAccountWorkorder(accId);
            }
            // The active flags are saved only here. If an earlier step throws, no contract is
            // flagged active, although bill cycle rows already added stay stored.
            ResourcesUtil.getInstance().update(coDO);
        }
	}

}
