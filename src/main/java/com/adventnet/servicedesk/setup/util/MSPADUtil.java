/*
 * Resolves a domain name to its ID and, for shared domains, narrows a query on organizational
 * units to the units mapped to the current account. getInstance returns one instance built on
 * first use through a nested holder class. That instance is the class registered with
 * ServiceDeskUtil under "AD_UTIL", or a plain MSPADUtil when nothing is registered. addMSPCriteria
 * calls getDomainID first. It changes the query only when the domain is shared and the
 * thread-local map holds an account under key "1".
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.MSPAssetUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.MSPScanUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPADUtil extends ADUtil{

	private static Logger logger = Logger.getLogger(MSPADUtil.class.getName());
	private static MSPADUtil util = null;
	/**
	 * The holder's static block runs once, on the first getInstance call, because the JVM
	 * initializes a nested class only when it is first used.
	 */
	private static class ObjectHolder {
		public static MSPADUtil instance;
		static {
			try{
				ServiceDeskUtil.getInstance();
				// If lookup or the cast fails, the exception is logged and instance stays null, so
				// getInstance then returns null.
				ObjectHolder.instance = (MSPADUtil)ServiceDeskUtil.getUtilClassInstance("AD_UTIL", null);
				if(ObjectHolder.instance == null) {
					ObjectHolder.instance = new MSPADUtil();
				}
			} 
			catch(Exception e){
				logger.log(Level.SEVERE, "Unable to instantiate class for MSPADAPIUtil:", e);
			}
		}
	}

	public static MSPADUtil getInstance() {
		return ObjectHolder.instance;
	}

	protected SelectQuery addMSPCriteria(SelectQuery sq, String domainName) throws Exception{

		Long domainID = getDomainID(domainName);
		//Criteria are added to filter the semi-shared organizations of the Account. 
		boolean issharedDomain = MSPAssetUtil.getInstance().isSharedDomain(domainID);
		if(issharedDomain){
			// The account ID comes from the per-thread map under key "1"; when it is absent the
			// query is returned untouched.
			String accountId = (String) MSPThreadLocal.get().get("1");
			if(accountId != null){
				// Left joins keep every unit in the join, but the ACCOUNTID criterion below then
				// drops units with no mapping row, because a null account never equals the
				// requested one.
				Join j1 = new Join("ADOrganizationalUnits", "SharedDomainOUMapping", new String[] {"OUID"}, new String[] {"OUID"}, Join.LEFT_JOIN);
				sq.addJoin(j1);
				Join j2 = new Join("SharedDomainOUMapping", "SharedDomainAccMapping", new String[] {"OUMAPPINGID"}, new String[] {"MAPPINGID"}, Join.LEFT_JOIN);
				sq.addJoin(j2);

				Criteria sharedCriteria1 = new Criteria(Column.getColumn("SharedDomainAccMapping", "ACCOUNTID"), accountId,QueryConstants.EQUAL);
				Criteria sharedCriteria2 = new Criteria(Column.getColumn("SharedDomainOUMapping", "ISUSERIMPORTED"), Boolean.TRUE,QueryConstants.EQUAL);
				// A unit is kept only if it is mapped to this account and flagged as imported. For
				// example, a unit mapped to account "5" is dropped when the thread's account is
				// "7".
				sharedCriteria1 = sharedCriteria1.and(sharedCriteria2);
				Criteria crit = sq.getCriteria();
				// The new filter is ANDed onto any criteria the caller already set, so existing
				// filters still apply.
				if(crit!=null){
					crit=crit.and(sharedCriteria1);
				}
				else{
					crit=sharedCriteria1;
				}
				sq.setCriteria(crit);
			}
		}
		return sq;
	}

	public Long getDomainID(String domainName) throws Exception{
		DataObject domainDO = MSPScanUtil.getInstance().getAllDomainDetails();
		Criteria cri  =  new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"),domainName,QueryConstants.EQUAL);
		// getRow yields null when no DomainInfo row has this name, and the method then returns a
		// null ID.
		Row domain_row = domainDO.getRow("DomainInfo", cri);
		Long domainId = null;
		if(domain_row != null){
			domainId =(Long) domain_row.get("DOMAINID");
		}
		return domainId;
	}

}
