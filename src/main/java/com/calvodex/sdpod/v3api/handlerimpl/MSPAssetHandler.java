/*
 * Extends the asset API handler with account-aware behaviour. handleOperation adds a
 * "_share_asset_to_accounts" operation that replaces the share list of an asset owned by the MSP
 * organization. When assets are offered as allowed values for a request or request_maintenance,
 * getIdsForAssetAllowedValues resolves user, site, account and department ids.
 * getSelectQueryForAllowedValues uses them to join ResourceOwner, and
 * getBaseCriteriaForAllowedValues uses them to narrow by site and account and to widen by shared
 * assets. getMetaDataFor marks the account field optional.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.MSPAssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.RequestMaintenance;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAssetHandler extends AssetHandler {
    protected static final Logger LOGGER = Logger.getLogger(MSPAssetHandler.class.getName());

    public MSPAssetHandler(Entity entity) {
        super(entity);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        // Only this operation is handled here; every other operation falls through to the parent
        // at the end.
        if( apiRequest.convenienceOperationName.equals("_share_asset_to_accounts") )
        {
            EntityMessages em = new EntityMessages();
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.entity.getName());
            try
            {
                Long assetId = apiRequest.entityId;
                // Sharing is allowed only for assets owned by the MSP organization account. An
                // asset with a null account fails the equals check and gets failure 4001 on "id".
                Long assetAccountId = MSPAssetUtil.getInstance().getResourceAccount(assetId);
                if(AccountUtil.getInstance().getMSPOrganization().equals(assetAccountId) == false)
                {
                    em.addFailure(4001,"id");
                }
                else
                {
                    // getJSONArray throws when "account_ids" is missing or is not an array. The
                    // catch below turns that into a failure entry.
                    JSONArray accIds = apiRequest.inputData.getInputJSON().getJSONArray("account_ids");
                    if(accIds.isEmpty() == false)
                    {
                        // Existing mappings for the asset are deleted before the new rows are
                        // added, so the call replaces the share list rather than appending to it.
                        Criteria criteria = new Criteria(Column.getColumn("ShareAssetsToAccountMapping", "RESOURCEID"), assetId, QueryConstants.EQUAL);
                        DataAccessUtil.getInstance().delete(criteria);
                        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
                        for (Object accObj : accIds) {
                            Row r = new Row("ShareAssetsToAccountMapping");
                            // Each element is parsed from its string form, so both 12 and "12"
                            // give account 12. A non-numeric entry throws and is reported through
                            // the catch.
                            Long accId = Long.valueOf(accObj.toString());
                            r.set("RESOURCEID", assetId);
                            r.set("ACCOUNTID", accId);
                            dob.addRow(r);
                        }
                        DataAccessUtil.getInstance().add(dob);
                    }else{
                        em.addFailure(4012, "account");
                    }
                }
                er.addMessages(em);
            }
            catch(Exception e)
            {
                // Any exception becomes a failure entry in the same response and is logged at
                // SEVERE, so this operation always returns an APIResult.
                em.addFailure(e);
                er.addMessages(em);
                LOGGER.log(Level.SEVERE, e.getMessage(),e);
            }
            return new APIResult(er);
        }
        return super.handleOperation(apiRequest);
    }

    /**
     * For request and request_maintenance, the parent's criteria are narrowed to the requester's
     * site and to the resolved account. For an account that is not the MSP organization, assets
     * shared with that account are then ORed in.
     */
    protected Criteria getBaseCriteriaForAllowedValues( Criteria toReturn, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest ) throws Exception
    {
        // Keeps the caller's criteria before the parent changes them, so the shared-asset branch
        // reuses only the original filter and not the parent's additions.
        Criteria baseCri = toReturn;
        toReturn = super.getBaseCriteriaForAllowedValues(toReturn, referringEntity, referringField,referringEntityId, thisEntityJSON, currentValueInDB, apiRequest);
        if("request".equals(referringEntity.getName()) || "request_maintenance".equals(referringEntity.getName()))
        {
            HashMap<String,Long> idsMap = getIdsForAssetAllowedValues(referringEntity,apiRequest);
            Long userId = idsMap.get("userId");
            Long accountID = idsMap.get("accountID");
            boolean defaultConfigVal = (Boolean)HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS");//No I18N
            // The site restriction applies only to a plain requester. That means a known user who
            // is not an MSP user, not a technician and not an SDAccountManager, with both
            // "SHOWWSOFREQINSS" and the requester "View_All_Sites" setting off.
            if(userId != null && !defaultConfigVal && !AccountUtil.getInstance().isMSPUser(userId) && !ServiceDeskUtil.getInstance().isTechnicianCheck(userId) &&
                    !ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Requester_WOAssetView", "View_All_Sites") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", userId)) {
                toReturn = APIFrameworkUtil.mergeCriteria(toReturn,new Criteria(Column.getColumn("Resources", "SITEID"), ServiceDeskUtil.getInstance().getRequesterSite(userId), QueryConstants.EQUAL));
            }
            // An account id of 0 is treated as no account, so neither the account filter nor the
            // shared-asset widening is added.
            if(accountID != null && accountID != 0)
            {
                toReturn = APIFrameworkUtil.mergeCriteria(toReturn, new Criteria(Column.getColumn("ResourceAccountMapping", "ACCOUNTID"), accountID, QueryConstants.EQUAL));
                if(AccountUtil.getInstance().isMSPOrganization(accountID) == false)
                {
                    Criteria shareAssetCriteria = MSPDeskUtil.getInstance().getShareAssetCriteria(accountID,"Resources");
                    if(userId != null)
                    {
                        // Shared assets are further tied to the user as owner, or to the user's
                        // department when one was resolved.
                        Criteria userCrit = new Criteria(Column.getColumn("ResourceOwner","USERID"), userId,QueryConstants.EQUAL);
                        Long deptId = idsMap.get("deptId");
                        if(deptId != null)
                        {
                            userCrit = userCrit.or(new Criteria(Column.getColumn("ResourceOwner","DEPTID"), deptId,QueryConstants.EQUAL));
                        }
                        shareAssetCriteria = APIFrameworkUtil.mergeCriteria(shareAssetCriteria,userCrit,false);
                    }
                    shareAssetCriteria = APIFrameworkUtil.mergeCriteria(shareAssetCriteria, baseCri);
                    // An asset qualifies either by belonging to the account (and site, when
                    // applied) or by being shared to it. When no criteria exist yet, the shared
                    // criteria stand alone.
                    toReturn = toReturn == null ? shareAssetCriteria : toReturn.or(shareAssetCriteria);

                }
            }
        }
        return toReturn;
    }

    /**
     * Adds a LEFT join from Resources to ResourceOwner on RESOURCEID. The ResourceOwner criteria
     * in getBaseCriteriaForAllowedValues need this join. The table check keeps it from being
     * joined twice.
     */
    protected SelectQuery getSelectQueryForAllowedValues( Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params ,APIRequest apiRequest) throws Exception
    {
        SelectQuery sql = super.getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, params, apiRequest);
        if( ("request".equals(referringEntity.getName()) || "request_maintenance".equals(referringEntity.getName())) && !sql.getTableList().contains(Table.getTable("ResourceOwner")))
        {
            HashMap<String,Long> idsMap = getIdsForAssetAllowedValues(referringEntity,apiRequest);
            Long accountID = idsMap.get("accountID");
            if(!AccountUtil.getInstance().isMSPOrganization(accountID))
            {
                Long userId = idsMap.get("userId");
                if(userId != null)
                {
                    sql.addJoin(new Join("Resources", "ResourceOwner", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
                }
            }
        }
        return sql;
    }


    /**
     * Fills each id from the first source that supplies it, in this order: thread-local account,
     * list-info search criteria, request body, current work-order bean, old bean on update, then
     * lookups. Any other entity gets an empty map, so every key reads null.
     */
    private HashMap<String,Long> getIdsForAssetAllowedValues(Entity referringEntity, APIRequest apiRequest) throws Exception
    {
        HashMap<String, Long> idsMap = new HashMap<String, Long>();
        if("request".equals(referringEntity.getName()) || "request_maintenance".equals(referringEntity.getName()))
        {
            Long userId = null;
            Long siteId = null;
            Long accountID = AccountThreadLocal.getAccountId();

            if( apiRequest.inputData.listInfoObj != null )
            {
                JSONObject listInfo = apiRequest.inputData.listInfoObj.getListInfo();
                // search_criteria may be a single object or an array. A single object is wrapped
                // in a new array so both forms take the same loop.
                if( listInfo.has("search_criteria") )
                {
                    JSONArray searchCriteria = new JSONArray();
                    if( listInfo.get("search_criteria") instanceof JSONArray )
                    {
                        searchCriteria = (JSONArray) listInfo.get("search_criteria");
                    }
                    else if( listInfo.get("search_criteria") instanceof JSONObject)
                    {
                        searchCriteria.put((JSONObject) listInfo.get("search_criteria"));
                    }
                    for (int i = 0; i < searchCriteria.length(); i++) {
                        JSONObject crit = searchCriteria.getJSONObject(i);
                        // A "site.id" criterion is taken only when no account is set, meaning null
                        // or 0.
                        if ("site.id".equals(crit.get("field")) && (accountID == null || accountID == 0) ) {
                            try {
                                // optLong gives 0 instead of throwing for a value that is not a
                                // number, so the site id can end up as 0.
                                siteId = crit.optLong("value");
                            } catch (NumberFormatException nfe) {
                                LOGGER.log(Level.INFO, "Exception while trying to convert string to lonf serch criteria account id {0}", nfe.getMessage());
                            }
                            // When search_criteria was an array, this removes the entry from the
                            // request's own list info. The loop stops at the first site or user
                            // criterion, so at most one of the two is read here.
                            searchCriteria.remove(i);
                            break;
                        }
                        if ("user.id".equals(crit.get("field"))) {
                            try {
                                userId= crit.optLong("value");
                            } catch (NumberFormatException nfe) {
                                LOGGER.log(Level.INFO, "Exception while trying to convert string to lonf serch criteria account id {0}", nfe.getMessage());
                            }
                            searchCriteria.remove(i);
                            break;
                        }
                    }
                }
            }
            JSONObject inputJSON = apiRequest.inputData.getInputJSON().optJSONObject(referringEntity.getName());
            // A requester without an "id" is ignored. getJSONObject throws when "requester",
            // "site" or "account" is present but is not an object.
            if(inputJSON != null && userId == null && inputJSON.has("requester") && inputJSON.getJSONObject("requester").has("id"))
            {
                userId = inputJSON.getJSONObject("requester").optLong("id");
            }
            if(inputJSON != null && siteId == null && inputJSON.has("site"))
            {
                siteId =inputJSON.getJSONObject("site").optLong("id");
            }
            if(inputJSON != null && accountID == null && inputJSON.has("account"))
            {
                accountID =inputJSON.getJSONObject("account").optLong("id");
            }
            // For requests, the current work-order bean overrides the site and account found so
            // far. Its requester is used only when no user is known yet.
            if("request".equals(referringEntity.getName()))
            {
                MSPWorkOrder woBean = (MSPWorkOrder) apiRequest.inputData.getCurrentBeanObject();
                if(woBean != null)
                {
                    if(woBean.has("site"))
                    {
                        siteId = woBean.getJSONObject("site").optLong("id");
                    }
                    if(woBean.has("account"))
                    {
                        accountID = woBean.getJSONObject("account").optLong("id");
                    }
                    if(userId == null)
                    {
                        userId = woBean.getRequesterID();
                    }

                }
            }
            // On update, the stored record fills whatever is still missing. The
            // request_maintenance branch reads no account from it.
            if(apiRequest.operation.equals(EntityOperation.UPDATE))
            {
                if("request".equals(referringEntity.getName()))
                {
                    MSPWorkOrder oldBean = (MSPWorkOrder) apiRequest.authInfo.oldBean;
                    if(userId == null)
                    {
                        userId = oldBean.getRequesterID();
                    }
                    if(siteId == null)
                    {
                        siteId = oldBean.getSiteID();
                    }
                    if(accountID == null)
                    {
                        accountID = oldBean.getAccountID();
                    }
                }
                if("request_maintenance".equals(referringEntity.getName()))
                {
                    RequestMaintenance oldBean = (RequestMaintenance) (Object) apiRequest.authInfo.oldBean;
                    if(userId == null)
                    {
                        userId = oldBean.getRequesterID();
                    }
                    if(siteId == null)
                    {
                        siteId = oldBean.getSiteID();
                    }
                }
            }
            // When only a user is known, the user's site is used, and that site then supplies the
            // account when none is set or it is 0. Example: user 5 in site 3, which maps to
            // account 9, gives accountID 9, siteId 3 and userId 5.
            if(siteId == null && accountID == null && userId != null)
            {
                siteId = ServiceDeskUtil.getInstance().getUserSite(userId);
            }
            if(siteId != null && (accountID == null || accountID == 0))
            {
                accountID = AccountUtil.getInstance().getAccountForSite(siteId);
            }
            idsMap.put("accountID",accountID);
            idsMap.put("siteId",siteId);
            idsMap.put("userId",userId);
            if(userId != null)
            {
                // "deptId" is set only for a known user, and getBaseCriteriaForAllowedValues adds
                // the department match only when it is present.
                Long deptId = ServiceDeskUtil.getInstance().getUserDeptID(userId);
                idsMap.put("deptId",deptId);
            }

        }
        return idsMap;
    }

    /**
     * Changes the parent's metadata in place, setting metainfo.fields.account to not mandatory.
     * The object is left as it is when any of those levels is missing or JSON null.
     */
    protected JSONObject getMetaDataFor( APIRequest apiRequest ) throws Exception
    {
        JSONObject metaDataObj = super.getMetaDataFor(apiRequest);
        if(metaDataObj != null && metaDataObj != JSONObject.NULL && metaDataObj.has("metainfo") && !metaDataObj.isNull("metainfo")) {
            JSONObject metaObj = metaDataObj.getJSONObject("metainfo");
            if(metaObj != null && metaObj != JSONObject.NULL && metaObj.has("fields") && !metaObj.isNull("fields")) {
                JSONObject fieldsObj = metaObj.getJSONObject("fields");
                if(fieldsObj != null && fieldsObj != JSONObject.NULL && fieldsObj.has("account") && !fieldsObj.isNull("account")) {
                    //Setting account field as non mandatory
                    metaDataObj.getJSONObject("metainfo").getJSONObject("fields").getJSONObject("account").put("mandatory", false);
                }
            }
        }
        return metaDataObj;
    }
}
