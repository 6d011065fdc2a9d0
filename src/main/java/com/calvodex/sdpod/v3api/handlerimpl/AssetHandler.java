/*
 * Narrows the asset records offered when another entity's record picks an asset. The
 * "allowed_values" list finds the referring entity in input_data, then finds that entity's first
 * field referring to assets. The record id and JSON go through two protected hooks that subclasses
 * override: one for the criteria and one for the query, and the result is paged by the plain
 * listPage. Writes pass the asset's data object to DataObjectHandler, which updates it before it
 * is stored.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.DataObjectHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Handler of the asset entity: the plain operations, plus the hooks that narrow the assets offered
 * as values of another entity's asset field.
 */
public class AssetHandler extends DefaultEntityHandler {

    public AssetHandler(Entity entity) {
        super(entity);
    }

    /**
     * The list; for "allowed_values" whose input_data names the referring record under its entity's
     * name (e.g. {"request": {"requester": {"id": ...}}}), the assets that record's asset field may
     * take: the list_info search criteria passed through getBaseCriteriaForAllowedValues, on the
     * query of getSelectQueryForAllowedValues.
     */
    @Override
    protected JSONObject listRecords(APIRequest apiRequest) throws Exception {
        JSONObject params = apiRequest.inputData != null ? apiRequest.inputData.getInputJSON() : null;
        Entity referringEntity = null;
        // Only a key naming another registered entity whose value is a JSON object counts. If
        // input_data holds several such keys, which one is taken depends on the key order of the
        // JSONObject.
        if ("allowed_values".equals(apiRequest.convenienceOperationName) && params != null) {
            for (String key : params.keySet()) {
                Entity named = Entity.getByName(key);
                if (named != null && named != entity && params.optJSONObject(key) != null) {
                    referringEntity = named;
                    break;
                }
            }
        }
        // Without a referring entity this is the plain list, with parent criteria and filter
        // fields. The branch below adds neither, and uses only the search criteria and the hooks.
        if (referringEntity == null) {
            return super.listRecords(apiRequest);
        }
        // referringField stays null when the referring entity has no field whose reference entity
        // name is this entity's name, and it is passed to the hooks as it is.
        Field referringField = null;
        for (Field field : referringEntity.getFields()) {
            if (entity.getName().equals(field.getRefEntityName())) {
                referringField = field;
                break;
            }
        }
        JSONObject referringJSON = params.getJSONObject(referringEntity.getName());
        // An absent or JSON-null "id" gives null, as for a record not yet stored; e.g. {"request":
        // {"subject": "x"}} gives no id.
        Long referringEntityId = referringJSON.has("id") && !referringJSON.isNull("id") ? referringJSON.getLong("id") : null;
        checkAuthorization(apiRequest, null, true);
        // The ListInfo is stored back on the request, so the hooks that read the request and
        // listPage work on the same object, and on the same search criteria.
        if (apiRequest.inputData.listInfoObj == null) {
            apiRequest.inputData.listInfoObj = new ListInfo(null);
        }
        ListInfo listInfo = apiRequest.inputData.listInfoObj;
        // the criteria first: a hook may take what it reads (e.g. site.id) out of the list_info search criteria
        Criteria criteria = getBaseCriteriaForAllowedValues(getSearchCriteria(listInfo, null), referringEntity, referringField, referringEntityId, referringJSON, new ArrayList<Long>(), apiRequest);
        // The query is built after the criteria, so whatever the criteria hook took out of the
        // list_info search criteria is no longer in them when the query hook runs.
        SelectQuery sq = getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, params, apiRequest);
        return listPage(sq, criteria, listInfo);
    }

    /** The asset's rows before they are written go through DataObjectHandler: its account mapping follows its site. */
    @Override
    protected void beforeWrite(APIRequest apiRequest, DataObject dob, Row row, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // A null old bean marks an add, matching how the plain addRecord calls this hook. An
        // update always passes the bean read before the change.
        if (oldBean == null) {
            DataObjectHandler.getInstance().getUpdatedDOForCreate(dob);
        } else {
            DataObjectHandler.getInstance().getUpdatedDOForUpdate(dob);
        }
    }

    /** The criteria of the assets offered to referringField of referringEntity; the plain one adds nothing. */
    protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        return toReturn;
    }

    /** The query of the assets offered to referringField of referringEntity: every asset record. */
    protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception {
        return getSelectQuery();
    }
}
