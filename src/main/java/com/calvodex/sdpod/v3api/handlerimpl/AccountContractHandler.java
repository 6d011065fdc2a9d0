/*
 * Extends the default handler at two points. Every converted contract row gets its four recipient
 * objects, and a single-record read is afterwards filled with allowance details in place.
 * getRecipients runs two queries for each non-null notification id, so converting n contracts can
 * issue up to 8n queries.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The accountcontract entity: its record also carries the recipients of the contract's mails,
 * pre_expiry_notify, post_expiry_notify, usage_notify and bill_notify, each
 * {"notify_users": [{"id", "name", "email_id"}], "notify_emails": [address, ...]}, read from the
 * AccContNotification row the contract names (PRENOTIFICATIONID, POSTNOTIFICATIONID,
 * USAGENOTIFICATIONID, BILLINGNOTIFICATIONID) with its AccountContractNotificationUsers and
 * AccountContractNotificationEmails rows. No row: empty lists. A read of one contract also gives
 * its allowance (MSPBillingUtil.fillAllowanceAndServicePlanDetails).
 */
public class AccountContractHandler extends DefaultEntityHandler {

    /**
     * Pairs of output key and contract column; the order of the pairs sets the order in which the
     * keys are added.
     */
    private static final String[][] NOTIFY_FIELDS = {
        {"pre_expiry_notify", "PRENOTIFICATIONID"}, {"post_expiry_notify", "POSTNOTIFICATIONID"},
        {"usage_notify", "USAGENOTIFICATIONID"}, {"bill_notify", "BILLINGNOTIFICATIONID"}};

    public AccountContractHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected EntityBeanObject toBean(DataObject dob, Row row) throws Exception {
        EntityBeanObject bean = super.toBean(dob, row);
        for (String[] notify : NOTIFY_FIELDS) {
            // A contract with no notification of a kind gives null here, and getRecipients then
            // returns empty lists.
            bean.put(notify[0], getRecipients(row.get(notify[1])));
        }
        return bean;
    }

    @Override
    protected JSONObject getRecord(APIRequest apiRequest) throws Exception {
        JSONObject data = super.getRecord(apiRequest);
        // Relies on the default read placing the bean under the entity name. The bean is filled in
        // place, so the returned data already carries the allowance.
        MSPBillingUtil.getInstance().fillAllowanceAndServicePlanDetails((EntityBeanObject) data.get(entity.getName()));
        return data;
    }

    private JSONObject getRecipients(Object notificationId) throws Exception {
        JSONArray users = new JSONArray();
        JSONArray emails = new JSONArray();
        if (notificationId != null) {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AccountContractNotificationUsers"));
            // The inner join drops links without an AaaUser row. The two left joins keep users
            // without contact info, who then get a null email_id.
            sq.addJoin(new Join("AccountContractNotificationUsers", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
            // All columns of the four tables are selected so the DataObject holds rows for every
            // joined table, which the getRow lookups below need.
            for (String table : new String[]{"AccountContractNotificationUsers", "AaaUser", "AaaUserContactInfo", "AaaContactInfo"}) {
                sq.addSelectColumn(Column.getColumn(table, "*"));
            }
            sq.setCriteria(new Criteria(Column.getColumn("AccountContractNotificationUsers", "CONTRACTNOTIFICATIONID"), notificationId, QueryConstants.EQUAL));
            DataObject userDO = DataAccess.get(sq);
            for (Iterator it = userDO.getRows("AaaUser"); it.hasNext();) {
                Row user = (Row) it.next();
                // getRow with a related row returns the row of the other table joined to it, or
                // null when the left join found none.
                Row link = userDO.getRow("AaaUserContactInfo", user);
                Row contact = link == null ? null : userDO.getRow("AaaContactInfo", link);
                JSONObject userJSON = new JSONObject().put("id", user.get("USER_ID")).put("name", user.get("FIRST_NAME"));
                // JSONObject.NULL keeps the email_id key present; putting a plain null would
                // remove it.
                userJSON.put("email_id", contact == null || contact.get("EMAILID") == null ? JSONObject.NULL : contact.get("EMAILID"));
                users.put(userJSON);
            }
            // Free addresses live in their own table, keyed by the same notification id, and need
            // a second query.
            DataObject mailDO = DataAccess.get("AccountContractNotificationEmails", new Criteria(Column.getColumn("AccountContractNotificationEmails", "CONTRACTNOTIFICATIONID"), notificationId, QueryConstants.EQUAL));
            for (Iterator it = mailDO.getRows("AccountContractNotificationEmails"); it.hasNext();) {
                emails.put(((Row) it.next()).get("EMAILADDRESS"));
            }
        }
        // Both keys are always present, even when the arrays are empty.
        return new JSONObject().put("notify_users", users).put("notify_emails", emails);
    }
}
