package com.adventnet.mspdesk.util;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.setup.form.AccountDefForm;
import com.adventnet.servicedesk.utils.AccountUtilStub;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MSPMDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class AccountUtil implements AccountUtilStub{

    private static Logger logger = Logger.getLogger(AccountUtil.class.getName());

    private StringBuffer logMessage = new StringBuffer();

    /**
     * Collects department ids for the given sites over all list pages, inactive departments
     * included, acting as the current user.
     */
    private Vector getDepartmentsForSitesForAccountDeletion(ArrayList siteList) throws Exception{
		Vector deptIds = new Vector();
		boolean has_more = false;
		int start_index = 0;

		JSONObject inputData = new JSONObject()
									.put("include_inactive_value", true)
									.put("list_info", new JSONObject()
															.put("row_count", 100)
															.put("search_criteria", new JSONArray().put(new JSONObject()
																											 .put("field", "site")
																											 .put("condition", "in")
																											 .put("value", siteList)
																											 .put("logical_operator", "and")

																								   )
																   )
									);
		do{
			// inputData is reused across pages, so start_index has to be reset on every pass
			// before the call.
			inputData.getJSONObject("list_info").put("start_index", start_index);
			APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("department", inputData, null, null, null,ServiceDeskUtil.getInstance().getUserId(),false,false,null, null, null, false, false);
			JSONObject resObj = (JSONObject)apiRequest.result.er.getResultJSON(EntityOperation.GET);

			has_more = resObj.getJSONObject("list_info").getBoolean("has_more_rows");
			JSONArray deptArr = resObj.optJSONArray(apiRequest.entity.getPluralName());

			for(int i=0;i<deptArr.length();i++){
				JSONObject jsonObject = deptArr.getJSONObject(i);
				deptIds.add(jsonObject.get("id"));
			}
			// The step must equal row_count (100), or pages overlap or skip rows: starts run 0,
			// 100, 200 until has_more_rows is false.
			start_index = start_index + 100;
		}
		while(has_more);
		return deptIds;
	}
    /**
     * An account with a PortalAccounts row only loses the attachments of the given helpdesk,
     * deleted with flag false. Any other account loses all its attachments, deleted with flag
     * true.
     */
    public void deleteAccountAttachments(Long accountId,Long helpdeskID) throws Exception {
        //Check Portal or MSP
        Criteria portalAccountsCrit = new Criteria(Column.getColumn("PortalAccounts", "ACCOUNTID"),accountId, 0);
        DataObject dObj = MSPMDHSettings.getInstance().getAllHelpdeskData("PortalAccounts", portalAccountsCrit);
        if (dObj!=null && dObj.containsTable("PortalAccounts")) {  //Portal Delete Attachments Only in Portal Account
            deletePortalAttachments(accountId,helpdeskID);
        }
        else{
            deleteAllAttachments(accountId);
        }

    }
     /**
      * Removes every AccountAttachments row of the account regardless of HELPDESKID.
      */
     public void deleteAllAttachments(Long accountId) throws Exception {
        DataObject dObj = (DataObject)DataAccessUtil.getInstance().get("AccountAttachments", new Criteria(Column.getColumn("AccountAttachments", "ACCOUNTID"), accountId, 0));
        if (dObj != null && dObj.containsTable("AccountAttachments")) {
            Iterator itr = dObj.getRows("AccountAttachments");
            while(itr.hasNext()){
                Row row = (Row) itr.next();
                AttachmentUtil.getInstance().deleteAttachments((Long)row.get("ATTACHMENTID"),true);
            }
        }
    }


    /**
     * Both ACCOUNTID and HELPDESKID must match, so other helpdesks' attachments of the same
     * account are kept.
     */
    public void deletePortalAttachments(Long accountId,Long helpdeskID) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("AccountAttachments", "ACCOUNTID"), accountId, 0);
        crit = crit.and(new Criteria(Column.getColumn("AccountAttachments", "HELPDESKID"), helpdeskID, 0));
        DataObject dObj = (DataObject)DataAccessUtil.getInstance().get("AccountAttachments", crit);
        if (dObj != null && dObj.containsTable("AccountAttachments")) {
            Iterator itr = dObj.getRows("AccountAttachments");
            while(itr.hasNext()){
                Row row = (Row) itr.next();
                AttachmentUtil.getInstance().deleteAttachments((Long)row.get("ATTACHMENTID"),false);
            }
        }
    }
    /**
     * The name match is exact and case-sensitive; an unknown name gives null.
     */
    public Long getMSPAccountId(String accountName) throws Exception{
        HashMap accountsMap = (HashMap) getValueKeyMap(getAllAccounts(false));
        return (Long) accountsMap.get(accountName);
    }
    /**
     * A null accountName throws NullPointerException from toLowerCase.
     */
    public Long getMSPAccountIdLowerCase(String accountName) throws Exception{
        HashMap accountsMap = (HashMap) getValueKeyMap(getAllAccountsLowerCase());
        return (Long) accountsMap.get(accountName.toLowerCase());
    }
    public Long getAccountIdAcrossPortalInLowerCase(String accountName) throws Exception{
        HashMap accountsMap = (HashMap) getValueKeyMapInLowerCase(getAllPortalAccounts());
        return (Long) accountsMap.get(accountName.toLowerCase());
    }

    @Override
    public String getAccountName(Long accountId) throws Exception{
        Map accountsMap = getAllAccounts(false);
        return (String) accountsMap.get(accountId);
    }

    @Override
    public String getAccountNameFromSite(Long siteId) throws Exception {
        // A site with no active account mapping falls back to the deleted-site lookup, so names
        // still resolve for removed sites.
        Long accId = getAccountForSite(siteId);
        if(accId == null){
            accId = getAccountForDeletedSite(siteId);
        }
        return getAccountName(accId);
    }

    public String getAccNameAcrossPortal(Long accountId) throws Exception{
        HashMap accountsMap = getAllPortalAccounts();
        return (String) accountsMap.get(accountId);
    }
    public String getRequesterAccountName(Long userId) throws Exception{
        Long accountId = getRequesterAccount(userId);
        return getAccountName(accountId);
    }
    public DataObject addAccountInfo(ActionForm form, Long userId) throws Exception{
        /**
         * Check whether the user is permitted to add new accounts.
        **/
        HashMap<String, Boolean>  resources = MSPThreadLocal.get();
        boolean fromInteg = false;
        // A missing FromInteg entry counts as false, so permission checks then apply.
        if(resources.containsKey("FromInteg")){
        	fromInteg = resources.get("FromInteg");
        }
        // Access is denied only when every clause holds, so any one of these grants it: an
        // integration call, SDOrgAdmin, SDAdmin, SDAccountAdmin with the CreateAccount setting on,
        // CreateAccounts without SDAccountAdmin, or no current user id. An SDAccountAdmin with
        // CreateAccounts but the setting off is denied.
        if (!fromInteg && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin") || (!ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("SDAccountAdmin", "CreateAccount"))) && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin") || !(ServiceDeskUtil.getInstance().isUserContainsRole("CreateAccounts"))) && ServiceDeskUtil.getInstance().getUserId() != null){
            // Denial returns null instead of throwing, so callers must treat null as "not
            // permitted".
            return null;
        }        
        logger.log(Level.INFO, "Inside addAccountInfo() ...");

        AccountDefForm f = (AccountDefForm) form;
        String name = getAccountNameFromForm(f);
        String description = f.getDescription();
        DataObject addCatgDO = null;
               
        DataObject dobj1 = ResourcesUtil.getInstance().constructDataObject();
        Row r_org = new Row("SDOrganization");
        r_org.set("NAME", name);
        r_org.set("CREATEDTIME",new Long(System.currentTimeMillis()));
        r_org.set("DESCRIPTION",description);
        dobj1.addRow(r_org);
        // logMessage is an instance field, so each call on the same object appends after the text
        // of earlier calls.
        logMessage.append("--Account Details-- \nAccount Name: "+name+"\nDescription: "+description+"\n" );

        Row r_address = new Row("AaaPostalAddress");
        r_address.set("DOOR_NO", f.getDoorNumber());
        r_address.set("STREET" , f.getStreet());
        r_address.set("CITY" , f.getCity());
        r_address.set("LANDMARK" , f.getLandmark());
        r_address.set("POSTALCODE" , f.getPostalCode());
        r_address.set("STATE" , f.getState());
        String countryName = getCountryNameFromAccountForm(f);
        r_address.set("COUNTRY" , countryName);
        dobj1.addRow(r_address);
        logMessage.append("\n--Address--\nDoor_No: "+f.getDoorNumber()+"\nStreet: "+f.getStreet()+"\n");
        logMessage.append("City: "+f.getCity()+"\nLandmark: "+f.getLandmark()+"\nPostal_Code: "+f.getPostalCode()+"\n");
        logMessage.append("State: "+f.getState()+"\nCountry: "+countryName+"\n");

        Row r_org_address = new Row("SDOrgPostalAddr");
        // The link rows copy ORG_ID and POSTALADDR_ID from the new rows before anything is stored,
        // so all six rows must stay in the one DataObject passed to add below.
        r_org_address.set("ORG_ID", r_org.get("ORG_ID"));
        r_org_address.set("POSTALADDR_ID", r_address.get("POSTALADDR_ID"));
        dobj1.addRow(r_org_address);

        Row r_contact = new Row("AaaContactInfo");
        r_contact.set("EMAILID", f.getOrganizationEmail());
        r_contact.set("LANDLINE", f.getOrganizationPhone());
        r_contact.set("FAX", f.getOrganizationFax());
        r_contact.set("WEB_URL", f.getOrganizationUrl());
        dobj1.addRow(r_contact);
        logMessage.append("\n--Contact Info--\nEmail: "+f.getOrganizationEmail()+"\nLandline: "+f.getOrganizationPhone()+"\n");
        logMessage.append("Fax: "+f.getOrganizationFax()+"\nWeb URL: "+f.getOrganizationUrl()+"\n");

        Row r_org_contact = new Row("SDOrgContactInfo");
        r_org_contact.set("ORG_ID", r_org.get("ORG_ID"));
        r_org_contact.set("CONTACTINFO_ID", r_contact.get("CONTACTINFO_ID"));
        dobj1.addRow(r_org_contact);
       
        addCatgDO = ResourcesUtil.getInstance().add(dobj1);
        
           return addCatgDO;
    }

    private DataObject getAllAccountDetails(boolean additionalFields) throws Exception {
        return getAccountDetails((Criteria)null,additionalFields);
    }

    public DataObject getAllAccountDetails(Long userId, String searchString, int from, int limit, boolean additionalFields) throws Exception {
        // Search and paging apply only when the search text is non-blank, from is not 0, or limit
        // is not -1; -1 with 0 means the whole list.
        if ((searchString != null && !searchString.trim().equals("")) || from != 0 || limit != -1) {
            Criteria crit = null;
            if (searchString != null && !searchString.trim().equals("")) {
                crit = new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME"), searchString, 2);
            }
            HashMap<String, Boolean>  resources = MSPThreadLocal.get();
            boolean fromInteg = false;
            if(resources.containsKey("FromInteg")){
            	fromInteg = resources.get("FromInteg");
            }
            if(!fromInteg && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                Map accountsMap = getAllAccounts(userId);
                // Non-admins are limited to the ids returned by getAllAccounts(userId), combined
                // with any name search.
                Criteria accountCrit = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), (Object[])accountsMap.keySet().toArray(), 8);
                crit = (crit == null) ? accountCrit : crit.and(accountCrit);
            }
            return getAccountDetails(crit, from, limit, additionalFields);
        }
        // Without search or range, the shortcut for a single permitted account also applies.
        return getAllAccountDetails(userId, additionalFields);

    }

    public DataObject getAllAccountDetails(Long userId, boolean additionalFields) throws Exception {
        /*
         * Check whether user is SDAdmin. Otherwise the user can only view the permitted accounts.
         */
        HashMap<String, Boolean>  resources = MSPThreadLocal.get();
        boolean fromInteg = false;
        if(resources.containsKey("FromInteg")){
        	fromInteg = resources.get("FromInteg");
        }
        if(!fromInteg && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
            Map accountsMap = getAllAccounts(userId);
            // With exactly one permitted account, additionalFields is not passed on; the single-id
            // overload always asks for true.
            if(accountsMap.size() == 1){
                Long accountId = (Long)(accountsMap.keySet().iterator().next());
                return getAccountDetails(accountId);
            }
            Set accountSet = accountsMap.keySet();
            return getAccountDetails(accountSet,additionalFields);
        }
        return getAllAccountDetails(additionalFields);
    }
     public DataObject getAccountDetails(Long accountId) throws Exception {
         // Zero means no account and returns null without a query; a null id throws
         // NullPointerException on unboxing.
         if(accountId == 0l){
            return null;
        }
        return getAccountDetails(accountId,true);
    }
     public DataObject getAccountDetails(Collection accountIds, boolean additionalFields) throws Exception {
        Criteria criteria=new Criteria(Column.getColumn("SDOrganization", "ORG_ID"),(Object[])accountIds.toArray(),8);
        return getAccountDetails(criteria,additionalFields);
    }
     public DataObject getAccountDetails(Long[] accountIds, boolean additionalFields) throws Exception {
        Criteria criteria=new Criteria(Column.getColumn("SDOrganization", "ORG_ID"),accountIds,8);
        return getAccountDetails(criteria,additionalFields);
    }

    public DataObject getAccountDetails(Long accountID, boolean additionalFields) throws Exception {
        if(accountID == 0l){
            return null;
        }
        Criteria criteria=new Criteria(Column.getColumn("SDOrganization", "ORG_ID"),accountID,0);
        return getAccountDetails(criteria,additionalFields);
    }

     private DataObject getAccountDetails(Criteria criteria, boolean additionalFields) throws Exception{
       return getAccountDetails(criteria,0,-1,additionalFields);
     }
     /**
      * Reads accounts with contact, address, advisory, service mapping, portal and sales rep data;
      * the same account can come back with several joined rows.
      */
     private DataObject getAccountDetails(Criteria criteria,int from, int limit, boolean additionalFields) throws Exception{
         Table tb = Table.getTable("AccountDefinition");
         SelectQueryImpl sqImpl = new SelectQueryImpl(tb);

         //tables' join
         String[] baseTableColumns3={"ORG_ID"};
         String[] referencedTableColumns3={"ORG_ID"};
         Join join3=new Join("AccountDefinition","SDOrganization",baseTableColumns3, referencedTableColumns3,2);
         sqImpl.addJoin(join3);

         Join j1 = new Join("SDOrganization", "SDOrgContactInfo",
                 new String[] {"ORG_ID"},
                 new String[] {"ORG_ID"}, 1);
         sqImpl.addJoin(j1);

         Join j2 = new Join("SDOrgContactInfo", "AaaContactInfo",
                 new String[] {"CONTACTINFO_ID"},
                 new String[] {"CONTACTINFO_ID"}, 1);
         sqImpl.addJoin(j2);

         Join j3 = new Join("SDOrganization", "SDOrgPostalAddr",
                 new String[] {"ORG_ID"},
                 new String[] {"ORG_ID"}, 1);
         sqImpl.addJoin(j3);

         Join j4 = new Join("SDOrgPostalAddr", "AaaPostalAddress",
                 new String[] {"POSTALADDR_ID"},
                 new String[] {"POSTALADDR_ID"}, 1);
         sqImpl.addJoin(j4);

         Join j5 = new Join("AccountDefinition", "AccountAdvisory",
                     baseTableColumns3,
                 new String[] {"ACCOUNTID"}, 1);
         sqImpl.addJoin(j5);

         Join j8 = new Join("AccountDefinition", "AccountServicesMapping",
                     baseTableColumns3,
                 new String[] {"ACCOUNTID"}, 1);
         sqImpl.addJoin(j8);



         sqImpl.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
         sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "*"));
         sqImpl.addSelectColumn(Column.getColumn("SDOrgContactInfo", "*"));
         sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
         sqImpl.addSelectColumn(Column.getColumn("SDOrgPostalAddr", "*"));
         sqImpl.addSelectColumn(Column.getColumn("AaaPostalAddress", "*"));
         sqImpl.addSelectColumn(Column.getColumn("AccountAdvisory", "*"));
         sqImpl.addSelectColumn(Column.getColumn("AccountServicesMapping", "*"));
         
         Join j6 = new Join("AccountDefinition", "PortalAccounts",
                     baseTableColumns3,
                 new String[] {"ACCOUNTID"}, 1);
         sqImpl.addJoin(j6);
         // AaaUser is joined under the alias SalesRep, so its columns must be selected by that
         // alias.
         sqImpl.addJoin(new Join("PortalAccounts","AaaUser",new String[]{"SALESREP_ID"},new String[]{"USER_ID"}, "PortalAccounts", "SalesRep",  1));
         sqImpl.addSelectColumn(Column.getColumn("PortalAccounts", "*"));
         sqImpl.addSelectColumn(Column.getColumn("SalesRep", "*"));
         
         
         // The additional fields table is joined only when its definition exists in the metadata,
         // so the query also runs without it.
         TableDefinition accAddDef = MetaDataUtil.getTableDefinitionByName("AccountAdditionalFields");
    	 if(accAddDef != null){
    		 Join j7 = new Join("AccountDefinition", "AccountAdditionalFields",
                     baseTableColumns3, new String[] {"INSTANCE_ID"}, 1);
             sqImpl.addJoin(j7);
             sqImpl.addSelectColumn(Column.getColumn("AccountAdditionalFields", "*"));
    	 }
         if(criteria != null){
             sqImpl.setCriteria(criteria);
         }
         // A range is set only when paging was asked for; from 0 with limit -1 means no range.
         if(from != 0 || limit != -1){
             sqImpl.setRange(new Range(from,limit));
         }

         DataObject depDO = null;
         depDO = (DataObject) DataAccessUtil.getInstance().get(sqImpl);

         // An empty result raises ER_NO_DATA_EXISTS rather than returning an empty DataObject, so
         // every caller of the Criteria overloads gets an exception for no match.
         if(depDO.isEmpty() && !depDO.containsTable("SDOrganization")) {
             ServiceDeskException sde = new ServiceDeskException("Account does not exist.");
             sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
             throw sde;
         }
         return depDO;

     }

    /**
     * Allowed for integration calls, SDAdmin, or a user with ModifyAccounts who is permitted for
     * this account; otherwise returns null.
     */
    public DataObject updateAccountInfo(ActionForm form, DataObject depDO, HttpServletRequest request) throws Exception{
        /**
         * Only SDAdmin, or a user with ModifyAccounts who is permitted for the account, may update it.
        **/
        HashMap<String, Boolean>  resources = MSPThreadLocal.get();
        boolean fromInteg = false;
        if(resources.containsKey("FromInteg")){
        	fromInteg = resources.get("FromInteg");
        }
        Row accountRow = null;        
        // depDO must hold an AccountDefinition row, since its ORG_ID is read before the permission
        // check.
        accountRow = (Row) depDO.getRow("AccountDefinition");   
        Long accountid = (Long) accountRow.get("ORG_ID");
        if(!fromInteg && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
        	if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyAccounts") || !isUserPermittedForAccount(accountid, null)) {
        		return null;
        	}           
        }
        logger.log(Level.INFO, "updateAccountInfo with DataObject invoked...");
        DataObject dep_saved = saveAccountInfo(form,depDO);
            
         return dep_saved;
       
    }
}
