/*
 * Decides whether a site may be deleted, and cleans up sites when their account is archived.
 * getInstance lazily creates one shared instance under the class lock. checkDeletionForMSP runs
 * three checks in order: permission, default site, then last site. Each check signals failure by
 * throwing an Exception whose message is a fixed key. The catch block maps that key to a localized
 * message, adds it to messages, and makes the method return false. The archive methods work site
 * by site, then mark all the sites' queues deleted in one update.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPSiteUtil extends SiteUtil {

	private static Logger logger = Logger.getLogger(MSPSiteUtil.class.getName());
	private static MSPSiteUtil util = null;
	protected MSPSiteUtil() throws Exception{}

	public static synchronized MSPSiteUtil getInstance() throws Exception{
		if(util == null){
			util = new MSPSiteUtil();
		}
		return util;
	}


	/**
	 * Throws "DefaultSite" when any AccountDefinition row names this site as its default site.
	 */
	private void chkDefaultSiteforaccount(Long siteId) throws Exception{

		Criteria criteria=null;
		if(siteId != null)
		{
			criteria=new Criteria(Column.getColumn("AccountDefinition","DEFAULTSITEID"),siteId,QueryConstants.EQUAL);
		}
		DataObject dataObject = DataAccessUtil.getInstance().get("AccountDefinition",criteria);
		try{
			if(dataObject.containsTable("AccountDefinition")){
				throw new Exception("DefaultSite");
			}
		}catch (NullPointerException np){
			np.printStackTrace();
		}
	}
	
	/**
	 * Throws "LastSite" when the site's account has exactly one site mapping. For example, an
	 * account with sites 10 and 11 gives a count of 2 and the check passes, while an account with
	 * only site 10 gives 1 and throws.
	 */
	private void checkLastSite(Long siteId) throws Exception{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));
		Long accountId = MSPFactory.getAccountUtil().getAccountForSite(siteId);
		query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
		Criteria criteria = new Criteria(Column.getColumn("AccountSiteMapping","ACCOUNTID"),accountId,QueryConstants.EQUAL);
		query.setCriteria(criteria);
		DataObject dataObject = DataAccessUtil.getInstance().get(query);
		if(dataObject.containsTable("AccountSiteMapping")){
			int count = dataObject.size("AccountSiteMapping");
			if(count == 1){
				throw new Exception("LastSite");
			}
			return;
		}else{
			// No mapping rows at all throws a message that checkDeletionForMSP does not recognize,
			// so the site is still reported as not deletable.
			throw new Exception("Impossible scenario!");
		}
	}

	public DataObject getSiteDOForDeleteForMSP(Long[] ids, Criteria criteria) throws Exception{
		ServiceDeskUtil.getInstance();
		// Under an MSP license the criteria argument is ignored, and only the sites among ids that
		// are not yet deleted are returned.
		if(ServiceDeskUtil.isMSPLicense()){
			return MSPDeskUtil.getInstance().getNotDeletedSites(ids);
		}
		else{
			return super.getBaseSiteDOForDelete(ids, criteria);
		}
	}

	/**
	 * Restricts a user who is SDAccountAdmin but not SDAdmin to the accounts/organizations within his access scope.
	 * @throws Exception
	 */
	public void checkAccountPermission(Long siteId) throws Exception {
		// Only a user who has SDAccountAdmin without SDAdmin is checked; every other user passes
		// through.
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && 
				ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin")){
			Long accId = AccountUtil.getInstance().getAccountForSite(siteId);
			if(!AccountUtil.getInstance().isUserAuthorizedForAccount(accId.toString())){
				throw new Exception("UnAuthorized");
			}
		}
	}

	/**
	 * API method to verify if the site is delete-able.
	 * @throws Exception
	 */
	public boolean checkDeletionForMSP(APIRequest apiRequest,
			EntityMessages messages) throws Exception {
		Long siteID = apiRequest.inputData.getCurrentEntityID();
		boolean deletable = true;
		try {
			// The first failing check throws, and the later checks are skipped. Permission is
			// checked first, so an unauthorized user gets "UnAuthorized" rather than a site-state
			// message.
			checkAccountPermission(siteID);
			chkDefaultSiteforaccount(siteID);
			checkLastSite(siteID);
		} catch (Exception e) {
			e.printStackTrace();
			deletable = false;
			JSONObject returnJSON = new JSONObject();
			// A message that matches none of these keys leaves returnJSON with only the site name.
			if ("LastSite".equals(e.getMessage())) {
				returnJSON.put("message", SDResourceBundle.getI18nMsg("sdp.msp.admin.site.deletesite.failure.lastSite"));
			} else if ("DefaultSite".equals(e.getMessage())) {
				returnJSON.put("message", SDResourceBundle.getI18nMsg("sdp.msp.defsite.delete"));
			} else if ("AssetsNotEmpty".equals(e.getMessage())) {
				returnJSON.put("message", SDResourceBundle.getI18nMsg("sdp.admin.site.deletesite.failure.referenced"));
			}else if ("UnAuthorized".equals(e.getMessage())) {
				returnJSON.put("message", SDResourceBundle.getI18nMsg("sdp.api.unauthorized"));
			}
			returnJSON.put("name", ServiceDeskUtil.getInstance().getSiteName(siteID));
			// Every failure reports code 4005 as an INFO message, with the site name and any
			// localized text.
			messages.addMessageObject(MessageType.INFO,4005,returnJSON);
		}
		return deletable;
	}

	/**
	 * Deactivates the given sites when their account is archived.
	 */
	public void deactivateSitesForAccountArchive(Object[] siteIds)
	throws Exception {
		for (Object siteId : siteIds) {
			logger.log(Level.INFO,"deactivateSitesForAccountArchive invoked for site : {0}",siteId);
			// Each element must be a Long. A failure on one site propagates, and sites earlier in
			// the array stay deactivated.
			deactivateSites((Long) siteId);
		}
	}

	/**
	 * Deletes the child entities of the given sites when their account is archived and marks their groups as deleted.
	 * Exceptions are logged and not rethrown.
	 */
	
	public void deleteChildEntitiesForAccountArchive(Object[] siteIds) {
		try{
			for (Object siteId : siteIds) {
				logger.log(Level.INFO,"deleteChildEntitiesForAccountArchive invoked for site : {0}",siteId);
				// An exception on any site ends the loop and skips the queue update. It is logged
				// at INFO level and not rethrown.
				deleteChildEntity((Long) siteId);
			}
			updateSiteGroupsAsInactive(siteIds);
    	}catch(Exception ex){
    		logger.log(Level.INFO,"Swallowing exception in deleteChildEntitiesForAccountArchive : ",ex);
    	}
	}
	
	/**
	 * Marks the groups (queues) of the given sites as deleted in a single update.
	 * @throws Exception
	 */
	 private void updateSiteGroupsAsInactive(Object[] siteIds) throws Exception {
         UpdateQuery upd = new UpdateQueryImpl("QueueDefinition");
         // One IN criterion covers every given site, so all their QueueDefinition rows are flagged
         // in a single statement.
         upd.setCriteria(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteIds,QueryConstants.IN));
         upd.setUpdateColumn("ISDELETED", true);
         DataAccessUtil.getInstance().update(upd);
     }
	
	/**
	 * Handles the technician-account mappings of the site being deleted.
	 * @throws Exception
	 */
	public void handleTechAccMappingOnSiteDeleteForMSP(APIRequest apiRequest) throws Exception {
		Long siteID = apiRequest.inputData.getCurrentEntityID();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
		sq.addSelectColumn(Column.getColumn("SiteConfigSettings", "*"));
		Criteria crt = new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), siteID, QueryConstants.EQUAL);
		sq.setCriteria(crt);
		// The site's current SiteConfigSettings rows are loaded and passed along with -1 and the
		// "delete" action.
		DataObject oldSiteConfSettingDO = DataAccessUtil.getInstance().get(sq);
		MSPDeskUtil.getInstance().handleTechAccMappings(siteID, oldSiteConfSettingDO, new Long("-1"), "delete", true);
	}


}
