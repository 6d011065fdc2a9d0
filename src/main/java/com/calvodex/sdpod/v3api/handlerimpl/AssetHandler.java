package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Handler of the asset entity: the plain operations, plus the hooks that narrow the assets offered
 * as values of another entity's asset field and the field description of the entity.
 */
public class AssetHandler extends DefaultEntityHandler {

    public AssetHandler(Entity entity) {
        super(entity);
    }

    /** The criteria of the assets offered to referringField of referringEntity; the plain one adds nothing. */
    protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        return toReturn;
    }

    /** The query of the assets offered to referringField of referringEntity: every asset record. */
    protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception {
        return getSelectQuery();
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
}
