package com.adventnet.mspdesk.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.setup.action.MSPDefaultConfigAction;
import com.adventnet.servicedesk.setup.form.AccountDefForm;
import com.adventnet.servicedesk.setup.form.MSPSiteDefForm;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.MSPDCCommonUtil;
import com.adventnet.servicedesk.utils.AccountUtilStub;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.io.FileUtils;

public class AccountUtil implements AccountUtilStub
{
	
	private static Logger logger = Logger.getLogger(AccountUtil.class.getName());
	private StringBuffer logMessage =new StringBuffer();

	/**
	 * Changes are staged on the given DataObject and written in one update at the end, whose
	 * result is returned. Contact, address and mapping rows are touched only when an
	 * SDOrganization row is present.
	 */
	private DataObject saveAccountInfo(ActionForm form,DataObject depDObefore) throws Exception {

	    AccountDefForm f = (AccountDefForm) form;
	    String name = getAccountNameFromForm(f);
 		String description = f.getDescription();
 		String bulkUpdateButton = f.getBulkUpdateButton(); 
 		DataObject depDO_after = null;
 		if(depDObefore.containsTable("SDOrganization")) {
	 		Row r_org = depDObefore.getRow("SDOrganization");
	 		// In bulk edit the name is never overwritten, and blank address and contact fields are
	 		// skipped so existing values stay. Outside bulk edit a blank field clears the stored
	 		// value. The literal string "null" is always ignored.
	 		if(f.getBulkUpdateButton()==null) {
	 			r_org.set("NAME",name);
	 		}
	 		if(description!=null && !description.equals("")){
	 			r_org.set("DESCRIPTION",description);
	 		}
	 		depDObefore.updateRow(r_org);

	 		if(f.getBulkUpdateButton()!=null){
	 			Long accId = (Long) r_org.get("ORG_ID");
	 			// In bulk edit the name from the form is not the one saved, so the stored name is
	 			// read back for the log text.
	 			name = getAccountName(accId);
	 			logMessage.append("--Bulk Edit--\n");
	 		}
	 		logMessage.append("\n--Account Details--\n Account Name: "+name+"\nDescription: "+description+"\n");
	 		//Adding address details
	 		Row r_address = null;
	 		if(depDObefore.containsTable("AaaPostalAddress")) {
	 			r_address =depDObefore.getRow("AaaPostalAddress");
	 		}else{
	 			r_address = new Row("AaaPostalAddress");
	 		}
	 		
	 		if(f.getDoorNumber()!=null && !f.getDoorNumber().equals("null") && (bulkUpdateButton==null || !f.getDoorNumber().equals(""))){
	 			r_address.set("DOOR_NO",f.getDoorNumber());
	 		}
	 		if(f.getStreet()!=null && !f.getStreet().equals("null") && (bulkUpdateButton==null || !f.getStreet().equals(""))){
	 			r_address.set("STREET",f.getStreet());
	 		}
	 		if(f.getCity()!=null && !f.getCity().equals("null") && (bulkUpdateButton==null || !f.getCity().equals(""))){
	 			r_address.set("CITY",f.getCity());
	 		}
	 		if(f.getLandmark()!=null && !f.getLandmark().equals("null") && (bulkUpdateButton==null || !f.getLandmark().equals(""))){
	 			r_address.set("LANDMARK",f.getLandmark());
	 		}
	 		if(f.getPostalCode()!=null && !f.getPostalCode().equals("null") &&  (bulkUpdateButton==null || !f.getPostalCode().equals(""))){
	 			r_address.set("POSTALCODE",f.getPostalCode());
	 		}
	 		if(f.getState()!=null && !f.getState().equals("null") && (bulkUpdateButton==null || !f.getState().equals(""))){
	 			r_address.set("STATE",f.getState());
	 		}
	 		
	 		String countryName = null;
	 		// A country of "-1" leaves the stored country unchanged. In that case the log shows
	 		// null.
	 		if(!"-1".equals(f.getCountry()))
	 		{
	 			countryName=getCountryNameFromAccountForm(f);
				r_address.set("COUNTRY", countryName);
	 		}

	 		if(depDObefore.containsTable("AaaPostalAddress")) {
		 		depDObefore.updateRow(r_address);
	 		}else{
	 			depDObefore.addRow(r_address);
	 		}
	 			
	 		logMessage.append("\n--Address--\nDoor_No: "+f.getDoorNumber()+"\nStreet: "+f.getStreet()+"\n");
	 		logMessage.append("City: "+f.getCity()+"\nLandmark: "+f.getLandmark()+"\nPostal_Code: "+f.getPostalCode()+"\n");
	 		logMessage.append("State: "+f.getState()+"\nCountry: "+countryName+"\n");
	 		//mapping address with Account
	 		Row r_org_address = null;
	 		if(depDObefore.containsTable("SDOrgPostalAddr")) {
	 			r_org_address= depDObefore.getRow("SDOrgPostalAddr");
	 		}else{
	 			r_org_address= new Row("SDOrgPostalAddr");
	 		}
	 		// The mapping row copies ids from the organization and address rows, so those rows
	 		// must be fetched or created before this point.
	 		r_org_address.set("ORG_ID",r_org.get("ORG_ID"));
	 		r_org_address.set("POSTALADDR_ID",r_address.get("POSTALADDR_ID"));
	 		if(depDObefore.containsTable("SDOrgPostalAddr")) {
	 			depDObefore.updateRow(r_org_address);
	 		}else{
	 			depDObefore.addRow(r_org_address);
	 		}

	 		//adding Contact Info
	 		Row r_contact = null;
	 		if(depDObefore.containsTable("AaaContactInfo")) {
	 			r_contact = depDObefore.getRow("AaaContactInfo");
	 		}else{
	 			r_contact = new Row("AaaContactInfo");
	 		}
	 			
	 		if(f.getOrganizationEmail()!=null && !f.getOrganizationEmail().equals("null") && (bulkUpdateButton==null || !f.getOrganizationEmail().equals(""))){
	 			r_contact.set("EMAILID",f.getOrganizationEmail());
	 		}
	 		if(f.getOrganizationPhone()!=null && !f.getOrganizationPhone().equals("null") && (bulkUpdateButton==null || !f.getOrganizationPhone().equals(""))){
	 			r_contact.set("LANDLINE",f.getOrganizationPhone());
	 		}
	 		if(f.getOrganizationFax()!=null && !f.getOrganizationFax().equals("null") && (bulkUpdateButton==null || !f.getOrganizationFax().equals(""))){
	 			r_contact.set("FAX",f.getOrganizationFax());
	 		}
	 		if(f.getOrganizationUrl()!=null && !f.getOrganizationUrl().equals("null") && (bulkUpdateButton==null || !f.getOrganizationUrl().equals(""))){
	 			r_contact.set("WEB_URL",f.getOrganizationUrl());
	 		}
	 		if(depDObefore.containsTable("AaaContactInfo")) {
	 			depDObefore.updateRow(r_contact);
	 		}else{
	 			depDObefore.addRow(r_contact);
	 		}
	 			
	 		logMessage.append("\n--Contact Info--\nEmail: "+f.getOrganizationEmail()+"\nLandline: "+f.getOrganizationPhone()+"\n");
	 		logMessage.append("Fax: "+f.getOrganizationFax()+"\nWeb URL: "+f.getOrganizationUrl()+"\n");

	 		Row r_org_contact = null;
	 		if(depDObefore.containsTable("SDOrgContactInfo")) {
	 			r_org_contact = depDObefore.getRow("SDOrgContactInfo");
	 		}else{
	 			r_org_contact = new Row("SDOrgContactInfo");
	 		}
	 		r_org_contact.set("ORG_ID",r_org.get("ORG_ID"));
	 		r_org_contact.set("CONTACTINFO_ID",r_contact.get("CONTACTINFO_ID"));
	 		if(depDObefore.containsTable("SDOrgContactInfo")) {
	 			depDObefore.updateRow(r_org_contact);
	 		}else{
	 			depDObefore.addRow(r_org_contact);
	 		}

	 	}
 		Row accountRow = null;
 		if(depDObefore.containsTable("AccountDefinition")) {
 			accountRow = depDObefore.getRow("AccountDefinition");
 			accountRow.set("LASTUPDATEDTIME", System.currentTimeMillis());
 			depDObefore.updateRow(accountRow);
 		}
 		Row accountServicesRow = null;
 		if(depDObefore.containsTable("AccountServicesMapping")) {
 			accountServicesRow = depDObefore.getRow("AccountServicesMapping");
 			accountServicesRow.set("DCMSP", f.getDCServiceEnabled());
 			depDObefore.updateRow(accountServicesRow);
 		}
 		depDO_after = ResourcesUtil.getInstance().update(depDObefore);
 		return depDO_after;
	}
	public void loadImage(File file,String imgName,HttpServletRequest request) throws Exception
	{
		try
		{
			logger.log(Level.FINE," Inside Log Submit .......... ");
			// Traversal characters are stripped before the name is joined to the image folder
			// path. That path is relative to the process working directory.
			imgName = SecurityUtil.getInstance().removeDirectoryTraversalChars(imgName);
			String destFileName = ".."+File.separator+"custom"+File.separator+"customimages"+File.separator+imgName;
			File destFile = new File(destFileName);
			FileUtils.copyFile(file, destFile);
			
		}catch(Exception e)
		  {
			e.printStackTrace();
			logger.log(Level.INFO,"Exception while LOG LOGO settings ",e);
			ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.loginLogo"),true);
		  }
			
	}
	/**
	 * A null or unmapped account falls back to the global default template.
	 */
	public Long getDefaultTemplateForAccount(Long accountId) throws Exception{
		if(accountId!=null)
		{
			HashMap defTemplatesAccountMap = getDefaultTemplatesAccountMap();
			if(defTemplatesAccountMap.containsKey(accountId))
			{
				return (Long)defTemplatesAccountMap.get(accountId);
			}
		}
		return WOTemplateUtil.getInstance().getDefaultTemplateID();
	}
	/**
	 * Results line up by index with the input ids. Any account without a default site gets one
	 * created along the way.
	 */
	public Long[] getDefaultSitesForAccounts(Long[]accountIds) throws Exception{
		int accountIdsLen=accountIds.length;
		Long[]  sites=new Long[accountIdsLen];
		for (int itr=0;itr<accountIdsLen;itr++)
		{
			sites[itr]=getDefaultSiteForAccount(accountIds[itr]);
		}
		return sites;
	}
	public Long getDefaultSiteForAccount(Long accountId) throws Exception{
		// Never returns null when creation succeeds: a missing default site is created and then
		// linked to the account. This means a read can insert a site row.
		Long dSiteId = getDefaultSiteForAccountFromDB(accountId);
		if (dSiteId != null) {
			return dSiteId;
		}

		dSiteId = createDefaultSiteForAccount(accountId);
		return dSiteId; // creates new row in the site table
	}
	public Long getDefaultSiteForAccountFromDB(Long accountId) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AccountDefinition"));
		sql.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
		Criteria criteria = new Criteria( Column.getColumn("AccountDefinition", "ORG_ID"), accountId, QueryConstants.EQUAL);
		sql.setCriteria(criteria);
		DataObject siteDO = DataAccessUtil.getInstance().get(sql);
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "The select query result is" + RelationalAPI.getInstance().getSelectSQL(sql));
		}
		// Returns null when no AccountDefinition row matches, or when the row has no
		// DEFAULTSITEID.
		if (!siteDO.isEmpty()) {
			Row row = siteDO.getRow("AccountDefinition");
			return (Long) row.get("DEFAULTSITEID");
		}
		return null;
	}
	public Long createDefaultSiteForAccount(Long accountId) throws Exception {
		return createDefaultSiteForAccount(accountId, null);
	}

	public Long createDefaultSiteForAccount(Long accountId, String siteName) throws Exception {
		// A null name falls back to "Common Site".
		if (siteName == null) {
			siteName = "Common Site";
		}
		Long dSiteId = createSite(siteName, accountId);
		String dSite = dSiteId.toString();
		String accnt = accountId.toString();
		changeSite(dSite, accnt);
		return dSiteId;
	}
	/**
	 * Gives the account its own copy of every global notification template, meaning those with a
	 * null ACCOUNTID, whose type is in NOTIFYLIST. Each copy is mapped to the account.
	 */
	public void createNotificationsForAccount(Long accountId) throws Exception {
		String notificationType = null;
		String subject = null;
		String content = null;
		Boolean isEnabled = false;
		String module = null;
		String displayName = null;
		Object notificationID = null;
		DataObject notifyInsertDO = ResourcesUtil.getInstance().constructDataObject();
		DataObject mappingDO = ResourcesUtil.getInstance().constructDataObject();

		Object[] notificationName = MSPDefaultConfigAction.NOTIFYLIST.toArray();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
		sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
		sql.addJoin(new Join("NotificationContent", "NotifyRulesAccountMapping", new String []{"NOTIFICATIONCONTENTID"}, new String []{"NOTIFICATIONID"}, 2));
		Criteria notifycrit = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationName, QueryConstants.IN);
		notifycrit = notifycrit.and(new Criteria(Column.getColumn("NotifyRulesAccountMapping", "ACCOUNTID"), null, QueryConstants.EQUAL));
		sql.setCriteria(notifycrit);
		DataObject notificationDO = DataAccessUtil.getInstance().get(sql);
		Iterator notifyRows = notificationDO.getRows("NotificationContent");
		Row notifyRow = null;
		while(notifyRows.hasNext())
		{
		Row notifyInsertRow = new Row("NotificationContent");
		Row mappingRow = new Row("NotifyRulesAccountMapping");
		notifyRow = (Row)notifyRows.next();
		notificationType = (String)notifyRow.get("NOTIFICATIONTYPE");
		notifyInsertRow.set("NOTIFICATIONTYPE", notificationType);
		subject = (String)notifyRow.get("SUBJECT");
		notifyInsertRow.set("SUBJECT", subject);
		content = (String)notifyRow.get("CONTENT");
		notifyInsertRow.set("CONTENT", content);
		isEnabled = (Boolean)notifyRow.get("ISENABLED");
		notifyInsertRow.set("ISENABLED", isEnabled);
		module =(String)notifyRow.get("MODULE");
		notifyInsertRow.set("MODULE", module);
		displayName = (String)notifyRow.get("DISPLAYNAME");
		notifyInsertRow.set("DISPLAYNAME", displayName);
		notifyInsertDO.addRow(notifyInsertRow);
		// The mapping row reads its id from the content row after that row is added. The content
		// rows are then stored before the mapping rows that point to them.
		notificationID = notifyInsertRow.get("NOTIFICATIONCONTENTID");
		mappingRow.set("NOTIFICATIONID", notificationID);
		mappingRow.set("ACCOUNTID", accountId);
		mappingDO.addRow(mappingRow);
		}
		ResourcesUtil.getInstance().add(notifyInsertDO);
		ResourcesUtil.getInstance().add(mappingDO);
	}

	public Long createSite(String siteName, Long accountId) throws Exception {
		// Under an SCP license no site is created, and callers get null instead of an id.
		if (ServiceDeskUtil.isSCPLicense()) {
			return null;
		}

		// Only a request with a user id is checked. Such a user may proceed with SDAdmin, or with
		// SDAccountAdmin plus permission for this account. An SDAccountAdmin may also proceed when
		// the account has no sites yet and the global SDAccountAdmin/CreateAccount flag is on.
		// Everyone else gets an exception.
		if ((ServiceDeskUtil.getInstance().getUserId() != null)
				/*Site can be added by a technician who is having SDAdmin role or a technician who is having SDAccountAdmin role and is permitted for the account*/
			&& (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")
			&& (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin") || !isUserPermittedForAccount(accountId, null)))
			/*Site can be added by a technician who is having SDAccountAdmin role and getSitesForAccount is empty and have permission to create site*/
			&& !(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin") && getSitesForAccount(accountId).isEmpty() && ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("SDAccountAdmin", "CreateAccount")))
		{
			 throw new Exception("User doesn't have permission to create Site.");
		}

		// The account held in the thread-local resources is switched for site creation and restored afterwards
		Map resources = MSPThreadLocal.get();
		String persistentAccountId = (String) resources.get("1");
		try {
			resources.put("1", "" + accountId);

			MSPSiteDefForm siteForm = new MSPSiteDefForm();
			siteForm.setSiteName(siteName);
			siteForm.setRegion("None");
			siteForm.setDescription("Default Site created during Account creation.");
			String setting = GlobalConfigUtil.getInstance().getGlobalConfigValue("DefaultSiteSettings", "SiteSettings");
			// With "referAccountsDefaultSite" and an account that already has sites, the
			// operational-hours and holiday references are taken from the account's default site.
			// Config id 1 feeds setSiteReferOper and config id 2 feeds setSiteReferHoli.
			if (setting != null && setting.equals("referAccountsDefaultSite") && !getSitesForAccount(accountId).isEmpty()) {
				HashMap referAccountsDefaultSiteSettings = getReferAccountsDefaultSiteSettings(accountId);
				if (referAccountsDefaultSiteSettings.get(1) != null) {
					siteForm.setSiteReferOper((Long) referAccountsDefaultSiteSettings.get(1));
				}
				if (referAccountsDefaultSiteSettings.get(2) != null) {
					siteForm.setSiteReferHoli((Long) referAccountsDefaultSiteSettings.get(2));
				}
			}
			// A missing setting and "referAccountsDefaultSite" both become "refer". Departments
			// cannot take "refer" and use "custom" in its place. For example, null gives "refer"
			// for every setting except departments, which get "custom".
			if (setting == null || setting.equals("referAccountsDefaultSite")) {
				setting = "refer";
			}
			siteForm.setOperationalHoursSetting(setting);
			siteForm.setDepartmentsSetting("refer".equals(setting) ? "custom" : setting);
			siteForm.setHolidaysSetting(setting);
			siteForm.setGroupsSetting(setting);
			siteForm.setSlaSetting(setting);
			siteForm.setAssocTechSetting(setting);
			siteForm.setRelatedSettings(setting);

			siteForm.setAccountName(accountId.toString());

			siteForm.setDoorNumber("");
			siteForm.setLandmark("");
			siteForm.setPostalCode("");
			siteForm.setStreet("");
			siteForm.setCity("");
			siteForm.setState("");
			siteForm.setCountry("");

			siteForm.setOrganizationEmail("");
			siteForm.setOrganizationFax("");
			siteForm.setOrganizationPhone("");
			siteForm.setOrganizationUrl("");

			DataObject siteDO = AdminOperationalUtil.getInstance().addSiteInfo(siteForm, null);

			if (!siteDO.containsTable("SiteDefinition")) {
				return null;
			}

			return (Long) siteDO.getFirstValue("SiteDefinition", "SITEID");
		} finally {
			resources.put("1", persistentAccountId);
		}

	}

	/**
	 * Returns config id to site id for config ids 1 and 2 of the account's default site. Looking
	 * up the default site may create one if the account has none.
	 */
	public HashMap getReferAccountsDefaultSiteSettings(Long accountId) throws Exception {
		HashMap referAccountsDefaultSiteSettings = new HashMap();
		Long defaultSiteIdforAcc = getDefaultSiteForAccount(accountId);
		SelectQuery query = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));

		Criteria defaultSiteCriteria = new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), defaultSiteIdforAcc, QueryConstants.EQUAL);
		int[] configIds = {1, 2};
		Criteria configIdsCriteria = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configIds, QueryConstants.IN);
		query.setCriteria(defaultSiteCriteria.and(configIdsCriteria));

		query.addSelectColumn(Column.getColumn("SiteConfigSettings", "*"));
		DataObject dataObject = ResourcesUtil.getInstance().get(query);
		Iterator siteConfigRows = dataObject.getRows("SiteConfigSettings");
		Row siteConfigRow = null;
		while (siteConfigRows.hasNext()) {
			siteConfigRow = (Row) siteConfigRows.next();
			Integer configId = (Integer) siteConfigRow.get("CONFIGID");
			String setting = (String) siteConfigRow.get("SETTINGDETAIL");
			// For "copy" or "custom" the default site itself is the source. For "refer" the
			// referenced site is used only while it still shows up among the sites for that
			// config; otherwise the config id is left out of the map.
			if (setting.equals("copy") || setting.equals("custom")) {
				referAccountsDefaultSiteSettings.put(configId, defaultSiteIdforAcc);
			} else if (setting.equals("refer") && siteConfigRow.get("REFER_TO_SITE_ID") != null) {
				Long referToSiteId = (Long) siteConfigRow.get("REFER_TO_SITE_ID");
				if (AdminOperationalUtil.getInstance().getSitesForSiteConfig((Long) null, configId).containsKey(referToSiteId)) {
					referAccountsDefaultSiteSettings.put(configId, referToSiteId);
				}
			}
		}
		return referAccountsDefaultSiteSettings;
	}

	/**
	 * Moves the account's CI to the given site and records it as the default site. If no
	 * AccountDefinition row exists, only the CI is changed. The DC sync runs only for accounts
	 * with a DC association.
	 */
	public void changeSite(String deSite, String acId) throws Exception{
		Long defSite = new Long(deSite);
		Long accId = new Long(acId);
		Long ciId = MSPCMDBUtil.getInstance().getCIIDForAccount(accId);
		MSPDeskUtil.getInstance().changeColumn("CI", "SITEID", Column.getColumn("CI", "CIID"), defSite, ciId);

		DataObject accountDO = DataAccessUtil.getInstance().get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accId, QueryConstants.EQUAL));
		if(accountDO.containsTable("AccountDefinition")) {
			Row accountRow = accountDO.getRow("AccountDefinition");
			accountRow.set("DEFAULTSITEID", defSite);
			accountRow.set("LASTUPDATEDTIME", System.currentTimeMillis());
			accountDO.updateRow(accountRow);
			ResourcesUtil.getInstance().update(accountDO);
			if(getDcAssocJsonFromAccountId(accId) != null) {
				MSPDCCommonUtil.getMSPInstance().synchronizeSiteToDC(accId);
			}
		}
	}

	public void changeDefTemplateForAccount(Long templateId,Long accountId) throws Exception
	{
		Long oldTemplateId = getDefaultTemplateForAccount(accountId);
		if(templateId !=oldTemplateId)
		{
			// Updates the account's DefaultAccountTemplate row, or creates one if the account has
			// none yet.
			DataObject defTempDO = DataAccessUtil.getInstance().get("DefaultAccountTemplate", new Criteria(Column.getColumn("DefaultAccountTemplate", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
			if(defTempDO.containsTable("DefaultAccountTemplate")) {
				Row defTempRow = defTempDO.getRow("DefaultAccountTemplate");
				defTempRow.set("TEMPLATEID", templateId);
				defTempDO.updateRow(defTempRow);
			}else{
				Row defTempRow = new Row("DefaultAccountTemplate");
				defTempRow.set("TEMPLATEID", templateId);
				defTempRow.set("ACCOUNTID", accountId);
				defTempDO.addRow(defTempRow);
			}
			ResourcesUtil.getInstance().update(defTempDO);
		}
	}
	/**
	 * Inverts the map. If several keys share a value, whichever key is iterated last wins.
	 */
	public HashMap getValueKeyMap(Map keyValueMap)
	{
		HashMap valueKeyMap = new HashMap();
		Iterator keyIter = keyValueMap.keySet().iterator();
		Object key = null;
		Object value = null;
		while(keyIter.hasNext())
		{
			key = keyIter.next();
			value = keyValueMap.get(key);
			valueKeyMap.put(value,key);
		}
		return valueKeyMap;
	}

}
