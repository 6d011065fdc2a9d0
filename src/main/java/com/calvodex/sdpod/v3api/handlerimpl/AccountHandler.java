/*
 * Routes account calls. Plain create, read, update, delete and list calls go to
 * DefaultEntityHandler, with hooks for account work before the write, after an add or update, on
 * delete and on every converted record. Named convenience operations are dispatched in
 * handleOperation instead. Every operation on a particular account first checks that the account
 * exists and that the caller may use it, through checkAccount or checkAccounts. toBean and
 * getSearchCriteria read the request held in APIContext, so they change results only while a
 * request is being served.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountMergeUtil;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;
import com.calvodex.sdpod.v3api.utils.account.AccountConvenienceOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account entity: the plain record run through the account rules of AccountAPIUtil (add and
 * edit handlers on the DataObject, the PortalAccounts row, the work after an add, authorisation,
 * the account scope of lists, the fields a caller may see), and the convenience operations of
 * AccountConvenienceOperations, each admitted only for the operation the enum allows (else 4004,
 * as for an unknown name) and answered nested under the operation name:
 * {"get_sites": [...], "response_status": ...}.
 */
public class AccountHandler extends DefaultEntityHandler {

    public AccountHandler(Entity entity) {
        super(entity);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        String operationName = apiRequest.convenienceOperationName;
        // With no name, or one of these two generic names, the call goes to the default handler
        // and never reaches the account enum.
        if (operationName == null || operationName.isEmpty() || "allowed_values".equals(operationName) || "_metadata".equals(operationName)) {
            return super.handleOperation(apiRequest);
        }
        // getOperation receives the whole request, so it decides whether the name is allowed for
        // the current operation; null covers both an unknown name and a disallowed one.
        AccountConvenienceOperations operation = AccountConvenienceOperations.getOperation(apiRequest);
        if (operation == null) {
            throw new SDPAPIException("Unknown operation " + operationName, 4004, "operation");
        }
        Object result;
        switch (operation) {
            case INFO:
            case GET_CONFFIELDS:
                // With an id, the result is the single bean taken from under the entity name.
                // Without one, it is the whole list reply, which ends up nested once more under
                // the operation name.
                result = apiRequest.entityId != null ? getRecord(apiRequest).get(entity.getName()) : listRecords(apiRequest);
                break;
            case GET_SITES:
                // Runs before the lookup so a missing or forbidden account fails with 4004 or
                // 4002, and entityId is known to be set.
                checkAccount(apiRequest);
                result = AccountUtil.getInstance().getSiteJSONForAccount(apiRequest.entityId);
                break;
            case GET_TECHNICIANS:
                checkAccount(apiRequest);
                // The technician lookup is limited by the caller's userId, and its id-to-name map
                // becomes an array of {"id", "name"}.
                result = toIdNameArray(AccountUtil.getInstance().getAccountTechs(new Long[]{apiRequest.entityId}, apiRequest.userId));
                break;
            case GET_ACCOUNT_CONTRACTS:
                checkAccount(apiRequest);
                result = toIdNameArray(MSPBillingUtil.getInstance().getAllContractsForAccount(apiRequest.entityId));
                break;
            case MARK_AS_ACTIVE:
                // checkAccounts checks every id before anything changes, so one bad id aborts the
                // whole bulk call with no account changed.
                AccountUtil.getInstance().markAccountAsActive(checkAccounts(apiRequest));
                // getBeansOf runs checkAccounts again, so the reply lists the same ids, re-read
                // after the change.
                result = getBeansOf(apiRequest);
                break;
            case MARK_AS_INACTIVE:
                AccountUtil.getInstance().markAccountAsInactive(checkAccounts(apiRequest));
                result = getBeansOf(apiRequest);
                break;
            case ARCHIVE:
                Long[] ids = checkAccounts(apiRequest);
                // archiveAccounts takes string ids, so the checked ids are converted one by one,
                // keeping their order.
                String[] idStrings = new String[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    idStrings[i] = ids[i].toString();
                }
                AccountUtil.getInstance().archiveAccounts(idStrings);
                result = getBeansOf(apiRequest);
                break;
            case COPY_TO_PORTAL:
                checkAccount(apiRequest);
                AccountUtil.getInstance().copyAccToPortals(apiRequest.entityId);
                // Re-read after the copy so the reply shows the account as it is stored now.
                result = getBeanObject(apiRequest.entityId);
                break;
            case GET_ALL_ACCOUNTS:
                // Checked with no particular account, since the operation spans all accounts.
                checkAuthorization(apiRequest, null, true);
                result = AccountUtil.getInstance().getAccountsAsJSON();
                break;
            case MERGE_ACCOUNTS:
                // merge throws on failure, so reaching the reply means the merge succeeded.
                result = merge(apiRequest);
                break;
            default:
                // admitted by the enum, but the program has no code that does it
                throw new SDPAPIException("Operation not available " + operationName, 4004, "operation");
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
        // Every convenience result is wrapped under the operation name, as the class comment
        // shows.
        er.setData(new JSONObject().put(operationName, result));
        return new APIResult(er);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // definedRoles is not used; the decision rests entirely on AccountAPIUtil.
        return AccountAPIUtil.getInstance().isAuthorized(eob, apiRequest, info);
    }

    @Override
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
        Criteria criteria = super.getSearchCriteria(input, sq);
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Outside a request the plain criteria is returned unscoped. Otherwise it is limited to
        // the caller's accounts on AccountDefinition.ORG_ID.
        return apiRequest == null ? criteria : AccountAPIUtil.getInstance().getAccountScopeCriteriaForAPI(apiRequest, "AccountDefinition", "ORG_ID", criteria);
    }

    @Override
    protected JSONObject listRecords(APIRequest apiRequest) throws Exception {
        // Runs before the default list so the list sees whatever the request was given here.
        AccountAPIUtil.getInstance().setTransObjectForAccountComponent(apiRequest);
        return super.listRecords(apiRequest);
    }

    @Override
    protected void beforeWrite(APIRequest apiRequest, DataObject dob, Row row, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        AccountAPIUtil accountAPIUtil = AccountAPIUtil.getInstance();
        // A null oldBean marks an add. The account id is read from the row, so the row must
        // already hold its primary key when this hook runs.
        if (oldBean == null) {
            Object accountId = row.get(entity.getPKColumn());
            // Both helpers receive the DataObject that is about to be written, so the rows they
            // add go in with the account.
            accountAPIUtil.accountAddHandler(apiRequest, dob, accountId, newBean.optString("name", null));
            accountAPIUtil.addOrUpdatePortalAccountsTable(apiRequest, dob, accountId);
        } else {
            // The edit handler sees only what changed, as computed by getDiff of the old and new
            // beans.
            accountAPIUtil.accountEditHandler(apiRequest, dob, newBean, EntityBeanUtil.getDiff(oldBean, newBean));
        }
    }

    /**
     * A default_site given by name only is the site to create for the new account: the name goes on
     * in the transient value default_site_name_in_input, which the work after an add reads. The new
     * account gets its CI as one added on the account page does.
     */
    @Override
    protected JSONObject addRecord(APIRequest apiRequest) throws Exception {
        EntityBeanObject input = apiRequest.inputData.getBeanObjectInInput();
        // Copied before default_site may be removed below, so updateECMappings still sees the site
        // as the caller gave it.
        JSONObject given = new JSONObject(input.toMap());
        JSONObject defaultSite = input.optJSONObject("default_site");
        // A site with an id stays as an ordinary reference. One with only a name is taken out of
        // the input, so the default add does not try to store it.
        if (defaultSite != null && !defaultSite.has("id") && defaultSite.has("name")) {
            apiRequest.setTransientValue("default_site_name_in_input", defaultSite.get("name"));
            input.remove("default_site");
        }
        // After the write, the post-add work runs first because it reads the transient site name.
        // The CI and the mappings follow.
        JSONObject data = super.addRecord(apiRequest);
        EntityBeanObject bean = (EntityBeanObject) data.getJSONObject(entity.getName());
        AccountAPIUtil.getInstance().handlePostAccountAddOperations(apiRequest, bean);
        // getString throws when the stored bean has no name.
        AccountUtil.getInstance().addAccountCI(bean.getId(), bean.getString("name"));
        AccountAPIUtil.getInstance().updateECMappings(withInput(bean, given));
        return data;
    }

    @Override
    protected JSONObject updateRecord(APIRequest apiRequest) throws Exception {
        JSONObject data = super.updateRecord(apiRequest);
        // Passes the update input itself, so the mapping step sees the caller's dc_customer, dcmsp
        // and default_site over the stored record.
        AccountAPIUtil.getInstance().updateECMappings(withInput((EntityBeanObject) data.getJSONObject(entity.getName()), apiRequest.inputData.getBeanObjectInInput()));
        return data;
    }

    /**
     * The stored record with the caller's input laid over it, for updateECMappings, which reads
     * the input's dc_customer, dcmsp and default_site (not stored fields of the record).
     */
    private EntityBeanObject withInput(EntityBeanObject stored, JSONObject input) {
        // Starts from a bean of this entity built from the stored record, then input keys
        // overwrite same-named ones. For example, stored name "A" and input name "B" give "B".
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity, stored);
        for (String key : input.keySet()) {
            bean.put(key, input.get(key));
        }
        return bean;
    }

    /** The account delete the account page also runs (AccountUtil.deleteAccountWithDependencies). */
    @Override
    protected void deleteRecord(APIRequest apiRequest) throws Exception {
        // The default delete is never called; the check guards the dependency delete instead.
        checkAccount(apiRequest);
        AccountUtil.getInstance().deleteAccountWithDependencies(apiRequest.entityId);
    }

    /** On a read, only the fields the caller may see (AccountAPIUtil.getFieldsToShow) and the read hooks. */
    @Override
    protected EntityBeanObject toBean(DataObject dob, Row row) throws Exception {
        EntityBeanObject bean = super.toBean(dob, row);
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Only a GET aimed at accounts themselves is trimmed. Account beans built for writes, for
        // other entities' calls or outside a request stay whole.
        if (apiRequest == null || apiRequest.operation != EntityOperation.GET || apiRequest.entity != entity) {
            return bean;
        }
        AccountAPIUtil accountAPIUtil = AccountAPIUtil.getInstance();
        String fieldsToShow = accountAPIUtil.getFieldsToShow(apiRequest);
        // "all" keeps every key. "confFields" keeps id, name and the configured fields. Any other
        // value keeps only id and name.
        if (!"all".equals(fieldsToShow)) {
            List<String> shown = new ArrayList<>(List.of("id", "name"));
            if ("confFields".equals(fieldsToShow)) {
                shown.addAll(AccountUtil.getInstance().getConfiguredAccFieldsForAPI());
            }
            // Removes every other key from the bean itself through its key set.
            bean.keySet().retainAll(shown);
        }
        // The hooks run after the trimming, so the fields they add are not removed by it.
        accountAPIUtil.removeUnwantedFieldsForSCP(bean, apiRequest);
        accountAPIUtil.addAccountCIAdditionalFieldsIntoBean(bean);
        accountAPIUtil.addTopicGroupRelatedInfo(bean, apiRequest);
        accountAPIUtil.handleResponseForAccountComponent(bean, apiRequest);
        return bean;
    }

    /** The account of the path must exist (else 4004) and the caller may use it (else 4002). */
    private EntityBeanObject checkAccount(APIRequest apiRequest) throws Exception {
        // A null path id counts as not found.
        EntityBeanObject bean = apiRequest.entityId != null ? getBeanObject(apiRequest.entityId) : null;
        if (bean == null) {
            throw new SDPAPIException(4004, "id");
        }
        checkAuthorization(apiRequest, bean, false);
        return bean;
    }

    /** The accounts of a bulk call, or the one of the path, each checked as above. */
    private Long[] checkAccounts(APIRequest apiRequest) throws Exception {
        Long[] ids = apiRequest.inputData.getEntityIDs();
        // Without ids in the input the path id is used, and a null path id then fails with 4004
        // below.
        if (ids == null || ids.length == 0) {
            ids = new Long[]{apiRequest.entityId};
        }
        for (Long id : ids) {
            EntityBeanObject bean = id != null ? getBeanObject(id) : null;
            if (bean == null) {
                throw new SDPAPIException(4004, "id");
            }
            checkAuthorization(apiRequest, bean, false);
        }
        return ids;
    }

    private JSONArray getBeansOf(APIRequest apiRequest) throws Exception {
        JSONArray beans = new JSONArray();
        // Calls checkAccounts again, so each id is checked once more before its bean is read.
        for (Long id : checkAccounts(apiRequest)) {
            beans.put(getBeanObject(id));
        }
        return beans;
    }

    /** AccountMergeUtil.merge: its outcome, or its failure as the reply's failure. */
    private JSONObject merge(APIRequest apiRequest) throws Exception {
        HashMap<String, Object> details = AccountMergeUtil.getInstance().merge(apiRequest);
        // A failure carrying an SDPAPIException is rethrown as it is. Any other failure becomes a
        // 4001 with the failure message, which String.valueOf turns into "null" when absent.
        if (!AccountMergeUtil.MERGE_SUCCESS_STRING.equals(details.get(AccountMergeUtil.MERGE_STATUS_STRING))) {
            if (details.get("exception") instanceof SDPAPIException) {
                throw (SDPAPIException) details.get("exception");
            }
            throw new SDPAPIException(String.valueOf(details.get(AccountMergeUtil.MERGE_FAILURE_MESSAGE)), 4001, null);
        }
        // Only the status, the parent account id and the child ids reach the reply.
        JSONObject result = new JSONObject();
        result.put("status", details.get(AccountMergeUtil.MERGE_STATUS_STRING));
        result.put(AccountMergeUtil.MERGE_PARENT_ACCOUNT_ID_STRING, details.get(AccountMergeUtil.MERGE_PARENT_ACCOUNT_ID_STRING));
        result.put(AccountMergeUtil.MERGE_BULK_CHILD_ACCOUNT_IDS_STRING, details.get(AccountMergeUtil.MERGE_BULK_CHILD_ACCOUNT_IDS_STRING));
        return result;
    }

    private static JSONArray toIdNameArray(Map<Long, String> map) {
        JSONArray array = new JSONArray();
        for (Map.Entry<Long, String> entry : map.entrySet()) {
            // Ids become strings, and a null name is written as JSON null so the key stays
            // present. The order follows the map's iteration order.
            array.put(new JSONObject().put("id", String.valueOf(entry.getKey())).put("name", entry.getValue() == null ? JSONObject.NULL : entry.getValue()));
        }
        return array;
    }
}
