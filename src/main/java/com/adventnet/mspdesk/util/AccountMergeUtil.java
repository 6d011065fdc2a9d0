/*
 * Merges one or more child accounts into a parent account and records the result. The public merge
 * reads the request into a details map, and the private merge checks the caller's role and the
 * account IDs, then runs every data change in one transaction. Inside it, rows that point at a
 * child account are either re-pointed to the parent or deleted, chosen from each referencing
 * table's key metadata, and the child account rows are then removed. History and a system log
 * entry are always written once the transaction runs, whatever its outcome, and getParentAccountId
 * reads that history back to resolve a merged account to its final parent.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.MSPUserGroupUtil;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountMergeUtil {

	private static Logger logger = Logger.getLogger(AccountMergeUtil.class.getName());
	private static AccountMergeUtil accountMergeUtil = null;
	/**
	 * Names of tables whose cached data must be dropped after a merge; the helper methods add to
	 * it as they touch tables. It belongs to the single shared instance, so merge clears it before
	 * each run.
	 */
	private List<String> cacheTables = new ArrayList<String>();

	public static final String MERGE_STATUS_STRING = "mergeStatus";
	public static final String MERGE_SUCCESS_STRING = "Success";
	private static final String MERGE_FAILED_STRING = "Failed";
	public static final String MERGE_FAILURE_MESSAGE = "errorMsg";
	private static final String MERGE_INITIATED_TIME_STRING = "initiated_time";
	public static final String MERGE_PARENT_ACCOUNT_ID_STRING = "parent_account_id";
	private static final String MERGE_CHILD_ACCOUNT_ID_STRING = "child_account_id";
	public static final String MERGE_BULK_CHILD_ACCOUNT_IDS_STRING = "child_account_ids";
	public static final String MERGE_CHILD_ACCOUNT_NAMES = "child_account_names";

	/**
	 * Lazily creates the single shared instance on first call and returns that same object
	 * afterwards.
	 */
	public static AccountMergeUtil getInstance() throws Exception {
		if(accountMergeUtil == null) {
			accountMergeUtil = new AccountMergeUtil();
		}
		return accountMergeUtil;
	}

	/**
	 * Returns the details map in every case, with mergeStatus set to Failed and an errorMsg unless
	 * the merge finished. Callers read the outcome from the map rather than from an exception.
	 */
	public HashMap<String, Object> merge(APIRequest apiRequest) throws Exception {

		HashMap<String, Object> mergeDetailsMap = new HashMap<String, Object>();
		// Pessimistic defaults: every early return below reports a failure unless the merge itself
		// overwrites them.
		mergeDetailsMap.put(MERGE_STATUS_STRING,MERGE_FAILED_STRING);
		mergeDetailsMap.put(MERGE_FAILURE_MESSAGE, "Internal Error");
		
		if(apiRequest == null) {
			logger.log(Level.INFO, "unable to merge as apirequest is null");
			return mergeDetailsMap;
		}
		
		if(!"account".equalsIgnoreCase(apiRequest.entity.getName())) {
			logger.log(Level.INFO, "invalid entity for account merge");
			mergeDetailsMap.put(MERGE_FAILURE_MESSAGE, "invalid entity for account merge");
			return mergeDetailsMap;
		}
		
		if(apiRequest.inputData != null) {
		
			InputData inputData = apiRequest.inputData;
			JSONObject inputJson = inputData.getInputJSON();
			// JSONObject.getLong throws when parent_account_id is absent or not numeric, so such a
			// request ends here with an exception instead of a failure map.
			Long parent = inputJson.getLong(MERGE_PARENT_ACCOUNT_ID_STRING);
			
			
			if(inputJson.has(MERGE_BULK_CHILD_ACCOUNT_IDS_STRING)) {
				JSONArray children = inputJson.getJSONArray(MERGE_BULK_CHILD_ACCOUNT_IDS_STRING);
				
				mergeDetailsMap.put(MERGE_BULK_CHILD_ACCOUNT_IDS_STRING, children);
			}
			
			Long userId = apiRequest.userId;
			mergeDetailsMap.put(MERGE_INITIATED_TIME_STRING, System.currentTimeMillis());
	        mergeDetailsMap.put(MERGE_PARENT_ACCOUNT_ID_STRING, parent);
	        // Stored as a string; the private merge and the log writers parse it back with
	        // Long.valueOf.
	        mergeDetailsMap.put("userId", userId.toString());
			
			// If inputData is null this call is skipped and the map still carries the Failed
			// status and the Internal Error message.
			merge(mergeDetailsMap);
			
		}
        
        return mergeDetailsMap;
		
	}

	/**
	 * Fills mergeDetailsMap with the outcome rather than returning it. Validation failures return
	 * before the try block, so only merges that reach the transaction get history and system log
	 * entries.
	 */
	private void merge(HashMap<String, Object> mergeDetailsMap) throws Exception {

		Long userId = Long.valueOf(mergeDetailsMap.get("userId").toString());
		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
		
		// Only users holding the SDAdmin role may merge; others get the unauthorized message plus
		// an SDPAPIException that the caller can pick up from the map.
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
            mergeDetailsMap.put(MERGE_FAILURE_MESSAGE, bnd.getString("sdp.api.unauthorized"));
            Exception exception = new SDPAPIException(4002);
            mergeDetailsMap.put("exception", (Exception) exception);
            return;
        }
		
		Long parentId = Long.valueOf(mergeDetailsMap.get(MERGE_PARENT_ACCOUNT_ID_STRING).toString());
		
		if(!validateAccountIds(parentId)) {
			mergeDetailsMap.put(MERGE_FAILURE_MESSAGE, bnd.getString("sdp.msp.account.merge.parent.invalid"));
			return;
		}
		
		JSONArray childIds = (JSONArray) mergeDetailsMap.get(MERGE_BULK_CHILD_ACCOUNT_IDS_STRING);
		boolean validChildAccIds = true;
		String invalidAccIds = "";
		StringBuilder childAccNamesForHistory = new StringBuilder();
		
		for(int i=0; i<childIds.length(); i++) {
			
			Long childId = childIds.getLong(i);
			
			// A child equal to the parent, or the MSP organization itself, stops validation at
			// once; invalid IDs are instead collected so all of them are reported together.
			if (childId.equals(parentId)) {
				mergeDetailsMap.put(MERGE_FAILURE_MESSAGE, bnd.getString("sdp.msp.account.merge.child.parent.same"));
				return;
			}
			
			if (childId.equals(AccountUtil.getInstance().getMSPOrganization())) {
				mergeDetailsMap.put(MERGE_FAILURE_MESSAGE, bnd.getString("sdp.msp.account.merge.mspaccount.child"));
				return;
			}
			
			if(!validateAccountIds(childId)) {
				validChildAccIds = false;
				invalidAccIds += childId + ",";
			} else if(validChildAccIds){
				if(childAccNamesForHistory.length()>0) {
					childAccNamesForHistory.append(",");
				}
				childAccNamesForHistory.append (AccountUtil.getInstance().getAccountName(childId));
			}
		}
		
		if(!validChildAccIds) {
			// Drops the trailing comma: invalid IDs 5 and 7 build "5,7," and are reported as
			// [5,7].
			invalidAccIds = invalidAccIds.substring(0, invalidAccIds.lastIndexOf(','));
			mergeDetailsMap.put(MERGE_FAILURE_MESSAGE, bnd.getString("sdp.msp.account.merge.child.invalid") + " : [" + invalidAccIds + "]");
			return;
		}
			
		// JSONArray.toList yields Integer or Long elements depending on size, so the helpers below
		// turn each element into a Long through toString.
		Object[] childIdsArr = childIds.toList().toArray();
		String parentAccName = AccountUtil.getInstance().getAccountName(parentId);
		mergeDetailsMap.put("parentAccName",parentAccName);
		mergeDetailsMap.put(MERGE_CHILD_ACCOUNT_NAMES, childAccNamesForHistory);
		cacheTables.clear();
		try {
			// Runs all the deletes and updates as one transaction, so an exception anywhere undoes
			// the whole merge and is caught below.
			SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
				
				@Override
				public void execute() throws Exception {
					
					/* move super user groups, delete notifications and history of the child accounts */
					performPreMergeOperations(parentId, childIdsArr);
					
					HashMap<String, String> tables = getChildTables("AccountDefinition");
					HashMap<String, String> deleteTables = getTablesToBeDeleted("account");
					
					/* move child account references to the parent account without forming duplicate entries */
					performMerge(tables, deleteTables, parentId, childIdsArr);

					/* delete the CIs of the child accounts */
					handleCIsForMerge(tables, parentId, childIdsArr);

					// Must run before deleteDataFromTables, because the postal address and contact
					// info IDs are read from SDOrgPostalAddr and SDOrgContactInfo, which that call
					// deletes.
					deleteContactInfoAndPostalAddrData(childIdsArr);

					/* delete the child account rows from the tables to be deleted */
					deleteDataFromTables(deleteTables, childIdsArr);
					
					// The child organization rows go last, after every referencing row has been
					// moved or deleted.
					Criteria sdOrgCrit = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), childIdsArr, QueryConstants.IN);
					DataAccessUtil.getInstance().delete(sdOrgCrit);
					
					performPostMergeOperations(childIdsArr, parentAccName, userId);

					mergeDetailsMap.put(MERGE_STATUS_STRING, MERGE_SUCCESS_STRING);
					mergeDetailsMap.remove(MERGE_FAILURE_MESSAGE);
					// Cache entries are dropped only after all steps succeeded, for the tables
					// changed here plus those the helpers added to cacheTables.
					cacheTables.addAll(tables.keySet());
					cacheTables.addAll(deleteTables.keySet());
					cacheTables.add("SDOrganization");
					cacheTables.add("AccountDefinition");
					CacheManager.getCacheRepository().removeCachedData(cacheTables);
				}
			});
		} catch(Exception e) {
			
			mergeDetailsMap.put(MERGE_STATUS_STRING, MERGE_FAILED_STRING);
			mergeDetailsMap.put(MERGE_FAILURE_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
			mergeDetailsMap.put("exception", (Exception) e);
			logger.log(Level.SEVERE, "Error occured in account merge : {0}", e.getMessage());
			logger.log(Level.SEVERE, "mergeDetailsMap : {0}", mergeDetailsMap);
			logger.log(Level.SEVERE, "", e.fillInStackTrace());
			return;
		} finally {
			
			// Runs on success and on failure, including after the return in the catch block, so
			// each merge that reached the transaction leaves a log entry and an
			// AccountMergeDetails row.
			populateHistoryAndErrorLogs(mergeDetailsMap);
		}
		
	}

	/**
	 * Deletes the account CIs of the child accounts through the bulk delete API; children without
	 * a CI are skipped, and nothing runs when none has one or under the SCP license.
	 */
	private void handleCIsForMerge(HashMap<String, String> tables, Long parentId, Object[] childIds) throws Exception {
		
		if(ServiceDeskUtil.isSCPLicense()) {
			return;
		}
		
		ArrayList<Long> childCiids = new ArrayList<Long>();
		
		for(Object obj : childIds) {
			Long childId = Long.valueOf(obj.toString());
			Long ciid = MSPCMDBUtil.getInstance().getCIIDForAccount(childId);
			if(ciid != null) {
				childCiids.add(ciid);
			}
		}

		if (!childCiids.isEmpty()) {
			SDPAPIUtil.invokeBulkDelete("cmdb_account", childCiids.toArray(new Long[0]),null, ServiceDeskUtil.getInstance().getUserId(), false, false, true, null, true);
		}
		
	}

	private void performPostMergeOperations(Object[] childAccIds, String parentAccName, Long userId) throws Exception {
		
		deleteChildAccountTheme(childAccIds);
		deleteFromRecentItems(childAccIds);
		
	}

	/**
	 * Removes the child accounts from recent items, first through the service helper and then by
	 * deleting any remaining RecentItems rows of the Account module for those IDs.
	 */
	private void deleteFromRecentItems(Object[] childAccIds) throws Exception {
		Long[] childAccLongArr = new Long[childAccIds.length];

		for (int i = 0; i < childAccIds.length; i++) {
			childAccLongArr[i] = Long.valueOf(childAccIds[i].toString());
		}

		ServiceDeskUtil.getInstance().deleteRecentItems("Account", childAccLongArr);

		Criteria crit = new Criteria(Column.getColumn("RecentItems", "DETAILID"),childAccIds,QueryConstants.IN); 
		crit = crit.and(new Criteria(Column.getColumn("RecentItems","MODULENAME"),"Account",QueryConstants.EQUAL));
		DataAccessUtil.getInstance().delete(crit);
		
	}

	private void populateHistoryAndErrorLogs(HashMap<String, Object> mergeDetailsMap) throws Exception {
		
		Long errorLogId = populateSystemLog(mergeDetailsMap);
		updateAccountMergeDetails(mergeDetailsMap, errorLogId);
	}

	/**
	 * Writes a system log entry and returns its ID, or null if writing failed, since that
	 * exception is only logged. A Failed status appends the error message and uses log type 1
	 * instead of 2.
	 */
	private Long populateSystemLog(HashMap<String, Object> mergeDetailsMap) throws Exception {

		String message = getMessageforAccountMerge(mergeDetailsMap);
		String status = mergeDetailsMap.get(MERGE_STATUS_STRING).toString();
		int logType = 2; // Success
		if (MERGE_FAILED_STRING.equals(status)) {
			String errorMsg = mergeDetailsMap.get(MERGE_FAILURE_MESSAGE).toString();
			message = message + "\nError Message : " + errorMsg;
			logType = 1; // Error
		}

		Long errorLogId = null;
		try {
			errorLogId = ErrorLogUtil.getInstance().populateSystemLogRetID("Account", "AccountMerge", message,
					"AccountMerge", logType, 4, Long.valueOf(mergeDetailsMap.get("userId").toString()));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while trying to populate System Log : {0}", e.getMessage());
		}

		return errorLogId;
	}

	/**
	 * Builds the log text, one field per line ending in ";", for example "Status :
	 * Success;\nInitiated By : 42;\n..." and ending with the child ID array.
	 */
	private String getMessageforAccountMerge(HashMap<String, Object> mergeDetailsMap) throws Exception {

		String endLineStr = ";\n";
		return "Status : " + mergeDetailsMap.get(MERGE_STATUS_STRING) + endLineStr +
				"Initiated By : " + mergeDetailsMap.get("userId") + endLineStr +
				"Initiation Time : " + mergeDetailsMap.get(MERGE_INITIATED_TIME_STRING) + endLineStr +
				"Parent Account ID : " + mergeDetailsMap.get(MERGE_PARENT_ACCOUNT_ID_STRING) + endLineStr +
				"Parent Account Name : " + mergeDetailsMap.get("parentAccName") + endLineStr +
				"Child Account Ids : " + mergeDetailsMap.get(MERGE_BULK_CHILD_ACCOUNT_IDS_STRING);

	}

	/**
	 * Runs before the account tables are merged: the child super user groups are folded into the
	 * parent's group, and the child notifications and account history are deleted instead of being
	 * moved.
	 */
	private void performPreMergeOperations(Long parentAccId, Object[] childAccIds) throws Exception {
	
		updateSuperUserGroupAssociations(parentAccId, childAccIds);
		deleteNotificationsOfChildAccount(childAccIds);
		deleteChildAccountHistory(childAccIds);
		
	}

	private void deleteChildAccountHistory(Object[] childAccIds) throws Exception {

		Criteria criteria = new Criteria(Column.getColumn("AccountHistory","ORG_ID"),childAccIds,QueryConstants.IN);
		DataAccessUtil.getInstance().delete(criteria);
		
	}

	/**
	 * Deletes the NotificationContent rows whose IDs appear as NOTIFICATIONID in the child
	 * accounts' notify rule mappings, using a subquery so the IDs are never loaded.
	 */
	private void deleteNotificationsOfChildAccount(Object[] childIds) throws Exception {
		if (ServiceDeskUtil.isSCPLicense()) {
			return;
		}
		SelectQuery sq = new SelectQueryImpl(Table.getTable("NotifyRulesAccountMapping"));

		sq.addSelectColumn(Column.getColumn("NotifyRulesAccountMapping", "NOTIFICATIONID"));
		sq.setCriteria(new Criteria(Column.getColumn("NotifyRulesAccountMapping", "ACCOUNTID"), childIds, QueryConstants.IN));

		DerivedColumn column = new DerivedColumn("NOTIFICATIONID", sq);
		Criteria criteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), column, QueryConstants.IN);

		DataAccessUtil.getInstance().delete(criteria);
		
		cacheTables.add("NotificationContent");
		cacheTables.add("NotifyRulesAccountMapping");

	}

	@SuppressWarnings("unused")
	private void removeChildsSuperUserGroup(Object[] childIds) throws Exception {
		
		if(ServiceDeskUtil.isSCPLicense()) {
			return;
		}
		
		UpdateQuery upd = new UpdateQueryImpl("UserGroupsAccMapping");

		Criteria criteria = new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"), childIds, QueryConstants.IN);
		criteria = criteria.and(new Criteria(Column.getColumn("UserGroupsAccMapping", "ISSUPERGROUP"), true, QueryConstants.EQUAL));
		upd.setCriteria(criteria);
		upd.setUpdateColumn("ISSUPERGROUP", false);

		DataAccessUtil.getInstance().update(upd);
		
		cacheTables.add("UserGroupsAccMapping");
		
	}

	/**
	 * For each referencing table and its account column, chooses how child rows reach the parent.
	 * Tables already in deleteTables are skipped and are cleared later by deleteDataFromTables.
	 */
	private void performMerge(HashMap<String, String> tables, HashMap<String, String> deleteTables, Long parentId,Object[] childIds) throws Exception {
		
		if(!tables.isEmpty()) {

			for(Map.Entry<String, String> tableVsCol : tables.entrySet()) {
				
				String tableName = tableVsCol.getKey();
				String columnName = tableVsCol.getValue();
				
				TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
				PrimaryKeyDefinition pk = td.getPrimaryKey();
				List<String> pkColList = pk.getColumnList();
				List<UniqueKeyDefinition> ukList = td.getUniqueKeys();
				List<String> uniqueCols = new ArrayList<String>();
				
				// The primary key counts as unique here only when it includes the account column;
				// every unique key is always added.
				if(pkColList.contains(columnName)) {
					uniqueCols.addAll(pkColList);
				}
				if(ukList != null && !ukList.isEmpty()) {

					for(UniqueKeyDefinition uk : ukList) {
						uniqueCols.addAll(uk.getColumns());
					}

				}

				// The column is in no unique set, so moving all child rows to the parent cannot
				// create duplicates and a single bulk update suffices.
				if(!uniqueCols.contains(columnName) && !deleteTables.containsKey(tableName)) {

					updateTable(tableName,columnName,parentId,childIds);
					continue;

				} else if(!deleteTables.containsKey(tableName) && (!uniqueCols.contains(columnName) || uniqueCols.size() != 1)) {

					// The column is part of a wider unique set, so each child row is checked
					// against the parent's rows before it is moved.
					partialUpdate(tableName, columnName, parentId, childIds, uniqueCols);
					continue;
					
				} else if(!deleteTables.containsKey(tableName)) {

					// The column alone is unique, so a child row can never move without colliding;
					// the table is added to deleteTables and its child rows are deleted later.
					deleteTables.put(tableName, columnName);
					continue;
				}
			}

		}
		
	}

	/*
	 * Moves the child rows to the parent. A child row whose remaining unique column
	 * values already exist for the parent would become a duplicate, so it is deleted
	 * instead of being moved.
	 */
	private void partialUpdate(String tableName,String columnName,Long parentId, Object[] childIds, List<String> uniqueCols) throws Exception {
		
		// Removes the account column so only the other unique columns are compared. This changes
		// the caller's list.
		uniqueCols.remove(columnName);
		if(uniqueCols.isEmpty()) {
			updateTable(tableName, columnName, parentId, childIds);
			return;
		}

		// Loads both parent and child rows in one query, so duplicates are found in memory.
		SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
		Criteria parentAccCrit = new Criteria(Column.getColumn(tableName,columnName),parentId,QueryConstants.EQUAL);
		Criteria childAccCrit = new Criteria(Column.getColumn(tableName,columnName),childIds,QueryConstants.IN);
		Criteria accCrit = parentAccCrit.or(childAccCrit);
		sq.setCriteria(accCrit);
		sq.addSelectColumn(Column.getColumn(tableName,"*"));

		DataObject dob = DataAccessUtil.getInstance().get(sq);
		if(dob.containsTable(tableName)) {

			// Only child rows are walked; parent rows serve only as the set that duplicates are
			// checked against.
			Iterator it = dob.getRows(tableName,childAccCrit);
			while(it.hasNext()) {

				Criteria crit = null;
				Row r = (Row) it.next();
				Criteria subCrit = null;
				for(String ukColName : uniqueCols) {
					subCrit = APIFrameworkUtil.mergeCriteria(subCrit, new Criteria(Column.getColumn(tableName, ukColName), r.get(ukColName), QueryConstants.EQUAL));
				}
				crit = APIFrameworkUtil.mergeCriteria(subCrit, parentAccCrit);
				// Example: with unique columns (ACCOUNTID, NAME), parent 10 holding NAME "x" and
				// child 20 holding "x" and "y", the "x" row of 20 is deleted and the "y" row is
				// moved to 10.
				if(dob.getRows(tableName,crit).hasNext()) {

					// Before a duplicate shared domain mapping is deleted, its OU mappings are
					// moved onto the parent's matching mapping, so they are not lost with it.
					if ("SharedDomainAccMapping".equalsIgnoreCase(tableName)) {

						Row r1 = dob.getRow(tableName, crit);
						handleOUMappingsForSharedDomain(r.getLong("MAPPINGID"), r1.getLong("MAPPINGID"));

					}

					// This delete goes straight to the database and matches only the row of r's
					// own child account with these values.
					crit = APIFrameworkUtil.mergeCriteria(subCrit, new Criteria(Column.getColumn(tableName, columnName), r.get(columnName), QueryConstants.EQUAL));
					DataAccessUtil.getInstance().delete(crit);

				} else {

					// Non-duplicate rows are re-pointed in memory and written back together by the
					// update below.
					r.set(columnName, parentId);
					dob.updateRow(r);

				}

			}

			// Persists all the re-pointed rows in one call after the loop.
			DataAccessUtil.getInstance().update(dob);
		}
		
	}

	private void deleteDataFromTables(HashMap<String, String> deleteTables, Object[] childIds) throws Exception {
	
		for(Map.Entry<String, String> deleteTable : deleteTables.entrySet()) {
			deleteEntries(deleteTable.getKey(),deleteTable.getValue(),childIds);
		}
		
	}

	/**
	 * Points every row of the given child IDs at the parent ID with one UPDATE statement.
	 */
	private void updateTable(String tableName,String columnName,Long parentId, Object[] childIds) throws Exception {
		UpdateQuery upd = new UpdateQueryImpl(tableName);
		Criteria criteria = new Criteria(Column.getColumn(tableName,columnName),childIds,QueryConstants.IN);
		upd.setCriteria(criteria);
		upd.setUpdateColumn(columnName,parentId);
		DataAccessUtil.getInstance().update(upd);
		
	}

	/**
	 * Deletes every row whose given column holds one of the given values.
	 */
	private void deleteEntries(String tableName, String columnName, Object[] childIds) throws Exception {

		Criteria criteria = new Criteria(Column.getColumn(tableName,columnName),childIds,QueryConstants.IN);
		DataAccessUtil.getInstance().delete(criteria);
		
	}

	/**
	 * An account is valid only when its ID is non-null and non-zero, it is not inactive, and a
	 * name is found for it.
	 */
	private boolean validateAccountIds(Long accId) throws Exception {
		
		if(accId != null && !accId.equals(0L)) {
			
			if (AccountUtil.getInstance().isInactiveAccount(accId)) {
				return false;
			}
			if(AccountUtil.getInstance().getAccountName(accId) != null) {
				return true;
			}
			
		}
		
		return false;
	}

	/**
	 * Maps each table that references the given table through a foreign key to the referencing
	 * column. Only the first column of each key and the first key found per table are kept, and
	 * self-references are skipped.
	 */
	private HashMap<String, String> getChildTables(String tableName) throws Exception {
		
		HashMap<String, String> tables = new HashMap<String, String>();

		List<ForeignKeyDefinition> list = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
		for(ForeignKeyDefinition fk : list) {
			String slaveTableName = fk.getSlaveTableName();
			String slaveColumnName = (String) fk.getFkColumns().get(0);
			if(!tableName.equals(slaveTableName) && !tables.containsKey(slaveTableName)) {
				tables.put(slaveTableName, slaveColumnName);
			}
		}
		
		// EMailDomainAccountMapping is always added for accounts, with ACCOUNTID as its column.
		if("AccountDefinition".equalsIgnoreCase(tableName)) {
			tables.put("EMailDomainAccountMapping", "ACCOUNTID");
		}
		
		return tables;
	}

	/**
	 * Tables whose child rows are deleted rather than moved, mapped to the column that holds the
	 * account ID (or the CI ID for the "ci" type).
	 */
	private HashMap<String, String> getTablesToBeDeleted(String type) throws Exception {
		HashMap<String, String> tables = new HashMap<String, String>();
		if("account".equalsIgnoreCase(type)) {
			tables.put("AccountAdditionalFields", "INSTANCE_ID");
			tables.put("AccountToDefaultContract", "ACCOUNTID");
			tables.put("PortalAccounts", "ACCOUNTID");
			
			tables.put("SDOrgPostalAddr", "ORG_ID");
			tables.put("SDOrgContactInfo", "ORG_ID");
			tables.put("AccountServicesMapping", "ACCOUNTID");
			tables.put("LastAccountWorkorder", "ACCOUNTID");
			tables.put("MailPortDetails", "ACCOUNTID");
		} else if ("ci".equalsIgnoreCase(type)) {
			tables.put("CI", "CIID");
		}
		
		return tables;
	}

	/**
	 * Reads the given ID column from the mapping rows of the child accounts; returns an empty
	 * array when none exist.
	 */
	private Object[] getPostalAddrAndContactInfoIds(Object[] childAccIds,String tableName,String columnName) throws Exception {

		ArrayList<Long> ids = new ArrayList<Long>();
		SelectQuery selectQuery = new SelectQueryImpl(new Table(tableName));
		selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));

		Criteria criteria = new Criteria(Column.getColumn(tableName,"ORG_ID"),childAccIds,QueryConstants.IN);
		selectQuery.setCriteria(criteria);

		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);

		if(dataObject.containsTable(tableName)) {

			Iterator it = dataObject.getRows(tableName);
			while(it.hasNext()) {
				Row r = (Row) it.next();
				ids.add(r.getLong(columnName));
			}
		}	

		return ids.toArray();
		
	}

	private void deleteContactInfoAndPostalAddrData(Object[] childAccIds) throws Exception {

		Object[] childPostalAddrIds = getPostalAddrAndContactInfoIds(childAccIds, "SDOrgPostalAddr", "POSTALADDR_ID");
		deleteEntries("AaaPostalAddress", "POSTALADDR_ID", childPostalAddrIds);

		Object[] childContactAddrIds = getPostalAddrAndContactInfoIds(childAccIds, "SDOrgContactInfo", "CONTACTINFO_ID");
		deleteEntries("AaaContactInfo", "CONTACTINFO_ID", childContactAddrIds);
		cacheTables.add("AaaContactInfo");
		cacheTables.add("SDOrgContactInfo");
		cacheTables.add("AaaPostalAddress");
		cacheTables.add("SDOrgPostalAddr");
	}

	/**
	 * Folds each child account's super user group into the parent's super group: rows referencing
	 * the child groups are re-pointed or deleted by the same rules as accounts, and then the child
	 * group rows are deleted.
	 */
	private void updateSuperUserGroupAssociations(Long parentAccId, Object[] childAccIds) throws Exception {

		if (ServiceDeskUtil.isSCPLicense()) {
			return;
		}
		
		Long parentSuperUserGroupId = MSPUserGroupUtil.getInstance().getSuperGroup(parentAccId);
		Object[] childSuperUserGroupIds = MSPUserGroupUtil.getInstance().getSuperGroup(Arrays.asList(childAccIds)).values().toArray();

		HashMap<String, String> childTables = getChildTables("UserGroups");
		// The tables are queued for cache removal before the two removals below, so those two are
		// still invalidated even though they are not merged here.
		cacheTables.addAll(childTables.keySet());
		childTables.remove("UserGroupsAccMapping");
		childTables.remove("Chat_Exclude_UserGroups");

		HashMap<String, String> deleteTables = new HashMap<String, String>();

		// Runs with a fresh deleteTables map, so tables whose group column is their only unique
		// column are collected here and cleared just below.
		performMerge(childTables, deleteTables, parentSuperUserGroupId, childSuperUserGroupIds);

		if (!deleteTables.isEmpty()) {
			deleteDataFromTables(deleteTables, childSuperUserGroupIds);
		}

		deleteEntries("UserGroups", "ID", childSuperUserGroupIds);
		cacheTables.add("UserGroups");
	}

	/**
	 * Deletes each child account's theme setting, stored in GlobalPersonalize under a key such as
	 * "theme_settings__20" for account 20.
	 */
	private void deleteChildAccountTheme(Object[] childAccIds) throws Exception {

		if (ServiceDeskUtil.isSCPLicense()) {
			return;
		}
		Object[] keys = new Object[childAccIds.length];

		for(int i=0; i<childAccIds.length; i++) {
			String key = "theme_settings__" + childAccIds[i].toString();
			keys[i] = key;
		}

		deleteEntries("GlobalPersonalize", "KEY", keys);	
		cacheTables.add("GlobalPersonalize");
		
	}

	/**
	 * Moves the OU mappings of a duplicate child domain mapping to the parent's mapping; an OU the
	 * parent mapping already has is deleted instead, because MAPPINGID and OUID are treated as one
	 * unique set.
	 */
	private void handleOUMappingsForSharedDomain(Long childMappingId, Long parentMappingId) throws Exception {
		
		if (ServiceDeskUtil.isSCPLicense()) {
			return;
		}
		
		List<String> uniqueCols = new ArrayList<String>();
		uniqueCols.add("MAPPINGID");
		uniqueCols.add("OUID");
		
		partialUpdate("SharedDomainOUMapping", "MAPPINGID", parentMappingId, new Object[]{childMappingId}, uniqueCols);

		cacheTables.add("SharedDomainOUMapping");

	}

	/**
	 * Inserts one AccountMergeDetails row per merge attempt; ERRORLOGID is left unset when the
	 * system log entry could not be written.
	 */
	private void updateAccountMergeDetails(HashMap<String, Object> mergeDetailsMap, Long errorLogId) throws Exception {
		
		DataObject dob = DataAccessUtil.getInstance().constructDataObject();
		Row r = new Row("AccountMergeDetails");
		r.set("STATUS", mergeDetailsMap.get(MERGE_STATUS_STRING));

		if (errorLogId != null) {
			r.set("ERRORLOGID", errorLogId);
		}

		r.set("INITIATOR", mergeDetailsMap.get("userId"));
		r.set("INITIATION_TIME", mergeDetailsMap.get(MERGE_INITIATED_TIME_STRING));
		r.set("PARENT_ACCOUNT_ID", mergeDetailsMap.get(MERGE_PARENT_ACCOUNT_ID_STRING));
		// getParentAccountId parses this column as JSON array text.
		r.set("CHILD_ACCOUNT_IDS", mergeDetailsMap.get(MERGE_BULK_CHILD_ACCOUNT_IDS_STRING));
		dob.addRow(r);
		
		DataAccessUtil.getInstance().add(dob);
		
	}

	/**
	 * Returns the account that the given account was finally merged into, or null if it was never
	 * a child in a successful merge.
	 */
	public Long getParentAccountId(Long accId) throws Exception {
		Long returnValue = null;

		SelectQuery selectQuery = new SelectQueryImpl(new Table("AccountMergeDetails"));
		selectQuery.addSelectColumn(Column.getColumn("AccountMergeDetails","MERGEID"));
		selectQuery.addSelectColumn(Column.getColumn("AccountMergeDetails","PARENT_ACCOUNT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("AccountMergeDetails","CHILD_ACCOUNT_IDS"));

		// The LIKE is only a coarse filter, since ID 2 would also match [12,20]; the exact match
		// is made below by parsing each row's ID array.
		Criteria criteria = new Criteria(Column.getColumn("AccountMergeDetails","CHILD_ACCOUNT_IDS"),("*"+accId+"*"),QueryConstants.LIKE,false);
		criteria = criteria.and(new Criteria(Column.getColumn("AccountMergeDetails","STATUS"),MERGE_SUCCESS_STRING,QueryConstants.EQUAL));
		selectQuery.setCriteria(criteria);

		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);

		if(dataObject.containsTable("AccountMergeDetails")) {

			Iterator it = dataObject.getRows("AccountMergeDetails");
			while(it.hasNext()) {
				Row r = (Row) it.next();
				JSONArray childIds = new JSONArray(r.getString("CHILD_ACCOUNT_IDS"));
				for(int i=0; i<childIds.length(); i++) {
					Long childId = childIds.getLong(i);
					if(childId.equals(accId)) {
						returnValue = r.getLong("PARENT_ACCOUNT_ID");
						break;
					}
				}
				if(returnValue != null) {
					break;
				}
			}

		}	

		/* follow the chain of merges up to the last parent */
		if (returnValue != null) {
			// Follows later merges: if 20 was merged into 10 and 10 later into 5, the call for 20
			// finds 10, the recursive call finds 5, and the call for 5 returns null, so 5 is
			// returned.
			Long id = getParentAccountId(returnValue);
			if (id != null) {
				returnValue = id;
			}
		}
		return returnValue;
	}

}
