/*
 * Serves the request page in three modes chosen by woMode. The mail mode is dispatched before woID
 * is read, so it needs no woID and leaves the work and the response to JobSheetUtil. The other two
 * modes parse woID and check access with WorkOrderUtil. The print mode then hands off to
 * printJobSheet, which applies a second, job-sheet permission check. The view mode has
 * setRequestFormValues fill the WOProp attribute, adds the contract id to it, and reads it back
 * for the field labels, the delivery time and the worklog query; every result reaches the page as
 * a request attribute.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.setup.util.JobSheetUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The request page. Parameter woMode:
 * <ul>
 * <li>none or "viewWO": the request woID (forward "viewWO"): its values (WOProp), its requester,
 * site, status, account and contract by name ("fields"), its worklogs ("worklogs") and, for a request of
 * a template, the delivery time of the template's service SLA at its site ("deliveryTime");</li>
 * <li>"jobSheetPrintWO": the job sheet jId (else the default one) of request woID with its
 * variables replaced ("jobSheet", forward "jobSheetPrintWO"), for users that
 * isUserPermittedForJobSheetPrintWO lets print it;</li>
 * <li>"sendJobSheetAsMail" (POST): JobSheetUtil.sendJobSheetAsMail, the job sheet of request
 * workOrderID as a PDF attached to the request's notifications.</li>
 * </ul>
 * A request the user may not reach goes to "AuthError".
 */
public class WorkOrderAction {

	/**
	 * Order of the entries in fields: the LinkedHashMap keeps this order, so the page lists
	 * requester, site, status, account and contract in that sequence.
	 */
	private static final List<String> SHOWN_COLUMNS = Arrays.asList("REQUESTERID", "SITEID", "STATUSID", "ACCOUNTID", "CONTRACTID");

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String woMode = request.getParameter("woMode");
		if ("sendJobSheetAsMail".equals(woMode)) {
			// Any method other than POST, compared case-insensitively, goes to AuthError without
			// calling the mailer.
			if (!"POST".equalsIgnoreCase(request.getMethod())) {
				return mapping.findForward("AuthError");
			}
			JobSheetUtil.getInstance().sendJobSheetAsMail(request, response);
			// Null forward: sendJobSheetAsMail has the response, so no page is rendered.
			return null;
		}
		// A missing or non-numeric woID throws NumberFormatException here, before the access
		// check.
		Long woId = Long.valueOf(request.getParameter("woID"));
		WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
		if (!woUtil.checkUserAccessPersmission(woId)) {
			request.setAttribute("ErrorMsg", new SDResourceBundle(request).getString("sdp.requests.updaterequest.autherror"));
			return mapping.findForward("AuthError");
		}
		if ("jobSheetPrintWO".equals(woMode)) {
			return printJobSheet(mapping, request, woId, woUtil);
		}
		// Must run first: it sets the WOProp attribute that the next line reads and the later
		// steps extend.
		woUtil.setRequestFormValues(woId, request, null);
		Hashtable woProp = (Hashtable) request.getAttribute("WOProp");
		Long contractId = MSPBillingUtil.getInstance().getContractId(woId);
		// A null or zero contract id leaves any CONTRACTID already in WOProp as it is.
		if (contractId != null && contractId != 0L) {
			woProp.put("CONTRACTID", contractId);
		}
		SDResourceBundle bnd = new SDResourceBundle(request);
		LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
		for (String column : SHOWN_COLUMNS) {
			Object value = woProp.get(column);
			// Each column's label and display value come from WorkOrderUtil; a missing property is
			// passed as null rather than as the string "null".
			fields.put(woUtil.resolveColumnName(bnd, column, null), woUtil.resolveColumnValue(bnd, column, value == null ? null : value.toString(), request));
		}
		request.setAttribute("fields", fields);
		// Only requests made from a template get deliveryTime; a missing SITEID is passed as null.
		if (woProp.get("TEMPLATEID") != null) {
			request.setAttribute("deliveryTime", MSPWorkOrderUtil.getInstance().getDeliveryTime(Long.valueOf(woProp.get("TEMPLATEID").toString()),
					woProp.get("SITEID") == null ? null : Long.valueOf(woProp.get("SITEID").toString())));
		}
		ArrayList<String> worklogs = new ArrayList<String>();
		SelectQueryImpl sq = MSPBillingUtil.getInstance().getQueryForWorkLogsOfWorkOrder(woId, true);
		// The inner join keeps only worklogs that have a ChargesTable row; the left join keeps
		// charges whose technician has no AaaUser row.
		sq.addJoin(new Join("WorkOrderToCharge", "ChargesTable", new String[] { "CHARGEID" }, new String[] { "CHARGEID" }, Join.INNER_JOIN));
		sq.addJoin(new Join("ChargesTable", "AaaUser", new String[] { "TECHNICIANID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("ChargesTable", "*"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		DataObject chargesDO = DataAccessUtil.getInstance().get(sq);
		for (Iterator it = chargesDO.getRows("ChargesTable"); it.hasNext();) {
			Row charge = (Row) it.next();
			// Null when the charge has no technician user, which leaves the name part of the line
			// empty.
			Row tech = chargesDO.getRow("AaaUser", charge);
			Long timeSpent = (Long) charge.get("TIMESPENT");
			// Each line reads "<first name>: <description> (<time>)"; a null TIMESPENT is shown as
			// zero time.
			worklogs.add((tech == null ? "" : tech.get("FIRST_NAME")) + ": " + charge.get("DESCRIPTION") + " (" + MSPWorkOrderUtil.getInstance().getMillisInHHMM(timeSpent == null ? 0L : timeSpent) + ")");
		}
		request.setAttribute("worklogs", worklogs);
		return mapping.findForward("viewWO");
	}

	/**
	 * Resolves the request's site, account, queue and owner and passes them to the job-sheet
	 * permission check before any job sheet is read. The tables map names WorkOrderStates and
	 * WorkOrder_Queue for getWorkOrderDO. Either table may be absent from the result, hence the
	 * containsTable guards that fall back to a null queue or owner.
	 */
	private ActionForward printJobSheet(ActionMapping mapping, HttpServletRequest request, Long woId, WorkOrderUtil woUtil) throws Exception {
		HashMap<String, List<String>> tables = new HashMap<String, List<String>>();
		tables.put("WorkOrderStates", new ArrayList<String>());
		tables.put("WorkOrder_Queue", new ArrayList<String>());
		DataObject woDO = woUtil.getWorkOrderDO(woId, tables);
		Long siteId = (Long) woDO.getFirstValue("WorkOrder", "SITEID");
		Long queueId = woDO.containsTable("WorkOrder_Queue") ? (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID") : null;
		Long techId = woDO.containsTable("WorkOrderStates") ? (Long) woDO.getFirstValue("WorkOrderStates", "OWNERID") : null;
		JobSheetUtil jobSheetUtil = JobSheetUtil.getInstance();
		if (!jobSheetUtil.isUserPermittedForJobSheetPrintWO(siteId, MSPDeskUtil.getInstance().getWOAccountId(woId), queueId, techId)) {
			request.setAttribute("ErrorMsg", new SDResourceBundle(request).getString("sdp.requests.updaterequest.autherror"));
			return mapping.findForward("AuthError");
		}
		String jId = request.getParameter("jId");
		// A missing or empty jId picks the default job sheet; a non-numeric one throws
		// NumberFormatException.
		Long jobSheetId = jId == null || jId.isEmpty() ? jobSheetUtil.getDefaultJobSheetId() : Long.valueOf(jId);
		// The notification data of the current user feeds the variable replacement in the next
		// step.
		DataObject notifyDO = MSPWorkOrderUtil.getInstance().getRequestNotificationDO(woId, ServiceDeskUtil.getInstance().getUserId(), null);
		request.setAttribute("jobSheet", jobSheetUtil.replaceVariablesForJobSheet(jobSheetUtil.getJobSheetDescription(jobSheetId), notifyDO, woId, jobSheetId, request));
		return mapping.findForward("jobSheetPrintWO");
	}
}
