/*
 * Puts the MSP site checks in front of a site DELETE and replaces the base row removal with
 * deactivation; every other operation uses the default handling.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.setup.util.MSPSiteUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;

/**
 * Sites: a DELETE runs the MSP site hooks first. The site must be one getSiteDOForDeleteForMSP
 * returns (else 4004); checkDeletionForMSP refuses it (its message, and a failure 4005) when an
 * account has it as default site or the account admin may not reach its account; otherwise the
 * technicians' account mappings are handled (handleTechAccMappingOnSiteDeleteForMSP) and the
 * site is marked deleted, as the site page does (its rows stay).
 */
public class SiteHandler extends DefaultEntityHandler {

    public SiteHandler(Entity entity) {
        super(entity);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        // Only a plain DELETE that carries an id goes through the MSP checks.
        if (apiRequest.operation != EntityOperation.DELETE || !apiRequest.convenienceOperationName.isEmpty() || apiRequest.entityId == null) {
            return super.handleOperation(apiRequest);
        }
        MSPSiteUtil siteUtil = MSPSiteUtil.getInstance();
        if (siteUtil.getSiteDOForDeleteForMSP(new Long[]{apiRequest.entityId}, null).isEmpty()) {
            throw new SDPAPIException(4004, "id");
        }
        EntityMessages messages = new EntityMessages();
        // A refused deletion is not thrown. It is answered as an entity response carrying the
        // hook's messages plus a 4005 failure, and nothing is deleted.
        if (!siteUtil.checkDeletionForMSP(apiRequest, messages)) {
            messages.addFailure(4005, "id");
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
            er.addMessages(messages);
            return new APIResult(er);
        }
        // Technician account mappings are handled before the base operation reaches deleteRecord.
        siteUtil.handleTechAccMappingOnSiteDeleteForMSP(apiRequest);
        return super.handleOperation(apiRequest);
    }

    @Override
    protected void deleteRecord(APIRequest apiRequest) throws Exception {
        // This deactivation is the whole delete; the base row removal is never called.
        SiteUtil.getInstance().deactivateSites(apiRequest.entityId);
    }
}
