/*
 * Limits discovery domain lists and network queries to the MSP accounts that the current request
 * belongs to. getDomainsConfigured works out an account through a chain of fallbacks and keeps
 * only the domains owned by that account or shared with it. getModifiedNetworkQuery joins
 * discovery configurations to their account mapping and narrows them by the thread's current
 * account. A single lazily created instance is handed out by getInstance.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.MSPScanUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;

import java.util.ArrayList;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MSPDiscoveryUtil extends DiscoveryUtil {
	private static MSPDiscoveryUtil util = null;
	private static Logger logger = Logger.getLogger(MSPDiscoveryUtil.class.getName());

	private MSPDiscoveryUtil () {

	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized MSPDiscoveryUtil getInstance () throws Exception {
		if (util == null)  {
			util = new MSPDiscoveryUtil();
		}
		return util;
	}

	/**
	 * Each fallback step swallows its own exception, so a bad wsIDStr such as "abc"
	 * (NumberFormatException) or a missing ACCOUNTID parameter just moves on to the next source.
	 * The result pairs DOMAINID with DOMAINNAME.
	 */
	public ArrayList getDomainsConfigured (String wsIDStr, HttpServletRequest request) throws Exception {
		logger.info("Populating account based domain list ...");
		SelectQuery sq = ScanUtil.getInstance().getDomainInfoQuery();
		sq = MSPScanUtil.getInstance().getSelectQueryWithDomainMapping(sq);	//To add DomainAccountMapping table to selectQuery

		Object accounts = null;
		try {
			Long wsID = new Long(wsIDStr);
			accounts = MSPAssetUtil.getInstance().getAssetAccountID(wsID);
			logger.info("using wsid ...");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Falls back to the site's account only when the workstation lookup left null or an empty
		// string.
		if (!isValidAccount(accounts)) {
			try {
				accounts = AccountUtil.getInstance().getAccountForSite(Long.valueOf(request.getParameter("ACCOUNTID")));
				logger.info("using siteid ...");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Last resort: the technician's own accounts come back as an Object[], which selects the
		// list comparison below.
		if (!isValidAccount(accounts)) {
			try {
				accounts = getTechsAccount();
				logger.info("using userid ...");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 8 = IN for a list of accounts, 0 = EQUAL for a single account
		int type = (accounts instanceof Object[]) ? 8 : 0;
		Criteria accCriteria = new Criteria(Column.getColumn("DomainAccountMapping", "ACCOUNTID"), accounts, type);
		Criteria sharedDomainMappingCriteria = new Criteria(Column.getColumn("SharedDomainAccMapping", "ACCOUNTID"), accounts, type);
		// The domain-login filter must hold, and the domain must be either mapped to the account
		// or shared with it.
		Criteria cri = domainLoginCriteria().and(accCriteria.or(sharedDomainMappingCriteria));
		sq.setCriteria(cri);
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		ArrayList tmp = DOtoArrayList(dObj, "DomainInfo", "DOMAINID", "DOMAINNAME");
		logger.info("Done.");
		return tmp;
	}

	private Object[] getTechsAccount () throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		Object[] accountIds = AccountUtil.getInstance().getUserAccounts(userId).toArray();
		return accountIds;
	}

	/**
	 * Only null and the empty string count as missing; any other value, including an empty array,
	 * is accepted.
	 */
	private boolean isValidAccount (Object o) {
		return o != null && !o.equals("");
	}

	public SelectQuery getModifiedNetworkQuery (SelectQuery sq) throws Exception {
		//joining the DiscoveryConfiguration table and DiscoveryConfigMapping table to select the networks which are configured under specific account
		Join configMapping = new Join("DiscoveryConfiguration", "DiscoveryConfigMapping", new String[]{"NETWORKID"}, new String[]{"NETWORKID"}, Join.INNER_JOIN);
		sq.addJoin(configMapping);
		
		Criteria sdpCriteria = sq.getCriteria();
	    Criteria mspCriteria = null;
	    Long accountID = MSPThreadLocal.getAccountId();
		// A null or zero thread account means no account is selected, so the filter falls back to
		// every account the user belongs to.
		if((accountID==null) || (accountID==0))
		{
			ArrayList accountList = AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId());
			mspCriteria = new Criteria(Column.getColumn("DiscoveryConfigMapping", "ACCOUNTID"), accountList.toArray(), QueryConstants.IN);
		}
		else
		{
			mspCriteria = new Criteria(Column.getColumn("DiscoveryConfigMapping", "ACCOUNTID"), accountID, QueryConstants.EQUAL);
		}
		// Any filter the caller already set is kept and ANDed with the account filter rather than
		// replaced.
		if(sdpCriteria != null)
		{
			mspCriteria = sdpCriteria.and(mspCriteria);
		}
		sq.setCriteria(mspCriteria);
		return sq;
	}


}
