package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MSPMailUtilities;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.AccountUtilStub;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;

public class AccountUtil implements AccountUtilStub
{
	
	private static Logger logger = Logger.getLogger(AccountUtil.class.getName());
    public static final List ACCOUNTATTAHCMENTSTABLES = new ArrayList();
    private static final List ACCOUNTDETAILS_REQUEST_TABLES = new ArrayList();
    private static final List ACCOUNTTAB_CONFIGURED_FIELDS_TABLES = new ArrayList();
    private static final List<String> TECH_ACCOUNTS_TABLES = new ArrayList<String>();
    private static final List<String> ACCOUNTDEF_TABLE = new ArrayList<String>();
    private static final List<String> ACCOUNTPORTAL_TABLE=new ArrayList<String>();
    private static SDResourceBundle bnd = null;
    /**
     * The two maps are inverses, one from i18n key to internal field name and one back again. A
     * new field needs an entry in both.
     */
    private static final HashMap ACCOUNT_FIELDS_INTERNAL_NAME_MAP = new HashMap();
    private static final HashMap ACCOUNT_FIELDS_DISPLAY_NAME_MAP = new HashMap();
    public static final JSONArray MSP_RESERVED_KEY = new JSONArray(Arrays.asList("accLogin","admin","analytics","api","app","approval","asset","attach","barcode","calendar","change","cmdb","com","common","components","contract","custom","dashboard","dc","debug","discoveryServlet","ember","event","exportimport","flexilistview","framework","help","home","i18n","images","inline","inlineimages","integration","jsp","kbase","lang","less","less_rtl","mickeyclient","orgroles","overview","popups","problem","project","purchase","reports","scripts","sdpapi","sdpapiv2","servlet","servlets","setup","software","style","survey","tasks","themes","toolkit","webremote","workorder","ze","ui"));
	private static List accountCacheTables = null;
    
    private Long accountCITypeID = null;
    private static AccountUtil accountUtil=null;
    private Long mspAccountId = null;
    private static final String NULL = "null";
    private static final String USERDEFINED = "UserDefined";
    private static final String DEFAULT = "Default";
    private static final String ATTACH = "attach";
    private static final String DEFAULT_MESSAGE = "Default_Message";
    private static final String DETVIEW = "detView";
    private static final String ACCOUNTID = "accountID";
    private static final String ACCOUNTNAME = "accountName";

    public static final String ACCOUNT = "Account";

    static {
        ACCOUNTATTAHCMENTSTABLES.add("AccountDefinition");
        ACCOUNTATTAHCMENTSTABLES.add("SDOrganization");
        ACCOUNTATTAHCMENTSTABLES.add("SDeskAttachment");
        ACCOUNTATTAHCMENTSTABLES.add("AccountAttachments");
        ACCOUNTDETAILS_REQUEST_TABLES.add("AccountDefinition");
        ACCOUNTDETAILS_REQUEST_TABLES.add("SDOrganization");
        ACCOUNTDETAILS_REQUEST_TABLES.add("SDOrgContactInfo");
        ACCOUNTDETAILS_REQUEST_TABLES.add("AaaContactInfo");
        ACCOUNTDETAILS_REQUEST_TABLES.add("AaaAuthorizedRole");
        ACCOUNTTAB_CONFIGURED_FIELDS_TABLES.add("AccountDetailsConf");
        TECH_ACCOUNTS_TABLES.add("UserSiteMapping");
        TECH_ACCOUNTS_TABLES.add("AccountDefinition");
        TECH_ACCOUNTS_TABLES.add("PortalAccounts");
        ACCOUNTDEF_TABLE.add("AccountDefinition");
        ACCOUNTDEF_TABLE.add("PortalAccounts");
        ACCOUNTPORTAL_TABLE.add("AccountDefinition");
        // i18n key -> internal field name
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.msp.admim.loginurl", "LoginURL");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.msp.admin.loginweburl", "LoginWebURL");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.admin.account.accmanagers", "AccountManagers");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.msp.organization.address.door", "DoorNumber");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.admin.organization.contactinfo.email", "EmailId");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.admin.organization.address.postalcode", "PostalCode");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.admin.organization.contactinfo.weburl", "WebURL");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.msp.admin.account.supportMailAddress", "SupportMailAddress");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("ae.cmdb.base.businessImpact", "BusinessImpact");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.admin.organization.contactinfo.phone", "Landline");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.admin.organization.contactinfo.fax", "Fax");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.common.attachments", "Attachments");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.msp.organization.address.street", "Street");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.common.description", "Description");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.admin.surveysettings.surveydetails.sender", "SenderName");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.admin.organization.address.country", "Country");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.admin.organization.address.city", "City");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.msp.landmark", "Landmark");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.admin.organization.address.state", "State");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.msp.account.pointofcontact", "PointOfContact");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.msp.timezone", "TimeZone");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("sdp.msp.annualrevenue", "Annual_Revenue");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("scp.account.industry", "Industry");
        ACCOUNT_FIELDS_INTERNAL_NAME_MAP.put("accountmanager.label", "Account_Manager");
        // internal field name -> i18n key
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("LoginURL", "sdp.msp.admim.loginurl");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("LoginWebURL", "sdp.msp.admin.loginweburl");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("AccountManagers", "sdp.admin.account.accmanagers");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("DoorNumber", "sdp.msp.organization.address.door");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("EmailId", "sdp.admin.organization.contactinfo.email");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("PostalCode", "sdp.admin.organization.address.postalcode");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("WebURL", "sdp.admin.organization.contactinfo.weburl");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("SupportMailAddress", "sdp.msp.admin.account.supportMailAddress");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("BusinessImpact", "ae.cmdb.base.businessImpact");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("Landline", "sdp.admin.organization.contactinfo.phone");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("Fax", "sdp.admin.organization.contactinfo.fax");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("Attachments", "sdp.common.attachments");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("Street", "sdp.msp.organization.address.street");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("Description", "sdp.common.description");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("SenderName", "sdp.admin.surveysettings.surveydetails.sender");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("Country", "sdp.admin.organization.address.country");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("City", "sdp.admin.organization.address.city");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("Landmark", "sdp.msp.landmark");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("State", "sdp.admin.organization.address.state");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("PointOfContact", "sdp.msp.account.pointofcontact");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("TimeZone", "sdp.msp.timezone");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("Annual_Revenue", "sdp.msp.annualrevenue");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("Industry", "scp.account.industry");
        ACCOUNT_FIELDS_DISPLAY_NAME_MAP.put("Account_Manager", "accountmanager.label");
        // The bundle is built once at class load, using the user id current at that moment. On
        // failure the trace is only printed and bnd stays null.
        try {
            bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public void updateSenderInOutgoingMailServer(Long accId, String senderName) throws Exception
	{
		HashMap<String, ArrayList<Long>> outgoingConfigAccounts = MSPDeskUtil.getInstance().getOutgoingMailCoinfiguredAccounts();
		// A null or empty map means no account has an outgoing configuration, and nothing is
		// updated.
		if(outgoingConfigAccounts != null && !outgoingConfigAccounts.isEmpty()) {
			ArrayList<Long> emailConfiguredAccounts = outgoingConfigAccounts.get("javamail");
			ArrayList<Long> ewsConfiguredAccounts = outgoingConfigAccounts.get("ews");
			// The javamail list is checked first, so an account in both lists gets only the
			// javamail server updated.
			if(emailConfiguredAccounts.contains(accId)) {																			
				DataObject dObject = MailUtilities.getInstance().getEnabledOutgoingJavaMailServer();
				// The sender name is written to the enabled outgoing server found by its server
				// id, not to a per-account record. The final flag is false for javamail and true
				// for EWS.
				Long serverId = (Long) dObject.getFirstValue("OutgoingMailServer", "SERVERID");
	            MSPMailUtilities.getInstance().updateSenderNameInOutgoingMailServer(serverId, senderName, false);
			}else if(ewsConfiguredAccounts.contains(accId)){
				DataObject dob = MailUtilities.getInstance().getEnabledOutgoingEWSMailServer();
				Long ewsServerId = (Long) dob.getFirstValue("OutgoingEWSServer", "ID");
				MSPMailUtilities.getInstance().updateSenderNameInOutgoingMailServer(ewsServerId, senderName, true);
			}
		}
	}
	
	public void updateSenderName(Long accId, String senderName) throws Exception
	{
		UpdateQueryImpl uql = new UpdateQueryImpl("AccountDefinition");				
		// Only AccountDefinition rows selected by ORG_ID against accId get the new SENDERNAME.
		Criteria crit = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accId, 0);
		uql.setCriteria(crit);
		uql.setUpdateColumn("SENDERNAME", senderName);
		ResourcesUtil.getInstance().update(uql);
	}
	
	@Override
	public String getAccAppendedName(String siteName, String siteId) throws Exception {
		try {
            // A name already holding "»" is treated as already prefixed and comes back unchanged,
            // so the account is never prepended twice. A null, empty, "-1" or "0" siteId also
            // returns the plain name.
            if(siteName.contains("»") || (siteId == null || siteId.isEmpty() || "-1".equals(siteId) || "0".equals(siteId))){
                return siteName;
            }
			Long accountId = getAccountForSite(Long.parseLong(siteId));
			if(accountId == null) {
				// When no account is found for the site, the lookup is retried against deleted
				// sites, so names of removed sites still get their account prefix.
				accountId = getAccountForDeletedSite(Long.parseLong(siteId));		
			}
			if(accountId != null) {
                String accountName = AccountUtil.getInstance().getAccountName(accountId);
                // For account "Acme" and site "Chennai", the result is "Acme » Chennai".
                siteName = accountName +" » "+ siteName;
				return siteName;
			}
		}catch(Exception e) {						
			logger.log(Level.INFO, "Exception occurred while getting Account for Site", e);
		}
		return siteName;
	}

	@Override
	public Criteria getAGCriteriaForAccs(String entityName, Object[] accIds) {
		return MSPAGMappingUtil.getInstance(entityName).getAGCriteria(accIds);
	}

	@Override
	public void loadAccIdsOfAccGroups(APIRequest request) throws Exception {
		MSPAGMappingUtil agUtil = MSPAGMappingUtil.getInstance(request.entity);
		agUtil.loadAccIdsOfAccGroupsInInputData(request);
	}
	
	/**
	 * The criteria is returned unchanged.
	 */
	public Criteria addSCPCriteria(Criteria crit) throws Exception {
		return crit;
	}
	

	@Override
	public Long getAccountTemplateId(String module) throws Exception {
		String key = "ACCOUNT_TEMPLATE_ID_CACHE";
		// In an MDH setup the cache key carries the current helpdesk, so each helpdesk caches its
		// own template ids.
		if(MDHSettings.getInstance().isMDHSetup()){
			key= key+"_"+MDHThreadLocal.getHelpdesk();
		}
		HashMap<String, Long> moduleVsTemplateIdMap  = (HashMap)MSPCacheUtil.getFromCache(key);
		if(moduleVsTemplateIdMap == null) {
			moduleVsTemplateIdMap = new HashMap();
			ArrayList<String> patterns = new ArrayList<>();
			patterns.add("TemplateDefinition:msp:account:template_id:1");
			patterns.add("TemplateDefinition:msp:account_info:template_id:1");
			if(ServiceDeskUtil.isSCPLicense()) {
				patterns.add("TemplateDefinition:scp:sub:account:template_id:1");
			}
			SelectQuery sql = new SelectQueryImpl(Table.getTable("UVHValues"));
			Criteria cr = new Criteria(Column.getColumn("UVHValues","PATTERN") ,patterns.toArray(),8);
			if(MDHSettings.getInstance().isMDHSetup()){
				// Each start/end pair of the allowed range adds its own condition joined with and,
				// so a row has to satisfy every pair.
				Map<Long,Long> range = MDHSettings.getInstance().getAllowedRange();
				for(Long start : range.keySet()){
					cr = cr.and(new Criteria(Column.getColumn("UVHValues","GENVALUES"),new Long[]{start,range.get(start)},14));
				}
			}
			sql.setCriteria(cr);
			sql.addSelectColumn(Column.getColumn("UVHValues","UVHID"));
			sql.addSelectColumn(Column.getColumn("UVHValues","GENVALUES"));
			sql.addSelectColumn(Column.getColumn("UVHValues","PATTERN"));
			DataObject dObj = DataAccessUtil.getInstance().get(sql);
			if(dObj != null && !dObj.isEmpty() && dObj.containsTable("UVHValues")) {
				Iterator it = dObj.getRows("UVHValues");
				while(it.hasNext()){
					Row r = (Row) it.next();
					String pattern = (String) r.getString("PATTERN");
					Long genValue = (Long) r.getLong("GENVALUES");
					if(pattern.equals("TemplateDefinition:msp:account:template_id:1")) {
						moduleVsTemplateIdMap.put("accounts",genValue);
					}else if(pattern.equals("TemplateDefinition:msp:account_info:template_id:1")) {
						moduleVsTemplateIdMap.put("account_info",genValue);
					}else if(ServiceDeskUtil.isSCPLicense() && pattern.equals("TemplateDefinition:scp:sub:account:template_id:1")) {
						moduleVsTemplateIdMap.put("subaccounts",genValue);
					}
				}
				// The map is cached only when rows were found. On an empty result the query runs
				// again on the next call, and this call returns null.
				MSPCacheUtil.addToCache(key, moduleVsTemplateIdMap,null);
			}
		} 
		// Only "accounts", "account_info" and "subaccounts" can be present, so any other module
		// gives null.
		return moduleVsTemplateIdMap.get(module);
	}
	public Long getAccountLogoId(Long accId, String field)throws Exception{
		List<String> tables = new ArrayList<String>();
		tables.add("AccountLogoImages");
		tables.add("AccountDefinition");
		// The same table list is passed when reading and when storing this cache.
		HashMap<Long,Map.Entry<Long,Long>> accLogoCache = (HashMap<Long,Map.Entry<Long,Long>>)MSPCacheUtil.getFromCache("ACCOUNT_LOGO_CACHE", tables,false);
		if(accLogoCache == null){
			accLogoCache = new HashMap<Long,Map.Entry<Long,Long>>();
			SelectQuery sql = new SelectQueryImpl(new Table("AccountLogoImages"));
			sql.addSelectColumn(Column.getColumn("AccountLogoImages", "*"));
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			if(dob.containsTable("AccountLogoImages")){
				Iterator it = dob.getRows("AccountLogoImages");
				while(it.hasNext()){
					Row r = (Row) it.next();
					// Each entry holds HEADERID as the key and LOGINID as the value. A later row
					// for the same ACCOUNTID replaces an earlier one.
					Map.Entry<Long,Long> entry = new AbstractMap.SimpleEntry<Long,Long>((Long)r.getLong("HEADERID"),(Long)r.getLong("LOGINID"));
					accLogoCache.put((Long)r.getLong("ACCOUNTID"),entry);
				} 
				// The cache is stored only when the result contains the table. Otherwise the next
				// call queries again.
				MSPCacheUtil.addToCache("ACCOUNT_LOGO_CACHE",accLogoCache,tables);
			}
		}
		if(accLogoCache.containsKey(accId)){
			Map.Entry<Long,Long> entry = accLogoCache.get(accId);
			// "head_logo" and "head_image" select the header id, and "log_logo" and "log_image"
			// select the login id. Any other field, or an account without a logo row, gives null.
			if("head_logo".equals(field) || "head_image".equals(field)){
				return entry.getKey();
			} else if("log_logo".equals(field) || "log_image".equals(field)){
				return entry.getValue();
			}
		}
		return null;
	}
	@Override
	public Long getSiteForAccountNameAndSiteName(String accName,String siteName) throws Exception{
		if(accName != null && !accName.isEmpty() &&
			siteName != null && !siteName.isEmpty()){
			// The site id is looked up by site name in the value-to-key map of the account's
			// sites. A name not present gives null, and a null or empty account or site name gives
			// null without any lookup.
			Long accId = getMSPAccountId(accName);
			Map sitesMap = getValueKeyMap(getSitesForAccount(accId));
			Long siteId = (Long) sitesMap.get(siteName);
			return siteId;
		}
		return null;	
	}
	
}
