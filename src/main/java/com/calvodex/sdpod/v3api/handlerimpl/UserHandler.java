/*
 * Plain user calls go to the default handler. The "block_user" convenience operation is checked
 * here: it must be an UPDATE, the id must resolve to a user, and the input status must be "block".
 * The user is then blocked through MSPUserAdminUtil, and the reread bean is returned. An update
 * reads the user's SDUser and AaaUser rows before and after the default update, and records the
 * pair as CI history.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.setup.util.MSPUserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * Users: the plain record, and the UPDATE operation "block_user" (input {"status": "block"},
 * AccountUtil.blockRequesters), which blocks the user as MSPUserAdminUtil.blockUserDetails does
 * (login removed, SDUser.STATUS BLOCKED). An update writes the change to the user's CI history.
 */
public class UserHandler extends DefaultEntityHandler {

    public UserHandler(Entity entity) {
        super(entity);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        // Any other convenience operation, or none, goes unchanged to the default handling.
        if (!"block_user".equals(apiRequest.convenienceOperationName)) {
            return super.handleOperation(apiRequest);
        }
        if (apiRequest.operation != EntityOperation.UPDATE) {
            throw new SDPAPIException(4001, "operation");
        }
        // The bean lookup is also the existence check, so an unknown id fails with 4004 before
        // anything is blocked.
        if (apiRequest.entityId == null || getBeanObject(apiRequest.entityId) == null) {
            throw new SDPAPIException(4004, "id");
        }
        JSONObject input = apiRequest.inputData.getBeanObjectInInput();
        if (!"block".equals(input.optString("status"))) {
            throw new SDPAPIException(4001, "status");
        }
        // Blocks just this one user. The bean is read again afterwards, so the reply shows the
        // user as it is after blocking.
        MSPUserAdminUtil.getInstance().blockUserDetails(new Long[]{apiRequest.entityId}, null);
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
        er.setData(new JSONObject().put(entity.getName(), getBeanObject(apiRequest.entityId)));
        return new APIResult(er);
    }

    @Override
    protected JSONObject updateRecord(APIRequest apiRequest) throws Exception {
        // The old rows must be read before the default update writes. Otherwise the history would
        // compare the new state with itself.
        DataObject oldDO = getUserDO(apiRequest.entityId);
        JSONObject data = super.updateRecord(apiRequest);
        // The history is given the new rows first and the old rows third, both built by getUserDO.
        CMDBUtil.getInstance().insertCIHistoryInfo(getUserDO(apiRequest.entityId), null, oldDO, Boolean.TRUE);
        return data;
    }

    /** The user's SDUser and AaaUser rows. */
    private static DataObject getUserDO(Long userId) throws Exception {
        // SDUser and AaaUser are keyed by differently named columns, USERID and USER_ID, holding
        // the same id. The AaaUser rows are merged into the same data object.
        DataObject userDO = DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL));
        userDO.merge(DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL)));
        return userDO;
    }
}
