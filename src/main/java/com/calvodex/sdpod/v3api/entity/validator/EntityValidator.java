/*
 * Entity creates validators by reflection through the public Entity constructor, which subclasses
 * must keep. validateAndPreProcess rejects input by throwing and may change newBean before it is
 * stored.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Checks and completes the input of an add (oldBean null) or an update before it is written.
 * The registry names a validator per entity; the plain one accepts everything.
 */
public class EntityValidator {

    protected Entity entity;

    public EntityValidator(Entity entity) throws Exception {
        this.entity = entity;
    }

    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
    }
}
