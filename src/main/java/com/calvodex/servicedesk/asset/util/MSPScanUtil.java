/*
 * Adds account ownership to ScanUtil's domain listing. getDomainMap takes the base query from
 * getDomainInfoQuery and left-joins both mapping tables through getSelectQueryWithDomainMapping.
 * It then filters on the account in either table and collapses the rows into an id-to-name map,
 * which getDomains and getAccountDomains reshape. getInstance reuses the registered ScanUtil when
 * it is of this class, so in that case both singletons are the same object.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Domains of accounts: a domain belongs to one account (DomainAccountMapping) or is shared with
 * accounts (SharedDomainAccMapping). Registered under SCAN_UTIL.
 */
public class MSPScanUtil extends ScanUtil {

	private static MSPScanUtil mspScanUtil = null;

	private MSPScanUtil() {
	}

	public static synchronized MSPScanUtil getInstance() {
		if (mspScanUtil == null) {
			ScanUtil registered = ScanUtil.getInstance();
			// When SCAN_UTIL registers some other class, a separate MSPScanUtil is created here,
			// and ScanUtil.getInstance() keeps returning the other object.
			mspScanUtil = registered instanceof MSPScanUtil ? (MSPScanUtil) registered : new MSPScanUtil();
		}
		return mspScanUtil;
	}

	/** Adds the domain's account and shared-account mappings to a DomainInfo query (left joins). */
	public SelectQuery getSelectQueryWithDomainMapping(SelectQuery sq) {
		// The left joins keep domains that have no mapping, so without an account filter every
		// domain is still returned.
		sq.addJoin(new Join("DomainInfo", "DomainAccountMapping", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("DomainInfo", "SharedDomainAccMapping", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, Join.LEFT_JOIN));
		return sq;
	}

	/** Every domain (DomainInfo rows). */
	public DataObject getAllDomainDetails() throws Exception {
		return DataAccessUtil.getInstance().get("DomainInfo", (Criteria) null);
	}

	/**
	 * The domains of the account, its own and those shared with it, by name (id and name in a
	 * CommonListForm); every domain when accountId is null or 0.
	 */
	public ArrayList getDomains(Long accountId) throws Exception {
		LinkedHashMap<Long, String> domains = getDomainMap(accountId);
		ArrayList list = new ArrayList();
		for (Long domainId : domains.keySet()) {
			list.add(new CommonListForm(domainId, domains.get(domainId)));
		}
		return list;
	}

	/** The names of the account's domains, its own and those shared with it (see getDomains). */
	public ArrayList getAccountDomains(Long accountId) throws Exception {
		return new ArrayList(getDomainMap(accountId).values());
	}

	private LinkedHashMap<Long, String> getDomainMap(Long accountId) throws Exception {
		SelectQuery sq = getSelectQueryWithDomainMapping(getDomainInfoQuery());
		// Both null and 0 mean no filter. The OR returns a domain for account 5 whether account 5
		// owns it or shares it.
		if (accountId != null && accountId != 0L) {
			Criteria own = new Criteria(Column.getColumn("DomainAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
			Criteria shared = new Criteria(Column.getColumn("SharedDomainAccMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
			sq.setCriteria(own.or(shared));
		}
		DataObject dataObject = DataAccessUtil.getInstance().get(sq);
		LinkedHashMap<Long, String> domains = new LinkedHashMap<>();
		Iterator rows = dataObject.getRows("DomainInfo");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			// The map is keyed by DOMAINID, so a domain reached through several mapping rows is
			// kept once. The cast requires the column to come back as a Long.
			domains.put((Long) row.get("DOMAINID"), (String) row.get("DOMAINNAME"));
		}
		return domains;
	}
}
