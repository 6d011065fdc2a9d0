/*
 * Singleton extension of POUtil that adds account awareness to purchase orders. The item-details
 * query is widened with an inner join to POAccMapping. getPOItemDetails then reads that mapping
 * and adds the delivery sites for the account whenever it is not the MSP organization. The two
 * validation methods let the system user and users who can view everything through without checks.
 * For everyone else they return false when the user is not authorized for the purchase order's
 * account, or cannot reach the site of a referenced purchase request.
 */
package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;
import com.calvodex.servicedesk.purchase.form.PurchaseRequestForm;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class MSPPOUtil extends POUtil {

	private static final MSPPOUtil INSTANCE = new MSPPOUtil();

	private MSPPOUtil() {}

	@Override
	protected SelectQuery getPOItemDetailsSelectQuery(Long poID) {
		SelectQuery selectQuery = super.getPOItemDetailsSelectQuery(poID);
		// Because this is an inner join, purchase orders without a POAccMapping row drop out of
		// the item-details result.
		selectQuery.addJoin(new Join("PurchaseOrder", "POAccMapping", new String[]{"PURCHASEORDERID"}, new String[]{"PURCHASEORDERID"}, Join.INNER_JOIN));
		selectQuery.addSelectColumn(new Column("POAccMapping", "*"));
		return selectQuery;
	}

	@Override
	protected HashMap getPOItemDetails(DataObject poDO) throws Exception {
		HashMap item_details = super.getPOItemDetails(poDO);
		// The guard skips the site lookup when the fetched data holds no mapping row.
		if (poDO.containsTable("POAccMapping")) {
			// Only the first mapping row is read, so a single account is taken for the order.
			Row row = poDO.getFirstRow("POAccMapping");
			Long account = (Long) row.get("ACCOUNTID");
			// For the MSP organization's own orders, no deliverySites entry is added.
			if (!AccountUtil.getInstance().getMSPOrganization().equals(account)) {
				Map sites = AccountUtil.getInstance().getSitesForAccount(account, ServiceDeskUtil.getInstance().getUserId());
				item_details.put("deliverySites", sites);
			}
		}
		return item_details;
	}

	public static MSPPOUtil getInstance(){
		return INSTANCE;
	}
	
	public boolean validateFormObjForMSP(PurchaseApprovalForm formObj)throws Exception{
		Long userId=ServiceDeskUtil.getInstance().getUserId();
		if (!ServiceDeskUtil.getInstance().getSystemUser().equals(userId) && !MSPAPIAdminUtil.getInstance().canUserViewAll(userId)) {
			// An order id of zero or less is never looked up, so such forms pass; an order with no
			// account also passes.
			if(formObj.getPurchaseOrderId()>0){
				Long poId=formObj.getPurchaseOrderId();
				Long accId=MSPDeskUtil.getInstance().getPOAccountId(poId);
				if(accId!=null && !(AccountUtil.getInstance().isUserAuthorizedForAccount(accId.toString()))){
					return false;
				}
			}
		}
		return true;
	}
	
	public boolean validatePurchaseRequestFormObjForMSP(HttpServletRequest req,PurchaseRequestForm formObj)throws Exception{
		Long userId=ServiceDeskUtil.getInstance().getUserId();
		if (!ServiceDeskUtil.getInstance().getSystemUser().equals(userId) && !MSPAPIAdminUtil.getInstance().canUserViewAll(userId)) {
			// The task parameter decides where the ids come from; any other task collects none,
			// and the method returns true.
			String operation = req.getParameter("task");
			Long poId = null;
			ArrayList<Long> prIds = new ArrayList<>();
			if ("associate_requests".equals(operation)) {
				if (req.getParameter("poId") != null) {
					String poIdStr = req.getParameter("poId");
					try {
						// An unparsable poId is ignored, which leaves poId null and skips the
						// account check.
						poId = Long.valueOf(poIdStr);
					} catch (Exception ex) {
					}
				}
			} else if ("removeRequestsFromPO".equals(operation)) {
				if (formObj.getPurchaseOrderId() > 0) {
					poId = formObj.getPurchaseOrderId();
				}			
			}else if ("detachSRsFromPR".equals(operation)) {
				// A null or non-positive request id adds nothing to the list.
				if(formObj.getRequestId() != null && formObj.getRequestId() > 0){
					prIds.add(formObj.getRequestId());
				}
			}else if ("dissociatePRsFromSR".equals(operation)) {
				if(formObj.getRequestIds() != null){
					prIds.addAll(Arrays.asList(formObj.getRequestIds()));
				}
			}
			if (poId != null) {
				Long accId = MSPDeskUtil.getInstance().getPOAccountId(poId);
				if (accId != null && !(AccountUtil.getInstance().isUserAuthorizedForAccount(accId.toString()))) {
					return false;
				}
			}
			if (!prIds.isEmpty()) {
				for (Long prId : prIds) {
					// Each purchase request's site is checked in turn, and the first inaccessible
					// site makes the method return false.
					Long siteId = new PurchaseRequestRepository().getPurchaseRequestSiteId(prId);
					if (!(TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId))) {
						return false;
					}
				}
			}
		}
		return true;
	}
}
