/*
 * Resolves and checks which account an API caller may reference, builds the persistence rows that
 * adding or editing an account needs, and decides whether a user may perform account operations.
 * It also shapes account field lists and metadata for each license type, substitutes ${account.…}
 * placeholders, and limits queries to the user's accounts. Methods are reached through the shared
 * instance from getInstance. Most branches read the current request, from a parameter or from
 * APIContext, and switch on the SCP or MSP license checks. In the add path,
 * handlePostAccountAddOperations reads the transient value "default_site_name_in_input", so that
 * value must already be on the request, and it fills in the DEFAULTSITEID that accountAddHandler
 * cleared.
 */
package com.calvodex.sdpod.v3api.utils.account;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.MSPTopicUtil;
import com.adventnet.servicedesk.setup.util.MSPDCCommonUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.servicedesk.asset.util.MSPDCBundlingUtil;
import com.calvodex.servicedesk.contract.util.MSPContractUtil;
import com.calvodex.servicedesk.project.config.MSPProjectConfigUtil;
import com.calvodex.servicedesk.purchase.repository.MSPPurchaseRequestRepository;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.v3api.utils.PlaceHolder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request state; the only fields are the cached instance and the logger, so every
 * result comes from the arguments, APIContext or thread-local values.
 */
public class AccountAPIUtil {

    /**
     * Created on the first call to getInstance and reused after that.
     */
    private static AccountAPIUtil accountAPIUtil = null;
    private static Logger logger = Logger.getLogger(AccountAPIUtil.class.getName());

    /**
     * Returns the cached instance, creating it only while the field is still null.
     */
    public static AccountAPIUtil getInstance() throws Exception {
        if (accountAPIUtil == null) {
            accountAPIUtil = new AccountAPIUtil();
        }
        return accountAPIUtil;
    }

    /**
     * Returns true when account checks should be bypassed. That happens for scheduled runs (the
     * "isSchedule" additional info equals "true"), for the system user, and, outside SCP, for the
     * sub-request that creates a new account's default site or a super user group. With a null
     * request, only the first two checks apply.
     */
    private boolean skipAccountValidationInAPI(APIRequest apiRequest, Long userId) throws Exception {
        if ("true".equals(MDHThreadLocal.getAdditionalInfo("isSchedule"))) {
            return true;
        }
        // The system user id is compared with equals, so a null userId simply fails this check
        // instead of matching.
        if (ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
            return true;
        }

        // The sub-request checks need a request object and are skipped under SCP.
        if (apiRequest != null && !ServiceDeskUtil.isSCPLicense()) {
            if (isRequestForDefaultSiteCreation(apiRequest)) {
                return true;
            }

            if (isRequestForSuperUserGroupCreation(apiRequest)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps an {"id"} or {"name"} reference to an account id the user may use, or returns null when
     * nothing matches. An id other than -1 takes precedence over the name. For example, a
     * requester whose own account is 5 gets 5 back for {"id":5} and null for {"id":7}. The id path
     * returns the input id unchanged once the caller's kind of user passes its check.
     */
    public Long validateAndGetAccountIdForAPI(JSONObject accountJSON, Long currentAccId, Long userId) throws Exception {
        // A missing id becomes -1, which sends the lookup down the name path, so an explicit id of
        // -1 is treated as absent.
        long accountId = accountJSON.optLong("id", -1);
        String accountName = accountJSON.optString("name", null);
        Long accIdToReturn = null;
        boolean isTechnician = ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
        APIRequest apiRequest = APIContext.getAPIRequest();

        // Id path: one branch is chosen by license and user type, and each branch either accepts
        // the id or leaves the result null.
        if (accountId != -1) {
            // Special accounts skip validation
            if (skipAccountValidationInAPI(apiRequest, userId)) {
                logger.log(Level.INFO, "returning validateAndGetAccountIdForAPI : {0}", accountId);
                // Bypassed callers get the id back with no lookup, so the id is not checked
                // against any account list here.
                return accountId;
            }

            // Accepted when it equals the account already held by the caller.
            // validateAccountInBean passes null here, so from that path only the role-based
            // branches decide.
            if ((currentAccId != null) && (currentAccId.equals(accountId))) {
                accIdToReturn = accountId;
            } else if (ServiceDeskUtil.isSCPLicense() && isTechnician) {
                // SCP technicians may name any account id.
                accIdToReturn = accountId;
            } else if (ServiceDeskUtil.isSCPLicense() && ServiceDeskUtil.getInstance().isSalesRepSDUserType(userId)) {
                // An SCP sales rep is accepted only when they are the sales rep recorded for that
                // account.
                if (userId.equals(AccountUtil.getInstance().getSalesRepForAccountId(accountId))) {
                    accIdToReturn = accountId;
                }
            } else if (isTechnician) {
                // Other technicians must have the id in their own account list.
                ArrayList<Long> userAccounts = AccountUtil.getInstance().getUserAccounts(userId);
                if (userAccounts.contains(accountId)) {
                    accIdToReturn = accountId;
                }
            } else {
                // Anyone else is a requester and may only name their own requester account.
                long reqAccountId = AccountUtil.getInstance().getRequesterAccount(userId);
                if (reqAccountId == accountId) {
                    accIdToReturn = accountId;
                }
            }
        } else if (accountName != null) {
            // Name path for SCP technicians and sales reps: the name is lowercased before lookup,
            // so matching ignores case.
            if (ServiceDeskUtil.isSCPLicense() && (isTechnician || ServiceDeskUtil.getInstance().isSalesRepSDUserType(userId))) {
                // Technicians take whatever id the lookup returns; sales reps get it only when
                // they are that account's sales rep.
                Long accId = AccountUtil.getInstance().getMSPAccountIdLowerCase(accountName.toLowerCase());
                if (isTechnician || userId.equals(AccountUtil.getInstance().getSalesRepForAccountId(accId))) {
                {
                    accIdToReturn = accId;
                }
                }
            } else if (skipAccountValidationInAPI(apiRequest, userId) || isTechnician) {
                // Bypassed callers and non-SCP technicians scan every account visible to the user.
                // The first case-insensitive name match wins, so names that differ only in case
                // resolve to whichever entry the map yields first.
                Map<Long, String> accountsMap = AccountUtil.getInstance().getAllAccounts(userId);
                for (Map.Entry<Long, String> entry : accountsMap.entrySet()) {
                    if (accountName.equalsIgnoreCase(entry.getValue())) {
                        accIdToReturn = entry.getKey();
                        break;
                    }
                }
            } else {
                // Requesters can only resolve their own account name, compared without regard to
                // case, and they get their requester account id back.
                long reqAccountId = AccountUtil.getInstance().getRequesterAccount(userId);
                String reqAccName = AccountUtil.getInstance().getRequesterAccountName(userId);
                if (accountName.equalsIgnoreCase(reqAccName)) {
                    accIdToReturn = reqAccountId;
                }
            }
        }
        // Logs the final id, which is null when no branch accepted the reference.
        logger.log(Level.INFO, "returning validateAndGetAccountIdForAPI : {0}", accIdToReturn);
        return accIdToReturn;
    }

    /**
     * Account check for a bean at ADD or UPDATE. ADD requires an "account" the user may use and
     * returns its id. UPDATE rejects any change to "account" and returns the id already stored on
     * the old bean. Other operations return null without checking anything.
     */
    public Long validateAccountInBean(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
        Long accountId = null;
        if (apiRequest.operation.equals(EntityOperation.ADD)) {
            // A missing account on add fails with code 4012; an account that cannot be resolved
            // fails with 4001.
            if (!newBean.has("account")) {
                throw new SDPAPIException("sdp.api.security.exception.value.notpresent", 4012, "account");
            } else {
                // currentAccId is passed as null, so the match-current-account branch never
                // applies here.
                accountId = validateAndGetAccountIdForAPI(newBean.getJSONObject("account"), null, apiRequest.userId);
                if (accountId == null) {
                    throw new SDPAPIException("sdp.security.settings.api.invalid.json.value.errmsg", "account", 4001, "account");
                }
            }
        } else if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
            // The account of an existing record cannot be changed through update; any diff entry
            // on it is an error.
            Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
            if (diff.containsKey("account")) {
                throw new SDPAPIException("sdp.security.settings.api.invalid.json.value.errmsg", "account", 4001, "account");
            }
            // getLong throws if the stored account object has no id, so an old bean with an
            // account is expected to carry one.
            if (oldBean.has("account")) {
                JSONObject accJson = oldBean.getJSONObject("account");
                accountId = accJson.getLong("id");
            }
        }
        return accountId;
    }

    /**
     * Only acts on ADD. It resolves the account from the bean when no id is given, pins it into
     * both account thread locals, and strips "account" from the bean. If no id can be resolved,
     * the bean and the thread locals are left as they were.
     */
    public void setThreadLocalAndRemoveAccountFromBean(APIRequest apiRequest, EntityBeanObject newBean, Long accountId) throws Exception {
        if (apiRequest.operation == EntityOperation.ADD) {
            // An id passed in by the caller is used as is and not validated again here.
            if ((accountId == null) && newBean.has("account")) {
                JSONObject accJson = newBean.getJSONObject("account");
                accountId = validateAndGetAccountIdForAPI(accJson, null, apiRequest.userId);
            }
            if (accountId != null) {
                AccountUtil.getInstance().setThreadLocalAccount(accountId);
                AccountThreadLocal.setAccountId(accountId);
                // Removed only after the thread locals are set, so later steps read the account
                // from the thread instead of the bean.
                newBean.remove("account");
            }
        }
    }

    /**
     * Fills in the rows that a newly added account needs in the DataObject, then stamps
     * AccountDefinition. The order matters: addPostalAddressRow creates the AaaPostalAddress row
     * when it is missing, and setCountryInPostalAddressTable only writes the country when that
     * table is present.
     */
    public void accountAddHandler(APIRequest apiRequest, DataObject dob, Object accountId, String accountName) throws Exception {
        setAccountNameInSDOrganization(dob);
        setAccountIdInAccountDefinition(dob, accountId);
        // Both link helpers add the SDOrg… mapping row only when SDOrganization is present and no
        // mapping row exists yet.
        addPostalAddressRow(dob, accountId);
        addContactInfoRow(dob, accountId);
        // The country comes from the request's input bean, not from the DataObject.
        setCountryInPostalAddressTable(dob, apiRequest.inputData.getBeanObjectInInput());
        // Under MSP the default site column is cleared and the services mapping row is ensured.
        // The site itself is created after the add, by updateDefSiteId.
        if(ServiceDeskUtil.isMSPLicense()){
            handleForDefaultSiteColumn(apiRequest, dob);
            addAccountServicesMappingRow(dob, apiRequest, accountId);
        }
        handleForAccountLogos(apiRequest, dob, accountId, true);
        // For SCP top-level accounts the topic group mapping rows are merged in. The id goes
        // through toString into Long.valueOf, so any numeric accountId object works here.
        if(ServiceDeskUtil.isSCPLicense() && !apiRequest.entity.getName().equalsIgnoreCase("subaccount")) {
            DataObject tgDo = AccountUtil.getInstance().getTopicGroupsAccountMappingDO((Long.valueOf(accountId.toString())));
            dob.merge(tgDo);
        }
        Row accRow = dob.getFirstRow("AccountDefinition");

        // Only SDAdmin users may set the login web URI; for anyone else it is forced to null on
        // add.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId)) {
            accRow.set("LOGIN_WEBURI", null);
        }
        // The timestamp comes from the UPDATED_TIME placeholder called with a null argument.
        accRow.set("LASTUPDATEDTIME", PlaceHolder.UPDATED_TIME.returnValue(null));
        dob.updateRow(accRow);
    }

    /**
     * Ensures an AccountServicesMapping row carries the new account id. An existing row is just
     * updated. A new row gets DCMSP from the input "dcmsp" only when the DC bundling feature is
     * enabled and the input has that key, and false otherwise.
     */
    private void addAccountServicesMappingRow(DataObject dob, APIRequest apiRequest, Object accountId) throws Exception{
        // An existing row keeps its own DCMSP value; only ACCOUNTID is overwritten.
        if(dob.containsTable("AccountServicesMapping")) {
            Row r_services = dob.getFirstRow("AccountServicesMapping");
            r_services.set("ACCOUNTID", accountId);
            dob.updateRow(r_services);
        } else {
            Row r_services = new Row("AccountServicesMapping");
            r_services.set("ACCOUNTID", accountId);
            boolean isEnabled = false;
            // getBoolean throws if "dcmsp" is present but not a boolean value.
            if(getInstance().isDCEnabled() && apiRequest.inputData != null && apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.getInputJSON().has("dcmsp")) {
                isEnabled = apiRequest.inputData.getInputJSON().getBoolean("dcmsp");
            }
            r_services.set("DCMSP", isEnabled);
            dob.addRow(r_services);
        }
    }

    /**
     * Sets the HEAD_LOGO and LOG_LOGO columns from the uploaded logo ids. Each becomes
     * "UserDefined" when the MSP branch finds the matching image id in the AccountLogoImages row,
     * and "Default" otherwise. forAdd is true only from the add handler, which stamps the new
     * account id onto the logo row.
     */
    private void handleForAccountLogos(APIRequest apiRequest, DataObject dObj, Object accountId, boolean forAdd) throws Exception {
        boolean isCustomHeaderLogo = false;
        boolean isCustomLoginLogo = false;
        if(ServiceDeskUtil.isSCPLicense()) {
            // Under SCP all logo image rows are deleted first, so unless the MSP branch still
            // finds a row, both flags stay false and both columns become "Default".
            dObj.deleteRows("AccountLogoImages", (Criteria) null);
        }
        // The header and login image ids are checked independently, so one logo can be custom
        // while the other stays default.
        if(ServiceDeskUtil.isMSPLicense() && dObj.containsTable("AccountLogoImages")) {
            Row r = dObj.getFirstRow("AccountLogoImages");
            if(forAdd) {
                r.set("ACCOUNTID", accountId);
            }
            isCustomHeaderLogo = r.get("HEADERID") != null;
            isCustomLoginLogo = r.get("LOGINID") != null;
            dObj.updateRow(r);    
        }

        // Runs on every call, even when no logo row exists; both columns are then reset to
        // "Default".
        if(dObj.containsTable("AccountDefinition")) {
            Row r = dObj.getFirstRow("AccountDefinition");    
            if(isCustomHeaderLogo) {
                r.set("HEAD_LOGO", "UserDefined");
            } else {
                r.set("HEAD_LOGO", "Default");
            }
            
            if(isCustomLoginLogo) {
                r.set("LOG_LOGO", "UserDefined");
            } else {
                r.set("LOG_LOGO", "Default");
            }
            dObj.updateRow(r);
        }
    }

    /**
     * Clears DEFAULTSITEID on add; updateDefSiteId writes the real id with a direct update once
     * the site has been created.
     */
    private void handleForDefaultSiteColumn(APIRequest apiRequest, DataObject dob) throws Exception{
        Row accDefRow = dob.getFirstRow("AccountDefinition");
        accDefRow.set("DEFAULTSITEID", null);
        dob.updateRow(accDefRow);
    }

    /**
     * Applies only the side effects for fields present in the diff, so unchanged fields trigger no
     * row work.
     */
    public void accountEditHandler(APIRequest apiRequest, DataObject dob, EntityBeanObject inputBean, Map<String, FieldDiff> fieldDiff) throws Exception {
        if (fieldDiff.containsKey("name")) {
            setAccountNameInSDOrganization(dob);
        }
        if (fieldDiff.containsKey("country")) {
            setCountryInPostalAddressTable(dob, inputBean);
        }
        if(ServiceDeskUtil.isMSPLicense() && (fieldDiff.containsKey("head_logo") || fieldDiff.containsKey("log_logo"))) {
            handleForAccountLogos(apiRequest, dob, null, false);
        }
        // A non-SDAdmin change to loginweburl is reverted: the old value is written back into the
        // row, and the diff entry is removed so later diff consumers do not see a change.
        if (fieldDiff.containsKey("loginweburl") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId)) {
            String oldValue = fieldDiff.get("loginweburl").getOldValue().toString();
            dob.getFirstRow("AccountDefinition").set("LOGIN_WEBURI", oldValue);
            fieldDiff.remove("loginweburl");
        }
    }

    /**
     * Mirrors ORG_NAME from AccountDefinition into SDOrganization.NAME; both tables must be in the
     * DataObject or nothing happens.
     */
    private void setAccountNameInSDOrganization(DataObject dObj) throws Exception{
        if (dObj.containsTable("SDOrganization") && dObj.containsTable("AccountDefinition")) {
            String accName = dObj.getFirstValue("AccountDefinition", "ORG_NAME").toString();
            Row r = dObj.getFirstRow("SDOrganization");
            r.set("NAME", accName);
            dObj.updateRow(r);
        }
    }

    /**
     * Stamps the account id as ORG_ID, only when both related tables are present.
     */
    private void setAccountIdInAccountDefinition(DataObject dObj, Object accountId) throws Exception {
        if (dObj.containsTable("AccountDefinition") && dObj.containsTable("SDOrganization")) {
            Row r = dObj.getFirstRow("AccountDefinition");
            r.set("ORG_ID", accountId);
            dObj.updateRow(r);
        }
    }

    /**
     * Writes a country name into the postal address row. A "name" in the input country object wins
     * over an "id". For {"id":3}, the name is looked up as entry 3 of getAllCountries(). A missing
     * or null country, or an object with neither key, leaves the row untouched.
     */
    private void setCountryInPostalAddressTable(DataObject dObj, EntityBeanObject inputBean) throws Exception {
        if (dObj.containsTable("AaaPostalAddress")) {
            // Returning early keeps an edit that clears the country from wiping the stored value.
            if (!inputBean.has("country") || inputBean.isNull("country")) {
                return;
            }
            JSONObject countryObj = inputBean.getJSONObject("country");
            String countryName = null;
            // A supplied name is stored as given, without checking it against the country list.
            if (countryObj.has("name")) {
                countryName = countryObj.getString("name");
            } else if (countryObj.has("id")) {
                Long countryId = countryObj.getLong("id");
                countryName = AccountUtil.getInstance().getAllCountries().get(countryId).toString();
            }
            if (countryName != null) {
                Row r = dObj.getFirstRow("AaaPostalAddress");

                r.set("COUNTRY", countryName);
                dObj.updateRow(r);
            }
        }
    }

    /**
     * Guarantees an AaaPostalAddress row and links it to the organization via SDOrgPostalAddr. The
     * link takes POSTALADDR_ID from the first postal address row.
     */
    private void addPostalAddressRow(DataObject dObj, Object accountId) throws Exception {
        if (!dObj.containsTable("AaaPostalAddress")) {
            Row postalAddrRow = new Row("AaaPostalAddress");
            dObj.addRow(postalAddrRow);
        }
        // The link is added only once: an existing SDOrgPostalAddr table prevents a second
        // mapping.
        if (dObj.containsTable("AaaPostalAddress") && dObj.containsTable("SDOrganization") && !dObj.containsTable("SDOrgPostalAddr")) {
            Row postalAdress = new Row("SDOrgPostalAddr");
            postalAdress.set("ORG_ID", accountId);
            postalAdress.set("POSTALADDR_ID", dObj.getFirstValue("AaaPostalAddress", "POSTALADDR_ID"));
            dObj.addRow(postalAdress);
        }
    }

    /**
     * Same pattern as the postal address: it ensures an AaaContactInfo row and, when absent, an
     * SDOrgContactInfo link that uses the first contact info id.
     */
    private void addContactInfoRow(DataObject dObj, Object accountId) throws Exception {
        if (!dObj.containsTable("AaaContactInfo")) {
            Row contactInfoRow = new Row("AaaContactInfo");
            dObj.addRow(contactInfoRow);
        }
        if (dObj.containsTable("AaaContactInfo") && dObj.containsTable("SDOrganization") && !dObj.containsTable("SDOrgContactInfo")) {
            Row contactInfo = new Row("SDOrgContactInfo");
            contactInfo.set("ORG_ID", accountId);
            contactInfo.set("CONTACTINFO_ID", dObj.getFirstValue("AaaContactInfo", "CONTACTINFO_ID"));
            dObj.addRow(contactInfo);
        }
    }

    /**
     * Ensures exactly one PortalAccounts row in the DataObject carries this account and the
     * current helpdesk. An existing row is updated; otherwise a new row is added with its initial
     * status set by AccountUtil.
     */
    public void addOrUpdatePortalAccountsTable(APIRequest apiRequest, DataObject dObj, Object accountId) throws Exception {
        Row portalRow = null;
        boolean updateRow = false;
        if (dObj.containsTable("PortalAccounts")) {
            portalRow = dObj.getFirstRow("PortalAccounts");
            updateRow = true;
        	// Under SCP an existing row on add also gets the new-row status, so it starts the same
        	// as a freshly created row.
        	if (ServiceDeskUtil.isSCPLicense() && EntityOperation.ADD.equals(apiRequest.operation)) {
                AccountUtil.getInstance().setStatusForNewPortalAccountsRow(portalRow);
            }
        }else {
            portalRow = new Row("PortalAccounts");
            AccountUtil.getInstance().setStatusForNewPortalAccountsRow(portalRow);
        }
        portalRow.set("ACCOUNTID", accountId);
        // The helpdesk comes from the thread-local context, so the request thread must already
        // carry it.
        portalRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
        if (updateRow) {
            dObj.updateRow(portalRow);
        } else {
            dObj.addRow(portalRow);
        }
    }

    /**
     * Authorization for account operations. Requests with skipAuthorization and system-user API
     * calls always pass. ADD is decided purely by role. DELETE, UPDATE and GET first require
     * access to every targeted account and then check a role per operation. Any other operation,
     * or a request with no account id, returns true.
     */
    public boolean isAuthorized(EntityBeanObject eob, APIRequest apiRequest, AuthInfo info) throws Exception {
        if (apiRequest.requestPolicy.skipAuthorization){
            return true;
        }
        if(ServiceDeskUtil.getInstance().isSystemUserInAPI()){
            return true;
        }
    	
        boolean isAuthorized = true;
        String entityName = apiRequest.entity.getName();
        Long userId = apiRequest.userId;
        EntityOperation oper = apiRequest.operation;

        // Adding an advisory needs ModifyAccounts, while adding an account needs CreateAccounts.
        // An MSP account admin who is not SDAdmin is instead governed by the SDAccountAdmin
        // "CreateAccount" global setting.
        if (EntityOperation.ADD == oper) {
        	if("account_advisory".equalsIgnoreCase(entityName)){
                return ServiceDeskUtil.getInstance().isUserContainsRole("ModifyAccounts", userId);
        	} else {
        		if (ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin", userId) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)){
        			return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("SDAccountAdmin","CreateAccount");
        		} else{
        			return ServiceDeskUtil.getInstance().isUserContainsRole("CreateAccounts", userId);
        		}
        		
        	}
        } else if (EntityOperation.DELETE == oper || EntityOperation.UPDATE == oper || EntityOperation.GET == oper) {
            // Bulk requests contribute all their entity ids, and the single id found below is
            // added to the same list.
            ArrayList<Long> accIds = new ArrayList<Long>();
            if (apiRequest.isBulkOperation()) {
                Long[] ids = apiRequest.inputData.getEntityIDs();
                if (ids != null) {
                    accIds.addAll(Arrays.asList(ids));
                }   
            }
            Long accId;
            // Advisories and attachments live under an account, so the parent id from the
            // navigation path is the account to check.
            if ("account_advisory".equalsIgnoreCase(entityName) || "attachment".equalsIgnoreCase(entityName)) {
                accId = apiRequest.navigationInfo.getParentId();
            } else if(eob != null && eob.getId() != null){
                accId = eob.getId();
            } else {
                accId = apiRequest.entityId;
            }
  
            if (accId != null) {
                accIds.add(accId);
            }
            // With no account id at all, access is not checked and isAuthorized keeps its initial
            // true.
            if(!accIds.isEmpty() ) {
            	boolean isUserAllowedForAccount = false;
                ServiceDeskUtil.getInstance();
                // SCP technicians and SDAdmin users may act on any account.
                if(ServiceDeskUtil.isSCPLicense() && ServiceDeskUtil.getInstance().isTechnicianCheck(userId))
                {    isUserAllowedForAccount = true;
                } else if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
                	isUserAllowedForAccount = true;
                }              
                if(!isUserAllowedForAccount)
                {
                		// Everyone else needs every id in their read-only account set. For
                		// example, accounts {1,2} with bulk ids [2,3] fail because 3 is missing.
                		Set userAccounts = new HashSet<>();
                		userAccounts.addAll(AccountUtil.getInstance().getUserAccounts_ReadOnly(userId));
                	
	                	// A requester addressing a sub-account also gets their own sub-account
	                	// counted as accessible.
	                	if(!ServiceDeskUtil.getInstance().isTechnicianCheck(userId) && "subaccount".equalsIgnoreCase(entityName)) {
	                        userAccounts.add(AccountUtil.getInstance().getRequesterSubAccount(userId));
	                    }
	                isUserAllowedForAccount = userAccounts.containsAll(accIds);
	                }
                if(isUserAllowedForAccount ) {
                    switch (oper) {
                        case DELETE:
                            if("account_advisory".equalsIgnoreCase(entityName)) {
                                isAuthorized = ServiceDeskUtil.getInstance().isUserContainsRole("ModifyAccounts", userId);
                                break;
                            }
                            isAuthorized = ServiceDeskUtil.getInstance().isUserContainsRole("DeleteAccounts", userId);
                            break;
                            
                        case UPDATE:
                            isAuthorized = ServiceDeskUtil.getInstance().isUserContainsRole("ModifyAccounts", userId);
                            break;
                            
                        // GET is restricted further only for the named convenience operations; a
                        // plain GET passes once account access is confirmed.
                        case GET:
                            String operName = "";
                            if(info.operationName != null) {
                                operName = info.operationName;
                            } 
                            switch(operName) {
                                case "get_technicians":
                                    isAuthorized = ServiceDeskUtil.getInstance().isUserContainsRole("ViewTechnician", userId);
                                    break;
                                case "get_sites":
                                    isAuthorized = ServiceDeskUtil.getInstance().isUserContainsRole(new String[] {"SDAdmin","EnableMaps"}, userId, false);
                                    break;
                                default:
                                    break;
                            }
                            break;
                            
                        default:
                            break;
                    }
                } else {
                    isAuthorized = false;
                }
            }
        }
        return isAuthorized;
    }

    /**
     * Fields hidden under SCP. Outside SCP the list is empty. Sub-accounts add their own extra
     * fields, and account_manager is hidden when the sales rep feature is off. account_manager can
     * appear twice in the list, which does not matter to the contains checks that use it.
     */
    public ArrayList<String> getUnWantedFieldsForSCP(String entity) throws Exception {
    	ArrayList<String> unwantedFields = new ArrayList<>();
    	if (ServiceDeskUtil.isSCPLicense()){
    		unwantedFields.add("site");
    		unwantedFields.add("loginurl");
    		unwantedFields.add("loginweburl");
    		unwantedFields.add("sendername");
    		unwantedFields.add("supportmailaddress");
    		unwantedFields.add("default_site");
    		unwantedFields.add("pointofcontact");
    		unwantedFields.add("head_logo");
    		unwantedFields.add("head_image");
    		unwantedFields.add("log_logo");
    		unwantedFields.add("log_image");
    		unwantedFields.add("dcmsp");
    		unwantedFields.add("status");
    		unwantedFields.add("dc_customer");
    		unwantedFields.add("linked_instance");
    		unwantedFields.add("linked_entity");
        	if("subaccount".equalsIgnoreCase(entity)) {
        		unwantedFields.addAll(getUnwantedFieldsForSubAccount());
	    	}
        	if(!FeatureConfigurator.IS_SALESREP_ENABLED) {
          	  	unwantedFields.add("account_manager");
            }
    	}
    	return unwantedFields;
    }

    /**
     * Fields that do not apply to sub-accounts.
     */
    public ArrayList<String> getUnwantedFieldsForSubAccount() throws Exception {
    	ArrayList<String> unwantedFields = new ArrayList<>();
    	unwantedFields.add("ciid");
    	unwantedFields.add("advisory");
    	unwantedFields.add("account_manager");
    	return unwantedFields;
    }

    /**
     * Strips the SCP-hidden fields from an outgoing JSON for the request's entity. The keys are
     * removed through the object's key set, so the JSON passed in is modified in place.
     */
    public void removeUnwantedFieldsForSCP(JSONObject entityJson, APIRequest apiRequest) throws Exception {
    	if (ServiceDeskUtil.isSCPLicense()){
    		String entityName = apiRequest.entity.getName();
    		ArrayList<String> unwantedFields = getUnWantedFieldsForSCP(entityName);
    		entityJson.keySet().removeIf(unwantedFields::contains);
    	}
    }

    /**
     * Lists the fields marked as partial in meta info. Only the advanced search and list view
     * filter contexts get any, and SCP adds account_manager; any other context gets an empty list.
     */
    public ArrayList<String> getFieldsToAddAsPartialFieldsInMetaInfo(String forStr, String entity) throws Exception {
    	ArrayList<String> fields = new ArrayList<>();
        if ("advanced_search_filter".equals(forStr) || "list_view_filter".equals(forStr)) {
            fields.add("city");
            fields.add("country");
            fields.add("doornumber");
            fields.add("emailid");
            fields.add("fax");
            fields.add("landline");
            fields.add("postalcode");
            fields.add("state");
            fields.add("weburl");
            fields.add("street");
            if (ServiceDeskUtil.isSCPLicense()) {
                fields.add("account_manager");
            }
        }
        return fields;
    }

    /**
     * Fields dropped from meta info, by context. For example, "advanced_search_filter" with
     * isActiveFilter=true yields status, head_logo, log_logo, default_site and archived_time; with
     * false, the linked fields replace archived_time.
     */
    public ArrayList<String> getFieldsToRemoveFromMetaInfo(String forStr, boolean isActiveFilter) throws Exception {
    	ArrayList<String> fields = new ArrayList<>();
    	if("udf_refer_entity_fields".equals(forStr)) {
            fields.add("head_logo");
            fields.add("log_logo");
            fields.add("default_site");
            fields.add("linked_entity");
            fields.add("linked_instance");
    	}
    	if("advanced_search_filter".equals(forStr)) {
            fields.add("status");
            fields.add("head_logo");
            fields.add("log_logo");
            fields.add("default_site");
            
            if(isActiveFilter){
            	fields.add("archived_time");
            }else{
            	fields.add("linked_entity");
            	fields.add("linked_instance");
            }
    	}
    	if("sync_rule".equals(forStr)){
    		fields.add("linked_entity");
        	fields.add("linked_instance");
        }
    	if("import".equals(forStr)){
    		fields.add("linked_entity");
        	fields.add("linked_instance");
        }
		return fields;
    }

    /**
     * For client requests nested under request, asset, technician, user, channel or a "cm_"
     * module, adds a "text" label "account » site » name" to a department-like bean. Under request
     * the separator is " > ". For example, account A, site S and name D under a request give "A >
     * S > D".
     */
    public void getAccountAppendedTextForClient(EntityBeanObject entityJSON) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (!apiRequest.requestPolicy.fromClient) {
            return;
        }
        if ((apiRequest.navigationInfo != null) && (apiRequest.navigationInfo.getParentEntity() != null)) {
            String module = apiRequest.navigationInfo.getParentEntity().getName();
            if ("request".equalsIgnoreCase(module) || "asset".equalsIgnoreCase(module) || "technician".equalsIgnoreCase(module)
                    || "user".equalsIgnoreCase(module) || "channel".equalsIgnoreCase(module) || module.startsWith("cm_")) {
                String seperater = " \u00BB ";
                if ("request".equalsIgnoreCase(module)) {
                    seperater = " > ";
                }
                if (entityJSON.has("site") && !entityJSON.isNull("site") && entityJSON.has("account") && !entityJSON.isNull("account")) {
                    String siteName = entityJSON.getJSONObject("site").getString("name");
                    String accountName = entityJSON.getJSONObject("account").getString("name");
                    String depName = entityJSON.getString("name");
                    // A site name that already contains » is taken to carry its account prefix, so
                    // the account is not repeated and the label is just "site » name".
                    String text = !siteName.contains("\u00BB") ? accountName + seperater + siteName + seperater + depName : siteName + seperater + depName;
                    entityJSON.put("text", text);
                }
            }
        }
    }

    public void includeAccountUDFFieldsInMap(HashMap map) throws Exception {
        if (map == null) {
            return;
        }
    }

    /**
     * Builds the API key for a UDF column from its data type and field kind. For example,
     * ("String","pick-list",12) gives "udf_pick_12". Any combination not listed returns null.
     */
    public String getAPIKeyName(String dataType, String typeOfFieldId, Long attributeID) {
        String toReturn = null;
        if ("DateTime".equals(dataType) && "single-line".equals(typeOfFieldId)) {
            toReturn = "udf_date_" + attributeID;
        } else if ("String".equals(dataType) && "pick-list".equals(typeOfFieldId)) {
            toReturn = "udf_pick_" + attributeID;
        } else if ("String".equals(dataType) && "multi-line".equals(typeOfFieldId)) {
            toReturn = "udf_mline_" + attributeID;
        } else if ("Long".equals(dataType) && "single-line".equals(typeOfFieldId)) {
            toReturn = "udf_long_" + attributeID;
        } else if ("String".equals(dataType) && "single-line".equals(typeOfFieldId)) {
            toReturn = "udf_sline_" + attributeID;
        }
        return toReturn;
    }

    /**
     * Replaces a bare account reference inside a bean with the full account bean, fetched by GET
     * as the system user. If the fetch fails or returns nothing, the original reference stays.
     */
    public void includeAccountDataInBean(EntityBeanObject bean, boolean includeUDFFields) throws Exception {
    	if(bean.has("account") && !bean.isNull("account")) {
    		EntityBeanObject eob = bean.getEntityBeanObject("account");
    		EntityBeanObject accountEob = getAccountEntityBeanFromAccountId(eob.getId());
	    	
	    	if(accountEob != null) {
	    		// Account UDFs are dropped unless the caller asks for them.
	    		if(!includeUDFFields) {
	    			accountEob.remove("accountudf_fields");
	    		}
	    		bean.put("account", accountEob);
	    	}
    	}
    }

    /**
     * When the input sets conf_fields to true, removes from "ci_accountci_fields" every key that
     * AccountUtil does not report as configured. The holder itself is removed when it ends up
     * empty.
     */
    private void removeUnconfiguredCIField(EntityBeanObject entityJson) throws Exception    {
        if(APIContext.getAPIRequest() != null){
            JSONObject inputData = APIContext.getAPIRequest().inputData.getInputJSON();
           
            if (inputData != null && inputData != null && inputData.has("conf_fields") && inputData.getBoolean("conf_fields"))
            {
                if (entityJson.has("ci_accountci_fields"))
                {
                    JSONObject udfFields = entityJson.getJSONObject("ci_accountci_fields");
                    Set<String> udfKeys = udfFields.keySet();
                    // The keys are copied so that removing entries from the live object does not
                    // disturb the set being worked on.
                    Set<String> udfKeysCopy = new HashSet<String>(udfKeys);
                    HashSet ciAddConfFields = AccountUtil.getInstance().getAccountCIConfFields(udfKeysCopy);
                    udfKeysCopy.removeAll(ciAddConfFields);
                    Iterator keysIter = udfKeysCopy.iterator();
                    while (keysIter.hasNext())
                    {
                        entityJson.getJSONObject("ci_accountci_fields").remove(keysIter.next().toString());
                    }
                    // Re-read after the removals, so the emptiness check sees the remaining keys.
                    udfKeysCopy = entityJson.getJSONObject("ci_accountci_fields").keySet();
                    if (udfKeysCopy.size() == 0)
                    {
                        entityJson.remove("ci_accountci_fields");
                    }
                }
            }
        }
    }
    
    /**
     * Applies only outside SCP, for the system user or technicians.
     */
    public void addAccountCIAdditionalFieldsIntoBean(EntityBeanObject eob) throws Exception
    {
        if (!ServiceDeskUtil.isSCPLicense() && (ServiceDeskUtil.getInstance().isSystemUserInAPI() || ServiceDeskUtil.getInstance().isTechnician()))
        {
            AccountUtil.getInstance().getAccountCITypeID();
            removeUnconfiguredCIField(eob);
        }
    }
    
    /**
     * Shorthand that uses the "account" entity and the default exclusion list.
     */
    public void includeAccountFieldsInMap(ResourceBundle bnd, HashMap map, boolean inlcudeUDFFields, boolean appendAccount) throws Exception {
    	includeAccountFieldsInMap(bnd, map, inlcudeUDFFields, appendAccount, "account");
    }

    public void includeAccountFieldsInMap(ResourceBundle bnd, HashMap map, boolean inlcudeUDFFields, boolean appendAccount, String entity) throws Exception {

    	// A fresh list is built on each call because the overload below appends the SCP-hidden
    	// fields to it.
    	ArrayList<String> defaultExcludeList = new ArrayList<>(Arrays.asList("inactive", "accountudf_fields", "has_attachments","head_logo", "log_logo", "created_time", 
  	      "lastupdatedtime", "dcmsp", "ciid", "id", "loginurl", "default_site","doornumber", "city","state","landmark",
  	      "postalcode","country","street", "status"));
    	
    	includeAccountFieldsInMap(bnd, map, inlcudeUDFFields, appendAccount, entity, defaultExcludeList) ;		  
    }
    
    /**
     * Adds one placeholder → display name entry per account field to the map. Collection and
     * internal fields are skipped. With inlcudeUDFFields set, the UDF holder is expanded into its
     * dynamic fields, whose names never get the "Account" prefix. Excluded names are skipped.
     * Under SCP the SCP-hidden fields are appended to the caller's excludeList, so that list
     * grows.
     */
    public void includeAccountFieldsInMap(ResourceBundle bnd, HashMap map, boolean inlcudeUDFFields, boolean appendAccount, String entity, ArrayList<String> excludeList) throws Exception {
    	 // Any entity other than account or subaccount falls back to account.
    	 if (!"account".equalsIgnoreCase(entity) && !"subaccount".equalsIgnoreCase(entity)){
           entity = "account";
       }
       Entity accEntity = Entity.getByName(entity);
	   List<Field> accFields = EntityFields.getFields(accEntity);
       if(excludeList == null) {
    	  excludeList = new ArrayList<>();
       }
	   if(ServiceDeskUtil.isSCPLicense()) {
		   excludeList.addAll(getUnWantedFieldsForSCP(entity));
	   }
	   for(Field field :accFields) {
			  if(field.isCollection() || field.isInternal()) {
				  continue;
			  }
			  // A UDF holder is never itself added as an entry; without inlcudeUDFFields it still
			  // goes through the exclusion check below.
			  if(field.isUDFFieldHolder() && inlcudeUDFFields) {
				  Map<String, Field> udfFields =  UDFValueHandler.getDynamicFields(field);
				  for( Field udfField : udfFields.values() ) {
					  map.put(getAccountFieldKey(udfField), getAccountFieldDisplayName(bnd, false, udfField));
				  }
				  continue;
			  }
			  String fieldName = field.getName();
			  if(excludeList.contains(fieldName)) {
				  continue;
			  }
			  map.put(getAccountFieldKey(field), getAccountFieldDisplayName(bnd, appendAccount, field));
		  }
		 if(inlcudeUDFFields){
			includeAccountUDFFieldsInMap(map);
		 } 
    }

    /**
     * Builds the ${account.…} placeholder for a field. Date-times point at their display value and
     * referenced fields at their name. For example, a DATETIME field created_time becomes
     * "${account.created_time.display_value}", and a dynamic referenced field x becomes
     * "${account.accountudf_fields.x.name}".
     */
    private String getAccountFieldKey(Field field) throws Exception {
        String key = "${account.";
        if (field.isDynamicField()){
            key = key + "accountudf_fields.";
        }
        key = key + field.getName();
        if (FieldType.DATETIME == field.getFieldType()) {
            key = key+ ".display_value";
        } else if (FieldType.REFERED_FIELD == field.getFieldType()) {
            key = key+ ".name";
        } 
        key = key + "}";
        return key;
    }

    /**
     * Builds the label for a map entry. Static fields with a display key are translated through
     * the bundle. Dynamic fields use their display key as given. A field with no display key falls
     * back to its name.
     */
    private String getAccountFieldDisplayName(ResourceBundle bnd, boolean appendAccount, Field field) throws Exception {
        String fieldName = field.getName();
        String displayname = "";
	    // The localized "Account" prefix plus a space is added when asked, except for name and
	    // account_manager.
	    if (appendAccount && !"name".equalsIgnoreCase(fieldName) && !"account_manager".equalsIgnoreCase(fieldName)){
	        displayname = bnd.getString("sdp.msp.common.account") + " ";
	    }
	    if(field.isDynamicField()) {
            fieldName = field.getDisplayKey();
        }
        displayname = displayname + (field.getDisplayKey() != null && !field.isDynamicField() ? bnd.getString(field.getDisplayKey()) : fieldName);
        return displayname;
    }

    /**
     * Returns true when only configured fields should be shown: conf_fields is true in the input
     * or in the list info, the convenience operation is get_conffields or info, or a non-system
     * user has ViewAccountInfo without ViewAccounts.
     */
    public boolean showOnlyConfiguredFields(APIRequest apiRequest) throws Exception {
	    JSONObject inputJson = new JSONObject();
	    if(apiRequest.inputData != null && apiRequest.inputData.getInputJSON() != null) {
	         inputJson = apiRequest.inputData.getInputJSON();
	    }
        if(inputJson.has("conf_fields") && inputJson.getBoolean("conf_fields")) {
           return true;
        }
        JSONObject listInfoJson = new JSONObject();
	    if(apiRequest.inputData != null && apiRequest.inputData.getListInfoJSON() != null) {
            listInfoJson = apiRequest.inputData.getListInfoJSON();
        }
        if(listInfoJson.has("conf_fields") && listInfoJson.getBoolean("conf_fields")) {
            return true;
        }
        if("get_conffields".equalsIgnoreCase(apiRequest.convenienceOperationName) || "info".equalsIgnoreCase(apiRequest.convenienceOperationName)) {
        	return true;
        }
        if( !ServiceDeskUtil.getInstance().isSystemUserInAPI() && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccounts", apiRequest.userId) && ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccountInfo", apiRequest.userId)) {
            return true;
        }
        return false;
    }

    /**
     * Builds the bean for the default site of a new account. The mode comes from the global
     * SiteSettings value, and a missing, blank or "referAccountsDefaultSite" value becomes
     * "refer". With "refer", holidays, technicians, groups and sla refer, while departments and
     * operational_hours are "custom". With "copy", the first four and departments copy, while
     * operational_hours refers.
     */
    public EntityBeanObject getSiteEobForDefaultSite(JSONObject siteObj) throws Exception{
        String defSiteConf = GlobalConfigUtil.getInstance().getGlobalConfigValue("DefaultSiteSettings", "SiteSettings");
        if (defSiteConf == null || "".equals(defSiteConf.trim()) || "referAccountsDefaultSite".equalsIgnoreCase(defSiteConf)) {
            defSiteConf = "refer";
        }

        EntityBeanObject siteeob = EntityBeanObject.getNewBeanObject(Entity.getByName("site"));
        siteeob.put("name", siteObj.getString("name"));

        if(siteObj.has("region")){
        	EntityBeanObject regionJson = EntityBeanObject.getNewBeanObject(Entity.getByName("region"), siteObj.getJSONObject("region"));
        	siteeob.put("region", regionJson);
        }
        JSONObject settingsJson = new JSONObject();
        JSONObject modeJson = new JSONObject();
        // The same mode object is shared by the first four settings; it is replaced, not mutated,
        // before the later settings differ.
        modeJson.put("mode", defSiteConf);
        settingsJson.put("holidays", modeJson);
        settingsJson.put("technicians", modeJson);
        settingsJson.put("groups", modeJson);
        settingsJson.put("sla", modeJson);
        if("refer".equalsIgnoreCase(defSiteConf)) {
            modeJson = new JSONObject();
            modeJson.put("mode", "custom");
        }
        settingsJson.put("departments", modeJson);
        if("copy".equalsIgnoreCase(defSiteConf)) {
            modeJson = new JSONObject();
            modeJson.put("mode", "refer");
        }
        settingsJson.put("operational_hours", modeJson);
        siteeob.put("settings", settingsJson);

        return siteeob;
    }

    /**
     * True only for the sub-request that adds the site in the default_site field of a parent
     * request adding an account. Each check returns false as soon as it fails.
     */
    public boolean isRequestForDefaultSiteCreation(APIRequest apiRequest) throws Exception {
    	if(!apiRequest.isSubRequest()) {
    		return false;
    	}
    	if(!(apiRequest.operation == EntityOperation.ADD)) {
    		return false;
    	}
    	if(!"site".equalsIgnoreCase(apiRequest.entity.getName())) {
    		return false;
    	}
    	// The cast is safe because isSubRequest was checked first.
    	if(!((APIRequest.SubApiRequest) apiRequest).parentField.getName().equalsIgnoreCase("default_site")) {
    		return false;
    	}
    	APIRequest parentRequest = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
    	if(!(parentRequest.operation == EntityOperation.ADD)) {
    		return false;
    	}
    	if(!"account".equalsIgnoreCase(parentRequest.entity.getName())) {
    		return false;
    	}
    	return true;
    }

    /**
     * Always false under SCP; otherwise true only when the transient "isSuperGroup" is Boolean
     * true.
     */
    public boolean isRequestForSuperUserGroupCreation(APIRequest apiRequest) throws Exception {
    	if(ServiceDeskUtil.isSCPLicense()) {
    		return false;
    	}
    	Boolean isSuperGroup = (Boolean) apiRequest.getTransientValue("isSuperGroup");
    	if(isSuperGroup != null && isSuperGroup) {
    		return true;
    	}
    	return false;
    }

    /**
     * Under MSP, moves a value from one key to another on external requests. Internal requests
     * keep the original key.
     */
    public void renameUDFHolderName(EntityBeanObject eob, String fieldToBeReplaced, String replaceWith) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (apiRequest != null && apiRequest.isInternalReq) {
			return;
		}	
		if (ServiceDeskUtil.isMSPLicense()  && eob.has(fieldToBeReplaced)) {
        	eob.put(replaceWith, eob.get(fieldToBeReplaced));
            eob.remove(fieldToBeReplaced);
        }

	}

	public String replaceAccountDollarVariables(String data, EntityBeanObject accEob) throws Exception {
        return replaceAccountDollarVariables(data, accEob, true);
	}
    
    /**
     * Substitutes ${account.…} placeholders through the account entity handler. Data without the
     * prefix, or a null, JSON-null or empty bean, comes back unchanged.
     */
    public String replaceAccountDollarVariables(String data, EntityBeanObject accEob, boolean encode) throws Exception {
        if(data.contains("${account.") && (accEob != null &&  accEob != JSONObject.NULL && !accEob.isEmpty())){
	        DefaultEntityHandler defaultEntityHandler = (DefaultEntityHandler) Entity.getByName("account").getHandlerInstance();
	    	return defaultEntityHandler.replaceVariables(accEob.getId(), data, accEob, encode);
        }
    	return data;
    }
    
    public String replaceAccountDollarVariables(String data, Long accId) throws Exception {
        return replaceAccountDollarVariables(data, accId, true);
    }
    
	/**
	 * The account is fetched only when the text actually contains an account placeholder, which
	 * avoids a GET for plain text.
	 */
	public String replaceAccountDollarVariables(String data, Long accId, boolean encode) throws Exception {
	    if(data.contains("${account.") ){
			return replaceAccountDollarVariables(data, getAccountEntityBeanFromAccountId(accId), encode);
	    }
	    return data;
	}

    /**
     * Fetches the account by GET as the system user. It returns null for a null id or a failed
     * call.
     */
    public EntityBeanObject getAccountEntityBeanFromAccountId(Long accId) throws Exception{
        EntityBeanObject accEob = null;
        if(accId != null){
            // The boolean flags are passed straight to SDPAPIUtil.invokeGetAPI; their meaning is
            // defined there.
            APIRequest newapirequest = SDPAPIUtil.invokeGetAPI("account", accId, null, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, null);
            if(SDPAPIUtil.isAPICallSuccessfull(newapirequest)) {
                accEob = (EntityBeanObject) newapirequest.er.getResultJSON(EntityOperation.GET).optJSONObject("account");
            }
        }
        return accEob;
    }
	
	public String replaceAccountDollarVariables(String data, String module, Long moduleId) throws Exception {
	        return replaceAccountDollarVariables(data, module, moduleId, true);
	}
	    
	/**
	 * Finds the account that owns a problem, change, project, purchase request, purchase order or
	 * contract, then substitutes its placeholders. Other modules, or a null account id, return the
	 * data unchanged.
	 */
	public String replaceAccountDollarVariables(String data, String module, Long moduleId, boolean encode) throws Exception {
		if(data.contains("${account.") ) {
			Long accId = null;
			// Purchase requests have no direct account, so the account is taken from the request's
			// site.
			if("problem".equalsIgnoreCase(module) || "change".equalsIgnoreCase(module)) {
				accId = MSPDeskUtil.getInstance().getEntityAccountID(module, moduleId);
			} else if("project".equalsIgnoreCase(module)) {
				accId = MSPProjectConfigUtil.getInstance().getProjectAccountID(moduleId);
			} else if("purchase_request".equalsIgnoreCase(module)) {
				Long siteID = MSPPurchaseRequestRepository.getInstance().getPurchaseRequestSiteId(moduleId);
				accId = AccountUtil.getInstance().getAccountForSite(siteID);
			} else if("purchase_order".equalsIgnoreCase(module)) {
				accId = MSPDeskUtil.getInstance().getPOAccountId(moduleId);
			} else if("contract".equalsIgnoreCase(module)){
				accId = MSPContractUtil.getInstance().getContractAccountID(moduleId);
			}
			if(accId != null) {
				return replaceAccountDollarVariables(data, accId, encode);
			}
		} 
		return data;
	}

	/**
	 * Name of the JSON array that lists the associated accounts: "accounts" for topic groups and
	 * "associated_accounts" for everything else.
	 */
	private String getAccountFieldName(String entityName) throws Exception {
		String retutnValue = "associated_accounts";
		if ("topic_group".equalsIgnoreCase(entityName)) {
			retutnValue = "accounts";
		}
		return retutnValue;
	}

	/**
	 * For web client calls carrying both ref_entity and ref_entity_id, fetches that entity as the
	 * current user and stores its account ids as the transient "ref_entity_associated_accounts".
	 * handleResponseForAccountComponent reads this value, so this method must run first.
	 */
	public void setTransObjectForAccountComponent(APIRequest apiRequest) throws Exception {
		if (!apiRequest.isFromWebClient()) {
			return;
		}
		if (apiRequest.inputData != null && apiRequest.inputData.getParams() != null) {
			Map<String, String[]> params = apiRequest.inputData.getParams();
			if (!params.containsKey("ref_entity") || !params.containsKey("ref_entity_id")) {
				return;
			}
			String ref_entity = params.get("ref_entity")[0].toString();
			// Long.parseLong throws on a non-numeric id, which fails the request.
			Long ref_entity_id = Long.parseLong(params.get("ref_entity_id")[0].toString());
			APIRequest ref_request = SDPAPIUtil.invokeGetAPI(ref_entity, ref_entity_id, null, apiRequest.userId, false,
					true, false, null);
			// A failed GET, such as one the user may not view, is reported as error 4004.
			if (!SDPAPIUtil.isAPICallSuccessfull(ref_request)) {
				throw new SDPAPIException(4004);
			}
			JSONObject ref_json = ref_request.er.getResultJSON(EntityOperation.GET).optJSONObject(ref_entity);
			// getJSONArray throws if the fetched entity lacks the account array.
			JSONArray accArray = ref_json.getJSONArray(getAccountFieldName(ref_entity));
			if (accArray.isEmpty()) {
				return;
			}
			ArrayList<Long> accIds = new ArrayList<>();
			for(Object accObj : accArray) {
				JSONObject accJsonObj = (JSONObject) accObj;
				Long accId = accJsonObj.getLong("id");
				accIds.add(accId);
			}
			apiRequest.setTransientValue("ref_entity_associated_accounts", accIds);
		}
	}

	/**
	 * On web client list calls, flags each listed account with whether the referenced entity is
	 * associated with it, using the ids stored by setTransObjectForAccountComponent.
	 */
	public void handleResponseForAccountComponent(EntityBeanObject entityJson, APIRequest apiRequest) throws Exception {
		if (!apiRequest.isFromWebClient()) {
			return;
		}
		if(apiRequest.authInfo != null && apiRequest.authInfo.isGetList && apiRequest.getTransientValue("ref_entity_associated_accounts") != null) {
			ArrayList<Long> accIds = (ArrayList<Long>) apiRequest.getTransientValue("ref_entity_associated_accounts");
			Long id = entityJson.getId();
			entityJson.put("is_account_associated", accIds.contains(id));
		}
	}

	/**
	 * Turns an "account_diff" of added and removed ids into the full account array that an update
	 * expects. For example, old [1,2,3] with added [4] and removed [2] gives [4,1,3], with added
	 * accounts placed first. The diff key is then removed from the bean.
	 */
	public void handleDiffForAccountComponent(APIRequest apiRequest, EntityBeanObject oldBean, EntityBeanObject newBean)
			throws Exception {
		if (!apiRequest.isFromWebClient()) {
			return;
		}
		if (!(apiRequest.operation == EntityOperation.UPDATE)) {
			return;
		}
		if (!newBean.has("account_diff") || newBean.isNull("account_diff")) {
			return;
		}
		// A present account_diff that is not an object fails with 4001; an empty object changes
		// nothing.
		if (!(newBean.get("account_diff") instanceof JSONObject)) {
			throw new SDPAPIException(4001, "account_diff");
		}
		JSONObject accDiffObj = newBean.getJSONObject("account_diff");
		if(accDiffObj.isEmpty()) {
			return;
		}
		String accFieldName = getAccountFieldName(apiRequest.entity.getName());
		// The old bean must contain the account array, or getJSONArray throws.
		JSONArray oldAccsArr = oldBean.getJSONArray(accFieldName);
		JSONArray modifiedAccsArr = new JSONArray();
		
		if (accDiffObj.has("added_accounts") && !accDiffObj.isNull("added_accounts")) {
			JSONArray addedAccsArr = accDiffObj.getJSONArray("added_accounts");
			Entity accEntity = Entity.getByName("account");
			for (int i = 0; i < addedAccsArr.length(); i++) {
				Long id = addedAccsArr.getLong(i);
				EntityBeanObject addedAccObj = EntityBeanObject.getNewBeanObject(accEntity);
				addedAccObj.put("id", id);
				modifiedAccsArr.put(addedAccObj);
			}
		}
		List removedAccIds = new ArrayList<>();
		if (accDiffObj.has("removed_accounts") && !accDiffObj.isNull("removed_accounts")) {
			JSONArray removedAccArr = accDiffObj.getJSONArray("removed_accounts");
			for (int i = 0; i < removedAccArr.length(); i++) {
				removedAccIds.add(removedAccArr.getLong(i));
			}
		}

		// Old accounts are kept in their original order unless their id was listed as removed.
		for (int i = 0; i < oldAccsArr.length(); i++) {
			EntityBeanObject accObj = (EntityBeanObject) oldAccsArr.getJSONObject(i);
			Long id = accObj.getLong("id");
			if(!removedAccIds.contains(id)) {
				modifiedAccsArr.put(accObj);
			}
		}
		newBean.remove("account_diff");
		newBean.put(accFieldName, modifiedAccsArr);
	}
	
	/**
	 * For users who are neither the system user nor allowed to view all, adds an account
	 * restriction to the query. If parentTable is not yet in the query, an inner join from it to
	 * the mapping table is added. The criteria are added only when the mapping table is part of
	 * the query afterwards.
	 */
	public void applyAccountScopeForAPI(APIRequest apiRequest, SelectQuery query, String parentTable, String parentTableColumn, String accountMappingTable,
	            String accountMappingTableColumn, String accountColumn) throws Exception {
	        if (apiRequest != null && !ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId) && !MSPAPIAdminUtil.getInstance().canUserViewAll(apiRequest.userId)) {
	            if (!query.getTableList().contains(Table.getTable(parentTable))) {
	                query.addJoin(new Join(parentTable, accountMappingTable, new String[] { parentTableColumn }, new String[] { accountMappingTableColumn }, Join.INNER_JOIN));
	            }
	            if (query.getTableList().contains(Table.getTable(accountMappingTable))) {
	                Criteria criteria = getAccountScopeCriteriaForAPI(apiRequest, accountMappingTable, accountColumn, query.getCriteria());
	                if (criteria != null) {
	                    query.setCriteria(criteria);
	                }
	            }
	        }
	    }

	/**
	 * ANDs an IN check on the user's read-only account set into the given criteria, or uses it
	 * alone when none were given. For example, criteria C and accounts {1,2} give C AND column IN
	 * (1,2). The system user and view-all users get the criteria back unchanged.
	 */
	public Criteria getAccountScopeCriteriaForAPI(APIRequest apiRequest, String accountMappingTable, String accountColumn, Criteria criteria) throws Exception {
	    if (!ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId) && !MSPAPIAdminUtil.getInstance().canUserViewAll(apiRequest.userId)) {
	        Set userAccs = AccountUtil.getInstance().getUserAccounts_ReadOnly(apiRequest.userId);
	        Criteria accCrit = new Criteria(Column.getColumn(accountMappingTable, accountColumn), userAccs.toArray(), QueryConstants.IN);
	        if (criteria != null) {
	            criteria = criteria.and(accCrit);
	        } else {
	            criteria = accCrit;
	        }

	        return criteria;
	    } else {
	        return criteria;
	    }
	}

	/**
	 * Under SCP, reads the boolean "inactive"; otherwise reads the inverse of status.is_active. A
	 * missing or null value counts as active.
	 */
	public boolean isInactiveAccountBean(EntityBeanObject accBean) throws Exception {
		if (ServiceDeskUtil.isSCPLicense()) {
			if (accBean.has("inactive") && !accBean.isNull("inactive")) {
				return accBean.getBoolean("inactive");
			}
		} else {
			if (accBean.has("status") && !accBean.isNull("status")) {
				JSONObject statusJson = accBean.getJSONObject("status");
				if (statusJson.has("is_active") && !statusJson.isNull("is_active")) {
					return !statusJson.getBoolean("is_active");
				}
			}
		}
		return false;
	}

	/**
	 * Chooses the field scope for account output. The default is "IdAndName". The system user or a
	 * technician with internal access or ViewAccounts gets "all", or "confFields" when
	 * showOnlyConfiguredFields holds. A technician with only ViewAccountInfo gets "confFields".
	 */
	public String getFieldsToShow(APIRequest apiRequest) throws Exception {
		String fieldsToShow = "IdAndName";
		if (ServiceDeskUtil.getInstance().isSystemUserInAPI() || ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)) {
			if (apiRequest.isInternalReq || ServiceDeskUtil.getInstance().isSystemUserInAPI() || ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccounts", apiRequest.userId)) {
				if (getInstance().showOnlyConfiguredFields(apiRequest)) {
					fieldsToShow = "confFields";
				} else {
					fieldsToShow = "all";
				}
			} else if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccountInfo", apiRequest.userId)) {
				fieldsToShow = "confFields";
			}
		}
		return fieldsToShow;
	}
	
	/**
	 * Follow-up after an account row exists. Under MSP it creates the default site, for
	 * non-sub-accounts it creates the super group, and outside SCP it creates notifications. It
	 * returns the same bean, now carrying default_site when a site was made.
	 */
	public EntityBeanObject handlePostAccountAddOperations(APIRequest apiRequest, EntityBeanObject newEob) throws Exception {
		if(ServiceDeskUtil.isMSPLicense()){
			updateDefSiteId(newEob);
		}
		Long accountId = newEob.getId();
		if (!"subaccount".equalsIgnoreCase(apiRequest.entity.getName())) {
			AccountUtil.getInstance().createSuperGroupForAccount(accountId, newEob.get("name").toString());
		}
		if (!ServiceDeskUtil.isSCPLicense()) {
			AccountUtil.getInstance().createNotificationsForAccount(accountId);
		}
		return newEob;
	}

	/**
	 * Syncs the account with the DC customer service when bundling is enabled. On add with
	 * dc_customer, it maps an existing customer id or creates a customer by name or account name.
	 * On update it maps, updates or disables the customer according to dcmsp. Any failure text is
	 * attached to the response as a FAILED message instead of being thrown.
	 */
	public void updateECMappings(EntityBeanObject eob) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (isDCEnabled() && MSPDCBundlingUtil.getInstance().isBundlingFeatureEnabledForMSP()) {
            Criteria criteria = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), eob.getId(), QueryConstants.EQUAL);
            DataObject dataObject = DataAccessUtil.getInstance().get("AccountDefinition", criteria);   
            String accountName = eob.getString("name");
            String message = null;
            // The add branch reads default_site from the bean, so it expects the site that
            // updateDefSiteId put there.
            if(apiRequest.operation == EntityOperation.ADD && eob.has("dc_customer") && !eob.isNull("dc_customer") && !eob.getJSONObject("dc_customer").isEmpty() ) {
                String siteName = eob.getEntityBeanObject("default_site").getString("name");
                JSONObject dcJson = eob.getJSONObject("dc_customer");
                String customerId = null;
                if(dcJson.has("customer_id") && !dcJson.isNull("customer_id")) {
                    customerId = dcJson.getString("customer_id");
                }
                String customerName = null;
                if(dcJson.has("customer_name") && !dcJson.isNull("customer_name")) {
                    customerName = dcJson.getString("customer_name");
                }
                //here by default service type of customer adding is EC
                String serviceType = "EC";
                JSONObject apiResponse = null;
                if(customerId != null && !customerId.isEmpty()) {
                    apiResponse = MSPDCCommonUtil.addOrMapAccountToDC(dataObject, siteName, "mapCustomer", Long.valueOf(customerId), serviceType);
                } else if(customerName != null) {
                    // service_type 2 selects "SDP"; any other value keeps "EC".
                    serviceType = eob.getJSONObject("dc_customer").getLong("service_type") == 2 ? "SDP" : "EC";
                    apiResponse = MSPDCCommonUtil.addOrMapAccountToDC(dataObject, siteName, "addCustomer", null, serviceType, customerName, accountName);
                } else {
                    apiResponse = MSPDCCommonUtil.addOrMapAccountToDC(dataObject, siteName, "addCustomer", null, serviceType, null, accountName);
                }
                // A "success" status can still carry errorMsg, and that case also reports partial
                // failure.
                if(apiResponse.get("status").equals("success")) {
                    JSONObject resultObj = apiResponse.getJSONObject("result");
                    if(resultObj.has("errorMsg")) {
                        message = SDPAPIUtil.getI18NString("sdp.msp.admin.account.addaccount.success") + " but " + resultObj.getString("errorMsg");
                        logger.log(Level.INFO, "Customer creation in ECMSP failed with error : {0}" + resultObj.getString("errorMsg"));
                    } 
                } else {
                    message = SDPAPIUtil.getI18NString("sdp.msp.admin.account.addaccount.success") + " but Customer Creation Failed In ECMSP";
                    logger.log(Level.INFO, "Customer creation in ECMSP failed.");
                }
            } else if(apiRequest.operation == EntityOperation.UPDATE && MSPDCBundlingUtil.getInstance().isBundlingFeatureEnabledForMSP()) {
                boolean isDCEnable = eob.has("dcmsp") && !eob.isNull("dcmsp") && eob.getBoolean("dcmsp");
                if(isDCEnable) {
                    String serviceType = "SDP";
                    // Scope follows the same encoding as serviceType: 2 is SDP and 1 is EC.
                    // Without dc_customer, the scope falls back to the stored service type.
                    Long scope= 2L;
                    if(eob.has("dc_customer") && !eob.isNull("dc_customer") && !eob.getJSONObject("dc_customer").isEmpty()) {
                        scope = eob.getJSONObject("dc_customer").getLong("service_type");
                        serviceType = scope == 2 ? "SDP" : "EC";
                    } else {
                        String scopeStr = AccountUtil.getInstance().getServiceTypeForAccount(eob.getId());
                        if ("EC".equals(scopeStr)) {
                            serviceType = "EC";
                            scope = 1L;
                        }
                    }
                    Long customerId = null;
                    if(eob.has("dc_customer") && !eob.isNull("dc_customer") && !eob.getJSONObject("dc_customer").isEmpty() && eob.getJSONObject("dc_customer").has("customer_id") && !eob.getJSONObject("dc_customer").isNull("customer_id") ) {
                        customerId = eob.getJSONObject("dc_customer").getLong("customer_id");
                    } 
                    if(customerId != null) {
                        JSONObject dcAssocJson = AccountUtil.getInstance().getDcAssocJsonFromAccountId(eob.getId());
                        // Mapping to a customer with no existing association is forced to EC even
                        // when SDP was chosen.
                        if((dcAssocJson == null || dcAssocJson == JSONObject.NULL) && scope.equals(2L)) {
                            serviceType = "EC";
                            scope = 1L;
                        }
                        JSONObject apiResponse = MSPDCCommonUtil.addOrMapAccountToDC(dataObject, null, "mapCustomer", customerId, serviceType);
                        if(apiResponse.get("status").equals("success")) {
                            JSONObject resultObj = apiResponse.getJSONObject("result");
                            if(resultObj.has("errorMsg")) {
                                logger.log(Level.INFO, "Customer mapping in ECMSP failed with error : {0}" + resultObj.getString("errorMsg"));
                            } else {
                                logger.log(Level.INFO, "Syncing sites to EC MSP!");
                                MSPDCCommonUtil.getMSPInstance().syncronizeSitesforAccount(eob.getId());
                            }
                        } else {
                            logger.log(Level.INFO, "Customer mapping in ECMSP failed.");
                        }
                    } else {
                        // getJSONObject throws when dc_customer is absent, so an update that
                        // enables dcmsp without a customer id must supply
                        // dc_customer.customer_name.
                        String customerName = eob.getJSONObject("dc_customer").getString("customer_name");
                        boolean isAccountStatus = MSPDCCommonUtil.updateCustomerToDc(dataObject, isDCEnable, serviceType, accountName, customerName);
                        if(isAccountStatus) {
                            // On success the stored association is updated to the chosen scope and
                            // sites are synchronized.
                            customerId = AccountUtil.getInstance().getCustomerIdForRequiredAccount(eob.getId());
                            JSONObject inputJson = new JSONObject().put("service_type", scope);
                            SDPAPIUtil.invokeUpdateAPI("dcassociation", customerId, null, inputJson, MDHThreadLocal.getUserId(), false, true, true, false, null, false, false);
                            MSPDCCommonUtil.getMSPInstance().syncronizeSitesforAccount(eob.getId());
                        } else {
                            message = "Update Customer Action Failed in ECMSP.";
                        }
                    }
                } 
                else {
                    // With dcmsp off, the customer is updated with the stored service type; an
                    // account without one is skipped.
                    String scope = AccountUtil.getInstance().getServiceTypeForAccount(eob.getId());
                    if(scope != null && !MSPDCCommonUtil.updateCustomerToDc(dataObject, isDCEnable, scope)) {
                        message = "Update Customer Action Failed in ECMSP.";
                    }
                }
            }
            // One message at most is attached, describing the last failure recorded.
            if(message != null) {
                EntityMessages em = new EntityMessages();
                em.addLocalizedMesasge(MessageType.FAILED, message);
                apiRequest.er.addMessages(em);
            }
        }
    }
    
    /**
     * Creates the default site named by the transient "default_site_name_in_input", which must be
     * set, and writes its id into DEFAULTSITEID with a direct update. It then puts an id-and-name
     * site reference on the bean. A null site id raises 4004.
     */
    private void updateDefSiteId(EntityBeanObject eob) throws Exception {
		Long accountId = eob.getId();
		APIRequest apiRequest = APIContext.getAPIRequest();
		String siteName = apiRequest.getTransientValue("default_site_name_in_input").toString();
		Long defSiteId = AccountUtil.getInstance().createSite(siteName, accountId);
		if(defSiteId != null) {
			UpdateQuery upd = new UpdateQueryImpl("AccountDefinition");
			upd.setUpdateColumn("DEFAULTSITEID", defSiteId);
			upd.setCriteria(new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, QueryConstants.EQUAL));
			DataAccessUtil.getInstance().update(upd);
			EntityBeanObject siteEob = EntityBeanObject.getNewBeanObject(Entity.getByName("site"));
			siteEob.put("id", defSiteId);
			siteEob.put("name", siteName);
			eob.put("default_site", siteEob);
		} else {
			throw new SDPAPIException("Error while creating default site", 4004, "default_site");
		}
	}
    /**
     * Adds a "topic_groups" label for SCP top-level accounts on web client calls when topic groups
     * are enabled. "Default group" yields the all-topics label and stops. Otherwise the names are
     * joined with ", ", in map iteration order, and no groups yields the no-topics label.
     */
    public void addTopicGroupRelatedInfo(EntityBeanObject entityJson, APIRequest apiRequest) throws Exception {

        Long accId = entityJson.getId();
        if (accId != null && ServiceDeskUtil.isSCPLicense() && !AccountUtil.getInstance().isSubAccount(accId) && ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("SOLUTION", "TOPICGROUP") && apiRequest.isFromWebClient()) {
            HashMap tgrpMap = MSPTopicUtil.getInstance().getTopicGroupsForAccount(accId);
            Iterator tgrpItr = tgrpMap.keySet().iterator();
            String acctgs = "-";
            while (tgrpItr.hasNext()) {
                Long tgId = (Long) tgrpItr.next();
                String tgName = (String) tgrpMap.get(tgId);
                if (tgName.equals("Default group")) {
                    acctgs = SDResourceBundle.getI18nMsg("sdp.solutions.topics.alltopics");
                    break;
                } else if (acctgs.equals("-")) {
                    acctgs = tgName;
                } else {
                    acctgs = acctgs + ", " + tgName;
                }
            }
            // "-" serves as the marker that no name has been appended yet.
            if (acctgs.equals("-")) {
                acctgs = SDResourceBundle.getI18nMsg("sdp.msp.topics.notopics");
            }
            entityJson.put("topic_groups", acctgs);
        }
    }
    /**
     * True when the MSP DC bundling feature is on.
     */
    private boolean isDCEnabled() throws Exception {
        return MSPDCBundlingUtil.getInstance().isBundlingFeatureEnabledForMSP();
    }

    /**
     * True when any search criterion, at any depth, targets the "account" field. It is checked
     * only when the list info has a search rule. The criteria may be one object or an array, and
     * an array stops at the first hit.
     */
    public boolean isAccountInSearchCriteria(ListInfo input) throws Exception{
	    boolean isAccountFieldPresent = false;
	    if(input.getSearchRule() != null) {
	    	JSONObject listInfo = input.getListInfo();
	    	if(listInfo.has("search_criteria")){
	    		Object searchCriteria = listInfo.get("search_criteria");

	    		if(searchCriteria instanceof JSONObject){
	    			isAccountFieldPresent |= isAccountFieldInSearchCriteria((JSONObject) searchCriteria);
	    		}
	    		else if(searchCriteria instanceof JSONArray){
	    			for(int i=0; i< ((JSONArray) searchCriteria).length(); i++){
	    				if(isAccountFieldInSearchCriteria(((JSONArray) searchCriteria).getJSONObject(i))) {
	    	    			isAccountFieldPresent = true;
	    	    			break;
	    				}
	    			}
	    		}
	    	}
	    }
	    return isAccountFieldPresent;
    }

    /**
     * Matches on the "field" key, a missing key being an empty string, and recurses into
     * "children" until a match is found.
     */
    private boolean isAccountFieldInSearchCriteria(JSONObject searchCriteria) throws Exception{
    	String field = "account";
        String fieldName = searchCriteria.optString("field");
        boolean toRet = fieldName.equals(field);

        if(!toRet && searchCriteria.has("children")){
        	JSONArray children = searchCriteria.getJSONArray("children");
        	for(int i=0; i< children.length();i++){
        		if(isAccountFieldInSearchCriteria(children.getJSONObject(i))){
        			toRet = true;
        			break;
        		}
        	}
        }
        return toRet;
    }

    /**
     * For pick-list account UDFs in a template meta result, replaces the default value string with
     * an {"id","name"} object when a matching option exists. The path walked is
     * fields.accountudf_fields.fields.<key>. Fields without a match keep the string.
     */
    public void handleDefaultValueForAccountPickListFieldForTemplate (JSONObject result) throws Exception {
        if (result != null && result != JSONObject.NULL && result.has("fields") && !result.isNull("fields")) {
            JSONObject fieldsObj = result.getJSONObject("fields");
            if (fieldsObj != null && fieldsObj != JSONObject.NULL && fieldsObj.has("accountudf_fields") && !fieldsObj.isNull("accountudf_fields")) {
                JSONObject udfObj = fieldsObj.getJSONObject("accountudf_fields");
                if (udfObj != null && udfObj != JSONObject.NULL && udfObj.has("fields") && !udfObj.isNull("fields")) {
                    JSONObject udfFieldsObj = udfObj.getJSONObject("fields");
                    if (udfFieldsObj != null && udfFieldsObj != JSONObject.NULL && !udfFieldsObj.isEmpty()) {
                        for (String key : udfFieldsObj.keySet()) {
                            JSONObject fieldObj = udfFieldsObj.getJSONObject(key);
                            if (fieldObj != null && fieldObj != JSONObject.NULL && fieldObj.has("display_type") && !fieldObj.isNull("display_type") 
                              && "Pick List".equals(fieldObj.getString("display_type")) && fieldObj.has("default_value") && !fieldObj.isNull("default_value") 
                              && fieldObj.has("id") && !fieldObj.isNull("id")) { 
                                String defaultValue = fieldObj.getString("default_value");
                                if(defaultValue != null && !defaultValue.isEmpty()) {
                                    Long fieldId = fieldObj.getLong("id");
                                    Long pickListOptionId = getAccountPickListId(defaultValue, fieldId); 
                                    if(pickListOptionId != null) {
                                        JSONObject defObj = new JSONObject();
                                        defObj.put("id", pickListOptionId);
                                        defObj.put("name", defaultValue);
                                        // Written back through the full path from result, which
                                        // reaches the same object as fieldObj.
                                        result.getJSONObject("fields").getJSONObject("accountudf_fields").getJSONObject("fields").getJSONObject(key).put("default_value", defObj);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up the pick-list option id whose value equals the text exactly for the given field. It
     * returns the first matching row's id, or null when none match.
     */
    private Long getAccountPickListId(String value, Long fieldId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
        sql.addSelectColumn(Column.getColumn("UDF_PickListValues", "FIELD_ID"));
        sql.addSelectColumn(Column.getColumn("UDF_PickListValues", "PickListID"));
        sql.addSelectColumn(Column.getColumn("UDF_PickListValues", "VALUE"));
        Criteria cri = new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"), fieldId, QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("UDF_PickListValues", "VALUE"), value, QueryConstants.EQUAL));
        sql.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj != null && dObj.containsTable("UDF_PickListValues")) {
            Row row = dObj.getFirstRow("UDF_PickListValues");
            return row.getLong("PickListID");
        }
        return null;
    }

    /**
     * Adds a read-only multi-select "topic_groups" entry to the meta fields when absent, so the
     * value from addTopicGroupRelatedInfo has a matching meta entry.
     */
    public void addTopicGroupInMeta(JSONObject result) throws Exception {
        if(result != null && result != JSONObject.NULL && result.has("fields") && !result.isNull("fields")) {
            JSONObject fieldsObj = result.getJSONObject("fields");
            if(fieldsObj != null && fieldsObj != JSONObject.NULL && !fieldsObj.has("topic_groups")) {
                JSONObject topicGroupObj = new JSONObject();
                topicGroupObj.put("display_type", "MultiSelect");
                topicGroupObj.put("display_key", "sdp.msp.topics.details.groups");
                topicGroupObj.put("multiple", true);
                topicGroupObj.put("type", "String");
                topicGroupObj.put("partial_field", false);
                topicGroupObj.put("display_name", SDPAPIUtil.getI18NString("sdp.msp.topics.details.groups"));
                topicGroupObj.put("readonly", true);
                result.getJSONObject("fields").put("topic_groups", topicGroupObj);
            }
        }
    }
}
