/*
 * Serves the API's add, get, list, update and delete of one entity. It maps JSON beans to and from
 * rows of the entity's table, its side tables, its parent mapping table and its base table, as the
 * entity registry describes them. handleOperation picks the operation. Each operation fetches the
 * stored record within the path's parent and sets the current bean on the input data before
 * checkAuthorization, then validates and writes through the data layer. The response is built from
 * a fresh fetch. Subclasses change behaviour through the protected hooks: isAuthorized,
 * beforeWrite, toBean, getSelectQuery, listRecords and the allowed-values criteria hook.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.validator.MSPV3DataBaseModelValidator;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.validator.EntityValidator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The plain handler of an entity: add, get, list, update and delete of the records of the entity's
 * table through the data layer, each field read from and written to its column as the registry
 * says. A reference field holds the referenced record's id ({"id": ...} in the JSON); a field in a
 * side table is kept in a row of that table keyed by the primary key; a child entity is listed and
 * written under the parent id of its path; an entity with a base table gets its id from a new row
 * of that table. Entities with their own rules extend this class.
 */
public class DefaultEntityHandler {

    /**
     * Group one is the entity name and group two the dotted key path. "${request.requester.name}"
     * gives "request" and "requester.name".
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([a-zA-Z0-9_]+)\\.([a-zA-Z0-9_.]+)\\}");

    protected Entity entity;

    public DefaultEntityHandler(Entity entity) {
        this.entity = entity;
    }

    /**
     * Runs the call: GET with an id reads one record, GET without one lists, ADD, UPDATE and DELETE
     * write. GET "allowed_values" lists the records a reference to this entity may take; with
     * {"field": "<reference field>"} in input_data, the records of the referred entity that field
     * of this entity (of the record of the path, if any) may take. GET "_metadata" describes the
     * entity's fields. Another convenience operation that no subclass handles fails with 4004.
     */
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        String operationName = apiRequest.convenienceOperationName;
        if ("allowed_values".equals(operationName) && apiRequest.operation == EntityOperation.GET) {
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
            // A missing input "field", or a name that is not a registered field, gives null here
            // and falls back to this entity's own list. So does a field with no reference entity.
            Field referringField = entity.getFieldByName(apiRequest.inputData.getInputJSON().optString("field", ""));
            er.setData(referringField != null && referringField.getRefEntityName() != null ? listReferredRecords(apiRequest, referringField) : listRecords(apiRequest));
            return new APIResult(er);
        }
        if ("_metadata".equals(operationName) && apiRequest.operation == EntityOperation.GET) {
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
            er.setData(getMetaDataFor(apiRequest));
            return new APIResult(er);
        }
        // Any other convenience operation fails before the switch, so it never reaches the plain
        // operations.
        if (operationName != null && !operationName.isEmpty()) {
            throw new SDPAPIException("Unknown operation " + operationName, 4004, "operation");
        }
        JSONObject data = null;
        switch (apiRequest.operation) {
            case GET:
                data = apiRequest.entityId == null ? listRecords(apiRequest) : getRecord(apiRequest);
                break;
            case ADD:
                data = addRecord(apiRequest);
                break;
            case UPDATE:
                data = updateRecord(apiRequest);
                break;
            case DELETE:
                // Delete leaves data null, so the response carries no record.
                deleteRecord(apiRequest);
                break;
            default:
                throw new SDPAPIException(4001, "operation");
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
        er.setData(data);
        return new APIResult(er);
    }

    /** Whether the user of the call may do it; the plain handler allows every call. */
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        return true;
    }

    /**
     * The criteria of the list_info search_criteria: {"field", "condition", "value"|"values",
     * "logical_operator", "children"}, one object or an array. Conditions: is, is not, in, not in,
     * contains, not contains, starts with, ends with, greater than, greater or equal, lesser than,
     * lesser or equal. A field is a registered field name, "id", or "<reference field>.id".
     */
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
        // The rule is returned as null when list_info has no search criteria. The query argument
        // is not read here, but it is passed on for handlers that build criteria against it.
        Object rule = input.getSearchRule();
        if (rule == null) {
            return null;
        }
        return chainSearchRules(null, rule);
    }

    /** The text with each ${<entity>.<field>[.<key>...]} of this entity replaced by the record's value. */
    public String replaceVariables(Long id, String text, EntityBeanObject bean, boolean encode) throws Exception {
        if (text == null) {
            return null;
        }
        // The given bean is used when it has keys; otherwise the stored record of the id is read
        // once for all placeholders.
        JSONObject source = bean;
        if ((source == null || source.isEmpty()) && id != null) {
            source = getBeanObject(id);
        }
        Matcher matcher = VARIABLE.matcher(text);
        StringBuffer replaced = new StringBuffer();
        while (matcher.find()) {
            String value = matcher.group();
            // A placeholder naming another entity keeps its matched text, since value starts as
            // the whole match.
            if (entity.getName().equals(matcher.group(1))) {
                Object current = source;
                for (String key : matcher.group(2).split("\\.")) {
                    // The path is walked one key at a time, and any step that is not a JSON object
                    // ends in null. So "${request.requester.name}" on a bean whose "requester" is
                    // JSON null becomes "".
                    current = current instanceof JSONObject ? ((JSONObject) current).opt(key) : null;
                }
                value = current == null || current == JSONObject.NULL ? "" : current.toString();
                if (encode) {
                    value = StringEscapeUtils.escapeHtml4(value);
                }
            }
            // quoteReplacement keeps "$" and "\" in the value literal; without it
            // appendReplacement would read them as group references.
            matcher.appendReplacement(replaced, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(replaced);
        return replaced.toString();
    }

    /** The stored record of that id as a bean (no parent check), or null when there is none. */
    public EntityBeanObject getBeanObject(Long id) throws Exception {
        // No parent criteria are used, so a child record is found whatever parent it has.
        DataObject dob = fetch(id, null);
        Row row = dob.getRow(entity.getTableName());
        return row == null ? null : toBean(dob, row);
    }

    // ----------------------------------------------------------------------------------------
    // operations

    protected JSONObject getRecord(APIRequest apiRequest) throws Exception {
        // The fetch happens before the authorization check, so an id that is absent or under
        // another parent fails with 4004 before any 4002 is possible.
        DataObject dob = fetchOrFail(apiRequest, apiRequest.entityId);
        EntityBeanObject bean = toBean(dob, dob.getRow(entity.getTableName()));
        // The bean is stored on the input data before checkAuthorization, which also puts it into
        // authInfo.oldBean.
        apiRequest.inputData.setCurrentBeanObject(bean);
        checkAuthorization(apiRequest, bean, false);
        return new JSONObject().put(entity.getName(), bean);
    }

    protected JSONObject listRecords(APIRequest apiRequest) throws Exception {
        ListInfo listInfo = apiRequest.inputData.listInfoObj != null ? apiRequest.inputData.listInfoObj : new ListInfo(null);
        checkAuthorization(apiRequest, null, true);
        SelectQuery sq = getSelectQuery();
        Criteria criteria = getParentCriteria(apiRequest);
        criteria = APIFrameworkUtil.mergeCriteria(criteria, getSearchCriteria(listInfo, sq));
        JSONObject inputJSON = apiRequest.inputData.getInputJSON();
        for (Field field : entity.getFields()) {
            // Each filter field named at the top level of input_data adds an equality on its
            // column, with the value converted as for a write. For a reference filter, {"status":
            // {"id": 3}} compares the column with 3.
            if (field.isFilter() && inputJSON.has(field.getName())) {
                criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), fromJSONValue(field, inputJSON.get(field.getName())), QueryConstants.EQUAL));
            }
        }
        return listPage(sq, criteria, listInfo);
    }

    /**
     * The records of the entity referringField refers to that the field may take: that entity's
     * list (its reference fields' tables left joined), its criteria passed through this handler's
     * modifyCriteriaForReferEntityAllowedValues.
     */
    protected JSONObject listReferredRecords(APIRequest apiRequest, Field referringField) throws Exception {
        Entity referEnt = Entity.getByName(referringField.getRefEntityName());
        // The referred entity's own handler builds the query and pages it, so its getSelectQuery
        // and toBean overrides apply to the listed records.
        DefaultEntityHandler referHandler = referEnt.getHandlerInstance();
        EntityBeanObject stored = null;
        if (apiRequest.entityId != null) {
            DataObject dob = fetchOrFail(apiRequest, apiRequest.entityId);
            stored = toBean(dob, dob.getRow(entity.getTableName()));
        }
        // Authorization is checked on this entity, with the referring field set in authInfo, not
        // on the referred entity.
        checkAuthorization(apiRequest, stored, true, referringField);
        ListInfo listInfo = apiRequest.inputData.listInfoObj != null ? apiRequest.inputData.listInfoObj : new ListInfo(null);
        SelectQuery sq = referHandler.getSelectQuery();
        for (Field field : referEnt.getFields()) {
            // Side-table references, and references to an entity in the same table, are not
            // joined. The others add a left join from the referred table to the table that
            // reference points at.
            Entity lookup = field.getRefEntityName() != null && !field.isInSideTable() ? Entity.getByName(field.getRefEntityName()) : null;
            if (lookup != null && !lookup.getTableName().equals(referEnt.getTableName())) {
                sq.addJoin(new Join(referEnt.getTableName(), lookup.getTableName(), new String[]{field.getColumnName()}, new String[]{lookup.getPKColumn()}, Join.LEFT_JOIN));
            }
        }
        // The field's value in the stored record of the path, converted to its column value; null
        // when the call has no id.
        Object currentValue = stored != null ? fromJSONValue(referringField, stored.opt(referringField.getName())) : null;
        ArrayList<Join> joins = new ArrayList<>();
        // The hook gets the data under this entity's name in input_data, and a list to which it
        // can add joins. Those joins go onto the query only after the hook returns.
        Criteria criteria = modifyCriteriaForReferEntityAllowedValues(referHandler.getSearchCriteria(listInfo, sq), referEnt, apiRequest.entityId, referringField, apiRequest.inputData.getInputJSON().opt(entity.getName()), currentValue, joins, apiRequest);
        for (Join join : joins) {
            sq.addJoin(join);
        }
        return referHandler.listPage(sq, criteria, listInfo);
    }

    /** The criteria of the values offered to referringField of this entity; the plain one leaves it as given. */
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria criteria, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        return criteria;
    }

    /** {"metainfo": {"name", "fields": {"<field>": {"name", "type", "mandatory"}}}} of the entity. */
    protected JSONObject getMetaDataFor(APIRequest apiRequest) throws Exception {
        JSONObject fields = new JSONObject();
        for (Field field : entity.getFields()) {
            JSONObject fieldJSON = new JSONObject();
            fieldJSON.put("name", field.getName());
            fieldJSON.put("type", field.getFieldType().name().toLowerCase());
            fieldJSON.put("mandatory", field.isMandatory());
            fields.put(field.getName(), fieldJSON);
        }
        JSONObject metaInfo = new JSONObject();
        metaInfo.put("name", entity.getName());
        metaInfo.put("fields", fields);
        return new JSONObject().put("metainfo", metaInfo);
    }

    /** The page of listInfo of the query's records matching criteria, by id, as {"<plural name>": [...], "list_info": {...}}. */
    protected JSONObject listPage(SelectQuery sq, Criteria criteria, ListInfo listInfo) throws Exception {
        // The criteria replace the query's own only when given. A null leaves any criteria already
        // set on the query.
        String table = entity.getTableName();
        if (criteria != null) {
            sq.setCriteria(criteria);
        }
        // The rows are always ordered by primary key, so pages split at the same rows from call to
        // call.
        sq.addSortColumn(new SortColumn(Column.getColumn(table, entity.getPKColumn()), true));
        int rowCount = listInfo.getRowCount();
        // One row more than asked is fetched to learn whether another page exists. With
        // start_index 1 and row_count 10, the range is (1, 11); eleven rows back give ten records
        // and has_more_rows true.
        sq.setRange(new Range(listInfo.getStartIndex(), rowCount + 1));
        DataObject dob = DataAccess.get(sq);
        JSONArray records = new JSONArray();
        boolean hasMoreRows = false;
        if (dob.containsTable(table)) {
            Iterator<Row> rows = dob.getRows(table);
            while (rows.hasNext()) {
                Row row = rows.next();
                if (records.length() == rowCount) {
                    hasMoreRows = true;
                    break;
                }
                records.put(toBean(dob, row));
            }
        }
        JSONObject info = new JSONObject();
        info.put("has_more_rows", hasMoreRows);
        // The count reported is the number of records returned, which is below the one asked for
        // on the last page.
        info.put("row_count", records.length());
        info.put("start_index", listInfo.getStartIndex());
        JSONObject data = new JSONObject();
        data.put(entity.getPluralName(), records);
        data.put("list_info", info);
        return data;
    }

    protected JSONObject addRecord(APIRequest apiRequest) throws Exception {
        // Authorization runs before getParentCriteria, so a child added without its parent in the
        // path fails with 4004 only for an allowed user.
        checkAuthorization(apiRequest, null, false);
        Criteria parentCriteria = getParentCriteria(apiRequest);
        EntityBeanObject newBean = apiRequest.inputData.getBeanObjectInInput();
        validate(apiRequest, null, newBean);
        for (Field field : entity.getFields()) {
            // A mandatory field must be given with a non-null value; setFields below also rejects
            // a blank one, e.g. "  ".
            if (field.isMandatory() && (!newBean.has(field.getName()) || newBean.isNull(field.getName()))) {
                throw new SDPAPIException(4012, field.getName());
            }
        }
        String table = entity.getTableName();
        String pk = entity.getPKColumn();
        DataObject dob = DataAccess.constructDataObject();
        Row row = new Row(table);
        Row baseRow = null;
        // The base row is added first and its primary key copied into the entity row, so the two
        // rows share one id.
        if (entity.getBaseTable() != null) {
            baseRow = new Row(entity.getBaseTable());
            dob.addRow(baseRow);
            row.set(pk, baseRow.get(pk));
        }
        dob.addRow(row);
        if (parentCriteria != null) {
            Long parentId = apiRequest.navigationInfo.getParentId();
            // A child is linked to its parent either by a row of the mapping table holding both
            // ids, or by the parent column of its own row.
            if (entity.hasParentMappingTable()) {
                Row link = new Row(entity.getParentTable());
                link.set(pk, row.get(pk));
                link.set(entity.getParentColumn(), parentId);
                dob.addRow(link);
            } else {
                row.set(entity.getParentColumn(), parentId);
            }
        }
        setFields(dob, row, newBean, true);
        if (baseRow != null) {
            // The base columns are copied after setFields, so they get the values just set on the
            // entity row.
            copyBaseColumns(row, baseRow);
        }
        beforeWrite(apiRequest, dob, row, null, newBean);
        DataAccess.add(dob);
        // The id is read from the row after the add and set as the request's entity id. The record
        // is then fetched again, so the response has its side-table values and reference names as
        // stored.
        Long id = toLong(row.get(pk));
        apiRequest.entityId = id;
        DataObject stored = fetch(id, null);
        return new JSONObject().put(entity.getName(), toBean(stored, stored.getRow(table)));
    }

    protected JSONObject updateRecord(APIRequest apiRequest) throws Exception {
        if (apiRequest.entityId == null) {
            throw new SDPAPIException(4012, "id");
        }
        String table = entity.getTableName();
        DataObject dob = fetchOrFail(apiRequest, apiRequest.entityId);
        // fetchOrFail has confirmed the row exists and belongs to the path's parent.
        Row row = dob.getRow(table);
        EntityBeanObject oldBean = toBean(dob, row);
        apiRequest.inputData.setCurrentBeanObject(oldBean);
        checkAuthorization(apiRequest, oldBean, false);
        EntityBeanObject newBean = apiRequest.inputData.getBeanObjectInInput();
        // validate merges the old bean with the new values for the reference checks, so a partial
        // update is checked against the whole record.
        validate(apiRequest, oldBean, newBean);
        // Only fields present in the input are set, so an update leaves every other column as it
        // was.
        setFields(dob, row, newBean, false);
        beforeWrite(apiRequest, dob, row, oldBean, newBean);
        dob.updateRow(row);
        // The base row is the one in the fetched object related to the entity row; copying after
        // setFields carries the new values into it.
        Row baseRow = entity.getBaseTable() != null ? dob.getRow(entity.getBaseTable(), row) : null;
        if (baseRow != null) {
            copyBaseColumns(row, baseRow);
            dob.updateRow(baseRow);
        }
        DataAccess.update(dob);
        DataObject stored = fetch(apiRequest.entityId, null);
        return new JSONObject().put(entity.getName(), toBean(stored, stored.getRow(table)));
    }

    protected void deleteRecord(APIRequest apiRequest) throws Exception {
        if (apiRequest.entityId == null) {
            throw new SDPAPIException(4012, "id");
        }
        DataObject dob = fetchOrFail(apiRequest, apiRequest.entityId);
        EntityBeanObject oldBean = toBean(dob, dob.getRow(entity.getTableName()));
        apiRequest.inputData.setCurrentBeanObject(oldBean);
        checkAuthorization(apiRequest, oldBean, false);
        String pk = entity.getPKColumn();
        // Rows keyed by this id in the side tables and the parent mapping table are deleted before
        // the record row, and the base row is deleted last.
        for (Map.Entry<String, String> sideTable : getSideTables().entrySet()) {
            DataAccess.delete(new Criteria(Column.getColumn(sideTable.getKey(), sideTable.getValue()), apiRequest.entityId, QueryConstants.EQUAL));
        }
        if (entity.hasParentMappingTable()) {
            DataAccess.delete(new Criteria(Column.getColumn(entity.getParentTable(), pk), apiRequest.entityId, QueryConstants.EQUAL));
        }
        Criteria rowCriteria = new Criteria(Column.getColumn(entity.getTableName(), pk), apiRequest.entityId, QueryConstants.EQUAL);
        // a child kept in its own table (e.g. a request-to-project link) goes only from its parent
        DataAccess.delete(entity.hasParentMappingTable() ? rowCriteria : APIFrameworkUtil.mergeCriteria(rowCriteria, getParentCriteria(apiRequest)));
        if (entity.getBaseTable() != null) {
            DataAccess.delete(new Criteria(Column.getColumn(entity.getBaseTable(), pk), apiRequest.entityId, QueryConstants.EQUAL));
        }
    }

    /** Called with the rows of an add (oldBean null) or update before they are written; the plain handler does nothing. */
    protected void beforeWrite(APIRequest apiRequest, DataObject dob, Row row, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
    }

    private void copyBaseColumns(Row row, Row baseRow) {
        // Each entry maps a base-table column (key) to the entity-table column (value) whose value
        // it receives.
        for (Map.Entry<String, String> column : entity.getBaseColumns().entrySet()) {
            baseRow.set(column.getKey(), row.get(column.getValue()));
        }
    }

    // ----------------------------------------------------------------------------------------
    // helpers

    protected void checkAuthorization(APIRequest apiRequest, EntityBeanObject oldBean, boolean isGetList) throws Exception {
        checkAuthorization(apiRequest, oldBean, isGetList, null);
    }

    private void checkAuthorization(APIRequest apiRequest, EntityBeanObject oldBean, boolean isGetList, Field referringField) throws Exception {
        // authInfo is set on the request on every call, even when authorization is skipped, so
        // later code can read the operation context.
        AuthInfo info = new AuthInfo();
        info.referringField = referringField;
        info.parentInfo = apiRequest.navigationInfo;
        info.originalEntityOperation = apiRequest.operation;
        info.operationName = apiRequest.convenienceOperationName;
        info.oldBean = oldBean;
        info.isGetList = isGetList;
        apiRequest.authInfo = info;
        // isAuthorized gets null roles here; subclasses decide from authInfo and the bean.
        if (!apiRequest.requestPolicy.skipAuthorization && !isAuthorized(info, null, oldBean, apiRequest)) {
            throw new SDPAPIException(4002);
        }
    }

    /**
     * Runs the entity's validator, then, for each given reference field, checks that the referred
     * record exists and runs the field's reference check, if any, on the record as it will be (the
     * old bean with the new values); a failed check is 4001.
     */
    private void validate(APIRequest apiRequest, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // skipValidation skips the validator, the reference existence checks and the field
        // reference checks.
        if (apiRequest.requestPolicy.skipValidation) {
            return;
        }
        EntityValidator validator = entity.getValidatorInstance();
        if (validator != null) {
            validator.validateAndPreProcess(oldBean, newBean);
        }
        for (Field field : entity.getFields()) {
            MSPV3DataBaseModelValidator check = field.getReferenceCheck();
            Object id = field.getRefEntityName() != null && newBean.has(field.getName()) ? fromJSONValue(field, newBean.get(field.getName())) : null;
            Entity refEntity = id != null ? Entity.getByName(field.getRefEntityName()) : null;
            // A given reference id must match a record of the referred entity, searched through
            // that entity's handler query; e.g. {"site": {"id": 99}} with no site 99 fails 4001.
            if (refEntity != null && findReferred(refEntity, new Criteria(Column.getColumn(refEntity.getTableName(), refEntity.getPKColumn()), id, QueryConstants.EQUAL)) == null) {
                throw new SDPAPIException(4001, field.getName());
            }
            if (id == null || check == null) {
                continue;
            }
            // The record as it will be is rebuilt for each checked field: the old bean, or an
            // empty bean on add, overlaid with every input value.
            EntityBeanObject current = EntityBeanObject.getNewBeanObject(entity, oldBean);
            for (String key : newBean.keySet()) {
                current.put(key, newBean.get(key));
            }
            if (!check.validate(field.getReferenceCheckColumn(), current, new ArrayList<>(List.of((Long) id)))) {
                throw new SDPAPIException(4001, field.getName());
            }
        }
    }

    /** The tables other than the entity's own that hold some of its fields, each with its column holding the record's id. */
    private Map<String, String> getSideTables() {
        Map<String, String> tables = new LinkedHashMap<>();
        for (Field field : entity.getFields()) {
            if (field.isInSideTable()) {
                // The first field of each side table gives its key column, and field order keeps
                // the order used for joins and deletes.
                tables.putIfAbsent(field.getTableName(), field.getKeyColumn());
            }
        }
        return tables;
    }

    /** All columns of the entity's table, its side tables (left joined), its parent mapping table and its base table. */
    protected SelectQuery getSelectQuery() {
        String table = entity.getTableName();
        String pk = entity.getPKColumn();
        SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
        sq.addSelectColumn(Column.getColumn(table, "*"));
        for (Map.Entry<String, String> sideTable : getSideTables().entrySet()) {
            // Side tables are left joined, so a record without a side row is still found, with
            // those fields null.
            sq.addJoin(new Join(table, sideTable.getKey(), new String[]{pk}, new String[]{sideTable.getValue()}, Join.LEFT_JOIN));
            sq.addSelectColumn(Column.getColumn(sideTable.getKey(), "*"));
        }
        if (entity.hasParentMappingTable()) {
            // The mapping and base tables are inner joined, so a record without its mapping or
            // base row is neither listed nor found by id.
            sq.addJoin(new Join(table, entity.getParentTable(), new String[]{pk}, new String[]{pk}, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn(entity.getParentTable(), "*"));
        }
        if (entity.getBaseTable() != null) {
            sq.addJoin(new Join(table, entity.getBaseTable(), new String[]{pk}, new String[]{pk}, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn(entity.getBaseTable(), "*"));
        }
        return sq;
    }

    /** For a child entity, the records under the parent id of the path; fails with 4004 without one. */
    protected Criteria getParentCriteria(APIRequest apiRequest) throws SDPAPIException {
        Entity parent = entity.getParentEntity();
        if (parent == null) {
            return null;
        }
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        // The path's parent must be this entity's registered parent, compared by identity, and
        // must carry an id; otherwise 4004 with the parent's name.
        if (navigationInfo == null || navigationInfo.getParentEntity() != parent || navigationInfo.getParentId() == null) {
            throw new SDPAPIException(4004, parent.getName());
        }
        return new Criteria(Column.getColumn(entity.getParentTable(), entity.getParentColumn()), navigationInfo.getParentId(), QueryConstants.EQUAL);
    }

    private DataObject fetch(Long id, Criteria parentCriteria) throws Exception {
        SelectQuery sq = getSelectQuery();
        Criteria criteria = new Criteria(Column.getColumn(entity.getTableName(), entity.getPKColumn()), id, QueryConstants.EQUAL);
        // With null parent criteria only the id is matched.
        sq.setCriteria(APIFrameworkUtil.mergeCriteria(criteria, parentCriteria));
        return DataAccess.get(sq);
    }

    private DataObject fetchOrFail(APIRequest apiRequest, Long id) throws Exception {
        DataObject dob = fetch(id, getParentCriteria(apiRequest));
        if (!dob.containsTable(entity.getTableName()) || dob.getRow(entity.getTableName()) == null) {
            throw new SDPAPIException(4004, "id");
        }
        return dob;
    }

    /** The record in its JSON form: "id" and every registered field (null when empty). */
    protected EntityBeanObject toBean(DataObject dob, Row row) throws Exception {
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
        // The id is always a string in the bean, e.g. "12" for 12L.
        bean.put("id", String.valueOf(row.get(entity.getPKColumn())));
        for (Field field : entity.getFields()) {
            // A side-table field is read from the side row related to this row; without one, the
            // field is JSON null.
            Row source = field.isInSideTable() ? dob.getRow(field.getTableName(), row) : row;
            Object value = source != null ? source.get(field.getColumnName()) : null;
            bean.put(field.getName(), toJSONValue(field, value));
        }
        return bean;
    }

    private Object toJSONValue(Field field, Object value) throws Exception {
        if (value == null) {
            return JSONObject.NULL;
        }
        switch (field.getFieldType()) {
            // A reference becomes {"id": "<value>"} plus "name" when the referred entity has a
            // name field. This costs one query per reference field per record.
            case REFERED_FIELD:
                Entity refEntity = Entity.getByName(field.getRefEntityName());
                EntityBeanObject ref = EntityBeanObject.getNewBeanObject(refEntity);
                ref.put("id", String.valueOf(value));
                String name = getReferenceName(refEntity, value);
                if (name != null) {
                    ref.put("name", name);
                }
                return ref;
            case DATETIME:
                // A date column or a millisecond number becomes {"value": "<ms>", "display_value":
                // ...}, formatted in the JVM's default time zone and locale.
                long time = value instanceof Date ? ((Date) value).getTime() : toLong(value);
                JSONObject timeJSON = new JSONObject();
                timeJSON.put("value", String.valueOf(time));
                timeJSON.put("display_value", new SimpleDateFormat("MMM d, yyyy hh:mm a").format(new Date(time)));
                return timeJSON;
            default:
                if (value instanceof Number || value instanceof Boolean || value instanceof String) {
                    return value;
                }
                return value.toString();
        }
    }

    /** The "name" of a referenced record, when its entity has a name field. */
    private String getReferenceName(Entity refEntity, Object id) throws Exception {
        // With no name field, no query runs and the reference carries only its id.
        if (refEntity == null || refEntity.getFieldByName("name") == null) {
            return null;
        }
        JSONObject found = findReferred(refEntity, new Criteria(Column.getColumn(refEntity.getTableName(), refEntity.getPKColumn()), id, QueryConstants.EQUAL));
        return found != null ? found.optString("name", null) : null;
    }

    /**
     * The first record of the referred entity matching the criteria, as {"id", "name"} (the name
     * from its name field, also one kept in a side table), or null when there is none.
     */
    private static JSONObject findReferred(Entity refEntity, Criteria criteria) throws Exception {
        // The referred entity's own getSelectQuery is used, so its side tables are joined and the
        // name can come from one.
        SelectQuery sq = refEntity.getHandlerInstance().getSelectQuery();
        sq.setCriteria(criteria);
        DataObject dob = DataAccess.get(sq);
        String table = refEntity.getTableName();
        Row row = dob.containsTable(table) ? dob.getRow(table) : null;
        if (row == null) {
            return null;
        }
        // The id here is a Long, unlike the string id of toBean, and putOpt leaves out a null
        // name.
        JSONObject found = new JSONObject().put("id", toLong(row.get(refEntity.getPKColumn())));
        Field nameField = refEntity.getFieldByName("name");
        Row nameRow = nameField != null && nameField.isInSideTable() ? dob.getRow(nameField.getTableName(), row) : row;
        return nameField != null && nameRow != null ? found.putOpt("name", nameRow.get(nameField.getColumnName())) : found;
    }

    /** Sets the columns of the fields present in the bean; fields in side tables go to their rows. */
    private void setFields(DataObject dob, Row row, EntityBeanObject bean, boolean isAdd) throws Exception {
        // Side rows are keyed by lower-cased table name, so all fields of one side table share one
        // row.
        Map<String, Row> sideRows = new LinkedHashMap<>();
        List<Row> storedSideRows = new ArrayList<>();
        for (Field field : entity.getFields()) {
            if (!bean.has(field.getName())) {
                continue;
            }
            Object value = fromJSONValue(field, bean.get(field.getName()));
            if (field.isMandatory() && (value == null || value.toString().isBlank())) {
                throw new SDPAPIException(4012, field.getName());
            }
            if (!field.isInSideTable()) {
                row.set(field.getColumnName(), value);
                continue;
            }
            String sideTable = field.getTableName().toLowerCase();
            Row sideRow = sideRows.get(sideTable);
            if (sideRow == null) {
                // On add a new side row is always made. On update the stored row is reused and
                // marked updated, and a new row is made only when none exists.
                sideRow = isAdd ? null : dob.getRow(field.getTableName(), row);
                if (sideRow == null) {
                    sideRow = new Row(field.getTableName());
                    sideRow.set(field.getKeyColumn(), row.get(entity.getPKColumn()));
                    dob.addRow(sideRow);
                } else {
                    storedSideRows.add(sideRow);
                }
                sideRows.put(sideTable, sideRow);
            }
            sideRow.set(field.getColumnName(), value);
        }
        for (Row sideRow : storedSideRows) {
            dob.updateRow(sideRow);
        }
    }

    /** The column value of a JSON field value; a value of the wrong kind fails with 4001. */
    protected Object fromJSONValue(Field field, Object value) throws Exception {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        try {
            switch (field.getFieldType()) {
                case REFERED_FIELD:
                    // A reference takes {"id": ...}, {"name": ...} looked up by name, {} as null,
                    // or a bare id. Any other object fails 4001.
                    if (value instanceof JSONObject) {
                        JSONObject ref = (JSONObject) value;
                        if (ref.has("id")) {
                            return ref.isNull("id") ? null : toLong(ref.get("id"));
                        }
                        if (ref.has("name") && !ref.isNull("name")) {
                            // the id found goes into the reference, for the hooks that read it
                            Long id = findIdByName(field, ref.get("name").toString());
                            ref.put("id", id);
                            return id;
                        }
                        if (ref.isEmpty()) {
                            return null;
                        }
                        throw new SDPAPIException(4001, field.getName());
                    }
                    return toLong(value);
                case DATETIME:
                    if (value instanceof JSONObject) {
                        Object time = ((JSONObject) value).opt("value");
                        return time == null || time == JSONObject.NULL ? null : toLong(time);
                    }
                    return toLong(value);
                case LONG:
                    return toLong(value);
                case DOUBLE:
                    // A double is parsed from trimmed text when not a number, e.g. " 2.5" gives
                    // 2.5.
                    return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
                case BOOLEAN:
                    if (value instanceof Boolean) {
                        return value;
                    }
                    // Only "true" or "false" in any case pass; "yes" or 1 fail 4001.
                    if ("true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString())) {
                        return Boolean.valueOf(value.toString());
                    }
                    throw new SDPAPIException(4001, field.getName());
                default:
                    // Text fields reject objects and arrays; any other value is stored as its
                    // string.
                    if (value instanceof JSONObject || value instanceof JSONArray) {
                        throw new SDPAPIException(4001, field.getName());
                    }
                    return value.toString();
            }
        } catch (NumberFormatException e) {
            throw new SDPAPIException(4001, field.getName());
        }
    }

    private Long findIdByName(Field field, String name) throws Exception {
        Entity refEntity = Entity.getByName(field.getRefEntityName());
        Field nameField = refEntity != null ? refEntity.getFieldByName("name") : null;
        // The name is matched on the name field's own column, also in a side table; with several
        // matches the first row returned gives the id.
        JSONObject found = nameField != null ? findReferred(refEntity, new Criteria(Column.getColumn(nameField.getTableName(), nameField.getColumnName()), name, QueryConstants.EQUAL, false)) : null;
        if (found == null) {
            throw new SDPAPIException(4001, field.getName());
        }
        return found.getLong("id");
    }

    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Strings are trimmed first, so " 12 " gives 12. Text that is not a number throws
        // NumberFormatException, which callers turn into 4001.
        return Long.valueOf(value.toString().trim());
    }

    /** Adds each rule (and its children) to the criteria so far with its logical_operator (and by default). */
    private Criteria chainSearchRules(Criteria criteria, Object rules) throws Exception {
        JSONArray array;
        if (rules instanceof JSONArray) {
            array = (JSONArray) rules;
        } else if (rules instanceof JSONObject) {
            // A single rule object is treated as a one-element array.
            array = new JSONArray().put(rules);
        } else {
            throw new SDPAPIException(4001, "search_criteria");
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject rule = array.optJSONObject(i);
            if (rule == null) {
                throw new SDPAPIException(4001, "search_criteria");
            }
            Criteria ruleCriteria = getRuleCriteria(rule);
            if (rule.has("children")) {
                // A rule's children are chained onto that rule's own criteria before the rule
                // joins the criteria so far. A child list then groups under its parent rule.
                ruleCriteria = chainSearchRules(ruleCriteria, rule.get("children"));
            }
            // Anything but "or" joins with and. [{a}, {b, "logical_operator": "or"}] gives a or b;
            // the first rule's operator meets null criteria, so it has no effect.
            boolean isAnd = !"or".equalsIgnoreCase(rule.optString("logical_operator", "and"));
            criteria = APIFrameworkUtil.mergeCriteria(criteria, ruleCriteria, isAnd);
        }
        return criteria;
    }

    private Criteria getRuleCriteria(JSONObject rule) throws Exception {
        String fieldName = rule.optString("field", null);
        // A rule without a field adds nothing itself; only its children count.
        if (fieldName == null) {
            return null;
        }
        String baseName = fieldName;
        int dot = fieldName.indexOf('.');
        // "site.id" and "site.value" both search the column of field "site". Another suffix, or a
        // leading dot, fails 4001 when no such field exists.
        if (dot > 0) {
            baseName = fieldName.substring(0, dot);
            String key = fieldName.substring(dot + 1);
            if (!"id".equals(key) && !"value".equals(key)) {
                throw new SDPAPIException(4001, fieldName);
            }
        }
        Column column;
        Field field = null;
        if ("id".equals(baseName)) {
            column = Column.getColumn(entity.getTableName(), entity.getPKColumn());
        } else {
            field = entity.getFieldByName(baseName);
            if (field == null) {
                throw new SDPAPIException(4001, fieldName);
            }
            column = Column.getColumn(field.getTableName(), field.getColumnName());
        }
        // The condition is trimmed and lower-cased, so "Is Not" matches "is not"; with none given
        // it is "is".
        String condition = rule.optString("condition", "is").trim().toLowerCase();
        // "values" wins over "value" when both are given.
        Object value = rule.has("values") ? rule.get("values") : rule.opt("value");
        if (value != null && value.getClass().isArray()) {
            // values put by an internal call as a Java array
            value = new JSONArray(value);
        }
        if (condition.contains("contains") || condition.contains("with")) {
            if (value == null || value instanceof JSONArray || value instanceof JSONObject) {
                throw new SDPAPIException(4001, fieldName);
            }
            // Backslash, "*" and "?" are escaped so that they match literally, and "*" is then
            // added as the pattern wildcard. "50*" with contains gives "*50\**".
            String text = value.toString().replace("\\", "\\\\").replace("*", "\\*").replace("?", "\\?");
            switch (condition) {
                case "contains":
                    return new Criteria(column, "*" + text + "*", QueryConstants.LIKE, false);
                case "not contains":
                    return new Criteria(column, "*" + text + "*", 3, false);
                case "starts with":
                    return new Criteria(column, text + "*", QueryConstants.LIKE, false);
                case "ends with":
                    return new Criteria(column, "*" + text, QueryConstants.LIKE, false);
                // Text such as "with" alone reaches this branch, but only the four exact
                // conditions are accepted.
                default:
                    throw new SDPAPIException(4001, "condition");
            }
        }
        Object searchValue;
        if (value instanceof JSONArray) {
            JSONArray values = (JSONArray) value;
            Object[] converted = new Object[values.length()];
            for (int i = 0; i < values.length(); i++) {
                // Each element of an array is converted the same way, and an array turns "is" into
                // IN and "is not" into NOT_IN.
                converted[i] = toSearchValue(field, values.get(i), fieldName);
            }
            searchValue = converted;
        } else {
            searchValue = toSearchValue(field, value, fieldName);
        }
        boolean isArray = searchValue instanceof Object[];
        switch (condition) {
            case "is":
            case "eq":
                return new Criteria(column, searchValue, isArray ? QueryConstants.IN : QueryConstants.EQUAL);
            case "is not":
            case "neq":
                return new Criteria(column, searchValue, isArray ? QueryConstants.NOT_IN : QueryConstants.NOT_EQUAL);
            case "in":
                // A single value given with in or not in is wrapped into a one-element array.
                return new Criteria(column, isArray ? searchValue : new Object[]{searchValue}, QueryConstants.IN);
            case "not in":
                return new Criteria(column, isArray ? searchValue : new Object[]{searchValue}, QueryConstants.NOT_IN);
            case "greater than":
                return new Criteria(column, searchValue, 5);
            case "greater or equal":
                return new Criteria(column, searchValue, 4);
            case "lesser than":
                return new Criteria(column, searchValue, 7);
            case "lesser or equal":
                return new Criteria(column, searchValue, 6);
            default:
                throw new SDPAPIException(4001, "condition");
        }
    }

    private Object toSearchValue(Field field, Object value, String fieldName) throws Exception {
        // A missing or JSON-null value searches for null.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        try {
            // For "id" there is no field, so the value is read as a long; e.g. "7" gives 7.
            return field == null ? toLong(value) : fromJSONValue(field, value);
        } catch (NumberFormatException e) {
            throw new SDPAPIException(4001, fieldName);
        }
    }
}
