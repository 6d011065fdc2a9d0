/*
 * Extends the archive query utility with account awareness. List and detail queries gain left
 * joins to the archived request-to-account mapping. Requester scope is narrowed to account lists
 * for sales reps and widened to the manager's account for account managers. Filter views whose
 * name contains "_Account" keep only the status criteria. Exception-type archive rules also pick
 * up requests whose account is inactive.
 */
package com.adventnet.servicedesk.archive.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPArchiveQueryUtil extends SDArchiveQueryUtil {

	/**
	 * Created on the first getInstance call and returned on every later call.
	 */
	public static MSPArchiveQueryUtil mspArchiveQueryUtilObj = null;
	public Logger logger = Logger.getLogger(MSPArchiveQueryUtil.class.getName());

	/**
	 * Protected, so instances come only through getInstance or subclasses.
	 */
	protected MSPArchiveQueryUtil() throws Exception {

	}

	public static MSPArchiveQueryUtil getInstance() throws Exception {
		if (mspArchiveQueryUtilObj == null) {
			mspArchiveQueryUtilObj = new MSPArchiveQueryUtil();
		}
		return mspArchiveQueryUtilObj;
	}

	/**
	 * Account filter views use the status criteria without any requester restriction.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	protected Criteria getFilterViewRequesterCriteria(Long requesterId, String filterViewName, Criteria statusCriteria) throws Exception {
		// The match is a substring test, so a name such as "Open_Account_View" also skips the
		// requester restriction.
		if (filterViewName.indexOf("_Account") != -1) {
			return statusCriteria;
		}
		return super.getFilterViewRequesterCriteria(requesterId, filterViewName, statusCriteria);
	}

	/**
	 * Returns null for any request type other than "Requester", so callers must check for null
	 * before combining it.
	 */
	private Criteria getAccountCriteria(Long requesterId, String requestType) throws Exception {
		Criteria userAccountCriteria = null;
		if (requestType.equals("Requester")) {
			Long requesterAccount = AccountUtil.getInstance().getRequesterAccount(requesterId);
			userAccountCriteria = new Criteria(Column.getColumn("Arc_WorkOrderAccountMapping", "ACCOUNTID"), requesterAccount, QueryConstants.EQUAL);
		}
		logger.log(Level.FINE, " getAccountCriteria @ getAccountCriteria >> {0}", userAccountCriteria);
		return userAccountCriteria;
	}

	@Override
	protected SelectQuery getListViewQuery(boolean isExportOperation) throws Exception {
		SelectQuery sq = super.getListViewQuery(isExportOperation);
		// Left joins keep archived requests that have no account mapping, with null account
		// columns. The chain runs from the request through the mapping, then ACCOUNTID to ORG_ID,
		// then ORG_ID to ACCOUNTID in PortalAccounts.
		sq.addJoin(new Join("Arc_WorkOrder", "Arc_WorkOrderAccountMapping", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN));//no i18n
		sq.addJoin(new Join("Arc_WorkOrderAccountMapping", "AccountDefinition", new String[] {"ACCOUNTID"}, new String[] {"ORG_ID"}, Join.LEFT_JOIN));//no i18n
		sq.addJoin(new Join("AccountDefinition", "PortalAccounts", new String[] {"ORG_ID"}, new String[] {"ACCOUNTID"}, Join.LEFT_JOIN));//no i18n
		sq.addSelectColumn(Column.getColumn("Arc_WorkOrderAccountMapping", "ACCOUNTID", "accountId"));//no i18n
		sq.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME", "AccountName"));//no i18n
		return sq;
	}
	
	@Override
	protected Criteria getRequsterScopeCriteria(Long requesterId) throws Exception {
		Criteria requesterScopeCriteria;
		// For sales reps the base scope is replaced, not extended, by an IN list of the keys of
		// their account map.
		if (ServiceDeskUtil.getInstance().isSalesRepSDUserType()) {
			requesterScopeCriteria = new Criteria(Column.getColumn("Arc_WorkOrderAccountMapping", "ACCOUNTID"), AccountUtil.getInstance().getSalesRepAccounts(requesterId).keySet().toArray(), QueryConstants.IN);
		} else {
			requesterScopeCriteria =super.getRequsterScopeCriteria(requesterId);
		}
		return requesterScopeCriteria;
	}

	@Override
	protected Criteria modifyScopeCriteriaForManagerRole(Criteria requesterScopeCriteria, Long userId, Integer userManagerRole) throws Exception {
		// For the account-request manager role the scope is ORed with the manager's own account,
		// so those requests become visible alongside the existing scope.
		if (UserAdminUtil.MANAGERROLE_ACCOUNT_REQUEST.equals(userManagerRole)) {
			Criteria accountCriteria = getAccountCriteria(userId, "Requester");
			if (accountCriteria != null) {
				requesterScopeCriteria = requesterScopeCriteria.or(accountCriteria);
			}
		} else {
			requesterScopeCriteria = super.modifyScopeCriteriaForManagerRole(requesterScopeCriteria, userId, userManagerRole);
		}
		return requesterScopeCriteria;
	}
	@Override
	public SelectQuery getDetailViewQuery(Long id, boolean includeUDF) throws Exception {
		SelectQuery sq = super.getDetailViewQuery(id, includeUDF);
		// The left join lets the detail query return a request even when it has no account
		// mapping, with every mapping column added.
		sq.addJoin(new Join("Arc_WorkOrder", "Arc_WorkOrderAccountMapping", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN));//no i18n
		sq.addSelectColumn(Column.getColumn("Arc_WorkOrderAccountMapping", "*"));//no i18n
		return sq;
	}
	@Override
	public SelectQuery getArchiveRuleSelectQuery(SelectQuery doNotArchiveQuery, String archiveRule, Boolean isArchiveRuleSchedulerDeletion) throws Exception {
	
		// Rules other than the exception type are delegated unchanged.
		if(!SDArchiveConfigUtil.archiveExceptionType.equals(archiveRule)) {

			return super.getArchiveRuleSelectQuery(doNotArchiveQuery, archiveRule, isArchiveRuleSchedulerDeletion);
		}
		
		SelectQuery archiveRuleQuery = super.getArchiveRuleSelectQuery(doNotArchiveQuery, archiveRule, isArchiveRuleSchedulerDeletion);
	
		Criteria inactiveAccountRequestsCriteria = new Criteria(Column.getColumn("WorkOrder", "IS_ACCOUNT_ACTIVE"), (Object) Boolean.FALSE, QueryConstants.EQUAL);

		// With inactive-entity archiving on, the base criteria are replaced and only requests with
		// inactive accounts are selected; otherwise those requests are ORed onto the base rule's
		// criteria.
		if(MSPArchiveUtil.getInstance().isInactiveEntitiesArchiving()) {
			
			archiveRuleQuery.setCriteria(inactiveAccountRequestsCriteria);

		} else {
			Criteria archiveCriteria = archiveRuleQuery.getCriteria();
			archiveRuleQuery.setCriteria( archiveCriteria.or(inactiveAccountRequestsCriteria));
		}
		
		logger.log(Level.FINE, "Archive Rule SelectQuery: {0}", new Object[] { archiveRuleQuery });
		return archiveRuleQuery;	
	}
}
