/*
 * Reads and writes service plans together with their bill-rule mappings. toBean attaches each
 * active mapping record, and getRecord reshapes that list using the plan's type, pricing, billing
 * mode and blocking. On add and update, beforeWrite validates the input against the row's settings
 * and lets handleBillRule rework the rules before the base write. saveBillRules then writes each
 * mapping through the mapping entity's own API and answers with the plan read again.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service plans with their bill rules: "associated_bill_rule" holds the plan's active
 * ServicePlanToBillRule mappings (serviceplan_billrule_mapping records). An add or update checks
 * the cost fields and rules against the plan (validateHourFields, validateSPToBillRule), runs the
 * bill-rule listener handleBillRule on the input and stores each mapping it gives; a read shapes
 * the rules with handleAssociatedBillRuleInResponse.
 */
public class ServicePlanHandler extends DefaultEntityHandler {

    /**
     * Entity name of the mapping records, used both to read them into a bean and to add or update
     * them through the API.
     */
    private static final String MAPPING = "serviceplan_billrule_mapping"; //No I18N

    public ServicePlanHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected EntityBeanObject toBean(DataObject dob, Row row) throws Exception {
        EntityBeanObject bean = super.toBean(dob, row);
        JSONArray rules = new JSONArray();
        // Only this plan's mappings flagged active are listed, so inactive ones never appear in
        // associated_bill_rule.
        Criteria criteria = new Criteria(Column.getColumn("ServicePlanToBillRule", "SERVICEPLANID"), row.get("SERVICEPLANID"), QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ServicePlanToBillRule", "ISACTIVEMAPPING"), true, QueryConstants.EQUAL));
        for (Iterator<Row> it = DataAccess.get("ServicePlanToBillRule", criteria).getRows("ServicePlanToBillRule"); it.hasNext();) {
            rules.put(SDPAPIUtil.getEntityBeanObject(MAPPING, (Long) it.next().get("SPBRID")));
        }
        return (EntityBeanObject) bean.put("associated_bill_rule", rules);
    }

    @Override
    protected JSONObject getRecord(APIRequest apiRequest) throws Exception {
        JSONObject data = super.getRecord(apiRequest);
        EntityBeanObject bean = (EntityBeanObject) data.get(entity.getName());
        // The four settings come from the bean toBean built, so the shaping applies to the active
        // rules only.
        MSPBillingUtil.getInstance().handleAssociatedBillRuleInResponse(bean, bean.getString("plan_type"), bean.getBoolean("differential_pricing"), bean.getLong("billing_mode"), bean.getBoolean("block_request"));
        return data;
    }

    @Override
    protected void beforeWrite(APIRequest apiRequest, DataObject dob, Row row, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // Settings are read from the row being written. A missing billing mode counts as 1, and a
        // missing flag counts as false.
        String planType = (String) row.get("PLANTYPE");
        boolean diffPrice = Boolean.TRUE.equals(row.get("DIFFERENTIALPRICING"));
        Long billmode = row.get("BILLINGMODE") != null ? ((Number) row.get("BILLINGMODE")).longValue() : 1L;
        boolean blockRequest = Boolean.TRUE.equals(row.get("BLOCKREQUEST"));
        MSPBillingUtil billing = MSPBillingUtil.getInstance();
        billing.validateHourFields(true, planType, billmode, blockRequest, diffPrice, newBean);
        billing.validateSPToBillRule(newBean.optJSONArray("associated_bill_rule"), billmode, blockRequest, planType, diffPrice);
        if (oldBean == null || newBean.has("associated_bill_rule")) { // an update without the rules leaves them as stored
            // plan_type and differential_pricing are put on the input so that handleBillRule sees
            // the row's values.
            newBean.put("plan_type", planType).put("differential_pricing", diffPrice);
            billing.handleBillRule(oldBean == null ? EventType.ADD : EventType.UPDATE, newBean, oldBean, "SERVICEPLANID"); //No I18N
        }
    }

    @Override
    protected JSONObject addRecord(APIRequest apiRequest) throws Exception {
        super.addRecord(apiRequest);
        // Mappings are saved after the base add so that apiRequest.entityId names the plan they
        // point to.
        return saveBillRules(apiRequest);
    }

    @Override
    protected JSONObject updateRecord(APIRequest apiRequest) throws Exception {
        super.updateRecord(apiRequest);
        return saveBillRules(apiRequest);
    }

    /** Adds or updates (by its "id") each mapping handleBillRule left in the input, under the plan; replies with the plan. */
    private JSONObject saveBillRules(APIRequest apiRequest) throws Exception {
        JSONArray rules = apiRequest.inputData.getBeanObjectInInput().optJSONArray("associated_bill_rule");
        for (int i = 0; rules != null && i < rules.length(); i++) {
            // Each mapping is a copy pointed at this plan, overriding any serviceplan the caller
            // sent.
            JSONObject mapping = new JSONObject(rules.getJSONObject(i).toMap()).put("serviceplan", new JSONObject().put("id", apiRequest.entityId));
            Long id = mapping.has("id") && !mapping.isNull("id") ? mapping.getLong("id") : null;
            // A mapping with no id or a null id is added; any other is updated by its id. Both
            // calls run as the request's user, and a failed call stops the loop with 4001 naming
            // associated_bill_rule.
            APIRequest call = id == null ? SDPAPIUtil.invokeAddAPI(MAPPING, null, mapping, apiRequest.userId, true, false, false, false, null, false, false)
                    : SDPAPIUtil.invokeUpdateAPI(MAPPING, id, null, mapping, apiRequest.userId, true, false, false, false, null, false, false);
            if (!SDPAPIUtil.isAPICallSuccessfull(call)) {
                throw new SDPAPIException(4001, "associated_bill_rule");
            }
        }
        // The plan is read again for the reply, so associated_bill_rule shows the mappings just
        // stored.
        return new JSONObject().put(entity.getName(), getBeanObject(apiRequest.entityId));
    }
}
