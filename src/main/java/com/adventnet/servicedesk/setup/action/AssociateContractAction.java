/*
 * Lets a user view and change the billing contract linked to a request. The request id must pass
 * an access check, and both the billing setting and the associate permission must allow it. The
 * action loads the account's active contracts and the request's work log charges, then writes a
 * user audit entry. With no contract id in the form, it fills form defaults from global config,
 * groups the contracts by plan type and forwards to the contract list page. With a contract id, it
 * accepts only POST, calls MSPBillingUtil.associateContract, stores a success or failure message
 * in the session and forwards to the request's view page.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.AssociateContractForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AssociateContractAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
        throws Exception {
    	AssociateContractForm f=(AssociateContractForm) form;
		String woIdStr=request.getParameter("woId");
		SDResourceBundle bnd=new SDResourceBundle(request);
		// woId is parsed before any check, so a missing or non-numeric value throws
		// NumberFormatException.
		boolean canAccess=WorkOrderUtil.getInstance().checkUserAccessPersmission(new Long(woIdStr));	
		if(!canAccess){
				request.setAttribute("ErrorMsg", bnd.getString("sdp.requests.updaterequest.autherror"));	

    		return mapping.findForward("AuthError");
		}
		// If either the billing setting or the permission fails, control reaches the AuthError
		// forward at the end.
		if (MSPBillingUtil.getInstance().allowBillingContractChangeInRequest() && MSPDeskUtil.getInstance().hasPermissionToAssociateContract()) {
			String resultMessage = null;

    	Long woId=new Long(woIdStr);
    	
    	Long accid= MSPDeskUtil.getInstance().getWOAccountId(woId);
    	DataObject activeContDo = MSPBillingUtil.getInstance().getActiveContractDO(accid);
    	ResourcesUtil.getInstance().constructDataObject();
    	boolean includeTaskWorklogs = MSPBillingUtil.getInstance().canAllowTaskWorklogBilling(null,null);
    	SelectQueryImpl sq=MSPBillingUtil.getInstance().getQueryForWorkLogsOfWorkOrder(woId,includeTaskWorklogs);
		// Adds every WorkOrderToCharge column, so chargesDO holds the charge rows; it feeds the
		// empty check and associateContract.
		sq.addSelectColumn(Column.getColumn("WorkOrderToCharge","*"));
		DataObject chargesDO  = DataAccessUtil.getInstance().get(sq);
		
		JSONObject userAuditObject = new JSONObject();
		userAuditObject.put("module", "associate_contract");
		userAuditObject.put("mode", "application");
		UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, request);
    	
    	// A null contract id means the list is being shown; a set one means the user submitted a
    	// choice.
    	if(f.getContractId()==null){
    		f.setWoId(woIdStr);
    		// The three checkbox defaults are read from global config under the AssociateContract
    		// category.
    		f.setConvertWorklogs(GlobalConfigUtil.getInstance().getGlobalConfigValue("ConvertAllWorklogs","AssociateContract"));
			f.setNonBillable(GlobalConfigUtil.getInstance().getGlobalConfigValue("MarkExistingWorklogsNonBillable","AssociateContract"));
			f.setMarkRequestAsNonBillable(GlobalConfigUtil.getInstance().getGlobalConfigValue("MarkRequestNonBillable","AssociateContract"));
    		// The contract currently linked to the request, published so the page can mark it.
    		Long woContractId = MSPBillingUtil.getInstance().getContractId(woId);
    		
    		Iterator itr = activeContDo.getRows("AccountContract");
            HashMap<Long,String> contractMap = new HashMap<Long,String>();
            ArrayList<Long> chargePerHourContractIds = new ArrayList<Long>();
			ArrayList<Long> fixedTypeContractIds = new ArrayList<Long>();
            while(itr.hasNext()){
            	Row activeContRow = (Row)itr.next();
            	Long contractId = (Long) activeContRow.get("CONTRACTID");
            	String contractName = (String) activeContRow.get("CONTRACTNAME");
				// Costs one service plan lookup per contract; plan types other than the two below
				// go into neither list but still appear in contractMap.
				String planType = MSPBillingUtil.getInstance().getServicePlanForContract(contractId).getPlanType();
				
				if("Charge Per Hour".equals(planType))
						chargePerHourContractIds.add(contractId);
				else if("Fixed Charge".equals(planType))
						fixedTypeContractIds.add(contractId);

				
            	// A repeated contract id keeps the last name read.
            	contractMap.put(contractId,contractName);
            }
            
            // Flags a request whose work log query returned no rows.
            if(chargesDO.isEmpty()){
            	request.setAttribute("noWorkLogs",true);
            }
			
			request.setAttribute("fixedChargeContractsList",fixedTypeContractIds);
            request.setAttribute("hourlyContractsList",chargePerHourContractIds);
    		request.setAttribute("currentContractId", woContractId);
    		request.setAttribute("contractList", ServiceDeskUtil.getAsArrayListWithDefault(contractMap,null));
    		return mapping.findForward("contractList");
    	
    	}
    	else{
        	// Only POST may change the contract; every other method gets AuthError.
        	if(!"POST".equalsIgnoreCase(request.getMethod()))
        		return mapping.findForward("AuthError");
        	try{
				// Without permission to edit the billable field, the submitted value is replaced
				// by the global default.
				if(!MSPDeskUtil.getInstance().canModifyIsBillableWorkLogField()){
					f.setNonBillable(GlobalConfigUtil.getInstance().getGlobalConfigValue("MarkExistingWorklogsNonBillable","AssociateContract"));
				}
        	MSPBillingUtil.getInstance().associateContract(woId, f,chargesDO,false);
			request.setAttribute("status", "success");
			resultMessage = bnd.getString("msp.contract.associate.contract.success");
			HdServiceDeskUtil.addSuccessMessageToSession(request,resultMessage);
        	}
        	catch(Exception e){
				e.printStackTrace();
				request.setAttribute("status", "failed");
				resultMessage = bnd.getString("msp.contract.associate.contract.failure");
				HdServiceDeskUtil.addFailureMessageToSession(request,resultMessage, Boolean.FALSE);
        	}
    		// Returns to the view page of the same request, whose id is put into the path.
    		String path="/WorkOrder.do?woMode=viewWO&woID="+woId;
    		ActionForward af = new ActionForward(path, true);
    		return af;
    	}
		}
		return mapping.findForward("AuthError");
    }
}
