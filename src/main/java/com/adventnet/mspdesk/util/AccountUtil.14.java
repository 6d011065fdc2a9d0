package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.AccountUtilStub;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.setup.util.MSPO365Util;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps MSP account state consistent: inactive-account filtering of queries, reactivation,
 * blocking of requesters, and removal of links between entities whose accounts became inactive.
 */
public class AccountUtil implements AccountUtilStub {
    private static Logger logger = Logger.getLogger(AccountUtil.class.getName());
    public boolean canAppendAccountInactiveCriteria(){
		// While BypassAccInactive is set, any nested call that reaches this method returns false,
		// so the checks below cannot recurse into it.
		if(ServiceDeskUtil.isMSPLicense() && MDHThreadLocal.getAdditionalInfo("BypassAccInactive") == null && MDHThreadLocal.getAdditionalInfo("BYPASS_INACTIVE_ENTITIES_HANDLING") == null) {
			try {
				// Bypass flag is held only while the checks below run
				MDHThreadLocal.setAdditionalInfo("BypassAccInactive", true);
				if(MDHSettings.getInstance().isMigrationOperationInvoked()) {
					logger.log(Level.FINE, "Ignoring account inactive criteria for migration");
					return false;
				}
				if(getInactiveAccountsMap().isEmpty()){
					logger.log(Level.FINE, "Ignoring account inactive criteria as there are no inactive accounts");
					return false;
				}
			} catch(Exception ex) {
				// This is reached when a check throws. The flag is still cleared in finally and
				// the method falls through to return true, so a failed check applies the criteria
				// instead of skipping it.
				logger.log(Level.FINE, "Exception when checking for PPM or 'no inactive accounts' case", ex);
			} finally {
				MDHThreadLocal.removeAdditionalInfo("BypassAccInactive");
			}
			logger.log(Level.FINER, "Need to add account inactive criteria.");
			return true;
		}
		logger.log(Level.FINE, "Ignoring account inactive criteria for non msp or since ignore flag is set");
		return false;
	}

    /**
     * The query is changed in place, and only when the criteria applies; otherwise it is left as
     * passed.
     */
    public void updateAccountInactiveCriteria(Query query){
        if(canAppendAccountInactiveCriteria()){
            AccountMappingProps.handleAccountInactiveCriteria(query);
        }
    }
    
	public void updateAccountActiveFlagManually(String baseTableName, Long[] accountIds, boolean isActive) throws Exception{
		logger.log(Level.FINE, "updateAccountActiveFlagManually invoked with baseTableName : {0}, isActive : {1}", new Object[] {baseTableName, isActive});

		// Only this table is handled; any other baseTableName leaves the data untouched and only
		// logs.
		if("Survey_Response_Main".equals(baseTableName)){
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Survey_Response_Main"));
			sql.addSelectColumn(Column.getColumn("Survey_Response_Main", "*"));
			sql.addJoin(new Join("Survey_Response_Main", "SurveyResponseRequestMapping", new String[]{"RESPONSEID"}, new String[]{"RESPONSEID"}, 1));
			sql.addJoin(new Join("SurveyResponseRequestMapping", "WorkOrderAccountMapping", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
			sql.addJoin(new Join("Survey_Response_Main", "RequesterAccountMapping", new String[]{"USERID"}, new String[]{"USERID"}, 1));
			// crit1 and crit2 test WORKORDERID against null with different comparators. A response
			// is therefore matched by the account of its linked request, or by its requester's
			// account.
			Criteria crit1 = new Criteria(Column.getColumn("WorkOrderAccountMapping", "WORKORDERID"), null, 1);
			crit1 = crit1.and(new Criteria(Column.getColumn("WorkOrderAccountMapping", "ACCOUNTID"), accountIds, 8));
			Criteria crit2 = new Criteria(Column.getColumn("WorkOrderAccountMapping", "WORKORDERID"), null, 0);
			crit2 = crit2.and(new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), accountIds, 8));
			sql.setCriteria(crit1.or(crit2));
			// All matched responses are loaded into one DataObject and written back with a single
			// update.
			DataObject dObj = ResourcesUtil.getInstance().get(sql);
			Iterator itr = dObj.getRows("Survey_Response_Main");
			while(itr.hasNext()){
				Row row = (Row) itr.next();
				row.set("IS_ACCOUNT_ACTIVE", isActive);
				dObj.updateRow(row);
			}
			ResourcesUtil.getInstance().update(dObj);
		}
		logger.log(Level.FINE, "updateAccountActiveFlagManually executed");
	}
    
	public void addSysLogForAccountArchive(String message) throws Exception {
		addSysLogForAccountArchive(message, "Accounts are being archived");
	}
	
	/**
	 * Every archive log entry goes under the Accounts module with the same fixed trailing
	 * arguments; only the message and cause vary.
	 */
	public void addSysLogForAccountArchive(String message, String cause) throws Exception {
		ServiceDeskUtil.getInstance().populateSystemLog("Accounts", "Account Archive", message, cause, 2, 1);
	}
	
	public void activateDefaultSitesForAccounts(Long[] accountIds) throws Exception {
		UpdateQueryImpl query = new UpdateQueryImpl("SiteDefinition");
		// Only the sites returned as defaults for these accounts are restored; other sites of the
		// accounts keep their ISDELETED value.
		Criteria crit = new Criteria(Column.getColumn("SiteDefinition", "SITEID"),getDefaultSitesForAccounts(accountIds), 8);
		query.setCriteria(crit);
		query.setUpdateColumn("ISDELETED", false);
		ResourcesUtil.getInstance().update(query);
	}
	public void activateAccounts(Long[] accountIds)throws Exception{
		UpdateQueryImpl updateqry = new UpdateQueryImpl("PortalAccounts");
		Criteria crit = new Criteria(Column.getColumn("PortalAccounts","ACCOUNTID"),accountIds,8);
		updateqry.setCriteria(crit);
		// The status columns have to be set on the query before it is executed on the next line.
		updateAccountActiveStatus(updateqry, true);
		ResourcesUtil.getInstance().update(updateqry);
	}
	
	public void updateScheduledReportsStatus(int status, Long[] accountIds) throws Exception{
		logger.log(Level.INFO, "updateScheduledReportsStatus called with status: {0}",status);
		Criteria crit = new Criteria(Column.getColumn("ScheduleSiteMapping", "ACCOUNTID"), accountIds, 8);
	}
	
	public void blockRequesters(Object[] siteIds) throws Exception {
		logger.log(Level.INFO, "blockRequesters invoked with siteIds : {0}" , Arrays.toString(siteIds)); //No I18N
		Map<Long, String> requestersMap = ServiceDeskUtil.getInstance().getRequestersForSites(siteIds);
		// No requesters means no API call, no O365 deletion and no system log entry.
		if(requestersMap.size() == 0) {
			return;
		}
		Long[] userIDs = requestersMap.keySet().toArray(new Long[requestersMap.size()]);
		String userIdStr = Arrays.toString(userIDs);
		logger.log(Level.INFO, "going to block userIDs : {0}" , userIdStr); //No I18N
		
		JSONObject inputData = new JSONObject().put("status", "block"); //No I18N
		APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("user", userIDs, null, EntityOperation.UPDATE, inputData, ServiceDeskUtil.getInstance().getSystemUser(), true, true, "block_user", null, false, false, null, false); //No I18N
		JSONObject resultJSON = apiRequest.er.getResultJSON(EntityOperation.UPDATE);
		// Users are blocked before their O365 records are deleted and before the log entry is
		// written. If any response status fails, neither of those steps runs.
		if(!checkAPIResponse(resultJSON.getJSONArray("response_status"))) {
			logger.log(Level.INFO, "ResultJSON : {0}", resultJSON); //No I18N
			throw new Exception("User Login Removal operation failed"); //No I18N
		}
		
		MSPO365Util.getInstance().deleteO365User(userIDs);
		
		AccountUtil.getInstance().addSysLogForAccountArchive("Users including "+userIdStr+" are blocked.");
	}
	
	/**
	 * Live entities are detached through the API so its handling runs. Archived request tables are
	 * cleared directly and have their HAS* flags reset. Calls run in this order, and an exception
	 * from any one stops the ones after it.
	 */
	public void removeInactiveAccountAssociationsFromMSPEntities(Long[] accountIds) throws Exception{
		removeInactiveAccountAssociationsFromMSPEntitiesViaAPI("request", "request_caused_by_change", "change", "IncidentCausedByChange", "WORKORDERID", "CHANGEID", "WorkOrderAccountMapping", "WORKORDERID", "ACCOUNTID", "ChangeAccountMapping", "CHANGEID", "ACCOUNTID", accountIds);
		removeInactiveAccountAssociationsFromMSPEntitiesViaAPI("request", "request_initiated_change", "change", "IncidentToChangeMapping", "WORKORDERID", "CHANGEID", "WorkOrderAccountMapping", "WORKORDERID", "ACCOUNTID", "ChangeAccountMapping", "CHANGEID", "ACCOUNTID", accountIds);
		removeInactiveAccountAssociationsFromMSPEntitiesViaAPI("request", "problem", "problem", "ProblemToIncidentMapping", "WORKORDERID", "PROBLEMID", "WorkOrderAccountMapping", "WORKORDERID", "ACCOUNTID", "ProblemAccountMapping", "PROBLEMID", "ACCOUNTID", accountIds);
		removeInactiveAccountAssociationsFromMSPEntitiesViaAPI("request", "project", "project", "WOToProjects", "WORKORDERID", "PROJECTID", "WorkOrderAccountMapping", "WORKORDERID", "ACCOUNTID", "ProjectAccMapping", "PROJECTID", "ACCOUNTID", accountIds);
		removeInactiveAccountAssociationsFromMSPEntities("Arc_InciCausedByChange", "WORKORDERID", "CHANGEID", "Arc_WorkOrderAccountMapping", "WORKORDERID", "ACCOUNTID", "ChangeAccountMapping", "CHANGEID", "ACCOUNTID", accountIds, "Arc_WorkOrder", "WORKORDERID", "HASCAUSEDBYCHANGE", false);
		removeInactiveAccountAssociationsFromMSPEntities("Arc_InciToChangeMapping", "WORKORDERID", "CHANGEID", "Arc_WorkOrderAccountMapping", "WORKORDERID", "ACCOUNTID", "ChangeAccountMapping", "CHANGEID", "ACCOUNTID", accountIds, "Arc_WorkOrder", "WORKORDERID", "HASCHANGE", false);
		removeInactiveAccountAssociationsFromMSPEntities("Arc_ProbToIncidentMapping", "WORKORDERID", "PROBLEMID", "Arc_WorkOrderAccountMapping", "WORKORDERID", "ACCOUNTID", "ProblemAccountMapping", "PROBLEMID", "ACCOUNTID", accountIds, "Arc_WorkOrder", "WORKORDERID", "HASPROBLEM", false);
		removeInactiveAccountAssociationsFromMSPEntities("Arc_WOToProjects", "WORKORDERID", "PROJECTID", "Arc_WorkOrderAccountMapping", "WORKORDERID", "ACCOUNTID", "ProjectAccMapping", "PROJECTID", "ACCOUNTID", accountIds, "Arc_WorkOrder", "WORKORDERID", "HASPROJECT", false);
		
		removeInactiveAccountAssociationsFromMSPEntitiesViaAPI("problem", "associated_change", "change", "ProblemToChangeMapping", "PROBLEMID", "CHANGEID", "ProblemAccountMapping", "PROBLEMID", "ACCOUNTID", "ChangeAccountMapping", "CHANGEID", "ACCOUNTID", accountIds);
		
		removeInactiveAccountAssociationsWithIdFromMSPEntitiesViaAPI("change", "projects", "ChangeToProjects", "ASSOCIATIONID", "CHANGEID", "PROJECTID", "ChangeAccountMapping", "CHANGEID", "ACCOUNTID", "ProjectAccMapping", "PROJECTID", "ACCOUNTID", accountIds);//No I18N
		removeInactiveAccountAssociationsFromMSPEntitiesViaAPI("change", "releases", "release", "ReleaseToChanges", "CHANGEID", "RELEASEID", "ChangeAccountMapping", "CHANGEID", "ACCOUNTID", "ReleaseDetails", "RELEASEID", "ACCOUNTID", accountIds);//No I18N
		
		removeInactiveAccountAssociationsFromMSPEntitiesViaAPI("release", "projects", "project", "ReleaseToProjects", "RELEASEID", "PROJECTID", "ReleaseDetails", "RELEASEID", "ACCOUNTID", "ProjectAccMapping", "PROJECTID", "ACCOUNTID", accountIds);//No I18N
	}
	
	/**
	 * One DELETE call is sent per relationship row, under the path base entity / ID / relationship
	 * field. The first failed call throws, and the remaining rows are not processed.
	 */
	public void removeInactiveAccountAssociationsFromMSPEntitiesViaAPI(String baseEntityName, String baseEntityRelationshipFieldName, String assocEntityName, String relationshipTable, String baseEntityRelationTableIdCol, String assocEntityRelationTableIdCol, String baseEntityAccTable, String baseEntityAccTableIdCol, String baseEntityAccTableAccCol, String assocEntityAccTable, String assocEntityAccTableIdCol, String assocEntityAccTableAccCol, Long[] accountIds) throws Exception{
	    logger.log(Level.INFO, "removeInactiveAccountAssociationsFromMSPEntitiesViaAPI called for baseEntityName : {0}, assocEntityName : {1}" , new Object[] {baseEntityName, assocEntityName}); //No I18N
	    
	    DataObject dataObject = getMSPAssociationsWithGivenAccounts(relationshipTable, baseEntityRelationTableIdCol, assocEntityRelationTableIdCol, baseEntityAccTable, baseEntityAccTableIdCol, baseEntityAccTableAccCol, assocEntityAccTable, assocEntityAccTableIdCol, assocEntityAccTableAccCol, accountIds);
	    if(dataObject.containsTable(relationshipTable)) {
	        logger.log(Level.FINE, "Inactive account {0} table rows to be deleted include :\n{1}", new Object[] {relationshipTable,dataObject});
	        Entity baseEntity = Entity.getByName(baseEntityName);
    	    Iterator iterator = dataObject.getRows(relationshipTable);
            while(iterator.hasNext()){
                Row relationshipTableRow = (Row)iterator.next();
                Long baseEntityId = relationshipTableRow.getLong(baseEntityRelationTableIdCol);
                JSONObject assocEntityJSON = new JSONObject().put("id", relationshipTableRow.getLong(assocEntityRelationTableIdCol));
                JSONArray relationshipEntityArr = new JSONArray().put(new JSONObject().put(assocEntityName, assocEntityJSON));
                checkAndThrowErrorIfAPICallFailed(
                        SDPAPIUtil.invokeBulkOperation(
                                baseEntity.getFieldByName(baseEntityRelationshipFieldName).getRefEntityName(), null, EntityOperation.DELETE, relationshipEntityArr, APIFrameworkUtil.getNavigationInfo(baseEntity.getPath()+"/"+baseEntityId+"/"+baseEntityRelationshipFieldName), null, null, true, false, null, null, ServiceDeskUtil.getInstance().getSystemUser(), true, false, null, false, false));
            }   
    	}
        logger.log(Level.INFO, "removeInactiveAccountAssociationsFromMSPEntitiesViaAPI executed"); //No I18N
	}
	
	public void removeInactiveAccountAssociationsWithIdFromMSPEntitiesViaAPI(String baseEntityName, String baseEntityRelationshipFieldName, String relationshipTable, String relationshipTableIdCol, String baseEntityRelationTableIdCol, String assocEntityRelationTableIdCol, String baseEntityAccTable, String baseEntityAccTableIdCol, String baseEntityAccTableAccCol, String assocEntityAccTable, String assocEntityAccTableIdCol, String assocEntityAccTableAccCol, Long[] accountIds) throws Exception{
        logger.log(Level.INFO, "removeInactiveAccountAssociationsWithIdFromMSPEntitiesViaAPI called for relationshipTable : {0}" , relationshipTable); //No I18N
        
        DataObject dataObject = getMSPAssociationsWithGivenAccounts(relationshipTable, baseEntityRelationTableIdCol, assocEntityRelationTableIdCol, baseEntityAccTable, baseEntityAccTableIdCol, baseEntityAccTableAccCol, assocEntityAccTable, assocEntityAccTableIdCol, assocEntityAccTableAccCol, accountIds);
        if(dataObject.containsTable(relationshipTable)) {
            logger.log(Level.FINE, "Inactive account {0} table rows to be deleted include :\n{1}", new Object[] {relationshipTable,dataObject});
            Entity baseEntity = Entity.getByName(baseEntityName);
            
            // Consecutive rows of the same base entity are collected and deleted in one bulk call
            Iterator<Row> iterator = dataObject.getRows(relationshipTable);
            // Grouping works only for adjacent rows. For base IDs 5, 5, 7, 5 there are three
            // calls: [a1, a2] under 5, [a3] under 7, then [a4] under 5 again. Rows are deleted by
            // their own relationshipTableIdCol value, not by the associated entity's ID.
            Long previousBaseEntityId = null;
            ArrayList<Long> assocEntityIds = new ArrayList<>();
            while(iterator.hasNext()){
                Row relationshipTableRow = iterator.next();
                Long baseEntityId = relationshipTableRow.getLong(baseEntityRelationTableIdCol);
                if(previousBaseEntityId == null) {
                    previousBaseEntityId = baseEntityId;
                    assocEntityIds.add(relationshipTableRow.getLong(relationshipTableIdCol));
                }
                else if(previousBaseEntityId.equals(baseEntityId)) {
                    assocEntityIds.add(relationshipTableRow.getLong(relationshipTableIdCol));
                }
                else {
                    logger.log(Level.FINE, "Invoking Bulk Delete API for previousBaseEntityId : {0}, assocEntityIds : {1}" , new Object[] {previousBaseEntityId, assocEntityIds}); //No I18N
                    checkAndThrowErrorIfAPICallFailed(
                            SDPAPIUtil.invokeBulkDelete(
                                    baseEntity.getFieldByName(baseEntityRelationshipFieldName).getRefEntityName(), assocEntityIds.toArray(new Long[0]), baseEntity.getPath()+"/"+previousBaseEntityId+"/"+baseEntityRelationshipFieldName, ServiceDeskUtil.getInstance().getSystemUser(), true, false, false, null, false));     //No I18N
                    previousBaseEntityId = baseEntityId;
                    assocEntityIds.clear();
                    assocEntityIds.add(relationshipTableRow.getLong(relationshipTableIdCol));
                }
            }
            // The last group is never sent inside the loop, so this call sends it.
            logger.log(Level.FINE, "Invoking Bulk Delete API for previousBaseEntityId : {0}, assocEntityIds : {1}" , new Object[] {previousBaseEntityId, assocEntityIds}); //No I18N
            checkAndThrowErrorIfAPICallFailed(
                    SDPAPIUtil.invokeBulkDelete(baseEntity.getFieldByName(baseEntityRelationshipFieldName).getRefEntityName(), assocEntityIds.toArray(new Long[0]), baseEntity.getPath()+"/"+previousBaseEntityId+"/"+baseEntityRelationshipFieldName, ServiceDeskUtil.getInstance().getSystemUser(), true, false, false, null, false));                                                                                                                                                                                   //No I18N
        }
        logger.log(Level.INFO, "removeInactiveAccountAssociationsWithIdFromMSPEntitiesViaAPI executed"); //No I18N
    }
	
	private void checkAndThrowErrorIfAPICallFailed(APIRequest apiRequest) throws Exception {
		if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
			logger.log(Level.INFO, "Associations are removed through API successfully.");
		}
		else {
			String errorMessage = "Failure when disassociating MSP entities from inactive account entities";
			logger.log(Level.SEVERE, errorMessage);
			try {
				// Only the first message is logged. A failure while extracting it is ignored, so
				// the generic exception below is always what the caller receives.
				EntityMessages entityMessages = (EntityMessages) apiRequest.er.getMessages().get(0);
				JSONObject messagesJSON = entityMessages.getMessagesJSON(null, true);
				logger.log(Level.SEVERE, "Message JSON : {0}\nData : {1}", new Object[] {messagesJSON, apiRequest.er.getData()});
			} catch (Exception ex) {
			}
			throw new Exception(errorMessage);
		}
	}
	
	/**
	 * The delete matches on base entity ID alone, so every row an affected base entity has in
	 * relationshipTable is removed, not only the rows tied to the given accounts. This is what
	 * allows the flag below to be set to noAssocValue for those base entities.
	 */
	public void removeInactiveAccountAssociationsFromMSPEntities(String relationshipTable, String baseEntityRelationTableIdCol, String assocEntityRelationTableIdCol, String baseEntityAccTable, String baseEntityAccTableIdCol, String baseEntityAccTableAccCol, String assocEntityAccTable, String assocEntityAccTableIdCol, String assocEntityAccTableAccCol, Long[] accountIds, String baseEntityTable, String baseEntityTableIdCol, String hasAssocCol, Object noAssocValue) throws Exception{
	    logger.log(Level.INFO, "removeInactiveAccountAssociationsFromMSPEntities called for relationshipTable : {0}" , relationshipTable); //No I18N
	    
	    DataObject dataObject = getMSPAssociationsWithGivenAccounts(relationshipTable, baseEntityRelationTableIdCol, assocEntityRelationTableIdCol, baseEntityAccTable, baseEntityAccTableIdCol, baseEntityAccTableAccCol, assocEntityAccTable, assocEntityAccTableIdCol, assocEntityAccTableAccCol, accountIds);
	    if(dataObject.containsTable(relationshipTable)) {
	        logger.log(Level.FINE, "Inactive account {0} table rows to be deleted include :\n{1}", new Object[] {relationshipTable,dataObject});
	        // A base entity with several matched rows appears more than once. The IN criteria
	        // below treats the duplicates as one.
	        List<Long> baseEntityIds = dataObject.getRowsAsStream(relationshipTable).map(r -> r.getLong(baseEntityRelationTableIdCol)).collect(Collectors.toList());
	        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn(relationshipTable, baseEntityRelationTableIdCol), baseEntityIds.toArray(), 8));
    	    // Passing a null baseEntityTable deletes the associations only and leaves any flag
    	    // column unchanged.
    	    if(baseEntityTable != null) {
    	        UpdateQueryImpl updateQuery = new UpdateQueryImpl(baseEntityTable);
                updateQuery.setUpdateColumn(hasAssocCol, noAssocValue);
                updateQuery.setCriteria(new Criteria(Column.getColumn(baseEntityTable, baseEntityTableIdCol), baseEntityIds.toArray(), 8));
                ResourcesUtil.getInstance().update(updateQuery);
    	    }
    	}
        logger.log(Level.INFO, "removeInactiveAccountAssociationsFromMSPEntities executed"); //No I18N
	}
}
