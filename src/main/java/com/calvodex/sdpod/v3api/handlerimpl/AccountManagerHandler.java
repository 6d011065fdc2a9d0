/*
 * Extends the plain entity handler in two ways, and all other calls go to DefaultEntityHandler
 * unchanged. Every bean the handler builds, whether from a get, a list page or an add or update
 * response, runs one extra query for the accounts whose sales rep is that record. The convenience
 * operation only checks that the id resolves to a stored record of this entity, and it writes
 * nothing.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Account managers (users holding SDAccountManager): the plain record plus "associated_accounts",
 * [{"id", "name"}] of the accounts whose sales rep (PortalAccounts.SALESREP_ID) the user is, as
 * AccountUtil.getSalesRepAccounts reads them. The operation associate_to_instance makes an account
 * manager known to the instance of the call; the program runs one instance, whose account managers
 * are all the users holding SDAccountManager, so it succeeds for an account manager and fails
 * (4004) for any other id. It answers {"associate_to_instance": {"response_status": {...}}}, with
 * the failure's "message" in that status.
 */
public class AccountManagerHandler extends DefaultEntityHandler {

    public AccountManagerHandler(Entity entity) {
        super(entity);
    }

    /**
     * Only the one convenience operation is handled here; any other operation name, including
     * none, goes to the plain dispatch.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        if (!"associate_to_instance".equals(apiRequest.convenienceOperationName)) {
            return super.handleOperation(apiRequest);
        }
        EntityMessages messages = new EntityMessages();
        // getBeanObject looks the id up in this entity's own query with no parent criteria, so any
        // id the entity's table does not return fails. A null id fails the same way without a
        // query.
        if (apiRequest.entityId == null || getBeanObject(apiRequest.entityId) == null) {
            messages.addFailure(4004, "id");
        }
        // The status is built before the message is copied into it. A success therefore carries no
        // "message" key, and a failure carries the first failure's text.
        JSONObject status = messages.getMessagesJSON(null, false);
        if (!messages.getMessages().isEmpty()) {
            status.put("message", messages.getMessages().get(0).getString("message"));
        }
        // The messages go both into the status object and onto the response itself, so the failure
        // shows in both places.
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
        er.setData(new JSONObject().put("associate_to_instance", new JSONObject().put("response_status", status)));
        er.addMessages(messages);
        return new APIResult(er);
    }

    @Override
    protected EntityBeanObject toBean(DataObject dob, Row row) throws Exception {
        // The plain bean comes first. The extra key is then added to it, so every registered field
        // stays as DefaultEntityHandler built it.
        EntityBeanObject bean = super.toBean(dob, row);
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AccountDefinition"));
        sq.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
        sq.addJoin(new Join("AccountDefinition", "PortalAccounts", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"}, Join.INNER_JOIN));
        // The record's primary-key value is matched against PortalAccounts.SALESREP_ID, and the
        // inner join keeps only accounts that have a PortalAccounts row.
        sq.setCriteria(new Criteria(Column.getColumn("PortalAccounts", "SALESREP_ID"), row.get(entity.getPKColumn()), QueryConstants.EQUAL));
        sq.addSortColumn(new SortColumn(Column.getColumn("AccountDefinition", "ORG_NAME"), true));
        DataObject accounts = DataAccess.get(sq);
        JSONArray associated = new JSONArray();
        // With no matching account the result has no AccountDefinition table, and the loop is
        // skipped, so "associated_accounts" is an empty array rather than missing.
        Iterator<?> rows = accounts.containsTable("AccountDefinition") ? accounts.getRows("AccountDefinition") : null;
        while (rows != null && rows.hasNext()) {
            Row account = (Row) rows.next();
            // ORG_ID is turned into a string, matching the string "id" that the plain beans carry.
            // ORG_NAME is put as read, so a null name leaves out the "name" key.
            associated.put(new JSONObject().put("id", String.valueOf(account.get("ORG_ID"))).put("name", account.get("ORG_NAME")));
        }
        bean.put("associated_accounts", associated);
        return bean;
    }
}
