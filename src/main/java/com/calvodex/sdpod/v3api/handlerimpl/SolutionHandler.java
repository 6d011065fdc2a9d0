/*
 * Runs the default add and update of a solution, then sets the saved solution's user groups by
 * passing its data object to UserGroupUtil with no groups chosen, acting as "add" or "edit".
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import org.json.JSONObject;

/**
 * Solutions: after an add or update the solution's user groups are set as a solution save sets
 * them (UserGroupUtil.handleUserGroups with no groups chosen: the groups its topic leads to).
 */
public class SolutionHandler extends DefaultEntityHandler {

    public SolutionHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected JSONObject addRecord(APIRequest apiRequest) throws Exception {
        // The record is saved first, so the groups are worked out from the stored solution and not
        // from the raw input.
        JSONObject data = super.addRecord(apiRequest);
        UserGroupUtil.getInstance().handleUserGroups(SolutionDetailsUtil.getInstance().getSolutionDataObject(apiRequest.entityId), null, "add", "Solution");
        return data;
    }

    @Override
    protected JSONObject updateRecord(APIRequest apiRequest) throws Exception {
        JSONObject data = super.updateRecord(apiRequest);
        // The action string is the only difference from the add path. The return value is still
        // the default handler's reply.
        UserGroupUtil.getInstance().handleUserGroups(SolutionDetailsUtil.getInstance().getSolutionDataObject(apiRequest.entityId), null, "edit", "Solution");
        return data;
    }
}
