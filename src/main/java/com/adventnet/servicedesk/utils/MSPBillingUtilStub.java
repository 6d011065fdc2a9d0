/*
 * Declares, as signatures only, the hooks that an implementing billing class supplies to the help
 * desk. Each hook receives the entity bean, API request, DataObject, criteria or authorisation
 * data being handled. Each returns either nothing, an updated value or a yes/no answer. Every hook
 * may throw any Exception, which passes straight to its caller.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The billing hooks that the help desk asks of the billing util class registered under
 * MSPBILLING_UTIL.
 */
public interface MSPBillingUtilStub {

    /** What is being done to a request when its consumed plan units are added back or removed. */
    public enum ActionOnWorkOrder {
        CONVERT,
        DELETE,
        MERGE,
        REOPEN,
        RESTORE
    }

    public void fillAllowanceAndServicePlanDetails(EntityBeanObject entityJson) throws Exception;

    public JSONObject handleMetaInfoForMSP(APIRequest apiRequest, JSONObject metaInfo) throws Exception;

    public void handleConvertToDOForMSP(APIRequest apiRequest, DataObject dob) throws Exception;

    public void handleUpdateDOForEditForMSP(APIRequest apiRequest, DataObject dob) throws Exception;

    /**
     * Takes everything about the reference being resolved, from the referenced Entity and
     * referring field to the value stored in the database and the list of joins, and returns a
     * Criteria.
     */
    public Criteria handleReferEntityCriteriaForMSP(Criteria criteria, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception;

    public boolean handleIsAuthorizedForMSP(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception;

    public boolean hasBillingFieldsPermissionForHistoryView(String operationName, String fieldOrColumnName) throws Exception;
}
