/*
 * Keeps service-desk accounts and their sites in step with the DC side, and with the EC MSP
 * customer API when bundling is on. It builds JSON records and sends them either to the plugin
 * servlet through fetchRemoteResponse or through MSPDCAPIChannel. The bulk path is
 * syncronizeAllSitestoDC, which syncs accounts first and then remote offices, while other methods
 * add, map, update or delete a single account or site. The record builders pass every value
 * through addToJson, so null values are left out, and build-number checks decide which fields or
 * URL parameters go out. It also supplies query joins, criteria, outgoing mail settings, and a
 * reset of the DCAssociation and AccountServicesMapping data for when the MSP integration is
 * removed.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.asset.DCCustomerConvenienceOpUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.dc.MSPDCAPIChannel;
import com.calvodex.servicedesk.asset.util.MSPDCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.setup.util.MSPDCTechnicianUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MSP variant of DCCommonUtil, reached through getMSPInstance; calls to the base behaviour go
 * through DCCommonUtil.getInstance() rather than this object.
 */
public class MSPDCCommonUtil extends DCCommonUtil
{

    private static Logger logger = Logger.getLogger(MSPDCCommonUtil.class.getName());

    /**
     * Menu action names left out by excludeUnimplementedMenus; each entry adds one more condition
     * to the criteria it returns.
     */
    private static String[] unimplementedActions = {"Run Script"};
    /**
     * Shared across all callers and threads; set by checkDCBuildCompatability once the bundling
     * enable call returns true, so later checks skip that remote call.
     */
    public static boolean mspEnableCallMade = false;

    /**
     * Created eagerly when the class loads; getMSPInstance always hands out this same object.
     */
    private static final MSPDCCommonUtil MSP_DC_COMMON_UTIL = new MSPDCCommonUtil();

    public static MSPDCCommonUtil getMSPInstance()
    {
        return MSP_DC_COMMON_UTIL;
    }

    /**
     * Protected so subclasses can extend it while other callers go through getMSPInstance.
     */
    protected MSPDCCommonUtil()
    {
    }

    /**
     * Runs outside the try below, so failures while reconciling the mapping table propagate to the
     * caller instead of turning into a false result.
     */
    public boolean syncronizeAllAccountstoDC(HttpServletRequest request) throws Exception
    {
        boolean status = true;

        /*
         * DC MSP code starts *
         */
        Long userId = ServiceDeskUtil.getInstance().getSystemUser();
        // The two counts are compared below to decide whether the account-customer mapping table
        // needs repopulating before any accounts are sent.
        int ecMspEnabledAccountsCount = MSPDeskUtil.getInstance().getECMSPEnabledAccountIds(userId).size();
        int ecMappedAccountsCount = DCCustomerConvenienceOpUtil.getInstance().getMappedAccountCount(userId).intValue();

        //Populate DCAssociation with Account - Customer mapping
        String appApiKey = DCCommonUtil.getInstance().getDCApiKey();
        // When this returns no customers, the mapping reconciliation is skipped entirely and only
        // the batch sync below runs.
        JSONArray ecMappedCustomers = MSPDCBundlingUtil.getInstance().getECCustomers(true, appApiKey, null);
        int ecCustomerCount = ecMappedCustomers.length();
        if (ecCustomerCount > 0)
        {
            // First pass (flag false) runs only when the EC-enabled and mapped account counts
            // differ, for example 12 enabled against 10 mapped.
            if (ecMspEnabledAccountsCount != ecMappedAccountsCount)
            {
                MSPDCBundlingUtil.getInstance().populateAccountCustomerMappingTableMapCall(ecMappedCustomers, false);
                logger.log(Level.INFO, "Data Population Done syncronizeAllAccountstoDC()");
            }
            // Recounted because the first pass may have changed the table; if mapped accounts
            // still differ from the customer count, a second pass runs with the flag set to true.
            ecMappedAccountsCount = DCCustomerConvenienceOpUtil.getInstance().getMappedAccountCount(ServiceDeskUtil.getInstance().getSystemUser()).intValue();
            if (ecMappedAccountsCount != ecCustomerCount)
            {
                MSPDCBundlingUtil.getInstance().populateAccountCustomerMappingTableMapCall(ecMappedCustomers, true);
            }
        }
        logger.log(Level.INFO, "Inside syncronizeAllAccountstoDC function");
        /*
         * DC MSP code ends *
         */

        try
        {
            if (DCCommonUtil.getInstance().isCompatable())
            {
                String servletUrl = "/servlets/DCPluginServelet?action=addAccount&format=json";
                // A TreeMap orders account ids ascending, so the batches below are built in a
                // stable order on every run.
                Map<Long, String> accountMap = new TreeMap<>();
                accountMap.putAll(AccountUtil.getInstance().getDCMDMAssociatedAccounts());
                if (accountMap.size() > 0)
                {
                    //Processing in batches of 100 instead of sending all accounts in a single request
                    ArrayList<Long> accountIds = new ArrayList<>(accountMap.keySet());
                    int batchSize = 100;
                    // Worked example: 250 accounts give the slices 0–99, 100–199 and 200–249,
                    // because endIndex is clamped to the list size.
                    for (int i = 0; i < accountIds.size(); i += batchSize)
                    {
                        logger.log(Level.INFO, "Syncing accounts batch wise : {0}", i);
                        int endIndex = Math.min(i + batchSize, accountIds.size());
                        // subList is a view over accountIds; the list is not changed while the
                        // loop runs, so the view stays valid.
                        List<Long> currentBatch = accountIds.subList(i, endIndex);

                        JSONArray accountsJSONArray = new JSONArray();    // new JSONArray for each batch
                        for (Long accountId : currentBatch)
                        {
                            String accountName = accountMap.get(accountId);
                            String suppMail = AccountUtil.getInstance().getSupportEmailIdForAccount(accountId);
                            Long siteId = AccountUtil.getInstance().getDefaultSiteForAccount(accountId);
                            String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
                            // Defaults to "EC" so an account still gets a scope when the lookup
                            // below throws; a lookup result of 1 means "EC", and any other value
                            // means "SDP".
                            String scope = "EC";
                            try
                            {
                                scope = ((AccountUtil.getInstance().getScopeForRequiredAccount(accountId)) == 1) ? "EC" : "SDP";
                            }
                            catch (Exception e)
                            {
                                logger.log(Level.INFO, "Exception while syncronizeAllAccountstoDC scope : " + e.getMessage());
                            }
                            // Passing a null customerName means no accountName field is written,
                            // and a non-null siteId means the RO name and id are included.
                            createAccountJsonForApi(accountsJSONArray, null, suppMail, accountId, null, siteId, siteName, true, scope, "addCustomer", accountName);
                        }
                        /*
                        DC MSP code starts *
                         */
                        String customerArr = accountsJSONArray.toString();
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Content-Type", "text/xml; charset=\"UTF-8\"");
                        headers.put("Authorization", appApiKey);
                        
                        String responseFromRemote = DCCommonUtil.getInstance().fetchRemoteResponse(servletUrl, headers, new StringEntity(customerArr, ContentType.APPLICATION_JSON), "POST");
                        // status is reassigned for each batch, so the value returned reflects the
                        // last batch processed unless an exception occurs.
                        status = DCCommonUtil.getInstance().getResponseStatus(responseFromRemote);

                        if (MSPDCBundlingUtil.getInstance().isBundlingFeatureEnabledForMSP())
                        {
                            //With requestJson param, addupdate cust with EC
                            JSONObject accountRequestJson = new JSONObject();
                            accountRequestJson.put("productName", "SDP");
                            // Here the batch goes in as a JSON string, whereas addOrMapAccountToDC
                            // puts a JSONArray under the same key.
                            accountRequestJson.put("integratedCustomerDetail", customerArr); //integratedCustomerDetail can also be array
                            JSONObject response = MSPDCAPIChannel.getInstance().addUpdateMapCustomerApi(accountRequestJson);
                            logger.log(Level.INFO, "ECMSP API Call : Sync accounts call made");
                            // The mapping table is populated from the response before its status
                            // is checked.
                            MSPDCBundlingUtil.getInstance().populateAccountCustomerMappingTable(response, null, "EC");
                            if (response.has("status"))
                            {
                                status = response.getString("status").equals("success");
                            }
                            else
                            {
                                status = false;
                                // If the response has neither status nor errorMsg, getString
                                // throws a JSONException; the outer catch then logs it and returns
                                // false.
                                ServiceDeskUtil.addFailureMessage(request, response.getString("errorMsg"), false);
                                logger.log(Level.INFO, "Exception while syncronizeAllAccountstoDC : " + response.getString("errorMsg"));
                            }
                        }
                        /* DC MSP Code Ends */
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "syncronizeAllAccountstoDC() Exception : ", e);
            status = false;
        }
        return status;
    }

    /**
     * Convenience overload: with null customerName and accountName, both are taken from the
     * account row and the account lookup.
     */
    public static JSONObject addOrMapAccountToDC(DataObject dataObject, String siteName, String action, Long customerId, String serviceType)
    {
        return addOrMapAccountToDC(dataObject, siteName, action, customerId, serviceType, null, null);
    }

    /**
     * Only the first AccountDefinition row is used. With no rows, an empty detail array is still
     * sent and accountId stays null when the mapping table is populated. An empty JSONObject is
     * returned if an exception occurs before the API replies; if it occurs after, the raw reply is
     * returned.
     */
    public static JSONObject addOrMapAccountToDC(DataObject dataObject, String siteName, String action, Long customerId, String serviceType, String customerName, String accountName)
    {
        //used for actions : addCustomer, mapCustomer
        logger.log(Level.INFO, "Inside addOrMapAccountToDC function");
        String status = null;
        JSONObject response = new JSONObject();
        try
        {
            JSONObject accountRequestJson = new JSONObject();
            JSONArray accountJson = new JSONArray();

            Iterator itr = dataObject.getRows("AccountDefinition");
            Long accountId = null;
            Long siteId = null;
            if (itr.hasNext())
            {
                Row accountRow = (Row) itr.next();
                if (customerName == null)
                {
                    // String.valueOf turns a null ORG_NAME into the string "null" rather than
                    // leaving customerName null.
                    customerName = String.valueOf(accountRow.get("ORG_NAME"));
                }
                accountId = Long.valueOf(accountRow.get("ORG_ID").toString());
                String contactEmail = getContactEmailForAccount(accountId);
                accountName = (accountName == null) ? AccountUtil.getInstance().getAccountName(accountId) : accountName;
                // The email lookup uses optString, so a JSON null comes back as the text "null";
                // that case is turned into a real null here so addToJson leaves the field out.
                contactEmail = (contactEmail.equals("null")) ? null : contactEmail;
                // Without a site name, the account's default site is used and its name is looked
                // up; with a name, the site id is resolved from account and name.
                if (siteName == null)
                {
                    siteId = (Long) accountRow.get("DEFAULTSITEID");
                    siteName = ServiceDeskUtil.getInstance().getSiteName(siteId); // to get site name using the above site id
                }
                else
                {
                    siteId = AccountUtil.getInstance().getSiteId(accountId, siteName);
                }
                createAccountJsonForApi(accountJson, customerName, contactEmail, accountId, customerId, siteId, siteName, true, serviceType, action, accountName);
            }
            //With requestJson param, addupdate cust with EC
            accountRequestJson.put("productName", "SDP");
            accountRequestJson.put("integratedCustomerDetail", accountJson); //integratedCustomerDetail can also be array
            response = MSPDCAPIChannel.getInstance().addUpdateMapCustomerApi(accountRequestJson);
            logger.log(Level.INFO, "response from addUpdateMapCustomerApi: {0}", response);
            // get throws when status is missing; the catch then logs it and the reply already
            // assigned is returned unchanged.
            status = response.get("status").toString();
            if (status.equals("success"))
            {
                // The mapping table is written only for a "success" status, keyed by this account
                // and service type.
                MSPDCBundlingUtil.getInstance().populateAccountCustomerMappingTable(response, accountId, serviceType);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "addAccountAndSiteToDC() Exception : {0}", e);
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Appends one customer record whose fields depend on the action. For example, "mapCustomer"
     * with customerId 42 and siteId 7 yields the name, email, integratedCustomerId, customerId
     * "42", RO name, RO id "7" and action, with no scope. "addCustomer" with a null siteId yields
     * name, email, id, scope and action only. An exception, such as a null action, is logged and
     * nothing is appended.
     */
    public static void createAccountJsonForApi(JSONArray accountJsonArray, String customerName, String contactEmail, Long accountId, Long customerId, Long siteId, String siteName, boolean isActive, String scope, String action, String accountName)
    {
        try
        {
            JSONObject accJson = new JSONObject();
            addToJson(accJson, "integratedCustomerName", accountName);
            addToJson(accJson, "supportEmail", contactEmail);
            // String.valueOf on a null Long gives "null", which is not null, so addToJson still
            // writes this field.
            addToJson(accJson, "integratedCustomerId", String.valueOf(accountId));
            if ((customerName != null) && (action.equals("addCustomer")))
            {
                addToJson(accJson, "accountName", customerName);
            }
            // Only map and update actions carry the customer id, and only when one is known.
            if ((action.equals("mapCustomer") || action.equals("updateCustomer")) && !(customerId == null))
            {
                addToJson(accJson, "customerId", String.valueOf(customerId));
            }
            if (action.equals("updateCustomer"))
            {
                addToJson(accJson, "isActive", String.valueOf(isActive));
            }
            // "mapCustomer" always writes the RO fields, even when siteId is null; other actions
            // write them only when a siteId is given.
            if (action.equals("mapCustomer") || !(siteId == null))
            {
                addToJson(accJson, "integratedROName", siteName);
                addToJson(accJson, "integratedROId", String.valueOf(siteId)); // SiteId of the account in sdp
            }
            // Map requests carry no scope; every other action sends the scope as given.
            if (!(action.equals("mapCustomer")))
            {
                addToJson(accJson, "scope", String.valueOf(scope));
            }
            addToJson(accJson, "action", action);
            accountJsonArray.put(accJson);
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "createAccountJsonForApi() Exception : {0}", e);
            e.printStackTrace();
        }
    }

    /**
     * Convenience overload with no account name or form customer name, so the row's ORG_NAME is
     * used.
     */
    public static boolean updateCustomerToDc(DataObject dataobject, boolean isActive, String serviceType)
    {
        return updateCustomerToDc(dataobject, isActive, serviceType, null, null);
    }

    /**
     * Either updates the account's existing customer or, when none can be found, creates one and
     * returns early. On an update that succeeds, the customer name from the reply is copied into
     * DCAssociation. Returns false if any reply entry has errorMsg or an exception occurs; when
     * isCompatable is false, nothing is sent and true is returned.
     */
    public static boolean updateCustomerToDc(DataObject dataobject, boolean isActive, String serviceType, String accountName, String customerNameFromForm)
    {
        logger.log(Level.INFO, "Inside updateCustomerToDc function");
        boolean status = true;
        try
        {
            if (DCCommonUtil.getInstance().isCompatable())
            {
                Iterator itr = dataobject.getRows("AccountDefinition");
                JSONObject accountRequestJson = new JSONObject();
                JSONArray accountJSON = new JSONArray();
                if (itr.hasNext())
                {
                    Row accountRow = (Row) itr.next();
                    // An empty name is treated the same as a missing one, so the row's ORG_NAME is
                    // used instead.
                    if ((accountName == null) || accountName.equals(""))
                    {
                        accountName = String.valueOf(accountRow.get("ORG_NAME"));
                    }
                    String accountId = String.valueOf(accountRow.get("ORG_ID"));
                    String contactEmail = getContactEmailForAccount(Long.valueOf(accountId));
                    contactEmail = (contactEmail.equals("null")) ? null : contactEmail;
                    Long customerId = AccountUtil.getInstance().getCustomerIdForRequiredAccount(Long.valueOf(accountId));
                    Long siteId = Long.valueOf(accountRow.get("DEFAULTSITEID").toString());
                    String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId); // to get site name using the above site id
                    // No customer linked to the account: try to find one by the name typed on the
                    // form before creating a new one.
                    if (customerId == null)
                    {
                        customerId = DCAPIChannel.getInstance().getDCCustomerID(customerNameFromForm);
                        if (customerId == null)
                        {
                            // Creation goes through the add path with the default site and returns
                            // straight away, so no updateCustomer request is built in this case.
                            JSONObject response = addOrMapAccountToDC(dataobject, siteName, "addCustomer", null, serviceType, customerNameFromForm, accountName);
                            String responseStatus = response.get("status").toString();
                            JSONObject result = response.getJSONObject("result");
                            // Success needs both a "success" status and a result with no errorMsg
                            // anywhere in its text.
                            if (responseStatus.equals("success") && !(result.toString().contains("errorMsg")))
                            {
                                if (result.has("errorMsg"))
                                {
                                    logger.log(Level.INFO, "Customer creation in ECMSP failed with error : " + result.getString("errorMsg"));
                                    return false;
                                }
                                else
                                {
                                    return true;
                                }
                            }
                            else
                            {
                                logger.log(Level.INFO, "Customer creation in ECMSP failed.");
                                return false; 
                            }
                        }
                    }
                    // The update record carries no site, so the RO fields are left out, and
                    // isActive is sent as "true" or "false".
                    createAccountJsonForApi(accountJSON, null, contactEmail, Long.valueOf(accountId), customerId, null, null, isActive, serviceType, "updateCustomer", accountName);
                }
                //With requestJson param, addupdate cust with EC
                accountRequestJson.put("productName", "SDP");
                accountRequestJson.put("integratedCustomerDetail", accountJSON); //integratedCustomerDetail can also be array
                JSONObject response = MSPDCAPIChannel.getInstance().addUpdateMapCustomerApi(accountRequestJson);
                JSONObject resultObject = response.getJSONObject("result");
                if ("success".equals(response.get("status")))
                {
                    // The reply's result is read by the account name as its key; the customerID
                    // and customerName found there drive the DCAssociation update.
                    Long customerId = Long.valueOf(resultObject.getJSONObject(accountName).get("customerID").toString());
                    String customerName = resultObject.getJSONObject(accountName).getString("customerName");
                    UpdateQueryImpl updateQuery = new UpdateQueryImpl("DCAssociation");
                    // Every DCAssociation row for this customer id gets the new name, not just the
                    // row for this account.
                    Criteria cri = new Criteria(Column.getColumn("DCAssociation", "CUSTOMERID"), customerId, QueryConstants.EQUAL);
                    updateQuery.setCriteria(cri);
                    updateQuery.setUpdateColumn("CUSTOMER_NAME", customerName);
                    ResourcesUtil.getInstance().update(updateQuery);
                }
                // Checked after the name update, so an entry with errorMsg returns false even
                // though the local update has already run.
                for (Object key : resultObject.keySet())
                {
                    JSONObject element = resultObject.getJSONObject((String) key);
                    if (element.has("errorMsg"))
                    {
                        logger.log(Level.INFO, "Customer update in ECMSP failed : {0}" + element.getString("errorMsg"));
                        return false;
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "sendAccountDetailsToDC() Exception : ", e);
            status = false;
        }
        return status;
    }

    /**
     * Stops early with false when the DC side is not compatible. Remote offices are synced only
     * when the account sync reports success, because each RO record refers to an account's
     * customer id.
     */
    public boolean syncronizeAllSitestoDC(HttpServletRequest request)
    {
        try
        {
            if (!DCCommonUtil.getInstance().isCompatable())
            {
                return false;
            }
            // First, sync all accounts
            boolean accountStatus = syncronizeAllAccountstoDC(request);
            if (accountStatus)
            {
                // Then, sync all remote offices
                accountStatus = syncronizeAllROToDc(request);
            }
            return accountStatus;
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "syncronizeAllSitestoDC() Exception : {0} ", e);
            return false;
        }
    }

    /**
     * Two paths: accounts in the DC-MDM map get an addRemoteOffice GET with the site record in the
     * URL. An unmapped account on a rename (oldSiteName set) gets an updateMapping call instead.
     * Otherwise nothing is sent and true is returned.
     */
    private boolean syncSiteToDC(Long accountID, String accountName, String siteName, String oldSiteName, String defaultSite) throws Exception
    {
        HashMap accountDCMap = AccountUtil.getInstance().getDCMDMAssociatedAccounts();
        boolean syncStatus = true;
        // The site id is resolved by account name and the new site name, so the site must already
        // carry that name locally.
        Long siteId = AccountUtil.getInstance().getSiteId(accountName, siteName);

        if (accountDCMap.containsKey(accountID))
        {
            String servletUrl = "/servlets/DCPluginServelet";
            servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "action", "addRemoteOffice");
            JSONArray siteJson = new JSONArray();
            String suppMail = AccountUtil.getInstance().getSupportEmailIdForAccount(accountID);
            String customerName = AccountUtil.getInstance().getCustomerNameForGivenAccount(accountID);
            // The bulk-sync flag is false, since this sends a single site.
            addOrUpdateAccountJson(siteJson, customerName, accountName, suppMail, siteName, oldSiteName, defaultSite, String.valueOf(accountID), String.valueOf(siteId), Boolean.FALSE);
            servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "accountName", customerName);
            servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "remoteOfficeDetail", siteJson.toString());
            servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "format", "json");

            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "text/xml; charset=\"UTF-8\"");
            headers.put("Authorization", DCCommonUtil.getInstance().getDCApiKey());
            String responseFromRemote = DCCommonUtil.getInstance().fetchRemoteResponse(servletUrl, headers, null, "GET");
            //get Status from repsonse
            syncStatus = DCCommonUtil.getInstance().getResponseStatus(responseFromRemote);
        }
        else if (oldSiteName != null)
        {
            Criteria crit = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountID, QueryConstants.EQUAL);
            DataObject serverDO = DataAccessUtil.getInstance().get("AccountDefinition", crit);
            updateMappingDetailsToDC(serverDO, siteName, siteId);
        }
        return syncStatus;
    }

    /**
     * Collects every site of the account in ascending id order, marks the default one with
     * defaultSite "true", and sends them in one POST. Returns false only when an exception is
     * thrown.
     */
    public boolean syncronizeSitesforAccount(Long accountID)
    {
        boolean status = true;
        try
        {
            if (isCompatable())
            {
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                Map siteMap = new TreeMap();
                // The sites come from the lookup for the current user's id, so the list follows
                // what that lookup returns for this user.
                siteMap.putAll(AccountUtil.getInstance().getSitesForAccount(accountID, userId, false));
                Iterator itr = siteMap.keySet().iterator();
                JSONArray sitesAccountsJSON = new JSONArray();
                int i = 0;
                while (itr.hasNext())
                {
                    Long siteId = (Long) itr.next();
                    String accountName = AccountUtil.getInstance().getAccountName(accountID);
                    String customerName = AccountUtil.getInstance().getCustomerNameForGivenAccount(accountID);
                    String value = (String) siteMap.get(siteId);
                    Long defaultSiteID = AccountUtil.getInstance().getDefaultSiteForAccountFromDB(accountID);
                    String defaultSite = "false";
                    // A null site id keeps the flag "false" rather than comparing against the
                    // default site.
                    if (siteId != null)
                    {
                        defaultSite = String.valueOf(siteId.equals(defaultSiteID));
                    }
                    String suppMail = AccountUtil.getInstance().getSupportEmailIdForAccount(accountID);
                    addOrUpdateAccountJson(sitesAccountsJSON, customerName, accountName, suppMail, value, null, defaultSite, String.valueOf(accountID), String.valueOf(siteId), Boolean.FALSE);
                    i++;
                }
                syncSiteToDC(sitesAccountsJSON);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "syncronizeAllSites() Exception : ", e);
            status = false;
        }
        return status;
    }

    /**
     * Sends all records in the POST body in one call. DC builds below 100105 also receive them as
     * the remoteOfficeDetail URL parameter.
     */
    private boolean syncSiteToDC(JSONArray remoteOfficeDetail) throws Exception
    {

        String servletUrl = "/servlets/DCPluginServelet";
        servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "action", "addRemoteOffice");
        servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "format", "json");

        //older DC builds also get the remote office details as a URL parameter.
        int dcBuild = UEMMetaDataUtil.getBuildNumber();
        if (dcBuild < 100105)
        {
            servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "remoteOfficeDetail", remoteOfficeDetail.toString());
        }

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/xml; charset=\"UTF-8\"");
        headers.put("Authorization", DCCommonUtil.getInstance().getDCApiKey());
        String customerArr = remoteOfficeDetail.toString();

        String responseFromRemote = DCCommonUtil.getInstance().fetchRemoteResponse(servletUrl, headers, new StringEntity(customerArr, ContentType.APPLICATION_JSON), "POST");

        return DCCommonUtil.getInstance().getResponseStatus(responseFromRemote);
    }

    /**
     * Looks up the site's account and whether the site is its default, then hands the rename to
     * the five-argument syncSiteToDC. Returns false only when an exception is thrown.
     */
    public boolean updateSitesToDC(String newSiteName, String oldSiteName, Long siteId)
    {
        boolean status = true;

        try
        {
            Long accountID = AccountUtil.getInstance().getAccountForSite(siteId);
            String accountName = AccountUtil.getInstance().getAccountName(accountID);
            Long defaultSiteID = AccountUtil.getInstance().getDefaultSiteForAccountFromDB(accountID);
            String defaultSite = "false";
            if (siteId != null)
            {
                defaultSite = String.valueOf(siteId.equals(defaultSiteID));
            }
            syncSiteToDC(accountID, accountName, newSiteName, oldSiteName, defaultSite);
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "updateSitesToDC() Exception : ", e);
            status = false;
        }
        return status;
    }

    /**
     * Syncs only the account's default site, so defaultSite is always sent as "true" and no old
     * name is passed.
     */
    public boolean synchronizeSiteToDC(Long accID)
    {
        boolean status = true;
        try
        {
            String accountName = AccountUtil.getInstance().getAccountName(accID);
            Long defaultSiteID = AccountUtil.getInstance().getDefaultSiteForAccountFromDB(accID);
            String siteName = ServiceDeskUtil.getInstance().getSiteName(defaultSiteID);
            syncSiteToDC(accID, accountName, siteName, null, String.valueOf(true));
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "synchronizeSiteToDC() Exception : ", e);
            status = false;
        }
        return status;
    }

    /**
     * Sends one addRO record through the MSP API only when the site's account has an EC customer
     * id; otherwise it logs and returns true without sending.
     */
    public boolean syncronizeSiteToDC(String newSiteName, Long siteID)
    {
        boolean status = true;

        try
        {
            Long accountID = AccountUtil.getInstance().getAccountForSite(siteID);
            
            /* Checking if the account/site is associated with a valid EC customer. */
            Long customerId = AccountUtil.getInstance().getCustomerIdForRequiredAccount(accountID);
            if (customerId != null)
            {
                JSONArray sitesAccountsJSON = new JSONArray();
                addOrUpdateROJson(sitesAccountsJSON, String.valueOf(accountID), String.valueOf(siteID), newSiteName, "addRO");
                JSONObject roRequestJson = new JSONObject();
                roRequestJson.put("productName", "SDP");
                roRequestJson.put("integratedRemoteOfficeDetail", sitesAccountsJSON);

                // With no status in the reply, getString("errorMsg") throws if that key is also
                // absent, and the catch turns it into false.
                JSONObject response = MSPDCAPIChannel.getInstance().addROApi(roRequestJson);
                if (response.has("status"))
                {
                    status = response.getString("status").equals("success");
                }
                else
                {
                    status = false;
                    logger.log(Level.INFO, "Exception while syncronizeSiteToDC : " + response.getString("errorMsg"));
                }
            }
            else
            {
                logger.log(Level.INFO, "Avoiding site sync when account is not mapped with any EC customer.");
            }
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "syncronizeSiteToDC() Exception : ", e);
            status = false;
        }
        return status;
    }

    /**
     * Builds one remote-office record; null values are skipped by addToJson. Fields depend on the
     * DC build: below 101214901 only names and email go out; from 101214901 defaultSite is added;
     * from 101223201 the RO id, customer id, product name and bulk flag are added too. Exceptions
     * are logged and nothing is appended.
     */
    private static void addOrUpdateAccountJson(JSONArray accountsJSONArray, String customerName, String accountName, String supEmail, String roName, String oldRoName, String defaultSite, String accountId, String siteId, Boolean isBulkSync)
    {
        try
        {
            JSONObject accJson = new JSONObject();
            addToJson(accJson, "accountName", customerName);
            addToJson(accJson, "integratedCustomerName", accountName);
            addToJson(accJson, "supportEmail", supEmail);
            addToJson(accJson, "remoteOfficeName", roName);
            addToJson(accJson, "oldRemoteOfficeName", oldRoName);
            int dcBuild = UEMMetaDataUtil.getBuildNumber();
            if (dcBuild >= 101214901)
            {
                addToJson(accJson, "defaultSite", defaultSite);
            }
            if (dcBuild >= 101223201)
            {
                addToJson(accJson, "integratedROId", siteId);
                addToJson(accJson, "integratedCustomerId", accountId);
                addToJson(accJson, "productName", "SDP");
                addToJson(accJson, "isBulkSync", String.valueOf(isBulkSync));
            }
            accountsJSONArray.put(accJson);
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "addOrUpdateAccountJson() Exception : ", e);
        }
    }

    /**
     * An empty string is still written; only null is skipped.
     */
    public static void addToJson(JSONObject json, String parameterName, String parameterValue) throws Exception
    {
        if (parameterValue != null)
        {
            json.put(parameterName, parameterValue);
        }
    }

    /**
     * Adds an inner-join chain from AaaLogin through user, department, site mapping and account
     * definition. Users lacking any link in the chain drop out of the result. The query is changed
     * in place and also returned, and AaaLogin must already be part of it.
     */
    public SelectQueryImpl getUserListquery(SelectQueryImpl query)
    {
        query.addJoin(new Join("AaaLogin", "AaaUser", new String[]
        {
            "USER_ID"
        }, new String[]
        {
            "USER_ID"
        }, Join.INNER_JOIN));
        query.addJoin(new Join("AaaUser", "UserDepartment", new String[]
        {
            "USER_ID"
        }, new String[]
        {
            "USERID"
        }, Join.INNER_JOIN));
        query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]
        {
            "DEPTID"
        }, new String[]
        {
            "DEPTID"
        }, Join.INNER_JOIN));
        query.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[]
        {
            "SITEID"
        }, new String[]
        {
            "SITEID"
        }, Join.INNER_JOIN));
        query.addJoin(new Join("AccountSiteMapping", "AccountDefinition", new String[]
        {
            "ACCOUNTID"
        }, new String[]
        {
            "ORG_ID"
        }, Join.INNER_JOIN));

        return query;
    }

    /**
     * Puts the request's account condition first, ANDed with the given criteria. If the account
     * lookup throws, the criteria passed in is returned unchanged.
     */
    public Criteria getAccountCrit(Criteria crit, Long requestID)
    {
        try
        {
            Long accountID = MSPFactory.getMSPDeskUtil().getWOAccountId(requestID);
            Criteria accountCrit = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountID, QueryConstants.EQUAL);
            crit = accountCrit.and(crit);
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Exception while getting crit: ", e);
        }
        return crit;
    }

    /**
     * Falls back to returning the request id text itself when parsing or lookup fails, for example
     * a non-numeric id that throws NumberFormatException.
     */
    public String getAccountName(String requestId)
    {

        String customerName = requestId;
        try
        {
            Long accountID = MSPDeskUtil.getInstance().getWOAccountId(Long.parseLong(requestId));
            customerName = AccountUtil.getInstance().getAccountName(accountID);
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Exception while getting accont name : ", e);
        }

        return customerName;
    }

    /**
     * Only the three known messages are matched, ignoring case, and normalized to fixed codes; any
     * other input, including unexpected text, becomes "usernot available". A null input throws a
     * NullPointerException.
     */
    public String getSDPStatus(String sdpStatus)
    {
        // Todo : Test and update the status codes.
        String status = sdpStatus;
        if (sdpStatus.equalsIgnoreCase("adminusernot available"))
        {
            status = "adminusernot available";
        }
        else if (sdpStatus.equalsIgnoreCase("customer_not_available"))
        {
            status = "customer_not_available";
        }
        else if (sdpStatus.equalsIgnoreCase("Customer ID value is not Associated to this user"))
        {
            status = "Customer_ID_isnotassociated";
        }
        else
        {
            status = "usernot available";
        }
        return status;
    }

    /**
     * Adds one condition per name in unimplementedActions on MenuAction.NAME, using comparison
     * code 3, ANDed in turn. If the incoming criteria is null, the first condition becomes the
     * start of the chain.
     */
    public static Criteria excludeUnimplementedMenus(Criteria criteria)
    {
        for (int i = 0; i < unimplementedActions.length; i++)
        {
            Criteria tempCriteria = new Criteria(Column.getColumn("MenuAction", "NAME"), unimplementedActions[i], 3);
            criteria = (criteria == null) ? tempCriteria : criteria.and(tempCriteria);
        }
        logger.log(Level.FINE, "Modified Criteria {0}", new Object[]
        {
            criteria
        });
        return criteria;
    }

    public static boolean isUserPermittedToViewDcDashBoard() throws Exception
    {
        // Access depends only on whether the technician holds the DC role.
        return MSPDCTechnicianUtil.getInstance().isDCRoleAvailable();
    }

    /**
     * Sends an updateMapping GET for the first account row, with the record and site passed as URL
     * parameters. No default-site flag and no old name are sent. Returns true when the DC side is
     * not compatible or there are no rows, and false on an exception.
     */
    public static boolean updateMappingDetailsToDC(DataObject dataobject, String roName, Long siteId)
    {
        boolean status = true;
        try
        {
            if (DCCommonUtil.getInstance().isCompatable())
            {
                Iterator itr = dataobject.getRows("AccountDefinition");
                if (itr.hasNext())
                {
                    Row accountRow = (Row) itr.next();
                    String servletUrl = "/servlets/DCPluginServelet";
                    JSONArray accountJSON = new JSONArray();
                    Long accountId = accountRow.getLong("ORG_ID");
                    String orgId = String.valueOf(accountId);
                    String accountName = accountRow.getString("ORG_NAME");
                    String customerName = AccountUtil.getInstance().getCustomerNameForGivenAccount(accountId);
                    String contactEmail = getContactEmailForAccount(Long.valueOf(orgId));
                    contactEmail = (contactEmail.equals("null")) ? null : contactEmail;
                    addOrUpdateAccountJson(accountJSON, customerName, accountName, contactEmail, roName, null, null, orgId, String.valueOf(siteId), Boolean.FALSE);
                    servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "accountDetail", accountJSON.toString());
                    servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "action", "updateMapping");
                    servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "format", "json");
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "text/xml; charset=\"UTF-8\"");
                    headers.put("Authorization", DCCommonUtil.getInstance().getDCApiKey());
                    String responseFromRemote = DCCommonUtil.getInstance().fetchRemoteResponse(servletUrl, headers, null, "GET");
                    status = DCCommonUtil.getInstance().getResponseStatus(responseFromRemote);
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "sendAccountDetailsToDC() Exception : ", e);
            status = false;
        }
        return status;
    }

    /*
     * Method to delete the customer to EC side
     */
    public JSONObject deleteAccountIntegratedApi(List<Long> cusIdList)
    {
        // Used for action : deleteCustomer
        logger.log(Level.INFO, "Inside deleteAccountIntegratedApi function");
        JSONObject response = null;
        try
        {
            // Null ids are dropped before the array is built; JSONArray::putAll only merges
            // partial arrays if the stream were run in parallel.
            JSONArray customerIdJson = cusIdList.stream().filter(Objects::nonNull).collect(JSONArray::new, JSONArray::put, JSONArray::putAll);
            JSONObject customerDeleteRequestJson = new JSONObject().put("productName", "SDP").put("customerIds", customerIdJson);

            // response stays null if building the request or the call throws, so callers must
            // handle a null return.
            response = MSPDCAPIChannel.getInstance().deleteAccountIntegrated(customerDeleteRequestJson);
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "deleteAccountIntegratedApi() Exception : {0}", e);
            e.printStackTrace();
        }
        return response;
    }

    /**
     * The delete record carries only account and site ids, because every other value passed is
     * null and addToJson leaves it out.
     */
    public boolean deleteMappingDetailsToDC(Long accID, Long siteId)
    {
        boolean status = true;
        try
        {
            if (DCCommonUtil.getInstance().isCompatable())
            {
                String servletUrl = "/servlets/DCPluginServelet";
                JSONArray accountJSON = new JSONArray();
                addOrUpdateAccountJson(accountJSON, null, null, null, null, null, null, String.valueOf(accID), String.valueOf(siteId), Boolean.FALSE);
                servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "accountDetail", accountJSON.toString());
                servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "action", "deleteMapping");
                servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "format", "json");
                // The key is sent both as the apiKey URL parameter and in the Authorization header
                // below.
                String apiKey = getDCApiKey();
                servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "apiKey", apiKey);
                String appApiKey = DCCommonUtil.getInstance().getDCApiKey();
                HashMap<String,String> headers = new HashMap<>();
                headers.put("Content-Type", "text/xml; charset=\"UTF-8\"");
                headers.put("Authorization", appApiKey);
                String responseFromRemote = DCCommonUtil.getInstance().fetchRemoteResponse(servletUrl, headers, null,"GET");
                status = DCCommonUtil.getInstance().getResponseStatus(responseFromRemote);                
            }
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "sendAccountDetailsToDC() Exception : ", e);
            status = false;
        }
        return status;

    }

    public boolean updateMailServerSettings(HttpServletRequest request)
    {
        boolean status = true;

        try
        {
            if (isCompatable())
            {
                String url = getOutgoingMailServerDetails("/servlets/DCPluginServelet?action=updateMailSettings&");
                // The URL is split at the first '?': the part before it is the servlet path, and
                // everything after it becomes the form-encoded POST body.
                int query = url.indexOf('?');
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                headers.put("Authorization", DCCommonUtil.getInstance().getDCApiKey());
                // The settings, the SMTP password among them, go in the POST body, not in the URL.
                String responseFromRemote = DCCommonUtil.getInstance().fetchRemoteResponse(url.substring(0, query), headers, new StringEntity(url.substring(query + 1), ContentType.APPLICATION_FORM_URLENCODED), "POST");
                getResponseStatus(responseFromRemote);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "updateMailServerSettings() Exception : ", e);
            status = false;
        }
        return status;
    }


    /**
     * Appends outgoing mail settings as request parameters, each group only when its table is
     * present. needAuthentication is always appended. With an empty result, only that flag is
     * added.
     */
    public String getOutgoingMailServerDetails(String url) throws Exception
    {

        String origAccountId = null;
        DataObject outgoing;
        try
        {
            // The current account is cleared from the thread-local so that reading the mail server
            // is not tied to an account, and the finally block restores the value returned here
            // even when the read throws.
            origAccountId = MSPDeskUtil.getInstance().setAccountInThreadLocal(null);
            outgoing = MailUtilities.getInstance().getOutgoingJavaMailServer();
        }
        finally
        {
            MSPDeskUtil.getInstance().setAccountInThreadLocal(origAccountId);
        }

        if (outgoing.containsTable("OutgoingMailServer"))
        {
            String serverName = (String) outgoing.getFirstValue("OutgoingMailServer", "HOSTNAME");
            DataObject portDetDO = MailUtilities.getInstance().getPortDetails((Long) outgoing.getFirstValue("OutgoingMailServer", "PORTID"));
            String emailType = (String) portDetDO.getFirstValue("MailPortDetails", "EMAILTYPE");
            // The casts and toString assume TLSENABLED and PORT are present; a null value throws a
            // NullPointerException that reaches the caller.
            String isTLSEnabled = ((Boolean) portDetDO.getFirstValue("MailPortDetails", "TLSENABLED")).toString();
            String port = ((Long) portDetDO.getFirstValue("MailPortDetails", "PORT")).toString();

            url = addRequestParameter(url, "smtpHost", serverName);
            url = addRequestParameter(url, "smtpPort", port);
            url = addRequestParameter(url, "tlsEnabled", isTLSEnabled);

            // Only an "smtp" type gives smtpsEnabled=false; any other type, or a null type, gives
            // true.
            if (emailType != null && emailType.equalsIgnoreCase("smtp"))
            {
                url = addRequestParameter(url, "smtpsEnabled", "false");
            }
            else
            {
                url = addRequestParameter(url, "smtpsEnabled", "true");
            }
        }

        if (outgoing.containsTable("OutgoingMailAliases"))
        {
            String senderName = (String) outgoing.getFirstValue("OutgoingMailAliases", "SENDERNAME");
            String senderAddress = (String) outgoing.getFirstValue("OutgoingMailAliases", "FROMEMAILID");
            url = addRequestParameter(url, "senderName", senderName);
            url = addRequestParameter(url, "senderAddress", senderAddress);
        }
        if (outgoing.containsTable("SMTPAuthLoginInfo"))
        {
            String userName = (String) outgoing.getFirstValue("SMTPAuthLoginInfo", "LOGINNAME");
            url = addRequestParameter(url, "smtpUserName", userName);
        }
        if (outgoing.containsTable("PasswordInfo"))
        {
            String password = (String) outgoing.getFirstValue("PasswordInfo", "DOMAINPASSWORD");
            url = addRequestParameter(url, "smtpPassword", password);
        }
        // Asked with a null argument, separately from the tables read above, so the flag is sent
        // even when no SMTPAuthLoginInfo row exists.
        if (MailUtilities.getInstance().isSMTPAuthRequired(null))
        {
            url = addRequestParameter(url, "needAuthentication", "true");
        }
        else
        {
            url = addRequestParameter(url, "needAuthentication", "false");
        }


        return url;
    }

    //given a customer, returns the account Id to which it is mapped.
    public static String getAccountIdForCustomerId(String customerId)
    {
        // Long.valueOf throws NumberFormatException for non-numeric input, and getJSONObject or
        // getString throw when the reply has no account or id.
        JSONObject dcAssocJson = AccountUtil.getInstance().getDcAssocJsonUsingAPI(Long.valueOf(customerId));
        return dcAssocJson.getJSONObject("account").getString("id");
    }

    //method to check if any account exists that contains the default RO ID as value
    public static boolean checkDefaultRoIdMapped(String remoteOfficeId) throws Exception
    {
        // Searches dcassociation records whose default_roid equals the given id; the method
        // returns true when at least one match comes back.
        JSONObject listInfo = new JSONObject().put("search_criteria", new JSONObject()
                .put("field", "default_roid")
                .put("condition", "is")
                .put("value", remoteOfficeId));
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("dcassociation", listInfo, null, null, true, true);
        return !apiRequest.result.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName()).isEmpty();
    }

    public static String getContactEmailForAccount(Long accountId) throws Exception
    {
        // optString returns an empty string when emailid is missing and "null" for a JSON null;
        // callers map only the "null" case to no email.
        return AccountUtil.getInstance().getAccountJsonUsingAPI(accountId).optString("emailid");
    }

	/**
	 * Collects addRO records for sites whose account is in the DC-MDM map and sends them in
	 * batches of 500. For example, 1200 matching sites go out as 500, 500 and 200. The first
	 * failed batch returns false, and earlier batches are not rolled back.
	 */
	public boolean syncronizeAllROToDc(HttpServletRequest request) 
	{
		boolean status = true;
		try
		{
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			Map siteMap = new TreeMap();	
			// Sites are fetched for account id 0 and the current user; each site's own account is
			// then resolved per site below.
			siteMap.putAll(AccountUtil.getInstance().getSitesForAccount(new Long(0L), userId, false));		    
			HashMap accountDCMap = AccountUtil.getInstance().getDCMDMAssociatedAccounts();	
			Iterator itr = siteMap.keySet().iterator();
			JSONArray sitesAccountsJSON = new JSONArray();
			int i = 0;
			while (itr.hasNext()) 
			{
				Long siteId = (Long) itr.next();
				Long accountID = AccountUtil.getInstance().getAccountForSite(siteId);
				if (accountDCMap.containsKey(accountID)) 
				{
					String siteName = (String) siteMap.get(siteId);
					addOrUpdateROJson(sitesAccountsJSON, String.valueOf(accountID), String.valueOf(siteId), siteName, "addRO");
					i++;
				}
				// i counts only appended records, so sites of unmapped accounts never fill a
				// batch.
				if (i >= 500) 
				{
					if (!syncMSPSitetoEPC(sitesAccountsJSON, request)) 
					{
						return false;
					}
					sitesAccountsJSON = new JSONArray();  // create a fresh array for the next batch
					i = 0;
				}
			}
			// Sends the last partial batch; an empty remainder sends nothing.
			if (sitesAccountsJSON.length() > 0)  // flush remaining
			{ 
				if (!syncMSPSitetoEPC(sitesAccountsJSON, request)) 
				{
					return false;
				}
			}
		}
		catch (Exception e) 
		{
			logger.log(Level.WARNING, "syncronizeAllSites() Exception : ", e);
			status = false;
		}
		return status;
	}
	/**
	 * Sends one batch through the MSP RO API; a reply without status adds its errorMsg to the
	 * request as a failure message shown to the user. Any exception, including a missing errorMsg,
	 * yields false.
	 */
	private boolean syncMSPSitetoEPC(JSONArray batch, HttpServletRequest request) 
	{
		try 
		{
			JSONObject roRequestJson = new JSONObject();
		    roRequestJson.put("productName", "SDP");
			roRequestJson.put("integratedRemoteOfficeDetail", batch);
			JSONObject response = MSPDCAPIChannel.getInstance().addROApi(roRequestJson);
			if (response.has("status")) 
			{
				return "success".equals(response.getString("status"));
			}
			ServiceDeskUtil.addFailureMessage(request, response.getString("errorMsg"), false);
			logger.log(Level.INFO, "Exception while syncronizeAllROToDc : " + response.getString("errorMsg"));
			return false;
			
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Error flushing batch", e);
			return false;
		}
	}
	private static void addOrUpdateROJson(JSONArray accountsJSONArray, String accountId, String siteId, String roName, String action)
	{
	    try
	    {
	        JSONObject accJson = new JSONObject();
	        addToJson(accJson, "integratedROName", roName);
	        addToJson(accJson, "integratedROId", siteId);
	        addToJson(accJson, "integratedCustomerId", accountId);
	        
	        // The customer id is looked up again for each record; a null id becomes the text
	        // "null", which addToJson still writes.
	        addToJson(accJson, "customerId", String.valueOf(AccountUtil.getInstance().getCustomerIdForRequiredAccount(Long.valueOf(accountId))));
	        addToJson(accJson, "action", action);
	        accountsJSONArray.put(accJson);
	    }
	    catch (Exception e)
	    {
	        logger.log(Level.WARNING, "addOrUpdateROJson() Exception : ", e);
	    }        
	}

  /**
   * Deletes every DCAssociation row and sets DCMSP to false wherever it is true, then evicts both
   * tables from the cache so readers do not see the removed rows. Failures are rethrown unchecked,
   * so callers see the error instead of a status flag.
   */
  public void resetAccountAssociationsDuringECMSPRemoval()
  {
    try
    {
      DeleteUtil.executeDelete(new DeleteQueryImpl("DCAssociation"));
      UpdateQuery updateQuery = new UpdateQueryImpl("AccountServicesMapping");
      updateQuery.setUpdateColumn("DCMSP", false);
      // Limiting the update to rows that are currently true leaves rows already false untouched.
      updateQuery.setCriteria(new Criteria(Column.getColumn("AccountServicesMapping", "DCMSP"), true, QueryConstants.EQUAL));
      DataAccessUtil.getInstance().update(updateQuery);
      List<String> tableList = new ArrayList<>(2);
      tableList.add("DCAssociation");
      tableList.add("AccountServicesMapping");
      CacheManager.getCacheRepository().removeCachedData(tableList);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Maps a UEM build to the build it is compatible with. For example, 113242850 gives 113242831,
   * 114250050 gives 114250007, and 113242900 or any other value outside both ranges gives the
   * default 114250401. Lower bounds are inclusive and upper bounds exclusive.
   */
  public int getUEMCompatableBuildNumber(int uemBuildNumber)
  {
    int compatibleBuildNum = 114250401;// default value if the present uem build is not in the following range.
    if (uemBuildNumber >= 113242831 && uemBuildNumber < 113242900)
    {
      compatibleBuildNum = 113242831;
    }
    else if (uemBuildNumber >= 114250007 && uemBuildNumber < 114250101)
    {
      compatibleBuildNum = 114250007;
    }   
    return compatibleBuildNum;
  }

  @Override
  public boolean checkDCBuildCompatability()
  {
    // The base check must pass first; when it fails, no enable call is made.
    if (!super.checkDCBuildCompatability())
    {
      return false;
    }
    
    // Retried on each check until the enable call returns true, then skipped from then on. The
    // method returns true whatever that call returns.
    if (!mspEnableCallMade) 
    {
      mspEnableCallMade = MSPDCAPIChannel.getInstance().enableBundlingInEcMSP();
      logger.log(Level.INFO, "Bundling Enable Call Made : {0} ", mspEnableCallMade);
    }    
    return true;
  }
}
