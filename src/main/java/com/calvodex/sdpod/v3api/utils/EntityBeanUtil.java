/*
 * Compares two entity beans field by field to report changed values, and builds id-only beans for
 * references. Values are normalized before comparing, so a reference or time object counts as
 * unchanged when its id or value matches, even if other keys differ.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/** Helpers on entity beans. */
public class EntityBeanUtil {

    /**
     * The fields of newBean whose value differs from oldBean's. References compare by id and time
     * values by "value"; a JSON null counts as null.
     */
    public static Map<String, FieldDiff> getDiff(EntityBeanObject oldBean, EntityBeanObject newBean) {
        Map<String, FieldDiff> diff = new LinkedHashMap<>();
        if (newBean == null) {
            return diff;
        }
        // Only keys of newBean are checked, so a key present only in oldBean is never reported.
        for (String key : newBean.keySet()) {
            Object newValue = plain(newBean.opt(key));
            // With no old bean, every new field that is not null counts as changed.
            Object oldValue = oldBean != null ? plain(oldBean.opt(key)) : null;
            // Old {"id":5,"name":"A"} and new {"id":5,"name":"B"} both compare as "5", so there is
            // no diff. The number 5 and the string "5" also compare as equal.
            if (!Objects.equals(comparable(oldValue), comparable(newValue))) {
                // The diff stores the values before normalizing, with JSON null already turned
                // into null.
                diff.put(key, new FieldDiff(key, oldValue, newValue));
            }
        }
        return diff;
    }

    /** A bean of the entity holding only the id, as used for references. */
    public static EntityBeanObject getTempObject(String entityName, Long id) {
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(Entity.getByName(entityName));
        bean.put("id", id);
        return bean;
    }

    private static Object plain(Object value) {
        return value == JSONObject.NULL ? null : value;
    }

    private static String comparable(Object value) {
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            if (json.has("id")) {
                return String.valueOf(json.get("id"));
            }
            if (json.has("value")) {
                return String.valueOf(json.get("value"));
            }
        }
        // An object with neither id nor value compares by its whole text.
        return value == null ? null : value.toString();
    }
}
