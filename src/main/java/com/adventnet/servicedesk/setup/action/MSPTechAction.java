/*
 * Extends technician setup so each of a technician's sites is shown with its account name, because
 * the same site name can exist in different accounts. A lazily created static instance is shared
 * by callers.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.mspdesk.util.AccountUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Logger;

public class MSPTechAction extends TechnicianDefAction {

	private static Logger logger = Logger.getLogger(MSPTechAction.class.getName());
	
	public static MSPTechAction mspTechInst = null;
	
	public static MSPTechAction getInstance() throws Exception{
		if(mspTechInst == null){
			mspTechInst = new MSPTechAction();
		}
		return mspTechInst;
	}
	
	/**
	 * Get the User Sites
	 * @param technicianID (Long)
	 * @return Hashtable
	 */
	//Change sitenames to include account name (same sitename in different account)
	public Hashtable getUserSiteIDs(Long technicianID)throws Exception{	
		AccountUtil accUtil = AccountUtil.getInstance();
		Long siteId = null;
		String siteName = null;
		String accountName = null;
		Hashtable siteWithAccName = new Hashtable();
		// Each site id from the parent map, except the -1 entry, maps to "account, site". For
		// example, site 12 named Main in account North becomes "North, Main". The -1 entry is left
		// out of the result.
		Hashtable siteMap =  super.getUserSiteIDs(technicianID);
		
		Iterator siteItr = siteMap.keySet().iterator();
	
		while(siteItr.hasNext()){
			siteId = (Long) siteItr.next();
			if(!MINUS_ONE_LONG.equals(siteId)){
				siteName = (String)siteMap.get(siteId);
				accountName = accUtil.getAccountName(accUtil.getAccountForSite(siteId));
				StringBuffer siteNamewithAccName = new StringBuffer();
				siteNamewithAccName.append(accountName);
				siteNamewithAccName.append(Comma);
				siteNamewithAccName.append(siteName);
				siteWithAccName.put(siteId, siteNamewithAccName.toString());
			}		
				
		}
       return siteWithAccName;
	}
	/**
	 * Long.equals compares values, so any Long holding -1 matches this constant.
	 */
	public static final Long MINUS_ONE_LONG = new Long(-1);
	private static final String Comma = ", ";
}
