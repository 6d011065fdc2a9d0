/*
 * Restricts the parent's unlicensed software list query to resources in sites of the current
 * account that the current user can access. When the thread-local account entry is "0", the
 * account is read from the license mapping for the licenseId request parameter.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Set;

public class MSPUnLicencedSWListViewController extends UnLicencedSWListViewController{
	
	@Override public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		SelectQuery query  = super.fetchAndCacheSelectQuery(viewCtx);
		String accountId = (String) MSPThreadLocal.get().get("1");
		if("0".equals(accountId)){
			// During license edit, org is not sent as parameter.
			String licenseId = viewCtx.getRequest().getParameter("licenseId");
			// With no licenseId, accountId stays "0" and sites are looked up for account 0.
			if(licenseId != null && !"".equals(licenseId)){
				SelectQuery sq = new SelectQueryImpl(Table.getTable("SWLicenseAccountMapping"));
				sq.addSelectColumn(Column.getColumn("SWLicenseAccountMapping", "*"));
				sq.setCriteria(new Criteria(Column.getColumn("SWLicenseAccountMapping", "RESOURCEID"), licenseId, QueryConstants.EQUAL));
				DataObject dob = DataAccessUtil.getInstance().get(sq);
				// The first mapping row's ACCOUNTID is used.
				accountId = String.valueOf(dob.getFirstValue("SWLicenseAccountMapping", "ACCOUNTID"));
			}
		}
		// getSitesForAccount returns a map keyed by site ID, and only its keys are used as the
		// allowed sites.
		Set siteIds = AccountUtil.getInstance().getSitesForAccount(new Long(accountId),ServiceDeskUtil.getInstance().getUserId()).keySet();
		Criteria criteria = query.getCriteria();
		// The site filter on Resources.SITEID is ANDed onto any existing criteria, so the parent's
		// own filters still apply.
		if(criteria != null)
		{
			criteria=criteria.and(Column.getColumn("Resources", "SITEID"), siteIds.toArray(), 8 );
		}
		else{
			criteria=new Criteria(Column.getColumn("Resources", "SITEID"), siteIds.toArray(), QueryConstants.IN );
		}
		query.setCriteria(criteria);
		return query;
	}
}
