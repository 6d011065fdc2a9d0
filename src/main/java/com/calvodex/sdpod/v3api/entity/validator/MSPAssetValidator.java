/*
 * Fills in a missing account on newly added assets from their site, then runs the inherited
 * validation. Only an ADD request that carries a non-null site and no non-null account is changed:
 * the site's account is looked up and put on the bean as a temporary reference object.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.logging.Logger;

public class MSPAssetValidator extends AssetValidator {

    Logger logger=Logger.getLogger(MSPAssetValidator.class.getName());

    public MSPAssetValidator(Entity entity) throws Exception {
        super(entity);
    }

    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if( apiRequest != null && apiRequest.operation == EntityOperation.ADD && newBean.has("site") && !newBean.isNull("site")
                && !(newBean.has("account") && !newBean.isNull("account")) )
        {
            Long siteId = newBean.getEntityBeanObject("site").getId();
            if(siteId != null)
            {
                Long accId = AccountUtil.getInstance().getAccountForSite(siteId);
                // A site that maps to no account leaves the bean untouched. An account sent in the
                // request is never overwritten.
                if(accId != null)
                {
                    EntityBeanObject eob = EntityBeanUtil.getTempObject("account",accId);
                    newBean.put("account",eob);
                }
            }
        }
        // Runs for every operation and after any derivation, so the parent always receives the
        // bean with the derived account already in place.
        super.validateAndPreProcess(oldBean, newBean);
    }
}
