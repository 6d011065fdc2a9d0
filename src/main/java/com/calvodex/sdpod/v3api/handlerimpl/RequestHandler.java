package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.SDTxHandler;

import org.json.JSONObject;

/**
 * Requests: the plain record run through the first commit's request hooks, each write in one
 * transaction. On an add the request is mapped to the account of its site (modifyWODOForAdd), or
 * to the account given (associateWOToAccount); without a contract given it gets the account's
 * default contract when that is active (addDefaultContractIdToWOBean); it gets its
 * NonBillableRequests row (the billing code counts a request without one as not billable),
 * billable unless "is_billable" says otherwise. A contract given on an add or update must pass
 * validateReqContractForAPI for the request and its account (else 4001). After an update a
 * changed contract runs handleContractForV3API and a changed billability handleBillabilityChange;
 * a contract set to null runs disAssociateContract before the write, and a changed account runs
 * handleWOUponAccountChange last (it moves the request to the new account's default contract).
 */
public class RequestHandler extends DefaultEntityHandler {

    public RequestHandler(Entity entity) {
        super(entity);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        boolean isWrite = apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE;
        if (!isWrite || !apiRequest.convenienceOperationName.isEmpty()) {
            return super.handleOperation(apiRequest);
        }
        APIResult[] result = new APIResult[1];
        SDTxHandler.runInTransactionIfNone(() -> result[0] = RequestHandler.super.handleOperation(apiRequest));
        return result[0];
    }

    @Override
    protected JSONObject addRecord(APIRequest apiRequest) throws Exception {
        MSPWorkOrder input = (MSPWorkOrder) apiRequest.inputData.getBeanObjectInInput();
        if (!input.has("is_billable") || input.isNull("is_billable")) {
            input.put("is_billable", true);
        }
        JSONObject data = super.addRecord(apiRequest);
        MSPWorkOrder stored = (MSPWorkOrder) data.getJSONObject(entity.getName());
        if (input.isUserGivenField("accountcontract")) {
            checkContract(stored.getWorkOrderID(), stored.getAccountID(), stored.getAccountcontractID());
        }
        return data;
    }

    @Override
    protected void beforeWrite(APIRequest apiRequest, DataObject dob, Row row, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        MSPWorkOrder bean = (MSPWorkOrder) newBean;
        if (oldBean != null) {
            Long accountId = bean.has("account") ? bean.getAccountID() : ((MSPWorkOrder) oldBean).getAccountID();
            if (bean.isUserGivenField("accountcontract")) {
                checkContract(oldBean.getId(), accountId, bean.getAccountcontractID());
                Long oldContractId = ((MSPWorkOrder) oldBean).getAccountcontractID();
                if (bean.getAccountcontractID() == null && oldContractId != null) {
                    // run while the request is still under the contract; it deletes the link row
                    MSPBillingUtil.getInstance().disAssociateContract(oldBean.getId(), oldContractId);
                    dob.deleteRow(dob.getRow("WorkorderToContract", row));
                }
            }
            return;
        }
        // the ids are handed out now, so the hooks find this request's rows in the DataObject
        DataAccess.fillGeneratedValues(dob);
        WorkOrderUtil.getInstance().modifyWODOForAdd(dob);
        if (bean.has("account") && bean.getAccountID() != null) {
            MSPWorkOrderUtil.getInstance().associateWOToAccount(bean.getAccountID(), dob, bean.getRequesterID());
        }
        Row mapping = dob.getRow("WorkOrderAccountMapping");
        Object accountId = mapping.get("ACCOUNTID");
        if (accountId == null) {
            // a request of no account (no site, or a site of none) keeps no mapping row
            dob.deleteRow(mapping);
            return;
        }
        bean.put("account", new JSONObject().put("id", accountId));
        if (!bean.isUserGivenField("accountcontract")) {
            MSPBillingUtil.getInstance().addDefaultContractIdToWOBean(bean);
            if (bean.getAccountcontractID() != null) {
                Row link = new Row("WorkorderToContract");
                link.set("WORKORDERID", row.get(entity.getPKColumn()));
                link.set("CONTRACTID", bean.getAccountcontractID());
                dob.addRow(link);
            }
        }
    }

    @Override
    protected JSONObject updateRecord(APIRequest apiRequest) throws Exception {
        JSONObject data = super.updateRecord(apiRequest);
        MSPWorkOrder oldBean = (MSPWorkOrder) apiRequest.inputData.getCurrentBeanObject();
        MSPWorkOrder stored = (MSPWorkOrder) data.getJSONObject(entity.getName());
        Long newContractId = stored.getAccountcontractID();
        if (newContractId != null && !newContractId.equals(oldBean.getAccountcontractID())) {
            MSPBillingUtil.getInstance().handleContractForV3API(stored, oldBean);
        }
        MSPBillingUtil.getInstance().handleBillabilityChange(oldBean, stored);
        if (stored.getAccountID() != null && !stored.getAccountID().equals(oldBean.getAccountID())) {
            MSPWorkOrderUtil.getInstance().handleWOUponAccountChange(stored.getWorkOrderID(), oldBean.getAccountID(), stored.getAccountID(), stored.getSiteID());
            data.put(entity.getName(), getBeanObject(stored.getWorkOrderID()));
        }
        return data;
    }

    /** A contract given for the request must be one the request and its account may take. */
    private void checkContract(Long workOrderId, Long accountId, Long contractId) throws Exception {
        if (contractId != null && !MSPBillingUtil.getInstance().validateReqContractForAPI(workOrderId, accountId, contractId)) {
            throw new SDPAPIException("msp.contract.associate.contract.failure", 4001, "accountcontract");
        }
    }
}
