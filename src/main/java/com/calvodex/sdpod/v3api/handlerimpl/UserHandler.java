package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.setup.util.MSPUserAdminUtil;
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
 * (login removed, SDUser.STATUS BLOCKED).
 */
public class UserHandler extends DefaultEntityHandler {

    public UserHandler(Entity entity) {
        super(entity);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        if (!"block_user".equals(apiRequest.convenienceOperationName)) {
            return super.handleOperation(apiRequest);
        }
        if (apiRequest.operation != EntityOperation.UPDATE) {
            throw new SDPAPIException(4001, "operation");
        }
        if (apiRequest.entityId == null || getBeanObject(apiRequest.entityId) == null) {
            throw new SDPAPIException(4004, "id");
        }
        JSONObject input = apiRequest.inputData.getBeanObjectInInput();
        if (!"block".equals(input.optString("status"))) {
            throw new SDPAPIException(4001, "status");
        }
        MSPUserAdminUtil.getInstance().blockUserDetails(new Long[]{apiRequest.entityId}, null);
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
        er.setData(new JSONObject().put(entity.getName(), getBeanObject(apiRequest.entityId)));
        return new APIResult(er);
    }
}
