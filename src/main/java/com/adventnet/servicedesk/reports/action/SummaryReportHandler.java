/*
 * Handles both summary report requests on one per-user report designer. On every request, the
 * form's date filter is copied onto the designer and the form values are echoed into request
 * attributes. Then the module parameter picks a branch. The report branch needs both dates, builds
 * the generation properties, and either writes an export into the response or forwards the HTML.
 * Any other module value stores the module, type and title on the designer and goes back to the
 * criteria page. The designer's dates set here are what CoreReportDesigner.generateSummaryReport
 * later parses.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.servicedesk.reports.form.SummaryReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The summary report pages. Request parameter "module": "show_criteria_page" sets the form's module,
 * report type, title and date filter on the user's report designer and shows the criteria page
 * (forward "showCriteria"); "show_report_page" sets the date filter (from date and to date,
 * yyyy-MM-dd) on the designer, generates the report with the properties "contractId" (request
 * parameter) and "report_type" (the form's report type) and shows it (forward "showReport", the
 * report's HTML in the request attribute "reportContent"; PDF, CSV and XLS are sent as the response).
 * Without both dates the criteria page is shown again with the request attribute "errorMessage".
 */
public class SummaryReportHandler {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		SummaryReportHandlerForm crf = (SummaryReportHandlerForm) form;
		String module = request.getParameter("module");
		Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		CoreReportDesigner crd = ReportUtil.getInstance().getDesignerObject(userId, request);
		// These are set on every path, including the missing-date error, so the criteria page can
		// show again what the user entered.
		request.setAttribute("moduleID", crf.getModuleID());
		request.setAttribute("reportType", crf.getReportType());
		request.setAttribute("reportTitle", crf.getReportTitle());
		request.setAttribute("preFromDate", crf.getPreFromDate());
		request.setAttribute("preToDate", crf.getPreToDate());
		request.setAttribute("contractId", request.getParameter("contractId"));
		// This must run before the branch, because generateSummaryReport parses the designer's
		// preFromDate and preToDate, not the form's. Only non-empty parts are copied, so a date
		// left blank keeps whatever the designer held before.
		setDateFilter(crd, crf);

		if ("show_report_page".equals(module)) {
			// This checks the form and not the designer, so a date left on the designer by an
			// earlier call never takes the place of a blank one.
			if (isEmpty(crf.getPreFromDate()) || isEmpty(crf.getPreToDate())) {
				request.setAttribute("errorMessage", "The from date and the to date are needed."); //No I18N
				return mapping.findForward("showCriteria");
			}
			// A fresh copy, so the per-request contractId and report_type are never written into
			// the designer's own Properties.
			Properties props = new Properties();
			if (crd.getProperties() != null) {
				props.putAll(crd.getProperties());
			}
			if (request.getParameter("contractId") != null) {
				props.setProperty("contractId", request.getParameter("contractId"));
			}
			if (crf.getReportType() != null) {
				props.setProperty("report_type", crf.getReportType());
			}
			ByteArrayOutputStream out = crd.generateSummaryReport(request, props);
			String type = crf.getReportType();
			// The names are matched exactly and case-sensitively, as CoreReportDesigner.export
			// matches them; "pdf" in lower case comes back as HTML and is forwarded below.
			if ("PDF".equals(type) || "CSV".equals(type) || "XLS".equals(type)) {
				response.setContentType("PDF".equals(type) ? "application/pdf" : "XLS".equals(type) ? "application/vnd.ms-excel" : "text/csv"); //No I18N
				response.setHeader("Content-Disposition", "attachment; filename=report." + type.toLowerCase()); //No I18N
				// Returns null and no forward, because the report body has already been written to
				// the response.
				response.getOutputStream().write(out.toByteArray());
				return null;
			}
			// Decoded as UTF-8 because export writes HTML through a UTF-8
			// SimpleHtmlExporterOutput.
			request.setAttribute("reportContent", new String(out.toByteArray(), StandardCharsets.UTF_8));
			return mapping.findForward("showReport");
		}

		// Reached for any module value other than show_report_page, an absent one included. A null
		// form value leaves the designer's earlier setting in place.
		if (crf.getModuleID() != null) {
			crd.setModuleID(crf.getModuleID());
		}
		if (crf.getReportType() != null) {
			crd.setReportType(crf.getReportType());
		}
		if (crf.getReportTitle() != null) {
			crd.setReportTitle(crf.getReportTitle());
			// The title is used as the report name as well.
			crd.setReportName(crf.getReportTitle());
		}
		return mapping.findForward("showCriteria");
	}

	/** Sets the form's date filter (the parts given) on the designer. */
	private void setDateFilter(CoreReportDesigner crd, SummaryReportHandlerForm crf) {
		if (crf.getDateFilterColumn() != null) {
			crd.setDateFilterColumn(crf.getDateFilterColumn());
		}
		if (crf.getPreDateFilterType() != null) {
			crd.setPreDateFilterType(crf.getPreDateFilterType());
		}
		if (!isEmpty(crf.getPreFromDate())) {
			crd.setPreFromDate(crf.getPreFromDate());
		}
		if (!isEmpty(crf.getPreToDate())) {
			crd.setPreToDate(crf.getPreToDate());
		}
	}

	/**
	 * A whitespace-only value counts as empty, so a date of "  " is rejected at the report step
	 * and never copied onto the designer.
	 */
	private static boolean isEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}
}
