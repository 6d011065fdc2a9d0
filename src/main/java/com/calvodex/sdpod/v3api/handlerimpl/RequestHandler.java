/*
 * Adapts the generic entity handler to service requests and their billing. handleOperation passes
 * reads straight through and runs every other operation through write inside a transaction; write
 * either hands the call to the parent flow or performs the restore and merge operations itself.
 * Within the parent flow, the beforeWrite hook edits the DataObject before it is stored, while
 * addRecord and updateRecord settle billing on the stored bean after super returns. The WorkOrder
 * ISDELETED flag is shared by deleteRecord, isInTrash and the list criteria. isAuthorized and
 * getSearchCriteria apply the per-request access check to single records and to lists.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.CriteriaBasedBillingUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPBillingUtilStub;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.notification.request.MSPRequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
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
 * A status change to Closed sets the completed time and, after the write, marks the request Not
 * Billed and consumes its units (addConsumedUnitsForRequest) and cost (addToWorkOrderToCostTable);
 * one from Closed clears the time and, before the write, gives them back. A delete moves the
 * request to the trash, where the "_restore" operation finds it; "_merge" merges requests.
 * On an add a requester given by name is found or made in the request's account (checkForUser), a
 * requester who names none raises it for himself,
 * the request takes its SLA and due-by time (setSLADetails), and after the write its requester
 * gets the new-request mail (sendNewRequestNotification). A request is read, changed or deleted
 * by a user checkUserAccessPersmission admits to it; the list leaves out the requests in the
 * trash, and holds a requester's only those the check admits to him (getRequesterAccessCriteria).
 */
public class RequestHandler extends DefaultEntityHandler {

    public RequestHandler(Entity entity) {
        super(entity);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        if (apiRequest.operation == EntityOperation.GET) {
            return super.handleOperation(apiRequest);
        }
        APIResult[] result = new APIResult[1];
        // The one-element array carries the result out of the lambda, which cannot assign a local
        // variable.
        SDTxHandler.runInTransactionIfNone(() -> result[0] = write(apiRequest));
        // Runs only after the transactional code returns, so a failed add sends no mail, and an
        // add with an operation name sends none. It relies on entityId holding the new request's
        // id by now.
        if (apiRequest.operation == EntityOperation.ADD && apiRequest.convenienceOperationName.isEmpty()) {
            MSPRequestNotificationAPIUtil.getInstance().sendNewRequestNotification(apiRequest.entityId);
        }
        return result[0];
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // Without a record id the parent's role check decides. With one, access is judged per
        // request: the operation name is lowercased (UPDATE becomes "update"), and any non-null
        // result admits the user.
        if (eob == null || eob.getId() == null) {
            return super.isAuthorized(info, definedRoles, eob, apiRequest);
        }
        return WorkOrderUtil.getInstance().checkUserAccessPersmission(eob.getId(), null, info.originalEntityOperation.name().toLowerCase(), apiRequest.userId, true) != null;
    }

    @Override
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
        // Trashed requests are kept out of every list, even when authorization is skipped.
        Criteria criteria = APIFrameworkUtil.mergeCriteria(super.getSearchCriteria(input, sq), new Criteria(Column.getColumn("WorkOrder", "ISDELETED"), false, QueryConstants.EQUAL));
        APIRequest apiRequest = APIContext.getAPIRequest();
        // With no API request in context, or authorization skipped, the requester restriction is
        // not added.
        if (apiRequest == null || apiRequest.requestPolicy.skipAuthorization) {
            return criteria;
        }
        return APIFrameworkUtil.mergeCriteria(criteria, WorkOrderUtil.getInstance().getRequesterAccessCriteria(apiRequest.userId));
    }

    /**
     * A write: the plain ones, or an operation (PUT) on a request: "_restore" brings it back from the
     * trash, "_merge" merges the requests of "child_request_ids" into it.
     */
    private APIResult write(APIRequest apiRequest) throws Exception {
        String operationName = apiRequest.convenienceOperationName;
        // Only a PUT with one of the two names is handled here; the same names on other methods,
        // and all plain writes, go to the parent.
        if (!("_restore".equals(operationName) || "_merge".equals(operationName)) || apiRequest.operation != EntityOperation.UPDATE) {
            return super.handleOperation(apiRequest);
        }
        // Read before the operation runs, so the response shows the request as it stood before the
        // restore or merge.
        JSONObject data = getRecord(apiRequest);
        if ("_merge".equals(operationName)) {
            merge(apiRequest, apiRequest.inputData.getInputJSON().optJSONArray("child_request_ids"));
        } else if (!isInTrash(apiRequest.entityId)) {
            throw new SDPAPIException("The request is not in the trash", 4001, "id");
        } else {
            WorkOrderUtil.getInstance().restoreWorkorder(apiRequest.entityId);
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
        er.setData(data);
        return new APIResult(er);
    }

    /**
     * Merges the child requests into the parent request of the call, once validateWOMerge passes
     * (4001 else): handleWLConversionUnderMergeRequests settles each child's worklog billing, its
     * worklogs move to the parent, those it returns take the parent's contract, and the child is
     * closed through an update of its status.
     */
    private void merge(APIRequest apiRequest, JSONArray childIds) throws Exception {
        // A missing list is 4012; an empty one still goes to validateWOMerge, holding the parent
        // alone.
        if (childIds == null) {
            throw new SDPAPIException(4012, "child_request_ids");
        }
        Long parentId = apiRequest.entityId;
        ArrayList<Long> woIDs = new ArrayList<>();
        for (int i = 0; i < childIds.length(); i++) {
            woIDs.add(childIds.getLong(i));
        }
        // The parent goes last, so the children are the list without its final entry:
        // child_request_ids [11, 12] on request 10 give [11, 12, 10], and the loop visits 11 and
        // then 12.
        woIDs.add(parentId);
        JSONObject result = WorkOrderUtil.getInstance().validateWOMerge(apiRequest, woIDs, true);
        if ("failure".equals(result.optString("status"))) {
            throw new SDPAPIException(result.optString("message"), 4001, "child_request_ids");
        }
        MSPBillingUtil billing = MSPBillingUtil.getInstance();
        // Read once; every child's converted worklogs are pointed at this contract.
        Long parentContractId = billing.getContractId(parentId);
        JSONArray closes = new JSONArray();
        for (Long childId : woIDs.subList(0, woIDs.size() - 1)) {
            // Runs while the child still owns its worklogs; the charge ids it returns are the ones
            // whose contract is reset after the move.
            List<Long> converted = billing.handleWLConversionUnderMergeRequests(parentId, childId);
            UpdateQuery move = new UpdateQueryImpl("WorkOrderToCharge");
            move.setUpdateColumn("WORKORDERID", parentId);
            move.setCriteria(new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), childId, QueryConstants.EQUAL));
            // One update query moves every worklog of the child to the parent.
            DataAccessUtil.getInstance().update(move);
            JSONArray worklogs = new JSONArray();
            for (Long chargeId : converted) {
                worklogs.put(new JSONObject().put("id", chargeId).put("accountcontract", new JSONObject().put("id", parentContractId)));
            }
            // an internal call, as the contract change's: the parent's contract is not narrowed to the worklog's allowed values
            HashMap<String, Object> internal = new HashMap<>();
            internal.put("isInternalAPICall", Boolean.TRUE); //No I18N
            // Sent through the parent's worklogs path, since the worklogs now belong to the
            // parent.
            checkInternalCall(SDPAPIUtil.invokeBulkUpdateAPI("request_worklog", "/requests/" + parentId + "/worklogs", worklogs, apiRequest.userId, true, false, false, false, internal, false, false));
            // Closes are collected and sent in one bulk update once every child's worklogs are
            // moved.
            closes.put(new JSONObject().put("id", childId).put("status", new JSONObject().put("name", "Closed")));
        }
        checkInternalCall(SDPAPIUtil.invokeBulkUpdateAPI("request", "/requests", closes, apiRequest.userId, false, false, false, false, null, false, false));
    }

    private static void checkInternalCall(APIRequest call) throws SDPAPIException {
        // Any failed internal update stops the merge with 4001 on child_request_ids, whatever the
        // inner error was.
        if (!SDPAPIUtil.isAPICallSuccessfull(call)) {
            throw new SDPAPIException("The requests could not be merged", 4001, "child_request_ids");
        }
    }

    /** A request is moved to the trash (deleteToTrash); one already there is deleted for good. */
    @Override
    protected void deleteRecord(APIRequest apiRequest) throws Exception {
        // A call without an id, or a request already in the trash, takes the parent's delete; so a
        // second delete of the same request removes it for good.
        if (apiRequest.entityId == null || isInTrash(apiRequest.entityId)) {
            super.deleteRecord(apiRequest);
            return;
        }
        // Loaded through getRecord first, so the move runs only for an id that getRecord accepts.
        getRecord(apiRequest);
        WorkOrderUtil.getInstance().deleteToTrash(apiRequest.entityId);
    }

    private static boolean isInTrash(Long workOrderId) throws Exception {
        // Only a stored ISDELETED of true counts; false, null or no row all read as not in the
        // trash.
        return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL), "ISDELETED"));
    }

    @Override
    protected JSONObject addRecord(APIRequest apiRequest) throws Exception {
        MSPWorkOrder input = (MSPWorkOrder) apiRequest.inputData.getBeanObjectInInput();
        // An absent or null flag becomes true, so a new request is billable unless the caller says
        // otherwise.
        if (!input.has("is_billable") || input.isNull("is_billable")) {
            input.put("is_billable", true);
        }
        JSONObject requester = input.optJSONObject("requester");
        // Tested on the value read before this step, so a requester filled in here skips the
        // by-name lookup below.
        if (requester == null && ServiceDeskUtil.getInstance().isLoggedInUserRequester()) {
            // a requester's own request when he names no other
            input.put("requester", new JSONObject().put("id", apiRequest.userId));
        }
        if (requester != null && !requester.has("id") && requester.has("name")) {
            // a requester typed by name is found, or made, in the request's account
            WorkOrderForm form = new WorkOrderForm();
            form.setAccountID(input.getAccountID());
            // The form takes the site id as text, or null when the input names no site.
            form.setSiteID(input.getSiteID() == null ? null : input.getSiteID().toString());
            requester.put("id", MSPWorkOrderUtil.getInstance().checkForUser(null, requester.getString("name"), form));
        }
        JSONObject data = super.addRecord(apiRequest);
        MSPWorkOrder stored = (MSPWorkOrder) data.getJSONObject(entity.getName());
        if (input.isUserGivenField("accountcontract")) {
            // Checked after the write because it needs the new request's id and the stored
            // account, which may come from the site rather than the input; a refusal throws 4001
            // inside the write's transaction.
            checkContract(stored.getWorkOrderID(), stored.getAccountID(), stored.getAccountcontractID());
        }
        return data;
    }

    @Override
    protected void beforeWrite(APIRequest apiRequest, DataObject dob, Row row, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        MSPWorkOrder bean = (MSPWorkOrder) newBean;
        // oldBean is null only on an add; the update branch edits the DataObject and returns
        // before the add steps.
        if (oldBean != null) {
            // An update that leaves out the account checks the contract against the request's
            // current account.
            Long accountId = bean.has("account") ? bean.getAccountID() : ((MSPWorkOrder) oldBean).getAccountID();
            if (bean.isUserGivenField("accountcontract")) {
                checkContract(oldBean.getId(), accountId, bean.getAccountcontractID());
                Long oldContractId = ((MSPWorkOrder) oldBean).getAccountcontractID();
                // Only a change from a contract to none unlinks; null to null does nothing.
                if (bean.getAccountcontractID() == null && oldContractId != null) {
                    // run while the request is still under the contract; it deletes the link row
                    MSPBillingUtil.getInstance().disAssociateContract(oldBean.getId(), oldContractId);
                    dob.deleteRow(dob.getRow("WorkorderToContract", row));
                }
            }
            Row states = dob.getRow("WorkOrderStates", row);
            boolean wasClosed = isClosed(((MSPWorkOrder) oldBean).getStatusID());
            // Acts only when the closed state flips, judged on the new STATUSID in the row: Open
            // to Closed stamps the completed time now, Closed to Open clears it and gives back
            // what the close consumed, and Open to Resolved changes nothing here.
            if (bean.has("status") && states != null && wasClosed != isClosed(states.get("STATUSID"))) {
                if (wasClosed) {
                    // run while the request is still closed: it gives back what its close consumed
                    MSPBillingUtil.getInstance().removeConsumedUnitsForRequest(oldBean.getId(), MSPBillingUtilStub.ActionOnWorkOrder.REOPEN);
                    MSPBillingUtil.getInstance().deleteWorkOrderToCostDetails(oldBean.getId());
                }
                row.set("COMPLETEDTIME", wasClosed ? null : System.currentTimeMillis());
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
        // The ACCOUNTID in the mapping row, as set by the steps above, decides the rest of the
        // add.
        Object accountId = mapping.get("ACCOUNTID");
        if (accountId == null) {
            // a request of no account (no site, or a site of none) keeps no mapping row
            dob.deleteRow(mapping);
            WorkOrderUtil.getInstance().setSLADetails(dob);
            return;
        }
        // The bean takes the resolved account so the default contract lookup sees it, even when
        // the input named none.
        bean.put("account", new JSONObject().put("id", accountId));
        // Only when the caller gave no contract key; an explicit null keeps the request without a
        // contract.
        if (!bean.isUserGivenField("accountcontract")) {
            MSPBillingUtil.getInstance().addDefaultContractIdToWOBean(bean);
            if (bean.getAccountcontractID() != null) {
                Row link = new Row("WorkorderToContract");
                // The new request's id, generated earlier by fillGeneratedValues.
                link.set("WORKORDERID", row.get(entity.getPKColumn()));
                link.set("CONTRACTID", bean.getAccountcontractID());
                dob.addRow(link);
            }
        }
        // SLA details are set last on both branches, after the account mapping is settled.
        WorkOrderUtil.getInstance().setSLADetails(dob);
    }

    @Override
    protected JSONObject updateRecord(APIRequest apiRequest) throws Exception {
        JSONObject data = super.updateRecord(apiRequest);
        MSPWorkOrder oldBean = (MSPWorkOrder) apiRequest.inputData.getCurrentBeanObject();
        MSPWorkOrder stored = (MSPWorkOrder) data.getJSONObject(entity.getName());
        Long newContractId = stored.getAccountcontractID();
        // Compared after the parent write: a change to another contract runs here, while a change
        // to none was handled in beforeWrite.
        if (newContractId != null && !newContractId.equals(oldBean.getAccountcontractID())) {
            MSPBillingUtil.getInstance().handleContractForV3API(stored, oldBean);
        }
        // Called on every update; it gets both beans and makes the comparison itself.
        MSPBillingUtil.getInstance().handleBillabilityChange(oldBean, stored);
        // Only the step into Closed bills, so saving a request that is already closed bills
        // nothing again.
        if (isClosed(stored.getStatusID()) && !isClosed(oldBean.getStatusID())) {
            Long id = stored.getWorkOrderID();
            MSPBillingUtil.getInstance().changeWorkOrderStatus(id, MSPBillingUtil.NOT_BILLED);
            MSPBillingUtil.getInstance().addConsumedUnitsForRequest(id);
            // Cost rows are added only for a request under a contract.
            if (MSPBillingUtil.getInstance().isRequestInContract(id)) {
                CriteriaBasedBillingUtil.getInstance().addToWorkOrderToCostTable(id);
            }
        }
        // Not run when the account becomes null. It goes last because it may move the request to
        // another contract, and the bean is read again so the response shows that.
        if (stored.getAccountID() != null && !stored.getAccountID().equals(oldBean.getAccountID())) {
            MSPWorkOrderUtil.getInstance().handleWOUponAccountChange(stored.getWorkOrderID(), oldBean.getAccountID(), stored.getAccountID(), stored.getSiteID());
            data.put(entity.getName(), getBeanObject(stored.getWorkOrderID()));
        }
        return data;
    }

    private static boolean isClosed(Object statusId) throws Exception {
        // The Closed id is looked up on each call; a null status is never closed.
        return statusId != null && statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed"));
    }

    /** A contract given for the request must be one the request and its account may take. */
    private void checkContract(Long workOrderId, Long accountId, Long contractId) throws Exception {
        // A null contract always passes, which lets an update clear the contract.
        if (contractId != null && !MSPBillingUtil.getInstance().validateReqContractForAPI(workOrderId, accountId, contractId)) {
            throw new SDPAPIException("msp.contract.associate.contract.failure", 4001, "accountcontract");
        }
    }
}
