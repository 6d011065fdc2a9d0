/*
 * Represents an entity record as a JSON object that also knows its entity and which keys came from
 * the caller. getNewBeanObject is the factory: it instantiates the entity's bean class when one is
 * registered, falls back to the base class, and copies the given keys. Nested references are read
 * either as ids through getReferenceId or, through getEntityBeanObject, as beans of the referenced
 * entity, which are stored back into the record.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * A record of an entity in its JSON form ({"id": ..., "<field>": ...}; references as {"id": ...}).
 * It remembers which fields the caller gave, for input beans. The registry may name a subclass
 * ("bean") for an entity; getNewBeanObject creates that one.
 */
public class EntityBeanObject extends JSONObject {

    private static final Logger LOGGER = Logger.getLogger(EntityBeanObject.class.getName());

    private Entity entity;
    /**
     * Filled only by getNewBeanObject; keys added later through put are not marked as user-given.
     */
    private final Set<String> userGivenFields = new HashSet<>();

    public EntityBeanObject() {
        super();
    }

    public static EntityBeanObject getNewBeanObject(Entity entity) {
        return getNewBeanObject(entity, null);
    }

    /** A bean of the entity holding the keys of json, each counted as given by the user. */
    public static EntityBeanObject getNewBeanObject(Entity entity, JSONObject json) {
        EntityBeanObject bean = null;
        Class<?> beanClass = entity != null ? entity.getBeanClass() : null;
        if (beanClass != null) {
            try {
                // Needs a public no-argument constructor; a failure, or a class that is not a bean
                // subclass (ClassCastException), is logged and the base class is used instead.
                bean = (EntityBeanObject) beanClass.getConstructor().newInstance();
            } catch (ReflectiveOperationException | RuntimeException e) {
                LOGGER.log(Level.WARNING, "Bean class " + beanClass.getName() + " cannot be created", e);
            }
        }
        if (bean == null) {
            bean = new EntityBeanObject();
        }
        // The entity is set after construction, so a subclass constructor cannot read getEntity.
        bean.entity = entity;
        if (json != null) {
            for (String key : json.keySet()) {
                // Values are stored as the same objects, so nested objects are shared with the
                // source JSON.
                bean.put(key, json.get(key));
                bean.userGivenFields.add(key);
            }
        }
        return bean;
    }

    public Entity getEntity() {
        return entity;
    }

    /** The "id" as a Long (number or numeric string), or null when absent. */
    public Long getId() {
        if (!has("id") || isNull("id")) {
            return null;
        }
        Object id = get("id");
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        // A numeric string such as " 42 " is trimmed and parsed; non-numeric text throws
        // NumberFormatException.
        return Long.valueOf(id.toString().trim());
    }

    /** The id of the referenced record under key, or null when absent or null. */
    protected Long getReferenceId(String key) {
        if (!has(key) || isNull(key)) {
            return null;
        }
        Object value = get(key);
        // A reference may be {"id": 5}, a bare 5 or "5", and all give 5; an object without id
        // gives null.
        if (value instanceof JSONObject) {
            JSONObject ref = (JSONObject) value;
            if (!ref.has("id") || ref.isNull("id")) {
                return null;
            }
            value = ref.get("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        // Blank text counts as no reference rather than a parse error.
        return text.isEmpty() ? null : Long.valueOf(text);
    }

    /** The object under key as a bean of the referenced entity; null when absent or null. */
    public EntityBeanObject getEntityBeanObject(String key) {
        if (!has(key) || isNull(key)) {
            return null;
        }
        Object value = get(key);
        // Already converted by an earlier call, so the same bean is returned.
        if (value instanceof EntityBeanObject) {
            return (EntityBeanObject) value;
        }
        // When the field or its referenced entity is unknown, the bean gets a null entity and is a
        // plain base-class bean.
        Field field = entity != null ? entity.getFieldByName(key) : null;
        Entity refEntity = field != null ? Entity.getByName(field.getRefEntityName()) : null;
        // getJSONObject throws JSONException when the value is not a JSON object.
        EntityBeanObject bean = getNewBeanObject(refEntity, getJSONObject(key));
        // Storing the bean back makes later calls return the same instance, and edits to it show
        // in this record.
        put(key, bean);
        return bean;
    }

    public boolean isUserGivenField(String fieldName) {
        return userGivenFields.contains(fieldName);
    }
}
