/*
 * Handles summary report requests, adding billing-specific handling when the selected report
 * module is the billing module. The billing module id comes from the cache under BILL_MODULE_ID
 * and is looked up and cached on a miss. Billing requests need the SDAdmin role and write a user
 * audit entry. For the criteria page and the report page, the handler sets up the per-user report
 * designer before delegating to the superclass. After a new bill report runs, it clears a
 * per-contract cache entry and resets the user's fresh-report flag. Every other request is passed
 * to the superclass unchanged.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.form.SummaryReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MSPSummaryReportHandler extends SummaryReportHandler  {

	/**
	 * The module id comes from the form, or else from the user report property keyed
	 * userId+"_moduleID" (user 5 gives "5_moduleID").
	 */
	@Override
	public ActionForward execute(ActionMapping map, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {
		String module = req.getParameter("module");
		SummaryReportHandlerForm crf = (SummaryReportHandlerForm) form;
		Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
		Long billModuleId = (Long) CacheUtil.getFromCache("BILL_MODULE_ID");
		Long moduleId = crf.getModuleID();
		// Publishes the raw billId string; setFormValuesForRegenerate later replaces it with the
		// parsed Long.
		req.setAttribute("billId", req.getParameter("billId"));
		if(moduleId == null) {
			moduleId = (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_moduleID");
		}
		if(billModuleId ==null) {
			billModuleId =(Long)DBUtilities.getInstance().getResultObject("Report_Modules",new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"),"sdp.reports.customReport.billingreports",QueryConstants.EQUAL),"MODULE_ID");
			CacheUtil.addToCache("BILL_MODULE_ID", billModuleId, null);
		}
		// A null moduleId makes this false, so the request goes straight to the superclass.
		if(billModuleId.equals(moduleId)){
			if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
				return map.findForward("AuthError");
			}
			
			// The audit entry is written before the action is checked, so billing actions that
			// fall through to the superclass are audited too.
			JSONObject userAuditObject = new JSONObject();
			userAuditObject.put("module", "billing");
			userAuditObject.put("action", module);
			UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, null);
			
			if("show_criteria_page".equals(module)) {
				// These designer settings are applied before delegating, so the designer already
				// carries them when the superclass renders the criteria page.
				CoreReportDesigner crd = ReportUtil.getInstance().getDesignerObject(userId,req);
				crd.setPreDateFilterType("predefined");
				crd.setModuleID(moduleId);
				crd.setReportType(crf.getReportType());
				crd.setReportTitle(crf.getReportTitle());
				crd.setReportName(crf.getReportTitle());
				return super.execute(map, form, req, res);
			}else if("show_report_page".equals(module)){
				CoreReportDesigner crd = ReportUtil.getInstance().getDesignerObject(userId,req);
				SDResourceBundle bnd = new SDResourceBundle(req);
				crd.setReportName(bnd.getString("sdp.msp.bill.generated"));
				crd.setReportTitle(bnd.getString("sdp.msp.billreport.details"));
				crd.setModuleID(billModuleId);


				// Collects the SUBREPORT_ID of every sub report mapped to a summary main report of
				// the billing module; the inner join drops main reports that have no mapping.
				SelectQuery sq = new SelectQueryImpl(Table.getTable("SummaryMainReportDetails"));
				sq.addJoin(new Join("SummaryMainReportDetails","SubReportMapping",new String[]{"REPORTID"},new String[]{"REPORT_ID"},Join.INNER_JOIN ));
				sq.setCriteria(new Criteria(Column.getColumn("SummaryMainReportDetails", "MODULE_ID"),billModuleId,QueryConstants.EQUAL));
				sq.addSelectColumn(Column.getColumn("SubReportMapping", "SUBREPORT_ID"));
				Vector<Long> vec = DBUtilities.getInstance().getResultAsVector(RelationalAPI.getInstance().getSelectSQL(sq));
				crd.setSubReportIds(vec.toArray(new Long[0]));
				// A billId marks regeneration of an existing bill, so the form's dates and filter
				// are taken from the stored bill before the report runs.
				if(req.getParameter("billId")!=null) {
					setFormValuesForRegenerate(req,crf);
				}
				ActionForward af=  super.execute(map, form, req, res);
				// For a new bill, the cache key saved under userId+"_cacheKey_"+contractId (user
				// 5, contract 12 gives "5_cacheKey_12") has its MSP cache entry set to null and
				// the user property removed.
				if(req.getParameter("billId") == null) {
					String contractId = req.getParameter("contractId");
					String cacheKey = (String) ReportUtil.getInstance().getUserReportProperties(userId+"_cacheKey_"+contractId);
					MSPCacheUtil.addToCache(cacheKey, null, null);
					ReportUtil.getInstance().removeUserProperty(cacheKey);
				}
				// Runs after the report in both the new and the regenerate case.
				ReportUtil.getInstance().setUserReportProperties(userId+"_freshReport", false);
				return af;
			}
		}
		return super.execute(map, form, req, res);
	}

	/**
	 * Uses the COLUMN_ID of the ReportColumnDetails row named SERVICEPLANNID as the date filter
	 * and clears the predefined filter type. From and to dates are BILLSTARTDATE and BILLENDDATE
	 * millis formatted as yyyy-MM-dd in the JVM zone, so 0 gives "1970-01-01" under UTC. A
	 * non-numeric billId throws NumberFormatException.
	 */
	private void setFormValuesForRegenerate(HttpServletRequest req, SummaryReportHandlerForm crf) throws Exception {
		Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"SERVICEPLANNID",QueryConstants.EQUAL);
		Long col_id = (Long)DBUtilities.getInstance().getResultObject("ReportColumnDetails",cri,"COLUMN_ID");
		crf.setDateFilterColumn(col_id);
		crf.setPreDateFilterType("");
		Long bill_Id = new Long(req.getParameter("billId"));
		DataObject dob=DataAccessUtil.getInstance().get("BillHistory",new Criteria(new Column("BillHistory","BILLID"),bill_Id,QueryConstants.EQUAL));
		Row billRow = dob.getRow("BillHistory");
		Long startTime = (Long)billRow.get("BILLSTARTDATE");
		Long endTime = (Long)billRow.get("BILLENDDATE");
		Long accId = (Long)billRow.get("ACCOUNTID");
		// Stores the bill's account id, as a string under key "1", in the thread-local map so code
		// running later on this thread can read it.
		MSPThreadLocal.get().put("1", accId.toString());
		crf.setPreFromDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date(startTime)));
		crf.setPreToDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date(endTime)));
		req.setAttribute("billId", bill_Id);
	}



}
