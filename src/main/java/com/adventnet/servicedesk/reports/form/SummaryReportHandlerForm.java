/*
 * A plain bean of the criteria page's inputs. SummaryReportHandler echoes every field into request
 * attributes and copies the non-null, non-empty ones onto the user's CoreReportDesigner.
 */
package com.adventnet.servicedesk.reports.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form of the summary report pages: the module, the report type and title, and the date filter
 * (the date column and either a predefined period or a from/to date as yyyy-MM-dd).
 */
public class SummaryReportHandlerForm extends ActionForm {

	private Long moduleID;
	private String reportType;
	private String reportTitle;
	/**
	 * A Long, passed to the designer unchanged whenever it is non-null.
	 */
	private Long dateFilterColumn;
	private String preDateFilterType;
	/**
	 * The dates stay unparsed text here; only CoreReportDesigner.generateSummaryReport parses them
	 * as yyyy-MM-dd, so a malformed value fails there with a ParseException.
	 */
	private String preFromDate;
	private String preToDate;

	public Long getModuleID() {
		return moduleID;
	}

	public void setModuleID(Long moduleID) {
		this.moduleID = moduleID;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public String getReportTitle() {
		return reportTitle;
	}

	public void setReportTitle(String reportTitle) {
		this.reportTitle = reportTitle;
	}

	public Long getDateFilterColumn() {
		return dateFilterColumn;
	}

	public void setDateFilterColumn(Long dateFilterColumn) {
		this.dateFilterColumn = dateFilterColumn;
	}

	public String getPreDateFilterType() {
		return preDateFilterType;
	}

	public void setPreDateFilterType(String preDateFilterType) {
		this.preDateFilterType = preDateFilterType;
	}

	public String getPreFromDate() {
		return preFromDate;
	}

	public void setPreFromDate(String preFromDate) {
		this.preFromDate = preFromDate;
	}

	public String getPreToDate() {
		return preToDate;
	}

	public void setPreToDate(String preToDate) {
		this.preToDate = preToDate;
	}
}
