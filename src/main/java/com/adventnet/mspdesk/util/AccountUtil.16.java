package com.adventnet.mspdesk.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.AccountDefForm;
import com.adventnet.servicedesk.setup.util.MSPDCCommonUtil;
import com.adventnet.servicedesk.setup.util.MSPUserAdminUtil;
import com.adventnet.servicedesk.utils.AccountUtilStub;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MSPMDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.asset.dc.MSPDCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Account helpers: duplicate-name checks, country and sales rep lookups with caching, per-helpdesk
 * sales rep updates, and logo and login cookie handling.
 */
public class AccountUtil implements AccountUtilStub {
	private static Logger logger =Logger.getLogger(AccountUtil.class.getName());
		
	protected DataObject updateSCPAccountDetails( DataObject serverDO, AccountDefForm f) throws java.lang.Exception {	
		return serverDO;		
	}
	
	public Long getRequesterSubAccount(Long userId) throws Exception {
		return null;
	}
	
	public AccountDefForm getAccountDefForm() throws Exception {
		return new AccountDefForm();		
	}
	
	public boolean checkDuplicateAccName(String accountName,String accID) throws Exception
	{
    	// accID must be numeric; null or text throws NumberFormatException before any lookup.
    	Long accountID=Long.valueOf(accID) ;
    	HashMap allAccountsLowerCase=getValueKeyMapInLowerCase(getAllAccounts(false));
    	boolean isDuplicate=false;
    	// Names are compared in lower case. "Acme" and "ACME" collide unless the match belongs to
    	// the account being edited.
    	if(allAccountsLowerCase.containsKey(accountName.toLowerCase()))
    	{
    		Long idFromMap=(Long)allAccountsLowerCase.get(accountName.toLowerCase());
    		if(!accountID.equals("0") && accountID.equals(idFromMap)){
    			isDuplicate=false;
    		}else{
    			isDuplicate=true;
    		}
    	}
    		
		return isDuplicate;
	}
	
	public void setAccAttrInRequest(HttpServletRequest request) throws java.lang.Exception {
		request.setAttribute("timeZoneArrayList", ServiceDeskUtil.getInstance().getAllTimeZones());
		request.setAttribute("AccAddFieldVector",getAccAddFieldForBR());
		request.setAttribute("countryArrayList",getAllCountries());
		
		HashMap<Long, String> unMappedCustomer = new HashMap<>();
		try{
			boolean isDCReachable = DCBundlingUtil.getInstance().isDCConfigured(true);
			if(isDCReachable) {
				unMappedCustomer = MSPDCAPIChannel.getInstance().getUnMappedCustomer();
			}
		}catch(Exception ex){
			logger.log(Level.INFO,"Exception while getting DC UnMappedCustomer",ex);
		}finally {
			// Set in finally so the attribute is always present. It is an empty map when DC is not
			// configured or the call fails.
			request.setAttribute("CustAssocArrayList",unMappedCustomer);
		}
		
		String subMode="";
		String accID=(String)request.getParameter("accountID");
		// A missing or "0" parameter falls back to the accountID request attribute.
		if(accID == null || "0".equals(accID)){
			accID = String.valueOf((Long)request.getAttribute("accountID"));
		}
		if(request.getParameter("subMode")!=null){
			subMode = (String)request.getParameter("subMode");
		}
		
		if(ServiceDeskUtil.isSCPLicense()){
			HashMap allAccMang = getAllSalesReps();
			if(subMode.equals("suggest") && accID!=null) {
				Vector salesRepVec=getSalesRepForAccount(new Long(accID));
				if(salesRepVec!=null && !salesRepVec.isEmpty()){
					// The suggested account's current rep is added so it shows even if the API
					// list lacks it.
					allAccMang.put(salesRepVec.get(0),salesRepVec.get(1));
				}
			}
			
			request.setAttribute("accManagerArrayList",allAccMang);
		}
	}
	
	public String fetchInvalidDomainNames(Long accId, String[] domainsList) throws Exception{

		// domains from the list that are already mapped to another account
		Criteria crit1=new Criteria(Column.getColumn("EMailDomainAccountMapping","ACCOUNTID"), accId, 1);
	    crit1 = crit1.and(new Criteria(Column.getColumn("EMailDomainAccountMapping","MAILDOMAIN"), domainsList, 8));

	    Vector existingDomains = DBUtilities.getInstance().getResultVector("EMailDomainAccountMapping", crit1, "MAILDOMAIN");
	    // Returns the matches joined by commas, e.g. "a.com,b.com". When there are none it returns
	    // the literal "NoInvalidDomains" rather than null.
	    if(existingDomains != null && !existingDomains.isEmpty())
	    {
	    	String invalidDomains=null;
	    	Iterator iter = existingDomains.iterator();
	    	boolean isFirstEle = true;
	    	while (iter.hasNext()) 
	    	{
	    		if(isFirstEle)
	    		{
	    			isFirstEle = false;
	    			invalidDomains = (String) iter.next();
	    		}else
	    		{
	    			invalidDomains = invalidDomains+","+ (String) iter.next();
	    		}
			}
	    
	    return invalidDomains;
	    }
	    else{
	    return "NoInvalidDomains";
	    }
	}

	
	public String getAccountIDFromThread() {
		HttpServletRequest req = (HttpServletRequest)MSPThreadLocal.get().get("15");
		// With no request bound to the thread the account id is "0". Otherwise it is whatever the
		// session holds, which may be null.
		if(req == null){
			return "0";
		}
		return (String)req.getSession().getAttribute("persistentAccountId");
	}
	
    public HashMap getAllCountries() throws Exception{
    	List tables = new ArrayList();
		tables.add("CountryDefinition");
		HashMap<Long,String> allCountries = (HashMap)MSPCacheUtil.getFromCache("COUNTRY_LIST",tables,true);
		// An empty cached map is treated like a miss, so the countries are reloaded from the
		// table.
		if(allCountries==null || allCountries.isEmpty()){
			// A LinkedHashMap keeps the NAME sort order of a fresh load for callers that list
			// countries.
			allCountries=new LinkedHashMap<Long,String>();
	    	SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("CountryDefinition"));
	    	sql.addSelectColumn(Column.getColumn("CountryDefinition","*"));
	    	SortColumn sc = new SortColumn(Column.getColumn("CountryDefinition", "NAME"), true);
	    	sql.addSortColumn(sc);
	    	DataObject CountryDO=DataAccessUtil.getInstance().get(sql);
	    	Iterator countryIte=CountryDO.getRows("CountryDefinition");
	    	while(countryIte.hasNext())
	    	{
	    		Row countryRow=(Row)countryIte.next();
	    		Long countryId=(Long)countryRow.get("COUNTRY_ID");
	    		String countryName=(String)countryRow.get("NAME");
	    		allCountries.put(countryId,countryName);
	    	}
	    	MSPCacheUtil.addToCache("COUNTRY_LIST",allCountries,tables);
		}
		return allCountries;
	}
    
    public HashMap getAllSalesReps() throws Exception {
    	HashMap<Long, String> allAccMang = new HashMap<Long, String>();
    	try {    		
    		String urlPath = "/account_managers/";
    		SDPAPIUtil.getNavigationInfo(urlPath);
    		long pagination = 0L;
    		JSONObject apiListJSONObj = null;
    		do {
    			JSONObject listInfo = new JSONObject();
    			listInfo.put("row_count", 10);
    			// The API index is 1-based in pages of 10: pagination 0 starts at 1, pagination 1
    			// at 11, pagination 2 at 21.
    			listInfo.put("start_index", pagination*10+1);
    			APIRequest apiCFGetResponse = SDPAPIUtil.invokeListAPICall("account_manager",listInfo, null, null, true, false);
    			JSONArray apiCFResultJSONArray = apiCFGetResponse.er.getResultJSON(EntityOperation.GET).getJSONArray("account_managers");
    			apiListJSONObj = apiCFGetResponse.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info");
       	 		JSONObject customField = new JSONObject();
       	 		for(int i = 0; i<apiCFResultJSONArray.length(); i++) {            			
            			customField = apiCFResultJSONArray.getJSONObject(i);
            			String am_name = (String)customField.get("name");
            			// The API returns ids as strings, so they are parsed into Long keys.
            			Long am_id = new Long((String)customField.get("id"));
            			allAccMang.put(am_id, am_name);
            		}
       	 		pagination++;
    		}while(apiListJSONObj.getBoolean("has_more_rows"));   		
    	}
    	
    	catch(Exception e) {
    		logger.log(Level.SEVERE, "Exception while getting sales reps : {0}", e);
    	}
    	
    	return allAccMang;
     }
    
    private Vector getSalesRepForAccount(Long accID) throws Exception {
    	Vector salesRepDetails = new Vector();
    	
    	Criteria portalAccountsCrit=new Criteria(Column.getColumn("PortalAccounts","ACCOUNTID"),accID , 0);
    	DataObject dObj = MSPMDHSettings.getInstance().getAllHelpdeskData("PortalAccounts",portalAccountsCrit);
    	if ( dObj != null && dObj.containsTable("PortalAccounts")) {
    		Criteria cri =null;  
    		// With a null criteria this takes the first PortalAccounts row found.
    		Row portalRow = dObj.getRow("PortalAccounts",cri);
    		Long am_id = (Long)portalRow.get("SALESREP_ID");
    		// The result is empty or exactly [id, name]; callers read index 0 and 1.
    		if(am_id!= null) {
    			String am_name = ServiceDeskUtil.getInstance().getUserName(am_id);
    			salesRepDetails.add(am_id);
    			salesRepDetails.add(am_name);
    		}
    	}    	
    	return salesRepDetails;
    }
    
    private void updateSalesRepForAllPortals(Long accID,Long salesRepID,Long oldSalesRepID) throws Exception {
    	 	
        Long curr_HelpDeskID = MDHThreadLocal.getHelpdesk();
	    try{      	
	    	// Runs only when the rep actually changes, including clearing it to null. An unchanged
	    	// rep skips all per-portal work.
	    	if((salesRepID != null && !salesRepID.equals(oldSalesRepID)) || ((salesRepID == null) && (oldSalesRepID != null))) {
	    		Criteria portalAccountsCrit=new Criteria(Column.getColumn("PortalAccounts","ACCOUNTID"),accID , 0);
	    		DataObject dObj = MSPMDHSettings.getInstance().getAllHelpdeskData("PortalAccounts",portalAccountsCrit);
	    		Iterator it = (Iterator) dObj.getRows("PortalAccounts");
	    		while(it.hasNext())
	    		{
	    			Row row = (Row) it.next();
	    			Long helpdeskID = (Long) row.get("HELPDESKID");
	    			// Each PortalAccounts row switches the thread to its own helpdesk, so the rep
	    			// list and the update run in that helpdesk's context. The finally block
	    			// restores the caller's helpdesk even when a row fails.
	    			MDHThreadLocal.setHelpdeskId(helpdeskID);
	    			HashMap salesRepMap = getAllSalesReps();
	    			// A rep unknown in this helpdesk is associated to the instance first, before
	    			// PortalAccounts points at it.
	    			if(!salesRepMap.containsKey(salesRepID)) {
	    			    MSPUserAdminUtil.getInstance().associateAccountMangerToInstance(salesRepID);
	    			}
	    			UpdateQueryImpl query = new UpdateQueryImpl("PortalAccounts");
	    			Criteria portalAccCri=new Criteria(Column.getColumn("PortalAccounts","ACCOUNTID"),accID , 0);
	    			query.setCriteria(portalAccCri);
	    			query.setUpdateColumn("SALESREP_ID", salesRepID);
	    			ResourcesUtil.getInstance().update(query);
	    		}
	    	}			
	    }
	    catch(Exception e) {
	    	// Failures are logged and not rethrown, so callers cannot tell whether every portal
	    	// was updated.
	    	logger.log(Level.SEVERE, "Exception Occurred while associating sales rep to portals", e);
	    }
	    
	    finally {
	    	MDHThreadLocal.setHelpdeskId(curr_HelpDeskID); 
	    	
	    }
    }
    
    public HashMap getSalesRepAccounts(Long userId) throws Exception {
    	HashMap salesRepAccounts = new LinkedHashMap();
    	
    	APIResult result = SDPAPIUtil.invokeGetAPI("account_manager", userId, null, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, null).result;
        JSONArray accountsJSONArray = result.er.getResultJSON(EntityOperation.GET).getJSONObject("account_manager").getJSONArray("associated_accounts");
        for(int i = 0; i<accountsJSONArray.length(); i++) {            			
         	JSONObject accountJSON = accountsJSONArray.getJSONObject(i);
         	Long accId = new Long((String)accountJSON.get("id"));
         	String accName = (String)accountJSON.get("name");
         	salesRepAccounts.put(accId, accName);
        }
        // With no accounts, a -1 to "" placeholder is added so the map is never empty.
        if(salesRepAccounts.isEmpty()) {
        	salesRepAccounts.put(new Long("-1"),"");
        }

        return salesRepAccounts;
    }
    
    public Long  getSalesRepForAccountId(Long accountId) throws Exception{
    	if(accountId == null){
			return null;
		}
    	
    	// -1 is cached for accounts that have no sales rep
    	Long salesRepId = (Long)MSPCacheUtil.getFromLRUCommonCache("MSPCacheUtil.ACCOUNT2SALESREP", accountId);
    	if(salesRepId != null) {
    		// A cached -1 means the account was looked up and has no sales rep, so a null from the
    		// cache means only "not cached yet".
    		if(salesRepId == -1l) {
    			return null;
    		}else {
    			return salesRepId;
    		}
    	}
    	
    	salesRepId = getSalesRepForAccountFromDB(accountId);
    	
    	// A missing rep is stored as -1 so later calls hit the cache instead of the database.
    	if(salesRepId == null) {
    		salesRepId = -1l;
    	}
    	List tables = new ArrayList();
		tables.add("PortalAccounts");
    	MSPCacheUtil.addToLRUCache("MSPCacheUtil.ACCOUNT2SALESREP", accountId, (Long)salesRepId, tables);
    	return salesRepId;
    }
    
    private Long getSalesRepForAccountFromDB(Long accountId) throws Exception{
    	Long salesRepId = (Long)DBUtilities.getInstance().getResultObject("PortalAccounts", new Criteria(Column.getColumn("PortalAccounts", "ACCOUNTID"), accountId, 0), "SALESREP_ID");
    	logger.log(Level.FINE, "The salesRepId for AccountId {0} is {1}", new Object[]{accountId,salesRepId});
    	return salesRepId;
    }

	public void saveServicesStatus(Long accID, boolean isEnabled) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AccountServicesMapping"));
		sql.addSelectColumn(new Column("AccountServicesMapping","*"));
		Criteria c = new Criteria(new Column("AccountServicesMapping","ACCOUNTID"),accID,0);
		sql.setCriteria(c);
		DataObject dObj = ResourcesUtil.getInstance().get(sql);
		// This assumes the account already has an AccountServicesMapping row.
		Row r = dObj.getRow("AccountServicesMapping");
		r.set("DCMSP", isEnabled);
		dObj.updateRow(r);
		ResourcesUtil.getInstance().update(dObj);
		
		Criteria crit = new Criteria(Column.getColumn("AccountDefinition","ORG_ID"),accID, 0);
		DataObject serverDO = DataAccessUtil.getInstance().get("AccountDefinition",crit);
		String  scope = getServiceTypeForAccount(accID);
		// Accounts with no service type are pushed to DC with scope "EC".
		if(scope ==null) {
			scope = "EC";
		}
		MSPDCCommonUtil.updateCustomerToDc(serverDO, isEnabled, scope);
	}
	
	public HashMap getDCMDMAssociatedAccounts() {
		// Stays null if fetching all accounts fails; otherwise the map holds every DCMSP-enabled
		// account. The name is null when the id is absent from the account map.
		HashMap associatedMap = null;
		try {
			Map accountMap = AccountUtil.getInstance().getAllAccounts();
			associatedMap = new HashMap();
			Criteria dcCri = new Criteria(Column.getColumn("AccountServicesMapping", "DCMSP"), true, 0);
			DataObject dObj = DataAccessUtil.getInstance().get("AccountServicesMapping", dcCri);
			if(!dObj.isEmpty()) {
				Iterator itr = dObj.getRows("AccountServicesMapping");
				Row accountServiceRow = null;
				Long accountId = null;
				while(itr.hasNext()) {
					accountServiceRow = (Row) itr.next();
					accountId = (Long) accountServiceRow.get("ACCOUNTID");
					associatedMap.put(accountId, accountMap.get(accountId));
				}
			}
		}
		catch(Exception e) {
			logger.log(Level.WARNING, "getDCAssociatedAccounts() Exception : ", e);
		}
		
		return associatedMap;
	}
	
    public HashSet getAccountCIConfFields(Set udfKeysCopy) throws Exception {
	    HashSet ciAddConfFields = new HashSet();
	    HashSet ciAddConfFieldsinDB = getConfiguredAccFieldsForRequest();
	    Iterator keysIter = ciAddConfFieldsinDB.iterator();
	    while (keysIter.hasNext()) {
		    String ciField = (String) keysIter.next();
		    // The prefix is stripped and the remainder matched as a suffix of the UDF keys. Only
		    // the first matching key per field is added.
		    if (((ciField.startsWith("CI_AccountCI_ATTRIBUTE")))) {
			    ciField = ciField.replaceAll("CI_AccountCI_ATTRIBUTE", "");
			    Iterator itr = udfKeysCopy.iterator();
			    while (itr.hasNext()) {
				    String field = (String) itr.next();
				    if (field.endsWith(ciField)) {
					    ciAddConfFields.add(field);
					    break;
				    }
			    }
		    }
	    }
	    return ciAddConfFields;
    }
    
    public String getCustomLogoUrl(HttpServletRequest request, HttpServletResponse response, Cookie logCookie,Cookie logImage,String logoUrl) throws Exception {
    	
    	String limg = (String) request.getSession().getAttribute("limg");
        String cli  =   (String)request.getSession().getAttribute("cli");
        // Session values win. Request attributes are used only when both session values are
        // absent.
        if(limg == null && cli == null) {
        	limg = (String) request.getAttribute("limg");
            cli  = (String)request.getAttribute("cli");
        }       
        String accId = null;
        
        // A session or request account choice takes precedence over the login cookies.
        if(cli!=null && limg!=null && limg.equalsIgnoreCase("userDefined")) {
        	accId = XSSEncoder.getInstance().encodeURL(cli);
        }else if(logCookie != null && logImage != null && logImage.getValue().equalsIgnoreCase("userDefined")) {
        	accId = XSSEncoder.getInstance().encodeURL(logCookie.getValue());
        }
        
        if(accId != null) {
        	Long logo_id = AccountUtil.getInstance().getAccountLogoId(Long.valueOf(accId),"log_logo");
            logoUrl = "/api/v3/accounts/"+accId+"/log_image/"+logo_id;            
            
            // Without a logged-in user the image URL needs a token key to be served.
            if(ServiceDeskUtil.getInstance().getUserId() == null) {
            	String key = InlineImageUtil.getInstance().getImageToken("account", Long.valueOf(accId), null);
            	logoUrl = logoUrl+"?key="+key;
            }                   
        }
                
        if(cli!=null) {
        	Hashtable loginMap = MSPDeskUtil.getInstance().getLoginCookies( Long.parseLong(cli));
        	request.getSession().setAttribute("head_img",loginMap.get("HEAD_IMG"));
        	Cookie acc_id = ((Cookie)loginMap.get("ACC_ID_C"));
        	Cookie log_img = ((Cookie)loginMap.get("LOG_IMG_C"));
        	Cookie head_img = ((Cookie)loginMap.get("HEAD_IMG_C"));
        	Cookie login_uri = ((Cookie)loginMap.get("Login_URI_C"));
        	// Cookies are re-issued with path "/" so they apply to every page, not just the
        	// current path.
        	acc_id.setPath("/");
        	log_img.setPath("/");
        	head_img.setPath("/");
        	login_uri.setPath("/");
        	response.addCookie(acc_id);
        	response.addCookie(log_img);
        	response.addCookie(head_img);
        	response.addCookie(login_uri);       	 
        }
        // Returns the caller's logoUrl unchanged when no user-defined logo applies.
        return logoUrl;
    }
    
    private String getCountryNameFromAccountForm(AccountDefForm form) throws Exception {
    	String countryName = "-";
    	// Empty, null and "USA" all map to "-".
    	if("".equals(form.getCountry()) || form.getCountry() == null || "USA".equals(form.getCountry())) {
    		return countryName;
    	}
    	
    	String countryStr = form.getCountry();
    	try {
    		if(countryName != null) {
    			// A numeric value is taken as a country id; an unknown id yields null.
    			Long countryId = Long.valueOf(countryStr);
        		countryName = (String)getAllCountries().get(countryId);
    		}
    		
    	}catch (NumberFormatException e) {
    		HashMap<Long, String> countries = getAllCountries();
    		// Non-numeric text is kept only if it exactly matches a known country name; otherwise
    		// the result stays "-".
    		if(countries.containsValue(countryStr)) {
    			countryName  = countryStr;
    		}
		}
    	
		return countryName;
    	
    }
    
    private Long getCountryIdFromAccountForm(AccountDefForm form) throws Exception {
    	Long countryId = null;
    	// Empty, "-1", null and "USA" give no country id.
    	if("".equals(form.getCountry()) || "-1".equals(form.getCountry()) || form.getCountry() == null || "USA".equals(form.getCountry())) {
    		return countryId;
    	}
    	
    	String countryStr = form.getCountry();
    	try {
    		 // A numeric value is returned as is, without checking that the country exists.
    		 countryId = Long.valueOf(countryStr);
    		
    	}catch (NumberFormatException e) {
    		HashMap<Long, String> countries = getAllCountries();
    		// Non-numeric text resolves to the first country with that exact name, else null.
    		for(Map.Entry<Long, String> country : countries.entrySet()) {
    			if(countryStr.equals(country.getValue())) {
    				countryId = country.getKey();
    				break;
    			}
    		}
		}
    	
		return countryId;
    	
    }
    
    public JSONObject getOutgoingMailSeverAccountConfigJSON() throws Exception {   
    	 HashMap<String, ArrayList<Long>> outgoingConfigAccounts = MSPDeskUtil.getInstance().getOutgoingMailCoinfiguredAccounts();
    	 ArrayList<Long> OutgoingConfiguredAccounts = null;
    	 if(outgoingConfigAccounts != null && !outgoingConfigAccounts.isEmpty()){
    		 ArrayList<Long> emailConfiguredAccounts = outgoingConfigAccounts.get("javamail");
    		 ArrayList<Long> ewsConfiguredAccounts = outgoingConfigAccounts.get("ews");
    		 ArrayList<Long> graphConfiguredAccounts = outgoingConfigAccounts.get("graph");
    		 OutgoingConfiguredAccounts = new ArrayList<>();
    		 // addAll throws NullPointerException on a null list, so all three mail types must be
    		 // present in the map.
    		 OutgoingConfiguredAccounts.addAll(emailConfiguredAccounts);
    		 OutgoingConfiguredAccounts.addAll(ewsConfiguredAccounts);
    		 OutgoingConfiguredAccounts.addAll(graphConfiguredAccounts);
    	 }
    			 
		JSONArray configuredAccounts = new JSONArray();
		JSONArray nonConfiguredAccounts = new JSONArray();
		
    	DataObject dob = getInstance().getAccountDefinitionDO();
		Iterator itr = dob.getRows("AccountDefinition");
		while(itr.hasNext()) {
			Row row =  (Row) itr.next();
			JSONObject account = new JSONObject();
			Long accountId = row.getLong("ORG_ID");
			account.put("id", accountId);
			account.put("name", row.getString("ORG_NAME"));
			account.put("supportmailaddress", row.getString("SUPPORT_EMAIL"));
			account.put("sendername", row.getString("SENDERNAME"));
			// An account counts as configured if any of javamail, ews or graph lists it.
			if(OutgoingConfiguredAccounts !=null && OutgoingConfiguredAccounts.contains(accountId)){
				configuredAccounts.put(account);
			}else{
				nonConfiguredAccounts.put(account);
			}
		}
		
		JSONObject result = new JSONObject();
		result.put("configured_accounts", configuredAccounts);
		result.put("non_configured_accounts", nonConfiguredAccounts);
		JSONObject responseStatus = new JSONObject();
		// Status 2000 is sent on every return; failures surface only as exceptions.
		responseStatus.put("status_code", 2000);
		responseStatus.put("status", "success");
		result.put("response_status", responseStatus);
		return result;
    }
}
