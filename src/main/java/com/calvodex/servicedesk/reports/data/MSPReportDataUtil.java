/*
 * Adds account and site handling to the report data helpers it inherits from ReportDataUtil,
 * served through a lazily built shared instance. Some methods override the parent: they hide an
 * extra report folder when a feature flag is off, map request UDF columns from account additional
 * fields to an account-prefixed API name, and restrict account managers to reports they own.
 * Others build query criteria from the hidden folder list, add account filters to an API report
 * config, append account or site names to report titles, and map localised column labels to API
 * field paths. checkcolumnModIdIsParent walks module parents through DesignerObject for the
 * current user.
 */
package com.calvodex.servicedesk.reports.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPReportDataUtil extends ReportDataUtil {
    
	private static Logger logger = Logger.getLogger(MSPReportDataUtil.class.getName());
	
	/**
	 * Holder-class idiom: the nested class, and so the instance, is initialised only on the first
	 * getInstance call, and the JVM runs that initialisation once.
	 */
	private static class ObjectHolder {
		public static MSPReportDataUtil instance = null;
		static {
			try{
				// A configured utility class, if getUtilClassInstance returns one, takes
				// precedence over this class. Only when it returns null is a plain
				// MSPReportDataUtil built.
				instance = (MSPReportDataUtil)ServiceDeskUtil.getUtilClassInstance("REPORT_DATA_UTIL", null);
				if(instance == null){
					instance = new MSPReportDataUtil();
				}
			}catch (Exception e) {
				// If lookup, cast or construction throws, the error is only logged and instance
				// stays null, so every later getInstance call returns null.
				logger.log(Level.SEVERE, "Unable to instantiate class for MSPReportDataUtil:", e);
			}	
		}
	}
	
	public static MSPReportDataUtil getInstance() {
        return ObjectHolder.instance;
    }
    
    protected MSPReportDataUtil() { 
    	
    }
    
    @Override
	public List hideReportFoldersBasedOnModules() throws Exception{
    	// The parent's list is extended in place, so the SGT report folder is hidden in addition
    	// to whatever the parent already hides.
    	List flist = super.hideReportFoldersBasedOnModules();
    	if(!FeatureConfigurator.IS_SGT_BASED_REPORTS_ENABLED)
		{
			flist.add("sdp.report.folder.sgt");
		}
		return flist;
	}
    
  /**
   * Appends three aliases to the caller's list without checking for ones already present, so
   * calling this twice adds them twice.
   */
  public void handleAllowedParentAliasesForRequestMetricsForMSP(ArrayList<String> allowedAliases){
    allowedAliases.add("wam");
    allowedAliases.add("ad");
    allowedAliases.add("port_acc");
  }  
    
     public Criteria modifyCriteriaforReportFolders(Criteria sdpCrit) throws Exception{
		List flist = this.hideReportFoldersBasedOnModules();
		Column folderName = Column.getColumn("CustomReport_Folder", "FOLDER_NAME");
		// With nothing hidden, the incoming criteria is returned untouched instead of being merged
		// with an empty NOT IN list.
		if(flist.size() > 0) {
			return APIFrameworkUtil.mergeCriteria(sdpCrit, new Criteria(folderName, flist.toArray(), QueryConstants.NOT_IN));
		}
		return sdpCrit;
	}
    
	public void updateAccountSiteInAPIReportConfig(APIReportConfig apiReportConfig, String filterSiteID, String filterAccountID){
    	// A site ID of null, the text "null" in any case, or "0" is treated as no filter, and the
    	// config keeps its current value. The account ID follows the same rule.
    	if(filterSiteID != null &&  !"null".equalsIgnoreCase(filterSiteID) && !"0".equals(filterSiteID)){
    		apiReportConfig.setFilterSiteID(filterSiteID);
		}
		if(filterAccountID != null &&  !"null".equalsIgnoreCase(filterAccountID) && !"0".equals(filterAccountID)){
			apiReportConfig.setFilterAccountID(filterAccountID);
		}    	
    }
	    
    
    public String handleAccountSiteFilterInReportTitle(String reportTitle, String filterSiteID, String filterAccountID) {
		try{
			String suffix = null;
			// The site wins when both IDs are given, and the suffix then reads "account name ,
			// site name". The account name alone is used only when the site ID is null.
			if(filterSiteID != null){
				Long siteIDL = Long.parseLong(filterSiteID);
				suffix = MSPFactory.getAccountUtil().getAccountNameFromSite(siteIDL)+" , "+ServiceDeskUtil.getInstance().getSiteName(siteIDL);
			}
			else if(filterAccountID != null){
				suffix = MSPFactory.getAccountUtil().getAccountName(Long.parseLong(filterAccountID));
			}
			if(suffix != null){
				// Any failure, such as Long.parseLong throwing on the text "null", is caught below
				// and the title comes back unchanged.
				reportTitle = SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.msp.common.for",new Object[]{reportTitle, suffix});
			}				
		}catch (Exception ex) {
			logger.log(Level.INFO,"Exception when trying to set account/site name in Report Title");
			logger.log(Level.FINE,"Stack Trace : ",ex);
		}
		return reportTitle;
    }
    
    public Long getColumnModuleID(Long colID) throws Exception {
		DataObject dataObject = null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));	
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"));
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"));
		sql.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_ID"));
		sql.addSelectColumn(Column.getColumn("ReportSubModules", "MODULE_ID"));
		// With a left join, a column whose submodule has no row still yields a column row but no
		// ReportSubModules table. That case, like an unknown column ID, gives null.
		sql.addJoin(new Join("ReportColumnDetails", "ReportSubModules", new String[]{"SUBMODULE_ID"}, new String[]{"SUBMODULE_ID"}, Join.LEFT_JOIN));
		sql.setCriteria(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), colID, QueryConstants.EQUAL));
		dataObject = DataAccessUtil.getInstance().get(sql);
		if(dataObject.containsTable("ReportSubModules")){
			return (Long)dataObject.getFirstRow("ReportSubModules").get("MODULE_ID");
		}
		return null;
	}
    
    /*
    Checks whether colModId is the given module or one of its parent modules, walking up the parent chain.
    */
	public boolean checkcolumnModIdIsParent(Long moduleId, Long colModId) throws Exception {
		// colModId must not be null, since equals is called on it. Example: module 5 has parent 2,
		// whose parent is null. Checking colModId 2 goes 5, then 2, and returns true. Checking
		// colModId 9 goes 5, 2, null and returns false.
		if(colModId.equals(moduleId)){
			return true;
		}
		else if(moduleId == null){
			return false;
		}
		else{
			return checkcolumnModIdIsParent(DesignerObject.getDesignerObject(ServiceDeskUtil.getInstance().getUserId()).getParentModuleId(moduleId), colModId);
		}
	}
	
	protected void addRequestsColumnsInMap(HashMap<String, String> requestsColumns, SDResourceBundle bnd){
		requestsColumns.put(bnd.getString("sdp.msp.common.account"), "account.name");
		requestsColumns.put(bnd.getString("msp.report.account.city"), "account.city");
		requestsColumns.put(bnd.getString("msp.report.account.door.no"), "account.doornumber");
		requestsColumns.put(bnd.getString("msp.report.account.street"), "account.street");
		requestsColumns.put(bnd.getString("msp.report.account.state"), "account.state");
		requestsColumns.put(bnd.getString("msp.report.account.country"), "account.country.name");
		requestsColumns.put(bnd.getString("msp.report.account.organization.address.postalcode"), "account.postalcode");
		requestsColumns.put(bnd.getString("msp.report.account.email"), "account.emailid");
		requestsColumns.put(bnd.getString("msp.report.account.phone"), "account.landline");
		requestsColumns.put(bnd.getString("msp.report.account.fax"), "account.fax");
		requestsColumns.put(bnd.getString("msp.common.account.url"), "account.weburl");
		requestsColumns.put(bnd.getString("msp.contract.name"), "accountcontract.name");
		requestsColumns.put(bnd.getString("msp.contract.no"), "accountcontract.contract_number");
		requestsColumns.put(bnd.getString("msp.billing.status"), "billing_status.name");
	}
	
	
	public void modifyAPINamesForMSP(HashMap<String, HashMap<String, String>> columnAPINames) throws Exception {
		// Labels are looked up in the current user's locale, so the map keys match what that user
		// sees. The map must already hold "requests" and "assets" entries.
		SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
		addRequestsColumnsInMap(columnAPINames.get("requests"), bnd);
		HashMap<String, String> assetsColumns = columnAPINames.get("assets");
		assetsColumns.put(bnd.getString("sdp.msp.common.account"), "account.name");
	}
	
	@Override
	public String getAPINameForUDF(String apiName, String tablename, String moduleName, String fieldType, String chartEvenValue) throws Exception{
		// For example, with module "requests" and a table name containing AccountAdditionalFields,
		// apiName "abc" becomes "account.accountudf_fields.abc". Any other case is left to the
		// parent.
		if("requests".equals(moduleName) &&  tablename.indexOf("AccountAdditionalFields") > -1 ){
			apiName = "account.accountudf_fields."+apiName;
		}
		else{
			apiName = super.getAPINameForUDF(apiName, tablename, moduleName, fieldType, chartEvenValue);
		}
		return apiName;
	}
	
	/**
	 * Shared, mutable static list. getAPINameForNACase keeps the fields listed here whole.
	 */
	static ArrayList<String> stringTypeAPIFields = new ArrayList<String>(Arrays.asList("account.doornumber", "account.street", "account.state", 
			"account.postalcode", "account.emailid", "account.landline", "account.fax", "account.weburl"));
	
	public String getAPINameForNACase(String apiColumnName){
		if(stringTypeAPIFields.contains(apiColumnName)){
			return apiColumnName;
		}
		else{
			// For other fields the last dotted segment is dropped, so "account.country.name"
			// becomes "account.country". A name with no dot is returned as is.
			int sepIndex = apiColumnName.lastIndexOf(".");
			return sepIndex == -1 ? apiColumnName : apiColumnName.substring(0, sepIndex);
		}
	}
	
	/*
	 * Account managers are restricted to the reports they own; other users get the default site restriction.
	*/
	@Override
	public Criteria getSiteRestrictedCriteria(Long ownerId) throws Exception {
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")){
			// The owner is the logged-in user's ID, not the ownerId argument, which is used only
			// for other users via the parent.
			Criteria crit = new Criteria(new Column("CustomReport_Details", "OWNERID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL);
			return crit;
		}
		return super.getSiteRestrictedCriteria(ownerId);
	}
	
}
