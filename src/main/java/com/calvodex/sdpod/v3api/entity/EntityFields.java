/*
 * Static pass-throughs to an entity's field map for code outside the package. getFieldMap gives
 * the read-only view and getFields a fresh modifiable list.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The registered fields of an entity. */
public class EntityFields {

    public static Map<String, Field> getFieldMap(Entity entity) {
        return entity.getFieldMap();
    }

    public static List<Field> getFields(Entity entity) {
        return new ArrayList<>(entity.getFieldMap().values());
    }

    public static Field getFieldByName(Entity entity, String name) {
        return entity.getFieldByName(name);
    }
}
