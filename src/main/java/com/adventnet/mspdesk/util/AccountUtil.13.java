package com.adventnet.mspdesk.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.asset.util.MSPAssetUtil;
import com.adventnet.servicedesk.kbase.util.MSPSolutionUtil;
import com.adventnet.servicedesk.setup.util.MSPDCCommonUtil;
import com.adventnet.servicedesk.setup.util.MSPSiteUtil;
import com.adventnet.servicedesk.utils.AccountUtilStub;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.util.MSPPMTaskUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.account.AccountValidationUtil;
import com.calvodex.servicedesk.asset.util.MSPDCBundlingUtil;
import com.calvodex.servicedesk.utils.MSPServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.transaction.Transaction;
import org.json.JSONObject;

public class AccountUtil implements AccountUtilStub
{

	private static Logger logger = Logger.getLogger(AccountUtil.class.getName());

	/**
	 * Shared by all instances. Each initializeAccountCacheTables call replaces the whole list.
	 */
	private static List accountCacheTables;

	/**
	 * Names of the tables whose cached data is evicted together when an account's status changes.
	 */
	private void initializeAccountCacheTables()
	{
		accountCacheTables = new ArrayList();
		accountCacheTables.add("AccountDefinition");
		accountCacheTables.add("PortalAccounts");
		accountCacheTables.add("SiteDefinition");
		accountCacheTables.add("AccountSiteMapping");
		accountCacheTables.add("POAccMapping");
		accountCacheTables.add("SharedDomainAccMapping");
		accountCacheTables.add("UserGroupsAccMapping");
		accountCacheTables.add("ServiceTempAccMapping");
		accountCacheTables.add("ProjectAccMapping");
		accountCacheTables.add("DomainAccountMapping");
		accountCacheTables.add("LDAPAccountMapping");
		accountCacheTables.add("SWLicenseAccountMapping");
		accountCacheTables.add("EMailDomainAccountMapping");
		accountCacheTables.add("ContractAccountMapping");
		accountCacheTables.add("AgreementAccountMapping");
		accountCacheTables.add("NotifyRulesAccountMapping");
		accountCacheTables.add("CredentialsAccountMapping");
		accountCacheTables.add("CategoryAccountMapping");
		accountCacheTables.add("AccountGroupsAccountMapping");
		accountCacheTables.add("ReqtempAccountMapping");
		accountCacheTables.add("SurveyAccMapping");
		accountCacheTables.add("SurveyTempAccMapping");
		accountCacheTables.add("ProjectTempAccountMapping");
		accountCacheTables.add("RuleAccountMapping");
		accountCacheTables.add("Rule_ActionsAccountMapping");
		accountCacheTables.add("CABAccountMapping");
		accountCacheTables.add("TaskAccountMapping");
		accountCacheTables.add("OrganizationRoleToUserMapping");
		accountCacheTables.add("RegionRoleToUserMapping");
		accountCacheTables.add("DeptRoleToUserMapping");
		accountCacheTables.add("SiteRoleToUserMapping");
		accountCacheTables.add("TemplateAccMapping");
		accountCacheTables.add("ChangeTempAccMapping");
		accountCacheTables.add("SC_TemplateSLAAssociationAcc_Mapping");
		accountCacheTables.add("AccountSPMapping");
	}

	public Long getAccountActiveStatusId()
	{
		return getAccountStatusId("active");
	}

	public Long getAccountArchivedStatusId()
	{
		return getAccountStatusId("archived");
	}

	public Long getAccountStatusId(String statusName)
	{
		try {
			JSONObject searchRule = new JSONObject()
					.put("field", "name")
					.put("condition", "is")
					.put("value", statusName);
			JSONObject listInfo = new JSONObject()
					.put("search_criteria", searchRule);
			APIRequest apiRequest =
					SDPAPIUtil.invokeListAPICall("account_status", listInfo, null, null, true, true);
			// Takes the first status whose name matches. If none matches, reading "id" fails, and
			// like any other failure it surfaces as an unchecked RuntimeException. Each call makes
			// one list API request.
			JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.GET)
					.optJSONArray("account_statuses").optJSONObject(0);
			return resultJSON.getLong("id");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 
	 * Adds Join and the criteria for account active condition in the select query
	 * @param selectQuery : SelectQuery which will be enriched by join and criteria
	 */
	public void appendAccountActiveCriteriaInSQLAndAddJoinIfNeeded(boolean isActive, SelectQuery selectQuery)
	{
		addJoinsForAccountActiveCriteria(selectQuery);
		appendAccountActiveCriteriaInSQL(isActive, selectQuery);
	}

	/**
	 * 
	 * Adds join for account active condition in the select query
	 * @param selectQuery : SelectQuery which will be enriched by join
	 */
	public void addJoinsForAccountActiveCriteria(SelectQuery selectQuery)
	{
		List<Table> queryTables = selectQuery.getTableList();
		// Both joins start from AccountDefinition when PortalAccounts is missing, so the query
		// must already contain AccountDefinition. If both tables are present, nothing is added.
		if (!queryTables.contains(Table.getTable("PortalAccounts"))) {
			selectQuery.addJoin(new Join("AccountDefinition", "PortalAccounts",
					new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"}, 2));
			selectQuery.addJoin(new Join("PortalAccounts", "AccountStatus",
					new String[]{"STATUSID"}, new String[]{"ID"}, 2));
		} else if (!queryTables.contains(Table.getTable("AccountStatus"))) {
			selectQuery.addJoin(new Join("PortalAccounts", "AccountStatus",
					new String[]{"STATUSID"}, new String[]{"ID"}, 2));
		}
	}

	/**
	 * 
	 * Adds the criteria for account active condition in the select query
	 * @param selectQuery : SelectQuery which will be enriched by criteria
	 */
	public void appendAccountActiveCriteriaInSQL(boolean isActive, SelectQuery selectQuery)
	{
		// The existing criteria are merged with the status filter, not replaced.
		selectQuery.setCriteria(mergeAccountActiveCriteria(isActive, selectQuery.getCriteria()));
	}

	/**
	 * 
	 * Merges account active criteria for given account status with the passed criteria
	 * @param isActive
	 * @param criteria
	 * @return merged criteria
	 */
	public Criteria mergeAccountActiveCriteria(boolean isActive, Criteria criteria)
	{
		return APIFrameworkUtil.mergeCriteria(getAccountActiveCriteria(isActive), criteria);
	}

	/**
	 * 
	 * @param isActive
	 * @return Criteria for account active status as per param
	 */
	public Criteria getAccountActiveCriteria(boolean isActive)
	{
		// Filters on AccountStatus, so the query needs the joins from
		// addJoinsForAccountActiveCriteria first.
		return new Criteria(Column.getColumn("AccountStatus", "IS_ACTIVE"), isActive, 0);
	}

	/**
	 * 
	 * @param dataSet : DataSet for Account table
	 * @return true if Account is not archived
	 * @throws SQLException
	 */
	protected boolean isAccountActiveForGetActiveAccountsCache(DataSet dataSet) throws SQLException
	{
		return dataSet.getAsBoolean("IS_ACTIVE");
	}

	/** 
	 * 
	 * Updates the status of the Account for UpdateQuery
	 * @param updateqry : UpdateQuery for Account table
	 * @param isActive
	 */
	protected void updateAccountActiveStatus(UpdateQuery updateqry, boolean isActive)
	{
		if (isActive) {
			// Reactivation clears ARCHIVEDTIME, so only archived accounts carry a timestamp.
			updateqry.setUpdateColumn("STATUSID", getAccountActiveStatusId());
			updateqry.setUpdateColumn("ARCHIVEDTIME", null);
		} else {
			updateqry.setUpdateColumn("STATUSID", getAccountArchivedStatusId());
			// The archive time is the current epoch milliseconds at the moment the query is built,
			// not when it executes.
			updateqry.setUpdateColumn("ARCHIVEDTIME", System.currentTimeMillis());
		}
	}

	/**
	 * 
	 * Sets the status of the Account for a new Row
	 * @param portalAccountsRow : Row of the PortalAccounts table
	 */
	public void setStatusForNewPortalAccountsRow(Row portalAccountsRow)
	{
		portalAccountsRow.set("STATUSID", getAccountActiveStatusId());
	}

	public void archiveAccounts(String[] accountIds) throws Exception
	{
		// Every id is parsed before any work starts, so a non-numeric entry throws
		// NumberFormatException with nothing changed.
		Long[] accIdLongArr = new Long[accountIds.length];
		for (int i = 0; i < accountIds.length; i++) {
			accIdLongArr[i] = new Long(accountIds[i]);
		}
		// Only this entry point passes isArchive as true. The Long[] overloads pass false.
		markAccountAsInactive(accIdLongArr, true);
	}

	public void markAccountAsInactive(Long accountID) throws Exception
	{
		markAccountAsInactive(new Long[] { accountID });
	}

	public void markAccountAsInactive(Long[] accountIds) throws Exception
	{
		markAccountAsInactive(accountIds, false);
	}

	public void markAccountAsInactive(Long[] accountIds, boolean isArchive) throws Exception
	{
		String accountStr = Arrays.toString(accountIds);
		logger.log(Level.INFO, "markAccountAsInactive method invoked for accounts : {0}, isArchive : {1}", new Object[] { accountStr, isArchive });

		// The MSP organization is rejected before validation or any transaction work. A null entry
		// in accountIds never matches here.
		if (Arrays.stream(accountIds).anyMatch(accountId -> getMSPOrganization().equals(accountId))) {
			logger.log(Level.INFO, "MSP account attempted to be deactivated!");
			throw new Exception("MSP Account cannot be deactivated/archived");
		}

		AccountValidationUtil.getInstance().validateAccountsForInactiveOperation(accountIds);

		// Any transaction already running on this thread is suspended, so the archive commits or
		// rolls back on its own. The suspended one is resumed in finally only if one existed.
		Transaction oldTxn = ResourcesUtil.getInstance().getUserTransaction().suspend();
		try {
			// Set before the new transaction begins and removed in finally, so the flag never
			// outlives this call on a pooled thread.
			MDHThreadLocal.setAdditionalInfo("BypassAccInactive", true);

			ResourcesUtil.getInstance().getUserTransaction().begin();
			Object[] siteIds = null;

			if (!ServiceDeskUtil.isSCPLicense()) {
				// Only the site ids (the map keys) are used. An empty result aborts the whole
				// archive and triggers the rollback.
				siteIds = getSitesForAccounts(accountIds, null, false).keySet().toArray();
				if (siteIds.length == 0) {
					logger.log(Level.INFO, "Sites not retrieved for accounts. Kindly analyse why.");
					throw new Exception("Sites not retrievable for account(s)");
				}

				// Dependent entities are handled before the sites and accounts are deactivated,
				// all inside the same transaction.
				handleEntitiesDuringAccountArchive(siteIds, accountIds, isArchive);

				logger.log(Level.INFO, "deactivateSitesForAccountArchive invoked");
				MSPSiteUtil.getInstance().deactivateSitesForAccountArchive(siteIds);
			}

			// Runs for every license type. Only the site and entity handling above is skipped
			// under SCP.
			deactivateAccounts(accountIds);

			addSysLogForAccountArchive("Accounts including " + accountStr + " are archived successfully.");
			ResourcesUtil.getInstance().getUserTransaction().commit();

			// Child entities are deleted only after the commit
			if (!ServiceDeskUtil.isSCPLicense()) {
				logger.log(Level.INFO, "deleteChildEntitiesForAccountArchive invoked");
				MSPSiteUtil.getInstance().deleteChildEntitiesForAccountArchive(siteIds);
				logger.log(Level.INFO, "setAccountInThreadlocalAndSession invoked");
				setAccountInThreadlocalAndSession("0");
			}

		} catch (Exception ex) {
			addSysLogForAccountArchive("Exception when archiving accounts including " + accountStr, ex.toString());
			logger.log(Level.SEVERE, "Exception when marking accounts as inactive. Rolling back the changes...");
			ResourcesUtil.getInstance().getUserTransaction().rollback();
			throw ex;
		} finally {
			MDHThreadLocal.removeAdditionalInfo("BypassAccInactive");
			// Runs on success and on failure, so account-related caches never keep rows from
			// before the archive attempt.
			CacheManager.getCacheRepository().removeCachedData(getAccountCacheTables());
			logger.log(Level.INFO, "markAccountAsInactive method executed.");
			if (oldTxn != null) {
				ResourcesUtil.getInstance().getUserTransaction().resume(oldTxn);
			}
		}
	}

	/**
	 * Session attribute names that hold the selected account id. All of them are overwritten
	 * together.
	 */
	public List<String> accountIdSessionAttributes = Arrays.asList(new String[] { "persistentAccountId", "WF_ACCOUNTID", "WF_PROJECTREQUEST_ACCOUNTID", "account_id", "accountId" });

	public void setAccountInThreadlocalAndSession(String accountIdStr)
	{
		try {
			// The request is read from the thread-local map under key "15". If it is absent, the
			// resulting exception is caught and logged, so this method never throws.
			HttpServletRequest request = (HttpServletRequest) MSPThreadLocal.get().get("15");
			setDetailsInThreadLocal(request, "0", AccountUtil.class.getName(), null,
					ServiceDeskUtil.getInstance().getUserId());
			HttpSession session = request.getSession();
			// Every listed attribute gets the same value. Passing "0" clears the selected account
			// from each of them.
			accountIdSessionAttributes.forEach(attrName -> session.setAttribute(attrName, accountIdStr));
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in setAccountInThreadlocalAndSession, accountIdStr : {0}, ex : {1}", new Object[] { accountIdStr, ex });
		}
	}

	public void handleEntitiesDuringAccountArchive(Object[] siteIds, Long[] accountIds, boolean isArchive)
			throws Exception
	{
		blockRequesters(siteIds);
		// 4 is passed when archiving, while markAccountAsActive passes 3 for the reverse step.
		updateScheduledReportsStatus(4, accountIds);
		MSPPMTaskUtil.getInstance().deleteAccountMaintenance(accountIds);
		removeDomain(accountIds);
		removeOUsMapping(accountIds);
		removeLDAPDomains(accountIds);
		AccountMappingProps.markAccountActiveFlagsInAccountMappingTables(accountIds, false);
		MSPServiceCatalogUtil.getInstance().deleteWorkflow(null, accountIds);
		removeInactiveAccountAssociationsFromMSPEntities(accountIds);
		MSPSolutionUtil.getInstance().handleAccountInactiveForSolutions(accountIds);
		MSPAssetUtil.getInstance().handleMSPAssetsDuringAccountArchive(siteIds);
		removeAccountLoginURIAndEmail(accountIds);
		removeQueueTechFromArchivedAccountSites(siteIds);
		deleteECMSPServiceAndMappingForGivenAccounts(accountIds);
	}

	public void deleteECMSPServiceAndMappingForGivenAccounts(Long[] accountIds) throws Exception
	{
		if (MSPDCBundlingUtil.getInstance().isBundlingFeatureEnabledForMSP()) {
			// Accounts without a customer id are skipped. The integration call is made only if at
			// least one id was found.
			ArrayList<Long> customerIds = new ArrayList<>(accountIds.length);
			for (Long accountId : accountIds) {
				Long customerId = getCustomerIdForRequiredAccount(accountId);
				if (customerId != null) {
					customerIds.add(customerId);
				}
			}
			if (!customerIds.isEmpty()) {
				MSPDCCommonUtil.getMSPInstance().deleteAccountIntegratedApi(customerIds);
			}
			// The DCMSP flag and the DCAssociation rows are cleared for every given account, even
			// when no customer id was found.
			UpdateQuery updateQuery = new UpdateQueryImpl("AccountServicesMapping");
			updateQuery.setUpdateColumn("DCMSP", false);
			updateQuery.setCriteria(new Criteria(Column.getColumn("AccountServicesMapping", "ACCOUNTID"), accountIds, 8));
			ResourcesUtil.getInstance().update(updateQuery);
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("DCAssociation", "ACCOUNTID"), accountIds, 8));
		}
	}

	private void removeQueueTechFromArchivedAccountSites(Object[] siteIds) throws Exception
	{

		// Loads the queues of the archived sites together with their technician rows. Only the
		// Queue_Technician rows are deleted, and the queues themselves stay.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("QueueDefinition"));
		selectQuery.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
		selectQuery.addSelectColumn(Column.getColumn("Queue_Technician", "*"));
		selectQuery.addJoin(new Join("QueueDefinition", "Queue_Technician", new String[] { "QUEUEID" }, new String[] { "QUEUEID" }, 2));
		selectQuery.setCriteria(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteIds, 8));

		DataAccessUtil dataAccessUtil = DataAccessUtil.getInstance();
		DataObject dataObject = dataAccessUtil.get(selectQuery);
		if (!dataObject.isEmpty()) {
			logger.log(Level.INFO, "Going to delete Queue_Technician rows present in below dataobject ::", dataObject);
			// A null criteria deletes every Queue_Technician row held in this data object, which
			// is limited to the sites above.
			dataObject.deleteRows("Queue_Technician", (Criteria) null);
			dataAccessUtil.update(dataObject);
		} else {
			logger.log(Level.INFO, "No Queue_Technician rows present for provided siteIds!");
		}
	}

	private void removeLDAPDomains(Long[] accountIds) throws Exception
	{
		logger.log(Level.INFO, "removeLDAPDomains invoked with AccountIds : {0}", Arrays.toString(accountIds));
		// Deletes the LDAP adapters mapped to these accounts through a subquery. The
		// LDAPAccountMapping rows themselves are left in place.
		SelectQuery subSql = new SelectQueryImpl(new Table("LDAPAccountMapping"));
		subSql.addSelectColumn(Column.getColumn("LDAPAccountMapping", "LDAPID"));
		Criteria criteria = new Criteria(Column.getColumn("LDAPAccountMapping", "ACCOUNTID"), accountIds,
				8);
		subSql.setCriteria(criteria);
		DerivedColumn derivedColumn = new DerivedColumn("LDAPID", subSql);
		Criteria delCriteria = new Criteria(Column.getColumn("LDAPAdapter", "LDAP_ID"), derivedColumn,
				8);
		ResourcesUtil.getInstance().delete(delCriteria);
	}

	private void removeDomain(Long[] accountIds) throws Exception
	{
		logger.log(Level.INFO, "removeDomain invoked with AccountIds : {0}", Arrays.toString(accountIds));
		Criteria crit = new Criteria(Column.getColumn("DomainAccountMapping", "ACCOUNTID"), accountIds, 8);
		// Domain ids are read once, then rows are deleted from each domain table.
		// DomainAccountMapping rows are not removed here.
		Vector domainIds = DBUtilities.getInstance().getResultVector("DomainAccountMapping", crit, "DOMAINID");
		Criteria allDomain = new Criteria(Column.getColumn("AllDomainInfo", "ID"), domainIds.toArray(),
				8);
		ResourcesUtil.getInstance().delete(allDomain);
		Criteria adCrit0 = new Criteria(Column.getColumn("ADAuthenticationInfo", "DOMAIN_ID"), domainIds.toArray(),
				8);
		ResourcesUtil.getInstance().delete(adCrit0);
		Criteria syncCrit = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"), domainIds.toArray(),
				8);
		ResourcesUtil.getInstance().delete(syncCrit);
		Criteria domainCrit = new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), domainIds.toArray(),
				8);
		ResourcesUtil.getInstance().delete(domainCrit);
	}

	private void removeOUsMapping(Long[] accountIds) throws Exception
	{
		logger.log(Level.INFO, "removeOUsMapping invoked with AccountIds : {0}", Arrays.toString(accountIds));
		// Resets the import flags on OUs reachable through account → shared domain mapping → OU
		// mapping. No rows are deleted.
		UpdateQuery upd = new UpdateQueryImpl("ADOrganizationalUnits");
		upd.setUpdateColumn("ISUSERSIMPORTED", false);
		upd.setUpdateColumn("ISCOMPUTERSIMPORTED", false);
		SelectQuery domainAccSq = new SelectQueryImpl(Table.getTable("SharedDomainAccMapping"));
		SelectQuery domainOuSq = new SelectQueryImpl(Table.getTable("SharedDomainOUMapping"));
		domainAccSq.addSelectColumn(Column.getColumn("SharedDomainAccMapping", "MAPPINGID"));
		Criteria accSubCriteria = new Criteria(Column.getColumn("SharedDomainAccMapping", "ACCOUNTID"), accountIds, 8);
		domainAccSq.setCriteria(accSubCriteria);
		DerivedColumn column = new DerivedColumn("MAPPINGID", domainAccSq);
		Criteria ouMappingCrit = new Criteria(Column.getColumn("SharedDomainOUMapping", "OUMAPPINGID"), column, 8);
		domainOuSq.addSelectColumn(Column.getColumn("SharedDomainOUMapping", "OUID"));
		domainOuSq.setCriteria(ouMappingCrit);
		DerivedColumn column1 = new DerivedColumn("OUID", domainOuSq);
		Criteria adOUCrit = new Criteria(Column.getColumn("ADOrganizationalUnits", "OUID"), column1, 8);
		upd.setCriteria(adOUCrit);
		DataAccessUtil.getInstance().update(upd);

	}

	private void removeAccountLoginURIAndEmail(Long[] accountIds) throws Exception
	{
		// Frees the login URIs and support email of archived accounts.
		UpdateQuery upd = new UpdateQueryImpl("AccountDefinition");
		Criteria criteria = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountIds,
				8);
		upd.setCriteria(criteria);
		upd.setUpdateColumn("LOGIN_URI", null);
		upd.setUpdateColumn("SUPPORT_EMAIL", null);
		upd.setUpdateColumn("LOGIN_WEBURI", null);
		DataAccessUtil.getInstance().update(upd);
	}

	public void deactivateAccounts(Long[] accountIds) throws Exception
	{
		logger.log(Level.INFO, "deactivateAccounts called");
		UpdateQueryImpl updateqry = new UpdateQueryImpl("PortalAccounts");
		Criteria crit = new Criteria(Column.getColumn("PortalAccounts", "ACCOUNTID"), accountIds, 8);
		updateqry.setCriteria(crit);
		// Sets the archived status id and stamps ARCHIVEDTIME.
		updateAccountActiveStatus(updateqry, false);
		logger.log(Level.INFO, "In deactivateAccounts, updateqry : {0}", updateqry.toString());
		ResourcesUtil.getInstance().update(updateqry);
		logger.log(Level.INFO, "deactivateAccounts executed");
	}

	public void markAccountAsActive(Long accountID) throws Exception
	{
		markAccountAsActive(new Long[] { accountID });
	}

	public void markAccountAsActive(Long[] accountIds) throws Exception
	{
		try {
			MDHThreadLocal.setAdditionalInfo("BypassAccInactive", true);

			// Unlike the archive path, no outer transaction is suspended here before beginning.
			ResourcesUtil.getInstance().getUserTransaction().begin();

			List accountCachetables = getAccountCacheTables();
			// The caches are cleared once, before the updates. There is no clearing in finally as
			// in the archive path.
			CacheManager.getCacheRepository().removeCachedData(accountCachetables);

			if (!ServiceDeskUtil.isSCPLicense()) {

				updateScheduledReportsStatus(3, accountIds);
				AccountMappingProps.markAccountActiveFlagsInAccountMappingTables(accountIds, true);
				activateDefaultSitesForAccounts(accountIds);
			}

			activateAccounts(accountIds);
			ResourcesUtil.getInstance().getUserTransaction().commit();

		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception when marking accounts as active. Rolling back the changes...");
			ResourcesUtil.getInstance().getUserTransaction().rollback();
			throw ex;
		} finally {
			MDHThreadLocal.removeAdditionalInfo("BypassAccInactive");
		}
	}

}
