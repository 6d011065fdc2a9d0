/*
 * Provides the job sheet helpers for requests: it looks up job sheets, edits the field lists of
 * their templates, fills a template's variables from a request's data, and renders the result to a
 * PDF that is attached to the request. Template field lists fall back to the default template set,
 * meaning the rows whose JOBSHEETID matches null, whenever a job sheet has none of its own.
 * getTemplateFields and addOrUpdateTemplateFields share wlSupportedUdfMap to build the keys of
 * work log user-defined fields and to filter them by type. For PDF output, sendJobSheetAsMail
 * builds the print URL, generatePDFAndAttach renders and attaches the file, and
 * getJobsheetFileName names it.
 */
package com.adventnet.mspdesk.setup.util;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.MSPNotificationStringParser;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.server.utils.SDInstallUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.notification.request.MSPRequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.workorder.MSPWorkOrderAPIUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.PDFExport;
import com.calvodex.servicedesk.utils.TechQueueMappingUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A stateless helper reached through getInstance; every query helper here goes through
 * DataAccessUtil and reads its filters from the arguments.
 */
public class JobSheetUtil {
	
	/**
	 * Holds the one instance that getInstance creates on first use.
	 */
	private static JobSheetUtil jobSheetUtil = null;
        public static  boolean isSoftSignEnabled = true;
	/**
	 * Maps the field type of a work log user-defined field to the prefix of its template field
	 * key, and the key set also filters the field types that are loaded. "Date/Time" and "Date"
	 * share udf_date_, and "Radio" shares udf_pick_, so each key is prefix plus alias id, as in
	 * "Numeric" with id 42 giving "udf_long_42".
	 */
	public static HashMap<String, String> wlSupportedUdfMap = new HashMap<String, String>();
        
        static{
                    wlSupportedUdfMap.put("Single Line", "udf_sline_");
                    wlSupportedUdfMap.put("Pick List", "udf_pick_");
                    wlSupportedUdfMap.put("Numeric", "udf_long_");
                    wlSupportedUdfMap.put("Decimal", "udf_decimal_");
                    wlSupportedUdfMap.put("Date/Time", "udf_date_");
                    wlSupportedUdfMap.put("Date", "udf_date_");
                    wlSupportedUdfMap.put("Radio", "udf_pick_");
        }
	/**
	 * Creates the instance lazily; the method is synchronized so that two threads calling it first
	 * cannot each build their own instance.
	 */
	public static synchronized JobSheetUtil getInstance()throws Exception{
		if(jobSheetUtil == null){
			jobSheetUtil = new JobSheetUtil();
		}
                return jobSheetUtil;
	}
	//Pass JobSheet Primary ID as argument, you will get the Description of JobSheet
	//If no input is there, then it populates Default JobSheet Description
	public String getJobSheetDescription(Long jobSheetId) throws Exception{
		// A null id selects the default job sheet through getJobSheetDO, and the result is the
		// description of the first matching row.
		DataObject jobSheetDO = getJobSheetDO(jobSheetId);
		Row jobSheetRow = jobSheetDO.getFirstRow("JobSheet");
		return (String)jobSheetRow.get("JOBSHEETDESCRIPTION");
	}

	/**
	 * Passes null so getJobSheetDO filters on ISDEFAULT, and returns the id of the first default
	 * row it finds.
	 */
	public Long getDefaultJobSheetId() throws Exception{
		DataObject jobSheetDO = getJobSheetDO(null);
		Row jobSheetRow = jobSheetDO.getFirstRow("JobSheet");
		return (Long)jobSheetRow.get("JOBSHEETID");
	}

	/**
	 * Delegates with a null id, which takes the ISDEFAULT branch of getJobSheetDO.
	 */
	public String getDefaultJobSheetDescription() throws Exception{
		return getJobSheetDescription(null);
	}
        
        /**
         * Selects every column of JobSheet, matching the given id, or the default rows when the id
         * is null; the DataObject comes back unchecked, so callers reading its first row need a
         * match to exist.
         */
        public DataObject getJobSheetDO(Long jobSheetId) throws Exception{
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("JobSheet"));
                sql.addSelectColumn(Column.getColumn("JobSheet", "*"));
                Criteria crit = null;
                // An explicit id takes priority over the default flag; the two filters are never
                // combined.
                if (jobSheetId != null){
                 crit = new Criteria(Column.getColumn("JobSheet", "JOBSHEETID"), jobSheetId, QueryConstants.EQUAL);
                }else{
                // With no id, every row flagged ISDEFAULT matches, and callers take the first one.
                crit = new Criteria(Column.getColumn("JobSheet", "ISDEFAULT"), true, QueryConstants.EQUAL);
                }
                sql.setCriteria(crit);
                DataObject jobSheetDO = DataAccessUtil.getInstance().get(sql);
                return jobSheetDO;
        }
        
        /**
         * Builds the query used for the "Users" variables of a job sheet: the requester through an
         * inner join, and the technician through aliases (SDTech, AaaTechContactInfo) so that the
         * same tables can be joined a second time.
         */
        public SelectQueryImpl getUserSQLForJobSheet(Long woId) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
                // The inner join on the requester means a work order with no matching requester
                // user yields no row at all.
                sql.addJoin(new Join("WorkOrder", "SDUser" , new String[]{"REQUESTERID"}, new String[]{"USERID"} ,Join.INNER_JOIN));
                sql.addSelectColumn(Column.getColumn("SDUser","USERID"));
                sql.addSelectColumn(Column.getColumn("SDUser","JOBTITLE"));
                sql.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
		sql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"} ,Join.INNER_JOIN));
		// LEFT joins keep the row for unassigned requests, leaving the technician and contact
		// columns null instead of dropping the requester.
		sql.addJoin(new Join("WorkOrderStates", "SDUser", new String[]{"OWNERID"}, new String[]{"USERID"},"WorkOrderStates","SDTech", Join.LEFT_JOIN));
		sql.addJoin(new Join("SDUser", "AaaUserContactInfo", new String[]{"USERID"}, new String[]{"USER_ID"}, "SDTech", "AaaTechuserContactInfo", Join.LEFT_JOIN));
                sql.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, "AaaTechuserContactInfo", "AaaTechContactInfo", Join.LEFT_JOIN));
                sql.addSelectColumn(Column.getColumn("SDTech","USERID"));
                sql.addSelectColumn(Column.getColumn("SDTech","JOBTITLE"));
		sql.addSelectColumn(Column.getColumn("AaaTechContactInfo", "CONTACTINFO_ID"));
                sql.addSelectColumn(Column.getColumn("AaaTechContactInfo", "MOBILE"));
                sql.addSelectColumn(Column.getColumn("AaaTechContactInfo", "LANDLINE"));
                sql.addSelectColumn(Column.getColumn("AaaTechContactInfo", "EMAILID"));
		// UserAdditionalFields is joined only when its table definition exists in the metadata, so
		// the query still runs where that table is absent.
		TableDefinition userAddDef = MetaDataUtil.getTableDefinitionByName("UserAdditionalFields");
		if(userAddDef != null){
				sql.addJoin(new Join("SDUser", "UserAdditionalFields" , new String[]{"USERID"}, new String[]{"INSTANCE_ID"} ,Join.LEFT_JOIN));
                sql.addSelectColumn(Column.getColumn("UserAdditionalFields","*"));
		}
                // Restricts the query to the one work order whose variables are being replaced.
                Criteria woCri = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), woId, QueryConstants.EQUAL);
                sql.setCriteria(woCri);
                return sql;
	}
        
        /**
         * Returns the contract together with its service plan for replacing ServicePlan and
         * Contract variables.
         */
        public SelectQueryImpl getServicePlanSQL (Long contractId)throws Exception{
                SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountContract"));
                // An inner join, so a contract without a plan, or a null contractId that matches
                // nothing, gives an empty result, which replaceVariablesForJobSheet treats as its
                // cue to fall back to the request data.
                sq.addJoin(new Join("AccountContract", "ServicePlan", new String[]{"SERVICEPLANID"}, new String[]{"SERVICEPLANID"}, Join.INNER_JOIN));
                sq.addSelectColumn(Column.getColumn("AccountContract","*"));
                sq.addSelectColumn(Column.getColumn("ServicePlan","*"));
                Criteria crit = new Criteria(Column.getColumn("AccountContract","CONTRACTID"), contractId, QueryConstants.EQUAL);
                sq.setCriteria(crit);
                return sq;
        }

        /**
         * Loads the sample-data bundle in the locale of the current user, looked up through that
         * user's id.
         */
        public ResourceBundle getJobSheetResourceBundle() throws Exception {
                return ResourceBundle.getBundle("resources/JobSheetSampleData", ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
        }

        /**
         * Collects the time entry charges of one work order, with the technician's first name and
         * the work log type name for each.
         */
        public DataObject getWorkOrderChargesDO(Long woID)throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderToCharge"));
		Join join = new Join("WorkOrderToCharge", "ChargesTable", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.INNER_JOIN);
		sql.addJoin(join);
		join = new Join("ChargesTable", "AaaUser", new String[]{"TECHNICIANID"}, new String[]{"USER_ID"}, Join.INNER_JOIN);
		sql.addJoin(join);
                join = new Join("ChargesTable", "WorkLogTypeDefinition", new String[] {"WORKLOGTYPEID"}, new String[] {"WORKLOGTYPEID"}, Join.LEFT_JOIN);
                sql.addJoin(join);
                // This inner join keeps only the charges that have a NoBillRequestCharges row; all
                // of its columns are selected.
                join = new Join("ChargesTable", "NoBillRequestCharges", new String[] {"CHARGEID"}, new String[] {"REQUESTCHARGEID"}, Join.INNER_JOIN);
                sql.addJoin(join);
                // A LEFT join, so charges without a WorkLogCharges row still appear, with its
                // REQUESTCHARGEID and TIMESPENT left null.
                join = new Join("ChargesTable", "WorkLogCharges", new String[] {"CHARGEID"}, new String[] {"REQUESTCHARGEID"}, Join.LEFT_JOIN);
                sql.addJoin(join);
		sql.addSelectColumn(Column.getColumn("WorkOrderToCharge", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrderToCharge", "CHARGEID"));
		sql.addSelectColumn(Column.getColumn("ChargesTable","CHARGEID"));
		sql.addSelectColumn(Column.getColumn("ChargesTable", "TECHNICIANID"));
		sql.addSelectColumn(Column.getColumn("ChargesTable", "DESCRIPTION"));
		sql.addSelectColumn(Column.getColumn("ChargesTable", "TIMESPENT"));
		sql.addSelectColumn(Column.getColumn("ChargesTable", "TOTAL_CHARGE"));
		sql.addSelectColumn(Column.getColumn("ChargesTable", "CREATEDTIME"));
                sql.addSelectColumn(Column.getColumn("ChargesTable", "WORKLOGTYPEID"));
		sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
                sql.addSelectColumn(Column.getColumn("WorkLogTypeDefinition", "WORKLOGTYPEID"));
		sql.addSelectColumn(Column.getColumn("WorkLogTypeDefinition", "NAME"));
                sql.addSelectColumn(Column.getColumn("NoBillRequestCharges", "*"));
                sql.addSelectColumn(Column.getColumn("WorkLogCharges", "REQUESTCHARGEID"));
                sql.addSelectColumn(Column.getColumn("WorkLogCharges", "TIMESPENT"));
		sql.setCriteria(new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), woID, QueryConstants.EQUAL));
		return DataAccessUtil.getInstance().get(sql);
	}
        
        /*This method is used to check whether jobsheet is confirmed for given request or not.
            Returns true if Job Sheet is confirmed otherwise returns false*/
        public Boolean isJobSheetConfirmedForRequest( Long woId )throws Exception{
            // Confirmation is recorded as the presence of a row keyed by the work order.
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WOJobSheetConfirmation"));
            sql.addSelectColumn(Column.getColumn("WOJobSheetConfirmation","*"));
            sql.setCriteria(new Criteria(Column.getColumn("WOJobSheetConfirmation","WORKORDERID"),woId,QueryConstants.EQUAL));
            DataObject dObj = DataAccessUtil.getInstance().get(sql);
            // Any matching row counts as confirmed; the contents of the row are not read.
            if( !dObj.isEmpty() ){
                return true;
            }else{
                return false;
            }
        }
        
        /**
         * Decides whether the current user may print a request's job sheet, given the request's
         * site, account, queue and technician; requesters are always refused.
         */
        public Boolean isUserPermittedForJobSheetPrintWO(Long siteId, Long accountId, Long queueID, Long techID) throws Exception{
            Long userID = ServiceDeskUtil.getInstance().getUserId();
            if ( "Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType()) ){
                return false;
            }
            // These association lists are fetched up front, even though they are used only on the
            // restricted path further down.
            ArrayList techSites = TechSiteMappingUtil.getInstance().getAssociatedAndReferencedSites(userID);
            ArrayList techAccountId = AccountUtil.getInstance().getUserAccounts(userID);
            ArrayList techGroups = TechQueueMappingUtil.getInstance().getGroupsForTechnician(userID);
            // viewAll stays true only if the user holds none of the four scoped roles; the
            // non-short-circuit & means every role lookup is made.
            boolean viewAll = true;
            String[] viewScope = {"ViewScopedReq","ViewQueueReq","ViewAssociatedAccountData","ViewAssociatedSiteData"};
            for (int j=0;j<viewScope.length;j++){
                        viewAll = (viewAll & !ServiceDeskUtil.getInstance().isUserContainsRole(viewScope[j],userID));
                        }
            // An SDAdmin user may view everything, whatever scoped roles they also hold.
            viewAll =  viewAll | ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userID);
            if (viewAll) return true;
            // Only the assigned technician, or a user without ViewScopedReq, gets to the queue,
            // site and account checks; for example, a holder of ViewScopedReq who is not the
            // request's technician falls to the final else and is refused.
            if((techID != null && techID.equals(userID)) || (ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq", userID) == false)){
                // The queue rule applies only to holders of ViewQueueReq who are not the assigned
                // technician: a request in a queue outside the user's groups is refused, while the
                // technician assigned to it passes this check.
                if (  techGroups.contains( queueID) == false && ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq", userID) && ( techID == null || techID.equals(userID) == false ) ){
                    return false;
                }
                else if(techSites.contains( siteId ) == false && ServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedSiteData", userID)){
                    return false;
                }
                else if (techAccountId.contains( accountId ) == false && ServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedAccountData", userID)){
                    return false;
                }
                else{
                    return true;
                }
            } else {
                // The user holds ViewScopedReq and is not the request's technician.
                return false;
            }            
        }

	/**
	 * Returns every field of the template, selected or not, by passing false for isselected.
	 */
	public JSONObject getTemplateFields(Long id, String variable)throws Exception{
		return getTemplateFields(id, variable, false); 
    }
    
    /**
     * Builds the field list of one template variable of a job sheet for the editor, each entry
     * giving display_name, field and is_selected as a string. Fields come back sorted by ORDER_BY
     * and then by id; deleted user-defined fields are dropped from storage as they are met; and,
     * when unselected fields are wanted too, work log user-defined fields not yet in the template
     * are appended as unselected.
     */
    public JSONObject getTemplateFields(Long id, String variable, boolean isselected)throws Exception{
		JSONObject outResponseJSON = new JSONObject();
		JSONArray ss = new JSONArray();
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());	
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("JobSheetTemplateFields"));
                                sql.addJoin(new Join("JobSheetTemplateFields", "JobSheetTemplate", new String[]{"JOBSHEETTEMPLATEID"}, new String[]{"JOBSHEETTEMPLATEID"}, Join.INNER_JOIN));
                                sql.addJoin(new Join("JobSheetTemplate", "JobSheet", new String[]{"JOBSHEETID"}, new String[]{"JOBSHEETID"}, Join.INNER_JOIN));
                                sql.addSelectColumn(Column.getColumn("JobSheetTemplateFields","*"));
                                sql.addSelectColumn(Column.getColumn("JobSheetTemplate","VARIABLENAME"));
                                sql.addSelectColumn(Column.getColumn("JobSheetTemplate","JOBSHEETTEMPLATEID"));
                                Criteria cri = new Criteria(Column.getColumn("JobSheet","JOBSHEETID"), id, QueryConstants.EQUAL);
                                cri = cri.and(new Criteria(Column.getColumn("JobSheetTemplate","VARIABLENAME"), variable, QueryConstants.EQUAL));
                                // With isselected, only the selected fields are returned, and the
                                // step that appends new user-defined fields is also skipped.
                                if(isselected){
                                    cri = cri.and(new Criteria(Column.getColumn("JobSheetTemplateFields","ISSELECTED"), true, QueryConstants.EQUAL));
                                }
		// JOBSHEETTEMPLATEFIELDID breaks ties in ORDER_BY, so fields with equal or null order
		// still come out in a stable order.
		sql.addSortColumn(new SortColumn(Column.getColumn("JobSheetTemplateFields","ORDER_BY"), true));
                sql.addSortColumn(new SortColumn(Column.getColumn("JobSheetTemplateFields","JOBSHEETTEMPLATEFIELDID"), true));
                sql.setCriteria(cri);
		DataObject dob = DataAccessUtil.getInstance().get(sql);
			// A job sheet with no fields of its own for this variable shows the default template's
			// fields, filtered by the same isselected flag.
			if(!dob.containsTable("JobSheetTemplateFields"))
				dob = getDefaultColumns(variable, isselected);
			// If even the default set has no fields, the method returns an empty JSON object
			// without the variable, moduleid or response_data keys.
			if(dob.containsTable("JobSheetTemplateFields")){
			JSONObject data;
			Iterator rows = dob.getRows("JobSheetTemplateFields");
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
				// Loads the aliases of the work log user-defined fields of every supported type
				// once, before the loop; both the lookup by API_NAME and the step that appends
				// missing fields use this result.
				Criteria udfCriteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), new String[]{MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields")}, QueryConstants.IN);
				query.setCriteria(udfCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"), wlSupportedUdfMap.keySet().toArray(), QueryConstants.IN)));
				query.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
				DataObject udfDo = DataAccessUtil.getInstance().get(query);
			// Rows come in the sort order of the query, so the array holds the fields in template
			// order, followed by any appended user-defined fields.
			while(rows.hasNext()){
				data = new JSONObject();
				Row row = (Row) rows.next();
				String field = (String) row.get("FIELDNAME");
				String displayName = "";
				// Any field whose name starts with udf_ takes its display name from the current
				// alias, so a rename shows up without the template being edited.
				if(field.startsWith("udf_")){
				Row udfRow = udfDo.getRow("ColumnAliases",new Criteria(Column.getColumn("ColumnAliases", "API_NAME"),field,QueryConstants.EQUAL));
					if(udfRow == null){						//If some UDF have been deleted, then we want to delete the field from JobSheetTemplateFields
						try {
							DataAccessUtil.getInstance().delete(row);
						}
						catch (DataAccessException dae) {
							Logger.getLogger(JobSheetUtil.class.getName()).log(Level.SEVERE, "Exception while trying to remove urban entry from the JOBSHEETTEMPLATEFIELDS", dae);
						}
						// Skips the removed field even if its delete failed, so a stale
						// user-defined field is never shown.
						continue;
					}
					displayName = (String) udfRow.get("ALIASNAME");
				}else{
				// Other fields store a resource key in DISPLAYNAME; when the key has no entry, the
				// stored text is shown as it is.
				try{
					displayName = bnd.getString((String) row.get("DISPLAYNAME"));
				}catch(MissingResourceException e){
					displayName = (String) row.get("DISPLAYNAME");
				}
				}
				data.put("display_name", displayName);
				data.put("field", (String) row.get("FIELDNAME"));
				// A null ISSELECTED counts as unselected.
				if( (row.get("ISSELECTED") != null) && ((Boolean) row.get("ISSELECTED")) )
						data.put("is_selected", "true");
				else
						data.put("is_selected", "false");
				ss.put(data);
		}
                // Appends each supported work log user-defined field that has no template row yet,
                // so that it can be picked in the editor.
                if(! isselected && udfDo.containsTable("ColumnAliases")){
                        for(Iterator udfItr = udfDo.getRows("ColumnAliases");udfItr.hasNext();){
                                data = new JSONObject();
                                Row row = (Row) udfItr.next();
                                Long columnAliasId = row.getLong("COLUMNALIASESID");
                                String field_type = row.getString("FIELD_TYPE");
                                // For example, an alias of type "Date" with COLUMNALIASESID 7
                                // gives the key "udf_date_7", which is matched against FIELDNAME.
                                String field_key = wlSupportedUdfMap.get(field_type) + columnAliasId ;
                                // The search covers only the template rows loaded above, which
                                // after a fallback are the default template's rows.
                                Row checkRow = dob.getRow("JobSheetTemplateFields",new Criteria(Column.getColumn("JobSheetTemplateFields", "FIELDNAME"), field_key, QueryConstants.EQUAL));
                                if(checkRow == null){
                                        data.put("field", field_key);
                                        data.put("display_name", row.getString("ALIASNAME"));
                                        data.put("is_selected", "false");
                                        ss.put(data);
                                }
                        }
                }
				// The template row exists only when the query joined it, which is always the case
				// for the rows returned here.
				if(dob.containsTable("JobSheetTemplate")){
                                        Row row = dob.getFirstRow("JobSheetTemplate");
                                        outResponseJSON.put("variable", row.getString("VARIABLENAME"));
                                }
                                outResponseJSON.put("variable",variable);
				outResponseJSON.put("moduleid", id);
				outResponseJSON.put("response_data", ss);

		}
		return outResponseJSON;
	}

        /**
         * Turns a list of field names into the same display_name/field/is_selected entries as
         * getTemplateFields, giving every entry the one isSelected value passed in. Each name
         * needs a JobSheetTemplateFields row in defaultdob, since its DISPLAYNAME is read without
         * a null check.
         */
        private JSONArray getTemplateFieldsFromTemporaryVariable(JSONArray columnNames,Long userId, DataObject defaultdob, Boolean isSelected) throws Exception {
                JSONArray columns = new JSONArray();
		for(int i=0;i<columnNames.length();i++) {
                        SDResourceBundle bnd = new SDResourceBundle(userId);
                        String fieldName = columnNames.getString(i);
                        // Looks the field up by name in the default template set passed in, not in
                        // the stored template of a job sheet.
                        Row defaultrow = defaultdob.getRow("JobSheetTemplateFields", new Criteria(Column.getColumn("JobSheetTemplateFields", "FIELDNAME"), fieldName , QueryConstants.EQUAL));
			JSONObject data = new JSONObject();
                        String displayName;
                        // Here user-defined fields use the display name stored in the default row,
                        // not a resource lookup or the current alias.
                        if (fieldName.startsWith("udf_")) {	
                                displayName = (String) defaultrow.get("DISPLAYNAME");
                        } else {
                                try {
                                        displayName = bnd.getString((String) defaultrow.get("DISPLAYNAME"));
                                } catch (MissingResourceException e) {
                                        displayName = (String) defaultrow.get("DISPLAYNAME");
                                }
                        }
			data.put("display_name", displayName);
			data.put("field", fieldName);
			data.put("is_selected", isSelected.toString());
			columns.put(data);
		}
                return columns;
        }

	/**
	 * Saves the field selection of one template variable of a job sheet from two JSON arrays of
	 * field names given as strings. One order counter runs through the selected list and then the
	 * unselected list, so selected fields sort first. Existing rows are updated in place, new
	 * non-UDF fields are copied from the default template, new selected user-defined fields are
	 * built from their aliases, and unselected user-defined fields are deleted. For example,
	 * selected ["subject","udf_long_42"] and unselected ["status"] give subject order 1,
	 * udf_long_42 order 2 and status order 3.
	 */
	public void addOrUpdateTemplateFields(Long moduleid, String variable, String selectedList, String unSelectedList)throws Exception{
		HashMap<String, Boolean> itr =  new HashMap<String, Boolean>();
		HashMap<String, Integer> addAdditionalFields =  new HashMap<String, Integer>();
		ArrayList<String> checkList = new ArrayList<String>();
		Long JOBSHEETTEMPLATEID = null;
                // Loads the job sheet's template and its field rows for this variable; the
                // template is LEFT joined, so a job sheet without one yields an empty result.
                try{
                        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("JobSheet"));
                        Criteria cri = new Criteria(Column.getColumn("JobSheet", "JOBSHEETID"), moduleid, QueryConstants.EQUAL);
                        // This criterion on the joined template table acts as a filter, so only
                        // this variable's template rows come back.
                        cri = cri.and(new Criteria(Column.getColumn("JobSheetTemplate", "VARIABLENAME"), variable, QueryConstants.EQUAL));
                                sql.addJoin(new Join("JobSheet", "JobSheetTemplate", new String[]{"JOBSHEETID"}, new String[]{"JOBSHEETID"}, Join.LEFT_JOIN));
                                sql.addJoin(new Join("JobSheetTemplate", "JobSheetTemplateFields", new String[]{"JOBSHEETTEMPLATEID"}, new String[]{"JOBSHEETTEMPLATEID"}, Join.LEFT_JOIN));
                                sql.addSelectColumn(Column.getColumn("JobSheetTemplateFields","*"));
                                sql.setCriteria(cri);
                                DataObject dob = DataAccessUtil.getInstance().get(sql);
                                DataObject newDob = ResourcesUtil.getInstance().constructDataObject();
                                // No template for this variable yet: one is created by copying the
                                // default template's display name, table and column.
                                if(dob.isEmpty()){
                                        Row newRow = new Row("JobSheetTemplate");
                                        DataObject defaultdob = getDefaultColumns(variable);
                                        Row defaultrow = defaultdob.getRow("JobSheetTemplate", new Criteria(Column.getColumn("JobSheetTemplate", "VARIABLENAME"), variable, QueryConstants.EQUAL));
                                        newRow.set("VARIABLENAME", variable);
					newRow.set("DISPLAYNAME", defaultrow.getString("DISPLAYNAME"));
					newRow.set("TABLENAME", defaultrow.getString("TABLENAME"));
                                        newRow.set("COLUMNNAME", defaultrow.getString("COLUMNNAME"));
                                        newRow.set("JOBSHEETID", moduleid);
					newRow.set("ISDATECOLUMN", false);
                                        newDob.addRow(newRow);
                                        // Filling generated values assigns the new template id at
                                        // once, so the field rows built below can point at it
                                        // before anything is written; the template row is saved
                                        // together with them at the final add.
                                        newDob = DataAccessUtil.getInstance().fillGeneratedValues(newDob);
                                        JOBSHEETTEMPLATEID = (Long) newDob.getFirstValue("JobSheetTemplate", "JOBSHEETTEMPLATEID");
                                } else {
                                        // The template id is read from the first loaded field row,
                                        // since the query selects only JobSheetTemplateFields
                                        // columns.
                                        JOBSHEETTEMPLATEID = dob.getRow("JobSheetTemplateFields").getLong("JOBSHEETTEMPLATEID");
                                }
                        // ORDER_BY starts at 1 and goes up only when a field is actually kept, so
                        // dropped names leave no gaps.
                        int order = 1;
                        JSONArray selectedarray = new JSONArray(selectedList);
					// selectedList must be a JSON array string; an unparsable value throws, and
					// the catch below rethrows it.
					for(int count = 0; count < selectedarray.length(); count++){
							String field = selectedarray.getString(count);
                                                	Row row = dob.getRow("JobSheetTemplateFields", new Criteria(Column.getColumn("JobSheetTemplateFields", "FIELDNAME"), field , QueryConstants.EQUAL));
                                                        if(row != null){
                                                                    row.set("ISSELECTED", true);
                                                                    row.set("ORDER_BY", order);
                                                                    dob.updateRow(row);
                                                                    order++;
                                                        }
						else{
							// Selected user-defined fields not yet stored are only noted with
							// their order here; their rows are built after the loops, once the
							// aliases are fetched.
							if(field.startsWith("udf_sline_") || field.startsWith("udf_pick_") || field.startsWith("udf_long_") || field.startsWith("udf_date_") || field.startsWith("udf_decimal_")){
								addAdditionalFields.put(field, order);
								order++;
							}else {
                                                                        // A non-UDF field not yet stored is created only if
                                                                        // the default template has a field of that name;
                                                                        // otherwise it is skipped and takes no order number.
                                                                        DataObject defaultdob = getDefaultColumns(variable);
                                                                        Row defaultrow = defaultdob.getRow("JobSheetTemplateFields", new Criteria(Column.getColumn("JobSheetTemplateFields", "FIELDNAME"), field, QueryConstants.EQUAL));
                                                                        if(defaultrow != null){
                                                                                    Row newRow = new Row("JobSheetTemplateFields");
                                                                                    newRow.set("JOBSHEETTEMPLATEID", JOBSHEETTEMPLATEID);
                                                                                    newRow.set("FIELDNAME", field);
                                                                                    newRow.set("DISPLAYNAME", defaultrow.getString("DISPLAYNAME"));
                                                                                    newRow.set("TABLENAME", defaultrow.getString("TABLENAME"));
									newRow.set("COLUMNNAME", defaultrow.getString("COLUMNNAME"));
                                                                                    newRow.set("ISSELECTED", true);
										    newRow.set("ISDATECOLUMN", false);
                                                                                    newRow.set("ORDER_BY", order);
                                                                                    newDob.addRow(newRow);
                                                                                    order++;
                                                                        }
                                                                }
                                                    }
                                        }
                        // The unselected list is optional; null or an empty string leaves the
                        // unselected fields untouched.
                        if(unSelectedList != null && !unSelectedList.equals("")){
                        JSONArray unSelectedarray = new JSONArray(unSelectedList);
						for(int count = 0; count < unSelectedarray.length(); count++){
								String field = unSelectedarray.getString(count);
                                                                Row row = dob.getRow("JobSheetTemplateFields", new Criteria(Column.getColumn("JobSheetTemplateFields", "FIELDNAME"), field , QueryConstants.EQUAL));
								// Each unselected non-UDF field takes the next order number after
								// every selected field, keeping the unselected ones after the
								// selected ones.
								if(!field.startsWith("udf_sline_") && !field.startsWith("udf_pick_") && !field.startsWith("udf_long_") && !field.startsWith("udf_date_") && !field.startsWith("udf_decimal_")){ //Non-UDF fields are kept as unselected; unselected UDF fields are removed from JobSheetTemplateFields
												if(row != null){
                                                                                //If Already exists then update the ISSELECTED to false
                                                                                row.set("ISSELECTED", false);       
                                                                                row.set("ORDER_BY", order);
                                                                                dob.updateRow(row);
									order++;
                                                                                }
                                                                                else{
                                                                                        DataObject defaultdob = getDefaultColumns(variable);
                                                                                        Row defaultrow = defaultdob.getRow("JobSheetTemplateFields", new Criteria(Column.getColumn("JobSheetTemplateFields", "FIELDNAME"), field, QueryConstants.EQUAL));
                                                                                        if(defaultrow != null){
                                                                                            Row newRow = new Row("JobSheetTemplateFields");
                                                                                            newRow.set("JOBSHEETTEMPLATEID", JOBSHEETTEMPLATEID);
                                                                                            newRow.set("FIELDNAME", field);
                                                                                            newRow.set("DISPLAYNAME", defaultrow.getString("DISPLAYNAME"));
                                                                                            newRow.set("TABLENAME", defaultrow.getString("TABLENAME"));
									    newRow.set("COLUMNNAME", defaultrow.getString("COLUMNNAME"));
                                                                                            newRow.set("ISSELECTED", false);
												    newRow.set("ISDATECOLUMN", false);
                                                                                            newRow.set("ORDER_BY", order);
                                                                                            newDob.addRow(newRow);
                                                                                            order++;
                                                                                        }
                                                                                }
                                                                                }
								else if(row != null){
												// An unselected user-defined field is deleted when
												// it has a row; one without a row is simply ignored.
												ResourcesUtil.getInstance().delete(row);
												}
						}
                        }
						// Writes the updated and deleted existing rows first; the new rows
						// gathered in newDob are added at the end.
						ResourcesUtil.getInstance().update(dob);
							// Runs only when a selected user-defined field has no template row
							// yet.
							if(addAdditionalFields.size() > 0){
							SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
							query.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), new String[]{MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields")}, QueryConstants.IN));
							query.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"), wlSupportedUdfMap.keySet().toArray(), QueryConstants.IN));
							query.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
							DataObject dobject = DataAccessUtil.getInstance().get(query);
							for(String field : addAdditionalFields.keySet()){
									// The alias id is the text after the last underscore, so
									// "udf_decimal_15" gives 15; a key not ending in a number
									// makes parseLong throw.
									Long id = Long.parseLong(field.substring(field.lastIndexOf("_")+1));
									Row row = dobject.getRow("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), id, QueryConstants.EQUAL));
									Row newRow = new Row("JobSheetTemplateFields");
									// The id stays null only if neither branch above set it.
									if(JOBSHEETTEMPLATEID != null)	
										newRow.set("JOBSHEETTEMPLATEID", JOBSHEETTEMPLATEID);
									newRow.set("FIELDNAME", field);
									newRow.set("DISPLAYNAME", row.getString("ALIASNAME"));
                                                                        newRow.set("TABLENAME", row.getString("TABLENAME"));
									newRow.set("COLUMNNAME", row.getString("COLUMNNAME"));
									newRow.set("ISSELECTED", true);
									newRow.set("ISDATECOLUMN", false);
									newRow.set("ORDER_BY", addAdditionalFields.get(field));
									newDob.addRow(newRow);
									}
							}
                        // Adds in one call the new template row, if one was created, and every new
                        // field row.
                        ResourcesUtil.getInstance().add(newDob);
                }catch(Exception e){
                        // The stack trace is printed and the same exception is rethrown, so
                        // callers still see the failure.
                        e.printStackTrace();
                        throw e;
                }
        }
	

	/**
	 * Returns the whole default template set for the variable, selected and unselected fields
	 * alike.
	 */
	private DataObject getDefaultColumns(String variable)throws Exception{
		return getDefaultColumns(variable, false);
	}
	/**
	 * Loads the default template for a variable together with its fields in display order; the
	 * getTemplateFields and addOrUpdateTemplateFields fallbacks read from it.
	 */
	private DataObject getDefaultColumns(String variable, boolean isselected)throws Exception{
		 SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("JobSheetTemplate"));
   	        	        // The default templates are the rows matched by a null JOBSHEETID, which
   	        	        // keeps them apart from templates that belong to a job sheet.
   	        	        Criteria cri = new Criteria(Column.getColumn("JobSheetTemplate", "JOBSHEETID"), null, QueryConstants.EQUAL);
   	        	        cri = cri.and(new Criteria(Column.getColumn("JobSheetTemplate", "VARIABLENAME"), variable, QueryConstants.EQUAL));
			// Since the filter is on the LEFT-joined field table, with isselected a template
			// without selected fields returns no rows at all.
			if(isselected){
                        	        cri = cri.and(new Criteria(Column.getColumn("JobSheetTemplateFields", "ISSELECTED"), true, QueryConstants.EQUAL));
                        	}
                        		// The LEFT join still returns the template row when it has no
                        		// fields, which addOrUpdateTemplateFields needs in order to copy
                        		// its display name, table and column.
                        		sql.addJoin(new Join("JobSheetTemplate", "JobSheetTemplateFields", new String[]{"JOBSHEETTEMPLATEID"}, new String[]{"JOBSHEETTEMPLATEID"}, Join.LEFT_JOIN));
       			        sql.addSelectColumn(Column.getColumn("JobSheetTemplate","*"));
   	        	        sql.addSelectColumn(Column.getColumn("JobSheetTemplateFields","*"));
                        	sql.addSortColumn(new SortColumn(Column.getColumn("JobSheetTemplateFields","ORDER_BY"), true));
                        	sql.addSortColumn(new SortColumn(Column.getColumn("JobSheetTemplateFields","JOBSHEETTEMPLATEFIELDID"), true));	
   	        	        sql.setCriteria(cri);
   	        	        DataObject dob = DataAccessUtil.getInstance().get(sql);
   	        	        return dob;

	}
	/**
	 * Replacing variables (WorkOrder, Account, Contract, ServicePlan, Users, MSPOrganization etc.,) in the given description
	 * @param  descr : description to be replace
	 * @param  dobj : DataObject to use for replacing variables (cannot be null)
	 * @param  woId : WorkOrderID whose values are used for replacing
	 * @param  jobsheetId : JobSheet used for replacing time entry fields
	 * @param  request : current request
	 * @return description with the variables replaced
	 * @throws Exception
	 */
    public String replaceVariablesForJobSheet(String descr, DataObject dobj, Long woId, Long jobsheetId, HttpServletRequest request) throws Exception {
    	
    	// Replacement runs in a fixed order: attachment text, then request fields through the v3
    	// API, then the Request, Account, ServicePlan and Contract, Users, MSPOrg and SubAccount
    	// dictionaries, then time entries, notes and the requester's signature. dobj must carry
    	// the WorkOrder and mapping rows the later steps read, and each step works on the string
    	// the step before it returned.
    	String content = null;
    	DataObject accountDO = null;
    	Long contractId = null;
        // Replacing data of WorkOrderToDescription Table if AttachmentID is available
    	if (dobj.containsTable("WorkOrderToDescription")) {
			// Only the first description row is read; a long description stored as an attachment
			// is loaded into FULLDESCRIPTION so the later Request dictionary pass sees the full
			// text.
			Iterator tmpItr = dobj.getRows("WorkOrderToDescription");
			Row tmpRow = (Row) tmpItr.next();
			Long attachID = (Long) tmpRow.get("ATTACHMENTID");
			if (attachID != null) {
				content = AttachmentUtil.getInstance().readDescriptionAsAttachment(
						attachID);
				// readDescriptionAsAttachment must return a non-null string here; an empty one
				// leaves the stored column as it is.
				if (content.length() > 0) {
					tmpRow.set("FULLDESCRIPTION", content);
					dobj.updateRow(tmpRow);
				}
			}
		}

    	// Replacing data of RequestResolution Table if AttachmentID is available
        if (dobj.containsTable("RequestResolution")) {
		    Iterator tmpItr = dobj.getRows("RequestResolution");
		    Row tmpRow = (Row) tmpItr.next();
		    Long attachID = (Long) tmpRow.get("ATTACHMENTID");
		    if (attachID != null) {
			    content = AttachmentUtil.getInstance().readDescriptionAsAttachment(
					    attachID);
			    if (content.length() > 0) {
				    tmpRow.set("RESOLUTION", content);
				    dobj.updateRow(tmpRow);
			    }
		    }
	    }

	// Replacing Account variables
        Row woAccRow = dobj.getRow("WorkOrderAccountMapping");
	// The account and contract ids come from the work order itself, not from dobj.
	Long accountID = MSPDeskUtil.getInstance().getWOAccountId(woId);
	contractId = MSPBillingUtil.getInstance().getContractId(woId);
	
	// Request variables are replaced first through the v3 work order bean; the result lands in the
	// "description" key of resolvedRequestDescription rather than in a return value.
	WorkOrder woBean = MSPWorkOrderAPIUtil.getInstance().getWorkOrderBean(woId);
	JSONObject resolvedRequestDescription = new JSONObject();
	// Two passes fill the same JSON object: the dollar-variable replacement, then the additional
	// dollar variables of the JobSheetRequestFields set.
	MSPRequestNotificationAPIUtil.getInstance().getReplacedDollarContent(descr, "", woBean, resolvedRequestDescription, "JobSheetRequestFields", null, "E-Mail");
	MSPWorkOrderAPIUtil.getInstance().replaceAdditionalDollarVariables(null, resolvedRequestDescription, woId, woBean, MDHThreadLocal.getHelpdesk(), ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), null, "JobSheetRequestFields", false);

	// Replacing Request variables using the resolved request variables obtained from MDH
	if(resolvedRequestDescription.has("description")) {
		// When no "description" was produced, descr keeps its input text and only the dictionary
		// passes below act on it.
		String resolvedRequestDescriptionString = resolvedRequestDescription.optString("description");
		descr = resolvedRequestDescriptionString;
	}
	
	
	// Replacing Request Dictionary variables
	descr = NotificationStringParser.getInstance().getNotificationString(dobj, descr, false, null, "Request");
	
	// Replace AccountDictionary if AccountID is available, if not get Account values from workorder                  
	if(accountID != null){
		// With a mapped account, its own details fill the Account variables and the account's
		// address fills AccountAddress.
		accountDO = AccountUtil.getInstance().getAccountDetails(accountID);
		descr = NotificationStringParser.getInstance().getNotificationString(accountDO, descr, false, null, "Account");
		descr = MSPNotificationStringParser.getInstance().getMspOrgAddress(descr, "AccountAddress", accountID);
	}
	else {
		// Without an account, the Account variables are taken from the request data, and the
		// address lookup gets a null id.
		descr = NotificationStringParser.getInstance().getNotificationString(dobj, descr, false, null, "Account");
		descr = MSPNotificationStringParser.getInstance().getMspOrgAddress(descr, "AccountAddress", accountID);
	}

	// Replacing ServicePlan & ContractDictionary
        DataObject planDObj = DataAccessUtil.getInstance().get(getServicePlanSQL(contractId));
        // A contract with a service plan supplies the plan and contract variables; otherwise they
        // are taken from dobj.
        if (!planDObj.isEmpty()) {
                descr = NotificationStringParser.getInstance().getNotificationString(planDObj, descr);
        }
        else{
                descr = NotificationStringParser.getInstance().getNotificationString(dobj, descr);
        }

	
        // Replacing Requester variables
            Long requesterID = (Long)dobj.getValue("WorkOrder", "REQUESTERID", new Criteria( Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
            // Technician and requester variables come from a separate query per work order, built
            // by getUserSQLForJobSheet.
            SelectQueryImpl usersql = getUserSQLForJobSheet(woId);
		DataObject usersDO = DataAccessUtil.getInstance().get(usersql);
		// The query result is passed under the "Users" dictionary, so the SDUser and SDTech
		// aliases fill their variables.
		descr = NotificationStringParser.getInstance().getNotificationString(usersDO, descr, false, null, "Users");
			
            //While replacing MSPOrg, in cloud account ID is null. so not considering the Account ID
            if(ServiceDeskUtil.isSCPLicense()){
                    // With this license the organization is taken from getAvailableOrganization
                    // instead of the request's account; accountID is reused here for the
                    // organization.
                    accountID = ServiceDeskUtil.getInstance().getAvailableOrganization();
                    accountDO = ServiceDeskUtil.getInstance().getOrganizationDO(accountID);
            }
            else{
                    // Otherwise the MSP organization's account fills the MSPOrg variables.
                    accountID = AccountUtil.getInstance().getMSPOrganization();
                    accountDO = AccountUtil.getInstance().getAccountDetails(accountID);	
            }
            // This runs after the Account dictionary pass, so accountID and accountDO now refer to
            // the organization and no longer to the request's account.
            descr = NotificationStringParser.getInstance().getNotificationString(accountDO, descr, false, null, "MSPOrg");
            descr = MSPNotificationStringParser.getInstance().getMspOrgAddress(descr, "OrgAddress", accountID);
            
            // Sub-account variables are replaced only with this license, which is also when
            // woAccRow is read, so dobj must then hold a WorkOrderAccountMapping row.
            if(ServiceDeskUtil.isSCPLicense()){
                // With no sub-account, the address lookup gets a null id and the variables fall
                // back to dobj.
                Long subAccID = (Long)woAccRow.get("SUBACCOUNTID");
                if (subAccID != null){
                    DataObject subAccDO = AccountUtil.getInstance().getAccountDetails(subAccID);
                    descr = MSPNotificationStringParser.getInstance().getMspOrgAddress(descr, "SubAccountAddress", subAccID);
                    descr = MSPNotificationStringParser.getInstance().getNotificationString(subAccDO, descr, false, null, "SubAccount");
                }
                else{
                    descr = MSPNotificationStringParser.getInstance().getMspOrgAddress(descr, "SubAccountAddress", subAccID);
                    descr = MSPNotificationStringParser.getInstance().getNotificationString(dobj, descr, false, null, "SubAccount");
                }
            }

            //This code is to replace time entry fields
            descr = MSPNotificationStringParser.getInstance().replaceTimeEntry(woId, jobsheetId, descr, request);
            
	    //This code is to replace notes on jobsheet template
	    java.util.TreeMap notesMap = MSPWorkOrderUtil.getInstance().getWONotes(woId, false);

	    // The notes map is copied into a TreeMap in reverse key order so that replaceNotes
	    // receives the highest key first.
	    java.util.TreeMap sortedNotesMap = new java.util.TreeMap(Comparator.reverseOrder());

	    sortedNotesMap.putAll(notesMap);
	    descr = MSPNotificationStringParser.getInstance().replaceNotes(descr, sortedNotesMap);

	    java.util.Hashtable woHash = new java.util.Hashtable();

	    // Sign-off details are loaded only when sign-off is enabled; otherwise
	    // replaceRequesterSign gets an empty table.
	    if(ServiceDeskUtil.getInstance().isSignoffEnabled()){
		    WorkOrderUtil.getInstance().getSignoffDetails(woHash, woId, false);
	    }

	    // The signature is replaced last, after every other variable.
	    descr = MSPNotificationStringParser.getInstance().replaceRequesterSign(descr, woHash);

		return descr;
    }
    
    /**
	 * Exports the job sheet as a PDF and adds it as a notification attachment of the request.
	 * @param woID
	 * @param templateName
	 * @param height
	 * @param width
	 * @param cookies
	 * @param url
	 * @param fileContent
	 * @return the created attachment
	 * @throws Exception
	 */
    public JSONObject generatePDFAndAttach(Long woID,String templateName, Long height, Long width, JSONArray cookies, String url, String fileContent) throws Exception{
		// Builds the option object for PDFExport: the page URL and/or the inline content, the page
		// size, and an empty "pdf" object.
		JSONObject opt=new JSONObject();
		if(url!=null){
			opt.put("url",url);
		}
		// Inline content is nested as {"options":{"content":...}}; both url and content may be set
		// at once.
		if(fileContent!=null){
			//if url parameter is empty, then content param should be the json obj {"content":"..."}
			opt.put("options",new JSONObject());
			opt.getJSONObject("options").put("content",fileContent);
		}
		// A missing height defaults to 1080 and a missing width to 1200.
		if (height!=null){
			opt.put("height",height);
		}else{
			opt.put("height",1080);
		}
		if (width!=null){
			opt.put("width",width);
		}else{
			opt.put("width",1200);
		}
		opt.put("pdf",new JSONObject());

		// The template name, when given, becomes part of the file name.
		String fileName = getJobsheetFileName(woID, templateName);

		// The PDF is written under the server root, in custom/pdffolder, with the file name from
		// getJobsheetFileName.
		String outputFilePath = SDDataManager.getInstance().getRootDir()+"custom"+File.separator+"pdffolder"+File.separator+fileName;

		PDFExport pdfExport = new PDFExport();

		// A non-blank result from excutePdf is the export error; it is thrown as the message of a
		// new Exception.
		String result = pdfExport.excutePdf(pdfExport.updatePdfprop(outputFilePath,new StringBuilder(),opt,cookies));
		if(result!=null && !result.trim().isEmpty()){
			throw new Exception(result);
		}
		File exportedFile = new File(outputFilePath);
		JSONObject attachmentObject = null;
		try {
			// Attaches the file as a notification attachment of the request by building the
			// navigation info of that request's notifications path.
			String urlPath =  "/requests/" + woID.toString() + "/notifications";
			NavigationInfo navigationInfo = APIFrameworkUtil.getNavigationInfo(urlPath);
			Entity entity = Entity.getByName("notification");
			Field attachmentField = EntityFields.getFieldByName(entity, "attachments");
			EntityOrRelationshipResponse er = AttachmentUtil.getInstance().handleAttachments(exportedFile, (DataObject)null, navigationInfo, entity, (HashMap) null, attachmentField, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), null);
			// Only the "attachment" object of the GET form of the response is returned.
			attachmentObject = er.getResultJSON(EntityOperation.GET).getJSONObject("attachment");
		} catch (Exception e) {
			  throw e;
		}
		finally {
			// The temporary PDF is deleted whether attaching succeeded or failed.
			if(exportedFile.exists()){
				exportedFile.delete();
			}
			
		}
		return attachmentObject;
	}
    
    /**
	 * Generates the job sheet PDF of the request, attaches it and writes the attachment details to the response.
	 * @param request
	 * @param response
	 */
    public void sendJobSheetAsMail(HttpServletRequest request, HttpServletResponse response)
    {
        try {
            // workOrderID must be a number; a missing or non-numeric value throws and is handled
            // only by the logging catch below.
            Long woID = Long.valueOf(request.getParameter("workOrderID"));
            // The PDF renderer fetches the print view of the job sheet from the local web server,
            // using the current scheme and the installed port.
            String jobSheetURL = ServiceDeskUtil.getInstance().getScheme()+"://localhost:"+SDInstallUtil.getWebServerPort()+"/WorkOrder.do?woMode=jobSheetPrintWO&fromexportPDF=true&woID="
                +woID;
                // An optional templateId chooses the job sheet template; Long.parseLong makes sure
                // only a number is appended.
                if(request.getParameter("templateId")!=null && !"".equals(request.getParameter("templateId"))){
                    jobSheetURL = jobSheetURL+"&jId="+Long.parseLong(request.getParameter("templateId"));  
                }
                Long height = null;
                // Page height and width are optional; generatePDFAndAttach uses 1080 by 1200 when
                // they are missing.
                if(request.getParameter("pageheight")!=null){
                     height = Long.parseLong(request.getParameter("pageheight"));  
                }
                Long width = null;
                if(request.getParameter("pagewidth")!=null){
                     width = Long.parseLong(request.getParameter("pagewidth"));  
                }
                // The caller's cookies are passed along, so the renderer loads the print page in
                // the same session as the user.
                JSONArray cookies = new PDFExport().GetCookies(request);
                // A null template name keeps the file name as the configured one, with no template
                // suffix.
                JSONObject attachmentObject = generatePDFAndAttach(woID,null, height, width, cookies,jobSheetURL,null);
                Long attachmentID = attachmentObject.getLong("id");
                PrintWriter out = response.getWriter();
                if (attachmentID == null) {
                    out.print("Error occurred while adding jobsheet as attachment");
                }else{
                    // On success the response body is a JSON array holding one array that contains
                    // the attachment object.
                    JSONArray list = new JSONArray();
                    JSONArray attachmentObjectArray = new JSONArray();
                    attachmentObjectArray.put(attachmentObject);
                    list.put(attachmentObjectArray);
                    out.print(list);
                }
                out.close();
            
        } catch(Exception e) {
              // Any failure is logged, and nothing is written to the response.
              Logger.getLogger(JobSheetUtil.class.getName()).log(Level.SEVERE, "Exception while uploading jobsheet as attachement:" + e);  
        }
    }
    
    private String getJobsheetFileName(Long woID,String jobSheetTempName) throws Exception{
           // "JobSheet.pdf" is the fallback when the configured name is missing or empty, because
           // the exception thrown then is caught just below.
           String fileName = "JobSheet.pdf";
		  try{
			  // The base name is read from the global config, under the "jobsheet" category and
			  // the "FileName" parameter.
			  String jobSheetName = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("jobsheet", "FileName");
			  if(jobSheetName == null || jobSheetName.isEmpty()){
				  Logger.getLogger(JobSheetUtil.class.getName()).log(Level.SEVERE, "The jobSheet pdf file name is null or empty for workorderId"+woID);
				  throw new Exception("The jobSheet pdf file name is null or empty for workorderId"+woID);
			  }else{
				  // ${WorkOrderID} is matched without regard to case; for example,
				  // "JobSheet_${WorkOrderID}" with work order 105 gives "JobSheet_105.pdf".
				  fileName = jobSheetName.replaceAll("(?i)\\$\\{WorkOrderID\\}", String.valueOf(woID))+".pdf";
                                  if(jobSheetTempName != null){
                                      // Spaces are removed and backslashes become underscores
                                      // before the rest is filtered, so "Site Visit" becomes
                                      // "SiteVisit" and the name becomes
                                      // "JobSheet_105_SiteVisit.pdf".
                                      jobSheetTempName = jobSheetTempName.replaceAll(" ", "");
                                      jobSheetTempName = jobSheetTempName.replaceAll("\\\\", "_");
                                      jobSheetTempName = StringUtil.getInstance().replaceSpecialCharactersInFileName(jobSheetTempName);
                                      fileName = fileName.replace(".pdf", "_" + jobSheetTempName + ".pdf");
                                  }
			  }
		  }catch (Exception ex) {
			  // Only the message is logged, and fileName keeps its last value, so the default name
			  // or the name built so far is still used.
			  Logger.getLogger(JobSheetUtil.class.getName()).log(Level.SEVERE, ex.getMessage());
		  }
		  // Directory traversal characters are stripped from every name, the default included,
		  // before it is joined to the output folder path.
		  fileName= SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
		return fileName;
	}
}
