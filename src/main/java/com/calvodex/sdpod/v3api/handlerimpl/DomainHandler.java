package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/** Handler of the domain entity: the plain operations (authorization and search hooks of DefaultEntityHandler). */
public class DomainHandler extends DefaultEntityHandler {

    public DomainHandler(Entity entity) {
        super(entity);
    }
}
