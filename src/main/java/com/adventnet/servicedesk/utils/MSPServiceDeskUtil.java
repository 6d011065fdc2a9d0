/*
 * Extends the help-desk utility for multi-account use through one lazily created, synchronized
 * instance. The mail lookup falls back to requester e-mail addresses. The role-user query is
 * limited to technicians mapped to a given account. Recent-item entries for accounts get their own
 * URL and display name, while other modules keep the base behaviour.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;

public class MSPServiceDeskUtil extends HdServiceDeskUtil {

    private MSPServiceDeskUtil() throws Exception {
    }

    private static MSPServiceDeskUtil mspServiceDeskUtil = null;

    public static synchronized MSPServiceDeskUtil getInstance() throws Exception {
        if (mspServiceDeskUtil == null) {
            mspServiceDeskUtil = new MSPServiceDeskUtil();
        }
        return mspServiceDeskUtil;
    }

    public Long getUserIdForMail(String emailId, String fromAddress) throws Exception {
        // The base lookup by emailId runs first. Only when it finds no user is fromAddress matched
        // against RequesterEMailIDs and that row's USERID returned, which may also be null.
        Long userId = super.getUserIdForMail(emailId);
        if (userId == null) {
            userId = (Long) DBUtilities.getInstance().getResultObject("RequesterEMailIDs", new Criteria(new Column("RequesterEMailIDs", "EMAILID"), fromAddress, QueryConstants.EQUAL, false), "USERID");
        }
        return userId;
    }

    @Override
    public SelectQueryImpl getUsersforRoleQuery(Long roleid, Long mspAccountId) throws Exception {
        SelectQueryImpl sq = super.getUsersforRoleQuery(roleid, mspAccountId);
        // A null or zero account id leaves the base query unchanged.
        if(mspAccountId != null && mspAccountId != 0l){
            String[] joinCol11 = {"USER_ID"};
            String[] joinCol12 = {"TECHNICIANID"};

            // The inner join drops every user without a TechnicianAccountMapping row, matching
            // AaaUser.USER_ID to TECHNICIANID.
            Join j1 = new Join("AaaUser", "TechnicianAccountMapping", joinCol11, joinCol12, Join.INNER_JOIN);
            sq.addJoin(j1);
            Criteria crit = sq.getCriteria();
            Criteria c1 = new Criteria(Column.getColumn("TechnicianAccountMapping", "ACCOUNTID"), mspAccountId, QueryConstants.EQUAL);
            // ANDing with the existing criteria keeps the base role filter. For role 3 and account
            // 7, the result is the base criteria AND ACCOUNTID = 7.
            if (crit != null) {
                c1 = crit.and(c1);
            }

            sq.setCriteria(c1);
        }
        return sq;
    }
    
    @Override
     public DataObject updateRecentItemsList(Object id, String module, Long userID) throws Exception {
        String image = null;
        Long itemID = null;
        String urlStr = null;
        String disStr = null;
        if (module.equals("Account")) {
            urlStr = "AccountDef.do?accountID=" + id + "&fromAccTab=true&";
            // The id must be a Long here for the cast. Its ORG_NAME becomes the default display
            // text.
            disStr = (String) dbUtils.getResultObject("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), (Long) id, QueryConstants.EQUAL), "ORG_NAME");
            Long accID = new Long(id.toString());
            // Under an SCP license, a sub-account gets the view-sub-account URL and its
            // sub-account name in place of ORG_NAME.
            if (isSCPLicense() && AccountUtil.getInstance().isSubAccount(accID)) {
                urlStr = "AccountDef.do?accountID=" + id + "&subMode=viewSubAccount&fromAccTab=true&";
                disStr = AccountUtil.getInstance().getSubAccountName(accID);
            }
            AccountUtil.getInstance().getAccountCITypeID();
            // The image stays null for account entries.
            return updateRecentItems2Call(id, module, userID, urlStr, disStr, image);
        } else {
            return super.updateRecentItemsList(id, module, userID);
        }
    }
}
