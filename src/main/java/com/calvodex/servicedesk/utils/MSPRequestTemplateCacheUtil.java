/*
 * Builds the query fresh for the current user on every call, selecting all RequestTemplate_List
 * columns. It is unrestricted for a user who may view all; for anyone else it is limited by scope
 * criteria built from that user's accounts.
 */
package com.calvodex.servicedesk.utils;

import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.MSPAGMappingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.AccountUtilStub;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil;

/** The request templates the logged-in user may use, read from the database on each call. */
public class MSPRequestTemplateCacheUtil {

    private static final MSPRequestTemplateCacheUtil INSTANCE = new MSPRequestTemplateCacheUtil();

    private MSPRequestTemplateCacheUtil() {
    }

    public static MSPRequestTemplateCacheUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The RequestTemplate_List rows open to the user's accounts (every template for a user who
     * may view all).
     */
    public DataObject getAllTemplatesDOFromCache() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("RequestTemplate_List")); //No I18N
        query.addSelectColumn(Column.getColumn("RequestTemplate_List", "*")); //No I18N
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        // The view-all check comes first, so the account lookup runs only for restricted users.
        if (!MSPAPIAdminUtil.getInstance().canUserViewAll(userId)) {
            // The account utility registered under ACCOUNT_UTIL is cast to AccountUtilStub, so it
            // has to be of that type.
            AccountUtilStub accountUtil = (AccountUtilStub) ServiceDeskUtil.getUtilClassInstance("ACCOUNT_UTIL", null); //No I18N
            List accounts = accountUtil.getUserAccounts(userId);
            // A null account list is passed on as null, not as an empty array.
            Criteria crit = MSPAGMappingUtil.getInstance("request_template").mergeTemplateScopeCriteria(null, accounts == null ? null : accounts.toArray()); //No I18N
            query.setCriteria(crit);
        }
        return DataAccessUtil.getInstance().get(query);
    }
}
