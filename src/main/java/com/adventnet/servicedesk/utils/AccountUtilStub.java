/*
 * Lookups between accounts, sites, users, user groups and login URLs, made only through these
 * signatures while the implementation holds the logic. ALL_ACCOUNTS_LONG gives every
 * implementation and caller the same id for the "all accounts" choice, so a result of 0 must not
 * be read as a real account.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.APIRequest;

import java.util.ArrayList;
import java.util.Map;

/**
 * The account lookups that the help desk asks of the account util class registered under
 * ACCOUNT_UTIL.
 */
public interface AccountUtilStub {

    /** Account id that stands for "all accounts": thread-local key "1" holds "0" when all are selected. */
    public static final Long ALL_ACCOUNTS_LONG = Long.valueOf(0L);

    public Map getSitesForAccounts(Long[] accountId, Long userId, boolean appendAccountName) throws Exception;

    public String getAccountName(Long accountId) throws Exception;

    public String getAccountNameFromSite(Long siteId) throws Exception;

    public Map getAllAccounts() throws Exception;

    public Map getAllAccounts(Long userId) throws Exception;

    public Map getAllAccounts(Long userId, int referConfigId) throws Exception;

    public ArrayList getUserAccounts(Long userId) throws Exception;

    public Long getAccountForSite(Long siteId) throws Exception;

    public Long getRequesterAccount(Long userId) throws Exception;

    public Long getMSPOrganization();

    public Map getUsergroupsForAccounts(Long[] accountId) throws Exception;

    public ArrayList getUserSites(Long userId) throws Exception;

    public Long getAccountForLoginUrl(String loginUrl) throws Exception;

    /**
     * Compare the result with ALL_ACCOUNTS_LONG to tell whether "all accounts" is selected rather
     * than one account.
     */
    public Long getThreadLocalAccount();

    public String getAccAppendedName(String siteName, String siteId) throws Exception;

    public Criteria getAGCriteriaForAccs(String entityName, Object[] accIds);

    public void loadAccIdsOfAccGroups(APIRequest request) throws Exception;

    public Long getAccountTemplateId(String module) throws Exception;

    public Long getSiteForAccountNameAndSiteName(String accName, String siteName) throws Exception;
}
