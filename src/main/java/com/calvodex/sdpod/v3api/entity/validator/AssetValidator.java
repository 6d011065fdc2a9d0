/*
 * Its override only delegates to EntityValidator's empty method, so every asset add or update
 * passes unchanged. Entity creates it by reflection through the Entity constructor.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/** Validator of the asset entity; the plain checks of EntityValidator. */
public class AssetValidator extends EntityValidator {

    public AssetValidator(Entity entity) throws Exception {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        super.validateAndPreProcess(oldBean, newBean);
    }
}
