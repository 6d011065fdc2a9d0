package com.adventnet.mspdesk.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.setup.form.AccountDefForm;
import com.adventnet.servicedesk.utils.AccountUtilStub;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.adsync.ADSyncConstants;
import com.calvodex.mdh.MSPMDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class AccountUtil implements AccountUtilStub{
	
	private static Logger logger = Logger.getLogger(AccountUtil.class.getName());
	private StringBuffer logMessage = new StringBuffer();
	public static final JSONArray MSP_RESERVED_KEY;

	private Long accountCITypeID = null;

	/**
	 * Returns the comma-separated IDs of the OUs of the given domain that are
	 * shared with accounts other than the given one.
	 * 
	 * @param accId:
	 *            Account id to exclude
	 * @param domId:
	 *            Domain id of the OUs
	 */

	public String getSharedOusForAllOtherAccount(String accId,Long domId) throws Exception {
		
		// Returns the OUIDs as a comma-separated string, or an empty string when no row matches.
		// An OU is listed only if it belongs to domId, is not deleted, and is mapped to some
		// account other than accId in the same domain.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ADOrganizationalUnits"));
        sq.addSelectColumn(Column.getColumn("ADOrganizationalUnits", "*"));
        sq.addJoin(new Join("ADOrganizationalUnits", "SharedDomainOUMapping", new String[]{"OUID"},new String[]{"OUID"},Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("SharedDomainOUMapping", "*"));
        sq.addJoin(new Join("SharedDomainOUMapping", "SharedDomainAccMapping", new String[]{"OUMAPPINGID"},new String[]{"MAPPINGID"},Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("SharedDomainOUMapping", "*"));
        Criteria criteria = new Criteria(Column.getColumn("SharedDomainAccMapping", "ACCOUNTID"), accId, QueryConstants.NOT_EQUAL);
        criteria =criteria.and(new Criteria(Column.getColumn("SharedDomainAccMapping", "DOMAINID"), domId, QueryConstants.EQUAL));
        criteria =criteria.and(new Criteria(Column.getColumn("ADOrganizationalUnits", "DOMAINID"), domId, QueryConstants.EQUAL));
        criteria =criteria.and(new Criteria(Column.getColumn("ADOrganizationalUnits", "IS_DELETED"),ADSyncConstants.NOT_DELETED , QueryConstants.EQUAL));
        sq.setCriteria(criteria);
        DataObject doWO=DataAccessUtil.getInstance().get(sq);
        StringBuilder ouList = new StringBuilder();
        Iterator ouAcclist = doWO.getRows("SharedDomainOUMapping");
        // The separator stays empty until the first id is written, so there is no leading comma.
        // For example, ids 12 and 15 give "12,15".
        String sep = "";
        while (ouAcclist.hasNext())
        {
        	Row ous=(Row)ouAcclist.next();
        	Long ouId=(Long)ous.get("OUID");
        	ouList.append(sep);
        	ouList.append(ouId);
        	sep = ",";
        } 
                
		return ouList.toString();
		
	}
	/**
	 * Returns users holding the SDAccountManager role, keyed by USER_ID. Each value is a list of
	 * first name, department name and email. A null or zero accountId adds no account filter, so
	 * managers of every account are returned.
	 */
	public Hashtable getAccManagersForAccount (Long accountId) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaLogin"));

		sql.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN));

		sql.addJoin(new Join("AaaAccount", "SDAuthorizedRole", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.INNER_JOIN));
		sql.addJoin(new Join("SDAuthorizedRole", "AaaRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.INNER_JOIN));
		sql.addJoin(new Join("AaaLogin", "AaaUser", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));

		sql.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));

		sql.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] { "CONTACTINFO_ID" }, new String[] { "CONTACTINFO_ID" }, Join.INNER_JOIN));

		sql.addJoin(new Join("AaaLogin", "UserDepartment", new String[] { "USER_ID" }, new String[] { "USERID" }, Join.INNER_JOIN));

		sql.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[] { "DEPTID" }, new String[] { "DEPTID" }, Join.INNER_JOIN));

		Criteria criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDAccountManager", QueryConstants.EQUAL);
		sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
		sql.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
		sql.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
		// The AccountSiteMapping join is added only when filtering, so an unfiltered query still
		// returns managers whose department site has no account mapping.
		if (accountId != null && accountId != 0L) {
			sql.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[] { "SITEID" }, new String[] { "SITEID" }, Join.INNER_JOIN));

			// This column is selected fifth, so the value indexes 1 to 4 read in transform() are
			// unaffected.
			sql.addSelectColumn(Column.getColumn("AccountSiteMapping", "ACCOUNTID"));
			Criteria accountCriteria = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
			if (criteria != null) {
				criteria = criteria.and(accountCriteria);
			} else {
				criteria = accountCriteria;
			}

		}
		if (criteria != null) {
			sql.setCriteria(criteria);
		}

		logger.log(Level.INFO, new StringBuilder().append("Database connection Is Requested : ").append("getAccManagersForAccount").toString());
		return (Hashtable) SDQueryExecutor.execQuery(sql, new SDQueryExecutor.SDDataSetTransformer<Hashtable>() {

			@Override
			public Hashtable transform(DataSet userDetails) throws SQLException {
				Hashtable accManagers = new Hashtable();
				try {
					// A user matched through several departments or sites overwrites the earlier
					// entry, so the last row read wins. A read error is logged and the map built
					// so far is returned.
					while (userDetails.next()) {
						// DataSet indexes follow the order of the addSelectColumn calls above,
						// with USER_ID at 4. Reordering those calls changes what each index reads.
						Long userId = (Long) userDetails.getValue(4);
						ArrayList userDetail = new ArrayList(2);
						userDetail.add((String) userDetails.getValue(1));
						userDetail.add((String) userDetails.getValue(2));
						userDetail.add((String) userDetails.getValue(3));
						accManagers.put(userId, userDetail);
					}
					
					
				} catch (Exception e) {
					logger.log(Level.SEVERE, new StringBuilder().append("Account Managers - Execption when trying to get Account managers list for Account ---->").append(e.getMessage()).toString(), e);
				}
				return accManagers;
			}
		});
	}

	@Override
	public ArrayList getUserSites(Long userId) throws Exception {
		// Account managers get every site of their account. The result is null if the account has
		// no entry in the site map.
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager",userId)) {
			HashMap accountSiteMap = getAccountSiteMap();
			Long accId = getRequesterAccount(userId);
			return (ArrayList)accountSiteMap.get(accId);
		}
		else if("Requester".equals(ServiceDeskUtil.getInstance().getUserType(userId))) {
			// A requester always gets a one-element list holding their own site.
			ArrayList siteIds = new ArrayList();
			siteIds.add(ServiceDeskUtil.getInstance().getRequesterSite(userId));
			return siteIds;
		}
		else {
			return TechSiteMappingUtil.getInstance().getAssociatedAndReferencedSites(userId);
		}
	}
	/**
	 * @return Returns the work log types that are not deleted, mapped from id to name
	 *  and sorted by name in ascending order.
	 * @throws Exception
	 */
	public HashMap getAllWorkLogTypes() throws Exception 
	{
		return getAllWorkLogTypes(null);
	}

	/**
	 * When chargeId is given, the work log type already set on that charge is included even if it
	 * has since been deleted. The map keeps insertion order, which is ascending by name.
	 */
	public HashMap getAllWorkLogTypes(Long chargeId) throws Exception 
	{
		Long workLogTypeId = null;
		if(chargeId!=null)
		{
			workLogTypeId = (Long) DBUtilities.getInstance().getResultObject("ChargesTable",new Criteria(Column.getColumn("ChargesTable", "CHARGEID"),chargeId,QueryConstants.EQUAL),"WORKLOGTYPEID");
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkLogTypeDefinition"));
		Column nameColumn = Column.getColumn("WorkLogTypeDefinition", "NAME");
		query.addSelectColumn(Column.getColumn("WorkLogTypeDefinition", "WORKLOGTYPEID"));
		query.addSelectColumn(nameColumn);
		query.addSortColumn(new SortColumn(nameColumn, true));
		Criteria c = new Criteria(Column.getColumn("WorkLogTypeDefinition", "ISDELETED"),false,QueryConstants.EQUAL);
		if(workLogTypeId!=null)
		{
			c = c.or(new Criteria(Column.getColumn("WorkLogTypeDefinition", "WORKLOGTYPEID"),workLogTypeId,QueryConstants.EQUAL));
		}
		query.setCriteria(c);
		DataObject dObject = DataAccessUtil.getInstance().get(query);
		Iterator wLogTypeRows = dObject.getRows("WorkLogTypeDefinition");
		HashMap allTypesMap = new LinkedHashMap();
		Long typeId = null;
		String typeName = null;
		Row typeRow = null;
		while(wLogTypeRows.hasNext())
		{
			typeRow = (Row)wLogTypeRows.next();
			typeId = (Long) typeRow.get("WORKLOGTYPEID");
			typeName = (String) typeRow.get("NAME");
			allTypesMap.put(typeId,typeName);
		}
		return allTypesMap;
	}

	public Long getAccountCITypeID() throws Exception
	{
		// Looked up once per instance and reused afterwards.
		if(accountCITypeID==null)
		{
			accountCITypeID = CustomModuleUtil.getEntityID("account");
		}
		return accountCITypeID;
	}

	/**
	 * Creates the account and then its mail domains. Any failure rolls back and rethrows the
	 * original exception.
	 */
	public Long accountCIAddition(AccountDefForm accountForm) throws Exception {
		DataObject accountDo = null;
		Long accountId = null;
		try {
			accountDo = addAccount(accountForm, null, null, null, false);
			String itemID = accountDo.getRow("AccountDefinition").get("ORG_ID").toString();
			accountId = Long.parseLong(itemID);
			ArrayList domains = accountForm.getDomainNames();
			if (domains != null) {
				updateMailDomains(accountId, domains);
			}
			return accountId;
		} catch (Exception e) {
			ServiceDeskUtil.getInstance();
			ServiceDeskUtil.rollback("Exception adding account");
			e.printStackTrace();
			throw e;
		}
	}
	public DataObject saveChangesToDB(AccountDefForm f, Long itemID, boolean hasAttachments, DataObject mergeDO) throws Exception {
		
		String logLogo = f.getLogCheck();
		String headLogo = f.getHeadCheck();
		String orgName = getAccountNameFromForm(f);
		String uri = f.getLoginURL();
		f.getDCServiceEnabled();
		// The URI is lowercased before the reserved-key check, so that check ignores case.
		if(uri!=null){
			uri = uri.toLowerCase();
		}
		if(AccountUtil.isValueInJSONArray(MSP_RESERVED_KEY, uri)){
			throw new Exception("The Login uri given is reserved for SDP-MSP");
		}
		// Null or empty URIs skip this check. Anything else must be letters and digits only, so
		// "Acme1" passes and "acme-1" is rejected.
		if(uri!=null && !uri.isEmpty()){
			String regex = "^[a-zA-Z0-9]+$";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(uri);
			if (!matcher.matches()){
				throw new Exception("The Login uri given contains non-alphanumeric characters");
			}
		}
		String supportMailAddress = f.getSupportMailAddress();
		String senderName = f.getSenderName();
		String salesRep = f.getSalesRep();
		Criteria crit = null;		
		String table = "AccountDefinition";
		Column orgID = Column.getColumn(table, "ORG_ID");
		crit = new Criteria(orgID, (Long) new Long(itemID), QueryConstants.EQUAL);		
		DataObject serverDO = MSPMDHSettings.getInstance().getAllHelpdeskData(table,crit);
		// Read before mergeDO is modified below, so the global sales rep update can see the
		// previous value.
		Long oldSalesRepID = null;
		if(mergeDO.containsTable("PortalAccounts")){
		    Criteria cri = null;
		    Row portalRow = mergeDO.getRow("PortalAccounts",cri);
		    if(portalRow.get("SALESREP_ID")!=null){
		        oldSalesRepID = (Long)portalRow.get("SALESREP_ID");
		    }
		}
		// No AccountDefinition row exists for itemID, so a new account is inserted. Otherwise the
		// existing row is updated.
		if(serverDO.isEmpty()) {			
			
			Row newRow = new Row(table);
			newRow.set("ORG_ID",(Long) new Long(itemID));			
			if( "UserDefined".equals(headLogo) ){
				newRow.set("HEAD_LOGO","UserDefined");
			}
			else{
				newRow.set("HEAD_LOGO","Default");

			}
			if( "UserDefined".equals(logLogo) ){
				newRow.set("LOG_LOGO","UserDefined");
			}
			else{
				newRow.set("LOG_LOGO","Default");
			}
			// A literal "null" string is treated the same as no URI and stored as null.
			if(uri!=null && !uri.equals("") && !uri.equals("null")) {	
				newRow.set("LOGIN_URI",uri);
			}
			else {
				newRow.set("LOGIN_URI",null);
			}		
			newRow.set("ORG_NAME",orgName); 

			newRow.set("HASATTACHMENT",(Boolean) hasAttachments);

			if(supportMailAddress!=null  && !supportMailAddress.trim().equals("") && !supportMailAddress.equals("null"))
			{
				supportMailAddress = supportMailAddress.toLowerCase(); 
				newRow.set("SUPPORT_EMAIL",supportMailAddress); 				
			}
			else
			{				
				newRow.set("SUPPORT_EMAIL",null);
			}
			if(senderName!=null && !senderName.trim().equals("") && !senderName.equals("null"))
			{				
				newRow.set("SENDERNAME",senderName);				
			}
			else
			{				
				newRow.set("SENDERNAME",null);
			}
			Long countryId = getCountryIdFromAccountForm(f);
			if(countryId != null)
			{
				newRow.set("COUNTRYID",countryId);
			}		
			newRow.set("LASTUPDATEDTIME",System.currentTimeMillis());
			serverDO.addRow(newRow);
			if(ServiceDeskUtil.isSCPLicense()){
			    serverDO = setSCPAccountDetails(f, serverDO);
			}

			Row r_services = new Row("AccountServicesMapping");
			r_services.set("ACCOUNTID", (Long) new Long(itemID));
			r_services.set("DCMSP",f.getDCServiceEnabled());
			serverDO.addRow(r_services);
			
			if(mergeDO.containsTable("PortalAccounts")){ 
				Criteria cri = null;  
				mergeDO.getRow("PortalAccounts",cri);
				// A salesRep of "-1", empty or "null" leaves SALESREP_ID as it came in mergeDO.
				if(salesRep!=null && !salesRep.equals("") && !salesRep.equals("null") && !salesRep.equals("-1")){
					mergeDO.set("PortalAccounts","SALESREP_ID",new Long(salesRep));
					
				}
			}
			serverDO.merge(mergeDO);			
			ResourcesUtil.getInstance().add(serverDO);
			if(!ServiceDeskUtil.isSCPLicense()){
			    String siteName = f.getDefaultSiteName();
			    // A blank default site name falls back to "Common Site".
			    if(siteName == null || siteName.equals("")){
			    	  siteName = "Common Site";
			    }
			    logMessage.append("Default Site Name: "+siteName+"\n");
			    AccountUtil.getInstance().createDefaultSiteForAccount(new Long(itemID), siteName);
			    AccountUtil.getInstance().createNotificationsForAccount(new Long(itemID));
			}
			// Checked after the merge, so a sub-account supplied through mergeDO gets no super
			// group of its own.
			if(!serverDO.containsTable("SubAccountToAccMapping"))
			{
				createSuperGroupForAccount((Long) new Long(itemID),orgName);
			}
		}
		else {			
			serverDO.set(table,"ORG_ID",(Long) new Long(itemID));
						
			if( "UserDefined".equals(headLogo) ){
				serverDO.set(table,"HEAD_LOGO","UserDefined");
			}
			else{
				serverDO.set(table,"HEAD_LOGO","Default");
			}
			if( "UserDefined".equals(logLogo) ){
				serverDO.set(table,"LOG_LOGO","UserDefined");
			}
			else {
				serverDO.set(table,"LOG_LOGO","Default");
			}
			
			Row oldRow = serverDO.getRow(table,crit);
			String oldaccountName = (String)oldRow.get("ORG_NAME");			

			// During a bulk update, the account name is never changed.
			if(orgName!=null && !orgName.equals("") && !orgName.equals("null") && (f.getBulkUpdateButton() == null))
			{
				serverDO.set(table,"ORG_NAME",orgName);

			}
			if(uri!=null && !uri.equals("") && !uri.equals("null"))
			{
				serverDO.set(table,"LOGIN_URI",uri);
			}
			else if((uri == null || ((f.getBulkUpdateButton() == null) && uri.equals(""))) || uri.equals("null")){
				serverDO.set(table,"LOGIN_URI",null);
			}
			
			if(supportMailAddress!=null  && !supportMailAddress.trim().equals("") && !supportMailAddress.equals("null"))
			{
				supportMailAddress = supportMailAddress.toLowerCase(); 
				serverDO.set(table,"SUPPORT_EMAIL",supportMailAddress);
				
			}
			else if((supportMailAddress == null || ((f.getBulkUpdateButton() == null) && supportMailAddress.trim().equals(""))) || supportMailAddress.equals("null"))
			{
				serverDO.set(table,"SUPPORT_EMAIL",null);
			}
			boolean isSenderNameChanged = false;
			String oldSenderName = (String)serverDO.getFirstValue(table,"SENDERNAME");
			if(senderName!=null && !senderName.trim().equals("") && !senderName.equals("null"))
			{
				
				serverDO.set(table,"SENDERNAME",senderName);
				// Only a real change to the sender name triggers the outgoing mail server update
				// after the save.
				isSenderNameChanged = !senderName.equals(oldSenderName);

			}			
			else if((senderName == null || ((f.getBulkUpdateButton() == null) && senderName.trim().equals(""))) || senderName.equals("null"))
			{
				serverDO.set(table,"SENDERNAME",null);
				isSenderNameChanged = oldSenderName != null;
			}
			
			serverDO.set(table,"LASTUPDATEDTIME",System.currentTimeMillis());
			// "-1" means no country was chosen, so the stored country is left as is.
			if(!"-1".equals(f.getCountry()))
				serverDO.set(table,"COUNTRYID",getCountryIdFromAccountForm(f));

			if(ServiceDeskUtil.isSCPLicense()){
			    serverDO = updateSCPAccountDetails(serverDO, f);
			}
			if(mergeDO.containsTable("PortalAccounts")){
				Long newSalesRepID = null;
				if(salesRep!=null && !salesRep.equals("") && !salesRep.equals("null") && !salesRep.equals("-1")){
				    newSalesRepID = new Long(salesRep);
				    mergeDO.set("PortalAccounts","SALESREP_ID",newSalesRepID);					
				}
				else if((salesRep == null || "".equals(salesRep) || "null".equals(salesRep)) && !"-1".equals(salesRep)){					
					mergeDO.set("PortalAccounts","SALESREP_ID",null);
				}
				// When sales reps are global, the new value is applied across all portals, given
				// both the old and new ids. A null newSalesRepID means the value was cleared or
				// left unchanged.
				if(FeatureConfigurator.IS_SALES_REP_GLOBAL){
				    updateSalesRepForAllPortals(itemID, newSalesRepID, oldSalesRepID);
				}
			}
			serverDO.merge(mergeDO);
			ResourcesUtil.getInstance().update(serverDO);
			if(isSenderNameChanged){
			    // Runs only after the update has been written.
			    updateSenderInOutgoingMailServer(itemID, senderName);
			}
		}
		ServiceDeskUtil.getInstance();
		if(!ServiceDeskUtil.isSCPLicense()){
		    logMessage.append("Support Mail Address: "+supportMailAddress+"\nSender Name: "+senderName+"\n");
		}
		logMessage.append("Has Attachments: "+hasAttachments+"\n");
		if(serverDO.containsTable("PortalAccounts")){
			
		}		
		logger.log(Level.INFO, new StringBuilder().append("CHECK: Dropping Cache :").toString());
		ArrayList tables = new ArrayList();                
		tables.add("AccountSiteMapping");
		tables.add("AccountDefinition");
		tables.add("SiteDefinition");                     
		// Cached account, site and mapping data is dropped so that later reads see the new values.
		CacheManager.getCacheRepository().removeCachedData(tables);
		return serverDO;
	}

	/**
	 * Returns the DC association of the given account.
	 * @param accountId
	 * @return the first matching DC association, or null on failure
	 */
	public JSONObject getDcAssocJsonFromAccountId(Long accountId){
		try{
			JSONObject listInfo = new JSONObject().put("search_criteria",
					new JSONObject().put("field", "account.id").put("condition", "is").put("value", accountId));
			APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("dcassociation", listInfo,null,null, true, true);

			return apiRequest.result.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName()).optJSONObject(0);
		}
		catch(Exception ex){
			logger.log(Level.INFO, "Exception when retrieving dc association json: ",ex);
			return null;
		}
	}

	public String getServiceTypeForAccount(Long accountId) {
		String serviceType = null;
		try {
			// A missing association leads to an exception here, caught below, so the method
			// returns null.
			Long serviceTypeID = getDcAssocJsonFromAccountId(accountId).getLong("service_type");
			logger.log(Level.INFO, "serviceType: {0}",serviceTypeID);
			// A service_type of 1 maps to "EC". Any other value maps to "SDP".
			serviceType = (serviceTypeID == 1l ? "EC" : "SDP");
		}
		catch (Exception ex) {
			logger.log(Level.INFO, "Error in getServiceTypeForAccount: ", ex);
		}
		return serviceType;
	}

	/**
	 * Collects the user-defined field values from the request and form, then saves them for
	 * itemID.
	 */
	private void addUpdateUDFFieldsData(Long itemID, HttpServletRequest request, AccountDefForm form) throws Exception {
		HashMap udfMap = getUDFMap(request, form);
		addOrUpdateUDFFieldsData(itemID, udfMap);
	}
}
