package com.adventnet.mspdesk.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.utils.AccountUtilStub;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class AccountUtil implements AccountUtilStub {

    private static Logger logger = Logger.getLogger(AccountUtil.class.getName());

    /**
     * Cache table list passed with the configured-fields cache entry.
     */
    private static final List ACCOUNTTAB_CONFIGURED_FIELDS_TABLES = new ArrayList();
    /**
     * Maps submitted field names to the internal names saved in AccountDetailsConf; names without
     * an entry are saved as given.
     */
    private static final HashMap ACCOUNT_FIELDS_INTERNAL_NAME_MAP = new HashMap();
    /**
     * Maps saved field names to display names; names without an entry are shown as stored.
     */
    private static final HashMap ACCOUNT_FIELDS_DISPLAY_NAME_MAP = new HashMap();

    //This List is used for caching Account Informations from different tables
    private static List accountCacheTables;

    /**
     * This Method will get the default fields of the Account
     * as well as the CI additional fields and the additional fields
     * results are returned as a <code>HashMap</code>
     *
     * @return <code>HashMap</code>
     * @throws Exception
     */
    public HashMap getAccountFieldsForRequest() throws Exception {
        logger.log(Level.INFO, "Inside getAccountFieldsForRequest()");
        HashSet<String> accountFields = new HashSet<String>();
        HashMap<String, HashSet> accFieldMap = new HashMap<String, HashSet>();
        logger.log(Level.INFO, "Inside getAccountFields()");

        // The license type decides which account-specific labels join the common ones below.
        if (!ServiceDeskUtil.isSCPLicense()) {
            accountFields.add("sdp.msp.admim.loginurl");
            accountFields.add("sdp.msp.admin.loginweburl");
            accountFields.add("sdp.msp.admin.account.supportMailAddress");
            accountFields.add("sdp.admin.surveysettings.surveydetails.sender");
            accountFields.add("sdp.admin.account.accmanager");
            accountFields.add("sdp.msp.account.pointofcontact");
            accountFields.add("ae.cmdb.base.businessImpact");
        } else {
            accountFields.add("sdp.msp.timezone");
            accountFields.add("scp.account.industry");
            accountFields.add("sdp.msp.annualrevenue");
            accountFields.add("accountmanager.label");
        }
        accountFields.add("sdp.common.attachments");
        accountFields.add("sdp.common.description");
        accountFields.add("sdp.msp.organization.address.door");
        accountFields.add("sdp.msp.organization.address.street");
        accountFields.add("sdp.admin.organization.address.city");
        accountFields.add("sdp.admin.organization.address.state");
        accountFields.add("sdp.admin.organization.address.country");
        accountFields.add("sdp.admin.organization.contactinfo.email");
        accountFields.add("sdp.admin.organization.contactinfo.phone");
        accountFields.add("sdp.admin.organization.contactinfo.fax");
        accountFields.add("sdp.admin.organization.address.postalcode");
        accountFields.add("sdp.admin.organization.contactinfo.weburl");
        accountFields.add("sdp.msp.landmark");

        HashSet<String> accountAdditionalFields = new HashSet<String>();
        HashSet<String> accountCIAdditionalFields = new HashSet<String>();
        MSPCMDBUtil cmdbUtil = MSPCMDBUtil.getInstance();
        // A null CI type id fails here before any lookup.
        String ciTypeId = getAccountCITypeID().toString();
        HashMap attributeMap = (HashMap) cmdbUtil.getAttributeMap(new Long(ciTypeId));

        if (attributeMap != null && !attributeMap.isEmpty()) {
            for (Iterator attrItr = attributeMap.keySet().iterator(); attrItr.hasNext();) {
                String att = attrItr.next().toString();
                // Attributes whose key contains "CI_" or equals "Business Impact" are left out;
                // the map value, not the key, is collected.
                if (!(att.contains("CI_") || att.equals("Business Impact"))) {
                    accountCIAdditionalFields.add((String) attributeMap.get(att));
                }
            }
        }
        // Callers read the three groups by the keys "Default", "CIAddntlFields" and "Additional".
        accFieldMap.put("Default", accountFields);
        accFieldMap.put("CIAddntlFields", accountCIAdditionalFields);

        Vector additionalFieldsVec = new Vector();
        Vector relationalMap = new Vector();

        additionalFieldsVec = getAccAddFieldForBR();
        if (additionalFieldsVec != null) {
            // Index 3 of the result holds the column names; if the result is null, "Additional"
            // maps to an empty set.
            relationalMap = (Vector) additionalFieldsVec.get(3);
            for (int iter = 0; iter < relationalMap.size(); iter++) {
                String colName = (String) relationalMap.get(iter);
                accountAdditionalFields.add(colName);
            }
        }
        accFieldMap.put("Additional", accountAdditionalFields);
        logger.log(Level.FINE, "Account Fields Map >>> {0}", accFieldMap);
        return accFieldMap;
    }//getAccountFieldsForRequest ends

    public Vector getDisplayNameForCIAddFields(HashSet accountAdditionalFields) throws Exception {
        Vector resultVec = new Vector();
        MSPCMDBUtil cmdbUtil = MSPCMDBUtil.getInstance();
        String ciTypeId = getAccountCITypeID().toString();
        HashMap attributeMap = (HashMap) cmdbUtil.getAttributeMap(new Long(ciTypeId));
        if (attributeMap != null && !attributeMap.isEmpty()) {
            // The set holds attribute-map values, as collected in getAccountFieldsForRequest, so
            // lookups go through the result of getValueKeyMap. A name with no entry adds null to
            // the vector, and the order follows HashSet iteration.
            attributeMap = getValueKeyMap(attributeMap);
            Iterator iter = accountAdditionalFields.iterator();
            while (iter.hasNext()) {
                resultVec.add(attributeMap.get(iter.next().toString()));
            }
        }
        return resultVec;
    }

    /**
     * This method gets the display name(Field label name) for the column names
     * of additional fields in Account and stores it in a vector
     *
     * @param accountAdditionalFields
     * @return Vector
     * @throws Exception
     */
    public Vector getDisplayNameForAddFields(HashSet accountAdditionalFields) throws Exception {
        // A null set returns null, and so does any exception, so callers cannot tell the two apart
        // from an empty result.
        try {
            if (accountAdditionalFields == null) {
                return null;
            }
            Vector resultVec = new Vector();
            Vector additionalFieldsVec = new Vector();
            Vector colVec = new Vector();
            Vector nameVec = new Vector();

            additionalFieldsVec = getAccAddFieldForBR();
            colVec = (Vector) additionalFieldsVec.get(3);//column names
            // Column names and labels are parallel by position, so the label for colVec[i] is
            // nameVec[i].
            nameVec = (Vector) additionalFieldsVec.get(1);//Field Label Names

            for (Iterator iter = accountAdditionalFields.iterator(); iter.hasNext();) {
                String colName = iter.next().toString();
                if (colName != null) {
                    if (colVec.contains(colName)) {
                        // The first matching column decides the label; names with no matching
                        // column are skipped silently.
                        String displayName = nameVec.elementAt(colVec.indexOf(colName)).toString();
                        resultVec.add(displayName);
                    }
                }
            }

            return resultVec;
        } catch (Exception e) {
            logger.log(Level.FINE, "Exception occurred when getting display names for Additional Fields");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Names found in the map are replaced by their internal names and others pass through
     * unchanged; the output keeps the input's length and positions.
     */
    private String[] getinternalFieldsNameArray(String[] fields) throws Exception {
        String[] internalFields = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            if (ACCOUNT_FIELDS_INTERNAL_NAME_MAP.containsKey(fields[i])) {
                internalFields[i] = ACCOUNT_FIELDS_INTERNAL_NAME_MAP.get(fields[i]).toString();
            } else {
                internalFields[i] = fields[i];
            }
        }
        return internalFields;
    }

    /**
     * This method saves the selected Fields of Account for Request to the
     * AccountDetailsConf table
     *
     * @param fields
     * @throws Exception
     */
    public void saveAccFieldsForRequest(String[] fields) throws Exception {

        logger.log(Level.INFO, "Inside saveAccFieldsForRequest");
        String[] internalFields = new String[fields.length];
        internalFields = getinternalFieldsNameArray(fields);
        Long helpDeskID = MDHThreadLocal.getHelpdesk();

        // 9: not in, 0: equal
        Criteria delCriteria = new Criteria(Column.getColumn("AccountDetailsConf", "FIELDNAME"), internalFields, 9);
        delCriteria = delCriteria.and(new Criteria(Column.getColumn("AccountDetailsConf", "HELPDESKID"), helpDeskID, 0));
        ResourcesUtil.getInstance().delete(delCriteria);

        // Duplicate submitted fields collapse to one row, and empty names are skipped below.
        HashSet fieldSet = new HashSet(Arrays.asList(internalFields));
        // Fields already stored are removed so that only new rows are inserted and none is stored
        // twice.
        LinkedHashSet confFields = getConfiguredAccFieldsForRequest();

        fieldSet.removeAll(confFields);

        DataAccessUtil dau = DataAccessUtil.getInstance();
        DataObject addReqAccDetailsdO = dau.constructDataObject();

        for (Iterator itr = fieldSet.iterator(); itr.hasNext();) {
            String field = itr.next().toString();
            if (!field.isEmpty()) {
                Row field_row = new Row("AccountDetailsConf");
                field_row.set("FIELDNAME", field);
                field_row.set("HELPDESKID", helpDeskID);
                addReqAccDetailsdO.addRow(field_row);
            }
        }
        logger.log(Level.FINE, "New Fields to be saved {0}", addReqAccDetailsdO);
        ResourcesUtil.getInstance().add(addReqAccDetailsdO);
    }

    /**
     * This method deletes the saved UDF_ and CI_ACCOUNTCI field names in the
     * AccountDetailsConf table that are not in the given fields, e.g. when the
     * attributes are deleted or changed
     *
     * @param accountAdditionalFields
     * @throws Exception
     */
    public void deleteAttributes(HashSet accountAdditionalFields) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AccountDetailsConf"));
        sql.addSelectColumn(Column.getColumn("AccountDetailsConf", "*"));
        // 10: starts with, 9: not in, 0: equal
        Criteria cri = new Criteria(Column.getColumn("AccountDetailsConf", "FIELDNAME"), "UDF_", 10);
        cri = cri.or(new Criteria(Column.getColumn("AccountDetailsConf", "FIELDNAME"), "CI_ACCOUNTCI", 10));
        // Deletes only rows for the current helpdesk whose name starts with UDF_ or CI_ACCOUNTCI
        // and is not in the given set; default fields never match these prefixes and are kept. A
        // null set fails on toArray.
        cri = cri.and(new Criteria(Column.getColumn("AccountDetailsConf", "FIELDNAME"), accountAdditionalFields.toArray(), 9));
        Long helpDeskID = MDHThreadLocal.getHelpdesk();
        cri = cri.and(new Criteria(Column.getColumn("AccountDetailsConf", "HELPDESKID"), helpDeskID, 0));
        ResourcesUtil.getInstance().delete(cri);
    }

    /**
     * This method gets the display names of the saved Account fields for Request
     * from the AccountDetailsConf table
     *
     * @param accountAdditionalFields
     * @return LinkedHashSet of Fields
     * @throws Exception
     */
    public LinkedHashSet getConfAccFldsDispNameForRequest(HashSet accountAdditionalFields) throws Exception {

        // This read method also deletes rows, so callers must pass every current additional field
        // name or valid saved fields are removed before the read below.
        deleteAttributes(accountAdditionalFields);

        LinkedHashSet<String> confFields = getConfiguredAccFieldsForRequest();
        LinkedHashSet<String> dispFieldName = new LinkedHashSet<String>();

        Iterator itr = confFields.iterator();
        String fieldName = null;

        while (itr.hasNext()) {
            fieldName = (String) itr.next();

            // Names without a display mapping are kept as stored; the LinkedHashSet keeps the
            // stored order and drops repeated display names.
            if (ACCOUNT_FIELDS_DISPLAY_NAME_MAP.containsKey(fieldName)) {
                fieldName = ACCOUNT_FIELDS_DISPLAY_NAME_MAP.get(fieldName).toString();
            }
            dispFieldName.add(fieldName);
        }
        return dispFieldName;
    }

    public LinkedHashSet getConfiguredAccFieldsForRequest() throws Exception {
        // On a cache miss the set returned is the same instance put into the cache, so callers
        // should only read it.
        LinkedHashSet<String> confFields = (LinkedHashSet) MSPCacheUtil.getFromCache("ACCOUNTTAB_CONFIGURED_FIELDS", ACCOUNTTAB_CONFIGURED_FIELDS_TABLES, false);

        // An empty result from the query is still cached, unlike the API field list, which reloads
        // when empty.
        if (confFields == null) {
            confFields = new LinkedHashSet<String>();
            Long helpDeskID = MDHThreadLocal.getHelpdesk();
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AccountDetailsConf"));
            sql.addSelectColumn(Column.getColumn("AccountDetailsConf", "*"));
            Criteria helpDeskCrit = new Criteria(Column.getColumn("AccountDetailsConf", "HELPDESKID"), helpDeskID, 0);
            sql.setCriteria(helpDeskCrit);
            DataObject accDetails = DataAccessUtil.getInstance().get(sql);

            Iterator fieldRows = accDetails.getRows("AccountDetailsConf");
            while (fieldRows.hasNext()) {
                final Row fieldRow = (Row) fieldRows.next();
                String fieldName = (String) fieldRow.get("FIELDNAME");
                confFields.add(fieldName);
            }
            MSPCacheUtil.addToCache("ACCOUNTTAB_CONFIGURED_FIELDS", confFields, ACCOUNTTAB_CONFIGURED_FIELDS_TABLES);
        }
        return confFields;
    }//getConfiguredAccFieldsForRequest ends

    public ArrayList<String> getConfiguredAccFieldsForAPI() throws Exception {
        List<String> tables = new ArrayList<String>();
        tables.add("TemplateDefinition");
        tables.add("EntityLayoutMapping");
        tables.add("LayoutConfig");
        tables.add("LayoutSectionMapping");
        tables.add("SectionConfig");

        // An empty cached list counts as a miss. The list is cached only after a successful API
        // call; on failure an empty list is returned and the next call tries again.
        ArrayList<String> fields = (ArrayList) MSPCacheUtil.getFromCache("ACCOUNT_INFO_FIELDS", tables, false);

        if (fields == null || fields.isEmpty()) {
            fields = new ArrayList<String>();

            APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("account_template", getAccountTemplateId("account_info"), null, ServiceDeskUtil.getInstance().getUserId(), false, Boolean.FALSE, true, null);
            if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
                JSONObject resultObject = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("account_template");
                JSONArray layouts = resultObject.getJSONArray("layouts");
                // Field names from every layout are appended in layout order; the list keeps
                // duplicates.
                for (int i = 0; i < layouts.length(); i++) {
                    fields.addAll(Layout.parse(layouts.getJSONObject(i)).getFieldNames());
                }
                MSPCacheUtil.addToCache("ACCOUNT_INFO_FIELDS", fields, tables);
            }
        }
        return fields;
    }//getConfiguredAccFieldsForAPI ends

    /**
     * This method associates the announcements and solutions that are marked
     * for all accounts with the given user group.
     *
     * @param usergroupId
     * @param accountId
     * @throws Exception
     */
    public void createAssociationforAccount(Long usergroupId, Long accountId) throws Exception {
        // Announcement and solution mappings go into one DataObject that is added in a single
        // call, and only when it is non-empty.
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        ArrayList<Long> announceIds = getAllAccountAssociationIds("announcement");
        if (!announceIds.isEmpty()) {
            for (Long annId : announceIds) {
                Row announceUgMapp_row = new Row("AnnouncementUGMapping");
                announceUgMapp_row.set("ANNOUNCEID", annId);
                announceUgMapp_row.set("USERGROUPID", usergroupId);
                dob.addRow(announceUgMapp_row);
            }
        }
        ArrayList<Long> solIds = getAllAccountAssociationIds("solution");
        if (!solIds.isEmpty()) {
            for (Long solId : solIds) {
                Row solUgMapp_row = new Row("SolutionUGMapping");
                solUgMapp_row.set("SOLUTIONID", solId);
                solUgMapp_row.set("USERGROUPID", usergroupId);
                dob.addRow(solUgMapp_row);
            }
        }
        if (!dob.isEmpty()) {
            DataAccessUtil.getInstance().add(dob);
        }
    }
    //method to get list of solution or announcement IDs which are marked as "All Accounts"

    private ArrayList<Long> getAllAccountAssociationIds(String module) throws Exception {
        ArrayList<Long> returnArr = new ArrayList<Long>();
        String tableName = "";
        String idColumn = "";
        // Only "solution" and "announcement" are handled, in any case.
        if ("solution".equalsIgnoreCase(module)) {
            tableName = "Solution";
            idColumn = "SOLUTIONID";
        } else if ("announcement".equalsIgnoreCase(module)) {
            tableName = "Announcement";
            idColumn = "ANNOUNCEID";
        }
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
        sqImpl.addSelectColumn(Column.getColumn(tableName, idColumn));
        sqImpl.addSelectColumn(Column.getColumn(tableName, "ALL_ACCOUNTS"));
        // Only rows with ALL_ACCOUNTS set to true are selected.
        Criteria cri = new Criteria(Column.getColumn(tableName, "ALL_ACCOUNTS"), true, 0);
        sqImpl.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
        if (dObj != null && dObj.containsTable(tableName)) {
            Iterator it = dObj.getRows(tableName);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Long id = r.getLong(idColumn);
                returnArr.add(id);
            }
        }
        return returnArr;
    }

    public void setCIInfoPropsInRequest(HttpServletRequest request, String ciTypeId, String accountID, Long ciId) throws Exception {
        Vector ciInfo = new Vector();
        // Without a CI id, the account's CI is looked up, so accountID must then parse as a long.
        if (ciId != null || ((accountID != null) && !"".equals(accountID))) {
            if (ciId == null) {
                ciId = MSPCMDBUtil.getInstance().getCIIDForAccount(new Long(accountID));
            }
            updateInstanceAttributes(request, ciId);
        }
        if (ciInfo.size() > 0) {
            request.setAttribute("CIInfoProp", ciInfo);
            HashMap formNameVsDBColumns = new HashMap();
            formNameVsDBColumns.put("CI_CIName", "fullName");

            HashMap formNameVsDBColumnsReq = new HashMap();
            Vector mainVec;
            for (int index = 0; index < ciInfo.size(); index++) {
                mainVec = (Vector) ciInfo.get(index);

            }//for loop ends

            request.setAttribute("formNameVsDBColumns", formNameVsDBColumnsReq);
        }

    }//setCIInfoPropsInRequest ends

    /**
     * All instance attributes of the CI are loaded and exposed on the request as
     * "CIInstanceAttrDO".
     */
    public void updateInstanceAttributes(HttpServletRequest request, Long ciId) throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("InstanceAttributes"));
        sqImpl.addSelectColumn(Column.getColumn("InstanceAttributes", "*"));
        Criteria c = new Criteria(Column.getColumn("InstanceAttributes", "CIID"), ciId, 0);
        sqImpl.setCriteria(c);

        DataObject CIInstanceAttrDO = DataAccessUtil.getInstance().get(sqImpl);

        request.setAttribute("CIInstanceAttrDO", CIInstanceAttrDO);
    }//updateInstanceAttributes ends

    /**
     * Every id must parse as a long; the result holds one account per id, in input order.
     */
    public List getAccsforciids(String[] ciids) throws Exception {

        List selectedciids = Arrays.asList(ciids);
        List<Long> selectedaccounts = new ArrayList<Long>(selectedciids.size());

        for (int i = 0; i < selectedciids.size(); i++) {

            String tempciid = (String) (selectedciids.get(i));
            Long templongciid = new Long(tempciid);
            Long selaccId = MSPCMDBUtil.getInstance().getAccountForCI(templongciid);
            selectedaccounts.add(selaccId);
        }
        return selectedaccounts;
    }

    public boolean isUserPermittedForChangeTemplate(Long userId, String templateId) throws Exception {
        boolean isUserPermitted = true;
        // Access is allowed by default; a missing user, a missing template or the string "null"
        // skips the check, as does a template with no account list. Otherwise at least one account
        // must be shared.
        if ((userId != null) && (templateId != null) && !"null".equals(templateId)) {
            ArrayList accountsList = getUserAccounts(userId);
            ArrayList changeTempAccounts = MSPDeskUtil.getInstance().getAccountsForTemplate(Long.valueOf(Long.parseLong(templateId)), "CHANGE");
            if (changeTempAccounts != null) {
                // retainAll changes the list returned by getAccountsForTemplate in place.
                changeTempAccounts.retainAll(accountsList);
                if (changeTempAccounts.size() == 0) {
                    isUserPermitted = false;
                }
            }
        }
        return isUserPermitted;
    }

    public Long getPointOfContactForAccount(Long accountId) throws Exception {
        Long pocId = null;
        DataObject dobj = getAccountDefinitionDO(accountId);
        if (dobj != null && dobj.containsTable("AccountDefinition")) {
            Row r = dobj.getFirstRow("AccountDefinition");
            Object poc = r.get("POCID");
            if (poc != null) {
                // POCID is converted through its string form, so any stored numeric type works.
                pocId = new Long(poc.toString());
            }
        }
        return pocId;
    }

    public boolean isSiteInAccount(Long siteId, Long accountId) throws Exception {
        return getAccountForSite(siteId).equals(accountId);
    }

    public boolean isMSPOrganizationSite(Long siteId) throws Exception {
        return isSiteInAccount(siteId, getMSPOrganization());
    }

    public boolean isMSPOrganization(Long accountId) throws Exception {
        Long mspOrgID = getMSPOrganization();
        // Returns false when no MSP organization is found.
        if (mspOrgID != null && mspOrgID.equals(accountId)) {
            return true;
        }
        return false;
    }

    public boolean isMSPUser() {
        try {
            // Any exception, including a missing user id, yields false rather than propagating.
            return isMSPUser(ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isMSPUser(Long userId) {
        try {
            // A null MSP organization throws inside the try and yields false.
            return (getMSPOrganization().equals(getRequesterAccount(userId)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns whether the loggedIn user has access to the specified Account.
     *
     * @param accountID
     * @return true - If the loggedIn user has access to the accountID <br>
     * false - If the loggedIn user doesn't have access to given account
     */
    public boolean isLoggedInUserPermittedForAccount(String accountID) {
        try {
            // Technicians are checked through isUserAuthorizedForAccount, sales reps against the
            // account ids keyed in their map, and everyone else only against their own requester
            // account. A non-numeric id throws inside the try and ends as false.
            if (ServiceDeskUtil.getInstance().isTechnician()) {
                return isUserAuthorizedForAccount(accountID);
            } else if (ServiceDeskUtil.getInstance().isSalesRepSDUserType()) {
                HashMap salesRepAccounts = getSalesRepAccounts(ServiceDeskUtil.getInstance().getUserId());
                if (salesRepAccounts.keySet().contains(Long.valueOf(accountID))) {
                    return true;
                }
                return false;
            } else {
                Long requesterAccount = getRequesterAccount(ServiceDeskUtil.getInstance().getUserId());
                // The ids are compared as strings, so "007" does not match account 7.
                if (requesterAccount == null || !requesterAccount.toString().equals(accountID)) {
                    return false;
                } else {
                    return true;
                }
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when trying to authorize user for the account:", e);
        }
        return false;
    }

    public List getInActiveAccountList() throws Exception {
        return new ArrayList(getInactiveAccountsMap().keySet());
    }

    public List getAccountCacheTables() {
        // The table list is filled on first use.
        if (accountCacheTables == null) {
            initializeAccountCacheTables();
        }
        return accountCacheTables;
    }

}//AccountUtil ends
