/*
 * Limits the domain API to accounts the user may see. isAuthorized adds a thread-local account
 * check after the inherited decision. For entities with both "account" and "sharedaccount" fields,
 * getSearchCriteria builds an account filter through getSharedDomainCriteria. For allowed-values
 * calls that filter replaces the parent's criteria; otherwise it is merged into them.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.asset.util.MSPScanUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONArray;

public class MSPDomainHandler extends DomainHandler{

    protected static final Logger LOGGER = Logger.getLogger(MSPDomainHandler.class.getName());


    public MSPDomainHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // A denial from the parent is returned as it is. The account check below can only turn an
        // allowed result into a denial, and an account id of 0 counts as unset.
        boolean isAuthorized=super.isAuthorized(info,definedRoles,eob,apiRequest);

        //Account validation is performed only when an account is set in the thread local
        if (isAuthorized){
            Long accountID = AccountThreadLocal.getAccountId();
            if(accountID != null && !Long.valueOf(0L).equals(accountID) && !AccountUtil.getInstance().isUserPermittedForAccount(accountID, null)) {
                //Authorisation fails only if user doesn't have privilege for account specified in current thread local.
                return false;
            }
        }
        return isAuthorized;
    }

    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception
    {
        Criteria toRet = super.getSearchCriteria(input, sq);
        String accountFieldName = "account";
        String sharedAccountFieldName = "sharedaccount";
        if( EntityFields.getFieldMap(entity).containsKey(accountFieldName) && EntityFields.getFieldMap(entity).containsKey(sharedAccountFieldName)) {
            APIRequest apiRequest = APIContext.getAPIRequest();
            // Allowed-values requests use only the domain list and discard the parent's search
            // criteria. When no APIRequest is in context, the merge path is taken.
            boolean useDerivedColumn = apiRequest != null && "allowed_values".equals(apiRequest.convenienceOperationName);
            Criteria searchCrit = getSharedDomainCriteria(useDerivedColumn);
            if(useDerivedColumn)
            {
                toRet = searchCrit;
            }
            else
            {
                toRet = APIFrameworkUtil.mergeCriteria(toRet,searchCrit);
            }
        }
        return toRet;
    }

    /**
     * Returns the current user's accounts as an array so they can feed an IN criterion.
     */
    public Object[] getTechsAccount() throws Exception{
        AccountUtil accountUtil=AccountUtil.getInstance();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        return accountUtil.getUserAccounts(userId).toArray();
    }

    /**
     * The filter depends on the case. Allowed-values calls use the scanned domain list. A set
     * thread-local account is matched against either the shared or the owning mapping table. With
     * no account, a user without the SDAdmin role is limited to their own accounts across the same
     * two tables, and an SDAdmin gets null.
     */
    private Criteria getSharedDomainCriteria(boolean useDerivedColumn)throws Exception{
            Criteria accountCri=null;
            Long accountID = AccountThreadLocal.getAccountId();
            if( useDerivedColumn )
            {
                // The thread-local account is passed here even when it is null or 0. The resulting
                // list is reduced to the ids of its CommonListForm entries.
                ArrayList list = MSPScanUtil.getInstance().getDomains(accountID);
                ArrayList domains = new ArrayList();
                for( Object o : list)
                {
                    CommonListForm clf = (CommonListForm)o;
                    domains.add(clf.getId());
                }
                accountCri = new Criteria(Column.getColumn("DomainInfo","DOMAINID"),domains.toArray(),QueryConstants.IN);
            }
            else if(accountID != null && !Long.valueOf(0L).equals(accountID))
            {
                accountCri = new Criteria(Column.getColumn("SharedDomainAccMapping","ACCOUNTID"), accountID,QueryConstants.EQUAL);
                accountCri = accountCri.or(new Criteria(Column.getColumn("DomainAccountMapping","ACCOUNTID"), accountID,QueryConstants.EQUAL));
            }
            else if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
            {
                Object[] techAccounts = getTechsAccount();
                accountCri=new Criteria(Column.getColumn("SharedDomainAccMapping","ACCOUNTID"),techAccounts,QueryConstants.IN);
                accountCri=accountCri.or(new Criteria(Column.getColumn("DomainAccountMapping","ACCOUNTID"),techAccounts,QueryConstants.IN));
            }
            return accountCri;
    }

}
