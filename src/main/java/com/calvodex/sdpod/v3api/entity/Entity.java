/*
 * Loads the entity registry once from the classpath into a shared static map keyed by entity name,
 * building each Entity and its Field objects from one definition object. Every lookup by name or
 * path segment goes through that lazily filled map, so the first lookup from any thread reads the
 * file and later ones reuse it. An Entity resolves its parent and its extends chain by name on
 * each call. It creates its bean class, handler and validator by reflection the first time they
 * are asked for, and keeps the outcome even when loading fails.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.entity.validator.EntityValidator;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * An entity of the API, read from the registry file api/entities.json: its name and plural name
 * (the path segment), table and primary key column, fields, parent entity, and the handler and
 * validator classes. A handler or validator class that cannot be loaded is replaced by
 * DefaultEntityHandler or by no validation.
 */
public class Entity {

    private static final Logger LOGGER = Logger.getLogger(Entity.class.getName());
    private static final String REGISTRY = "/api/entities.json";
    /**
     * Null until getEntities first runs, then never replaced. If the file is missing it stays
     * empty; if reading fails partway it keeps the definitions read before the failure.
     */
    private static Map<String, Entity> entities;

    private final String name;
    private final String pluralName;
    private final String tableName;
    private final String pkColumn;
    private final String handlerClassName;
    private final String validatorClassName;
    private final String beanClassName;
    private final String parentName;
    private final String parentTable;
    private final String parentColumn;
    private final String extendsName;
    private final String baseTable;
    private final Map<String, String> baseColumns = new LinkedHashMap<>();
    private final boolean historyNeeded;
    private final boolean subEntityHistoryNeeded;
    private final Map<String, Field> fields = new LinkedHashMap<>();
    /**
     * Filled lazily under the instance lock. The Loaded flags record that an attempt was made, so
     * a failed load is not retried and null stays the answer.
     */
    private DefaultEntityHandler handler;
    private EntityValidator validator;
    private boolean validatorLoaded;
    private Class<?> beanClass;
    private boolean beanClassLoaded;

    /**
     * name, table and pk are required: getString throws when one is absent. Every other key is
     * optional. For example, an entity named account with no plural gets pluralName "accounts".
     */
    private Entity(JSONObject definition) {
        name = definition.getString("name");
        pluralName = definition.optString("plural", name + "s");
        tableName = definition.getString("table");
        pkColumn = definition.getString("pk");
        // optString with a null default leaves these null when the key is absent, and the getters
        // and lookups treat null as "not set".
        handlerClassName = definition.optString("handler", null);
        validatorClassName = definition.optString("validator", null);
        beanClassName = definition.optString("bean", null);
        parentName = definition.optString("parent", null);
        parentTable = definition.optString("parent_table", null);
        parentColumn = definition.optString("parent_column", null);
        extendsName = definition.optString("extends", null);
        baseTable = definition.optString("base_table", null);
        JSONObject baseColumnMap = definition.optJSONObject("base_columns");
        if (baseColumnMap != null) {
            for (String baseColumn : baseColumnMap.keySet()) {
                baseColumns.put(baseColumn, baseColumnMap.getString(baseColumn));
            }
        }
        historyNeeded = definition.optBoolean("history", false);
        subEntityHistoryNeeded = definition.optBoolean("sub_entity_history", false);
        JSONArray fieldArray = definition.optJSONArray("fields");
        // Field reads the entity's table and primary key column through its getters, so those
        // fields must already be assigned above this loop. A later field of the same name replaces
        // the earlier one but keeps the earlier one's position in the LinkedHashMap.
        if (fieldArray != null) {
            for (int i = 0; i < fieldArray.length(); i++) {
                Field field = new Field(this, fieldArray.getJSONObject(i));
                fields.put(field.getName(), field);
            }
        }
    }

    /**
     * Synchronized, so concurrent first calls read the file only once.
     */
    private static synchronized Map<String, Entity> getEntities() {
        if (entities == null) {
            Map<String, Entity> loaded = new LinkedHashMap<>();
            try (InputStream in = Entity.class.getResourceAsStream(REGISTRY)) {
                if (in == null) {
                    LOGGER.log(Level.SEVERE, "Entity registry {0} not found", REGISTRY);
                } else {
                    // Reads the whole resource as UTF-8 and expects a top-level "entities" array.
                    // A missing array throws and is handled by the catch below.
                    JSONObject registry = new JSONObject(new JSONTokener(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                    JSONArray array = registry.getJSONArray("entities");
                    for (int i = 0; i < array.length(); i++) {
                        Entity entity = new Entity(array.getJSONObject(i));
                        // When two definitions share a name, the later one wins but keeps the
                        // first one's position.
                        loaded.put(entity.getName(), entity);
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Cannot read the entity registry " + REGISTRY, e);
            }
            entities = loaded;
        }
        return entities;
    }

    /** The entity of that name, or null when it is not registered. */
    public static Entity getByName(String name) {
        // The null check lets getParentEntity and isDescendantOf end cleanly for entities without
        // a parent or an extends key.
        return name == null ? null : getEntities().get(name);
    }

    /** The entity whose plural name (or name) is this path segment and whose parent is the given one. */
    public static Entity getByPathSegment(Entity parent, String segment) {
        // The first match in registry order wins. The parent is compared by identity, which holds
        // because each Entity is created once in the shared map. A null parent matches only
        // top-level entities, and segment must not be null.
        for (Entity entity : getEntities().values()) {
            if ((segment.equals(entity.pluralName) || segment.equals(entity.name)) && entity.getParentEntity() == parent) {
                return entity;
            }
        }
        return null;
    }

    /** The entity of a path segment, with any parent (for navigation paths of the product code). */
    public static Entity getByAnyPathSegment(String segment) {
        // The parent is ignored, so when two entities share a segment the first one registered is
        // returned.
        for (Entity entity : getEntities().values()) {
            if (segment.equals(entity.pluralName) || segment.equals(entity.name)) {
                return entity;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public String getPluralName() {
        return pluralName;
    }

    /** The path of the entity's records under /api/v3, e.g. "/accounts". */
    public String getPath() {
        return "/" + pluralName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getPKColumn() {
        return pkColumn;
    }

    /** The bean class of the entity's records ("bean" in the registry); null for plain EntityBeanObject or when it cannot be loaded. */
    public synchronized Class<?> getBeanClass() {
        // The flag is set before the attempt, so a failed Class.forName is logged once and later
        // calls return null without retrying. Catching Throwable also covers linkage errors.
        if (!beanClassLoaded) {
            beanClassLoaded = true;
            if (beanClassName != null) {
                try {
                    beanClass = Class.forName(beanClassName);
                } catch (Throwable t) {
                    LOGGER.log(Level.WARNING, "Bean class " + beanClassName + " of entity " + name + " cannot be loaded", t);
                }
            }
        }
        return beanClass;
    }

    /** The entity this one is a child of in paths (e.g. request for worklog); null for a top-level entity. */
    public Entity getParentEntity() {
        // Looked up again by name on every call rather than cached.
        return getByName(parentName);
    }

    /** The table holding the link to the parent: the entity's own table unless a mapping table is named. */
    public String getParentTable() {
        return parentTable != null ? parentTable : tableName;
    }

    /** The column of the parent table holding the parent's id. */
    public String getParentColumn() {
        return parentColumn;
    }

    /** True when the parent link is kept in a separate mapping table (joined on the primary key column). */
    public boolean hasParentMappingTable() {
        // The comparison ignores case, so a parent_table that differs from table only in case
        // counts as the entity's own table.
        return parentTable != null && !parentTable.equalsIgnoreCase(tableName);
    }

    /**
     * The table whose row a record of this entity extends (its primary key column, of the same
     * name, refers to that row), e.g. SDOrganization for AccountDefinition; null when there is none.
     */
    public String getBaseTable() {
        return baseTable;
    }

    /** Columns of the base table (keys) copied from columns of the entity's table (values). */
    public Map<String, String> getBaseColumns() {
        // A read-only view over the live map, not a copy.
        return Collections.unmodifiableMap(baseColumns);
    }

    public Field getFieldByName(String fieldName) {
        return fields.get(fieldName);
    }

    Map<String, Field> getFieldMap() {
        // Package-private read-only view, reached from other packages through EntityFields.
        return Collections.unmodifiableMap(fields);
    }

    public List<Field> getFields() {
        // A fresh list, so callers may change it without touching the entity.
        return new ArrayList<>(fields.values());
    }

    /** True when this entity is the given one or extends it ("extends" in the registry). */
    public boolean isDescendantOf(Entity other) {
        // Walks the extends chain by name, comparing by identity. For example, if B extends A and
        // A has no extends, B.isDescendantOf(A) checks B, then A, and returns true. The walk ends
        // when getByName(null) gives null, and a null other always gives false.
        for (Entity e = this; e != null; e = getByName(e.extendsName)) {
            if (e == other) {
                return true;
            }
        }
        return false;
    }

    public boolean isHistoryNeeded() {
        return historyNeeded;
    }

    public boolean isSubEntityHistoryNeeded() {
        return subEntityHistoryNeeded;
    }

    public synchronized DefaultEntityHandler getHandlerInstance() {
        // The class needs a public constructor taking an Entity. Any failure, including a class
        // that is not a DefaultEntityHandler, falls back to the default handler. That handler is
        // then cached, so the named class is never tried again.
        if (handler == null) {
            if (handlerClassName != null) {
                try {
                    handler = (DefaultEntityHandler) Class.forName(handlerClassName).getConstructor(Entity.class).newInstance(this);
                } catch (Throwable t) {
                    LOGGER.log(Level.WARNING, "Handler " + handlerClassName + " of entity " + name + " cannot be loaded; using DefaultEntityHandler", t);
                }
            }
            if (handler == null) {
                handler = new DefaultEntityHandler(this);
            }
        }
        return handler;
    }

    /** The validator of the entity, or null when it has none (or its class cannot be loaded). */
    public synchronized EntityValidator getValidatorInstance() {
        // Same reflective rule as the handler, but a failure leaves null, and validatorLoaded
        // keeps it null for good.
        if (!validatorLoaded) {
            validatorLoaded = true;
            if (validatorClassName != null) {
                try {
                    validator = (EntityValidator) Class.forName(validatorClassName).getConstructor(Entity.class).newInstance(this);
                } catch (Throwable t) {
                    LOGGER.log(Level.WARNING, "Validator " + validatorClassName + " of entity " + name + " cannot be loaded", t);
                }
            }
        }
        return validator;
    }

    @Override
    public String toString() {
        return name;
    }
}
