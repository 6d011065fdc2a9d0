/*
 * Builds the JasperReports design of one sub report: a title band, a column header of captions,
 * and a detail band with one cell per column for each record. SummaryReport.getSubReportJasper
 * calls it in this order: construct, addParameter, set the null text and header, addDetails, then
 * compile getDesign(). replaceNullValueAs must run before addDetails, because addDetails writes
 * nullValue into the cell expressions. Fields here are named by COLUMN_NAME, whereas the parent
 * report uses DISPLAY_NAME.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.ModeEnum;

/**
 * The design of one sub report of a summary report: a header with the sub report's title, a
 * caption row and one row per record with a cell per column. A column's value is read from the
 * report field named by its COLUMN_NAME. columnDetails maps column ids (Long) to ColumnData; a
 * column missing there is read from ReportColumnDetails.
 */
public class SummarySubReport {

	protected JasperDesign jd;
	protected Locale locale;
	protected HashMap columnDetails;
	protected String nullValue = "-";
	protected String headerText = "";
	protected String headerIcon = "";

	private JRDesignStyle normalStyle;
	private JRDesignStyle boldStyle;

	public SummarySubReport(String language, HashMap columnDetails) {
		// A null language falls back to the JVM default locale. That locale also selects the
		// bundle used for captions read from ReportColumnDetails.
		this.locale = language == null ? Locale.getDefault() : new Locale(language);
		this.columnDetails = columnDetails == null ? new HashMap() : columnDetails;
		jd = new JasperDesign();
		jd.setName("SubReport"); //No I18N
		jd.addImport("java.text.SimpleDateFormat"); //No I18N
		jd.addImport("java.util.Locale"); //No I18N
		// Zero margins let the sub report fill the whole slot the parent report gives it.
		jd.setLeftMargin(0);
		jd.setRightMargin(0);
		jd.setTopMargin(0);
		jd.setBottomMargin(0);
		normalStyle = new JRDesignStyle();
		normalStyle.setName("Sub_Normal"); //No I18N
		normalStyle.setDefault(true);
		normalStyle.setFontName("SansSerif"); //No I18N
		normalStyle.setFontSize(9.0F);
		boldStyle = new JRDesignStyle();
		boldStyle.setName("Sub_Bold"); //No I18N
		boldStyle.setFontName("SansSerif"); //No I18N
		boldStyle.setFontSize(10.0F);
		boldStyle.setBold(true);
		// addStyle declares a checked exception, so it is wrapped in an unchecked one and the
		// constructor need not declare it.
		try {
			jd.addStyle(normalStyle);
			jd.addStyle(boldStyle);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Declares a report parameter of the type (a class name) when a name is given. */
	public void addParameter(String name, String type) throws Exception {
		// A null name does nothing, and a name already declared is kept unchanged, so repeated
		// calls have no effect.
		if (name == null || jd.getParametersMap().containsKey(name)) {
			return;
		}
		JRDesignParameter parameter = new JRDesignParameter();
		parameter.setName(name);
		// A null type declares a String parameter.
		parameter.setValueClassName(type == null ? "java.lang.String" : type); //No I18N
		jd.addParameter(parameter);
	}

	/** The text shown for a missing value. */
	public void replaceNullValueAs(String nullValue) {
		this.nullValue = nullValue == null ? "" : nullValue;
	}

	public void setHeaderText(String headerText) {
		this.headerText = headerText == null ? "" : headerText;
	}

	public void setSummaryHeaderIcon(String headerIcon) {
		this.headerIcon = headerIcon == null ? "" : headerIcon;
	}

	/**
	 * Lays out the sub report over the width: the title in the title band, the column captions in
	 * the column header and a cell per column (cids: the column ids, in order) in the detail band.
	 */
	public void addDetails(ArrayList cids, int maxWidth, String title, String moduleName) throws Exception {
		// A width of zero or less falls back to 800.
		int width = maxWidth > 0 ? maxWidth : 800;
		jd.setPageWidth(width);
		jd.setColumnWidth(width);
		ArrayList<ColumnData> columns = new ArrayList<ColumnData>();
		if (cids != null) {
			for (Object cid : cids) {
				// Ids are resolved in order. An id found neither in columnDetails nor in
				// ReportColumnDetails is dropped and gets no cell.
				ColumnData c = getColumn(Long.valueOf(cid.toString()));
				if (c != null) {
					columns.add(c);
				}
			}
		}

		JRDesignBand titleBand = new JRDesignBand();
		titleBand.setHeight(22);
		// An explicit title takes precedence; headerText is used only when title is null.
		JRDesignTextField titleField = cell(0, 0, width, 20, boldStyle, stringText(title == null ? headerText : title));
		titleBand.addElement(titleField);
		jd.setTitle(titleBand);

		JRDesignBand header = new JRDesignBand();
		JRDesignBand detail = new JRDesignBand();
		// count is at least 1 so the division below never divides by zero. With no columns, the
		// header and detail bands stay empty.
		int count = Math.max(columns.size(), 1);
		// This is integer division: 800 over 3 columns gives cells 266 wide at x = 0, 266 and 532,
		// leaving 2 points unused on the right.
		int cellWidth = width / count;
		int x = 0;
		for (ColumnData c : columns) {
			String fieldName = c.COLUMN_NAME;
			// Columns with the same COLUMN_NAME share one field, but each still gets its own cell.
			if (!jd.getFieldsMap().containsKey(fieldName)) {
				JRDesignField field = new JRDesignField();
				field.setName(fieldName);
				field.setValueClassName(SummaryReport.fieldClassName(c.DATA_TYPE));
				jd.addField(field);
			}
			JRDesignTextField caption = cell(x, 0, cellWidth, 18, boldStyle, stringText(c.DISPLAY_NAME));
			caption.setMode(ModeEnum.OPAQUE);
			caption.setBackcolor(new Color(0xF2, 0xFB, 0xFF));
			header.addElement(caption);
			// Dates in these cells always use dd MMM yyyy, not the report-setting pattern that
			// SummaryReport uses.
			detail.addElement(cell(x, 0, cellWidth, 16, normalStyle, SummaryReport.valueText("$F{" + fieldName + "}", c.DATA_TYPE, nullValue, "dd MMM yyyy"))); //No I18N
			x += cellWidth;
		}
		header.setHeight(18);
		detail.setHeight(16);
		jd.setColumnHeader(header);
		((net.sf.jasperreports.engine.design.JRDesignSection) jd.getDetailSection()).addBand(detail);
	}

	public JasperDesign getDesign() {
		return jd;
	}

	/** The column of the id: from columnDetails, else its ReportColumnDetails row (caption localised). */
	private ColumnData getColumn(Long columnId) throws Exception {
		// A column built from the database below is not stored back into columnDetails, so each
		// call for such an id queries the database again.
		ColumnData c = (ColumnData) columnDetails.get(columnId);
		if (c != null) {
			return c;
		}
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportColumnDetails")); //No I18N
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "*")); //No I18N
		sql.setCriteria(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), columnId, QueryConstants.EQUAL)); //No I18N
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		if (dob.isEmpty()) {
			return null;
		}
		Row row = dob.getFirstRow("ReportColumnDetails"); //No I18N
		c = new ColumnData();
		c.COLUMN_ID = columnId.toString();
		c.COLUMN_NAME = (String) row.get("COLUMN_NAME"); //No I18N
		// The stored DISPLAY_NAME is a bundle key and is localised here. When it is missing, the
		// raw column name is shown.
		c.DISPLAY_NAME = row.get("DISPLAY_NAME") == null ? c.COLUMN_NAME : new SDResourceBundle(locale).getString((String) row.get("DISPLAY_NAME")); //No I18N
		c.DATA_TYPE = (String) row.get("DATA_TYPE"); //No I18N
		return c;
	}

	private JRDesignTextField cell(int x, int y, int width, int height, JRDesignStyle style, String text) {
		JRDesignTextField field = new JRDesignTextField();
		field.setX(x);
		field.setY(y);
		field.setWidth(width);
		field.setHeight(height);
		field.setStyle(style);
		field.setBlankWhenNull(true);
		field.setStretchWithOverflow(true);
		// A 3-point left padding and a thin light-blue border make the header and rows form a
		// grid.
		field.getLineBox().setLeftPadding(3);
		field.getLineBox().getPen().setLineWidth(0.5F);
		field.getLineBox().getPen().setLineColor(new Color(0xAC, 0xD5, 0xEE));
		JRDesignExpression exp = new JRDesignExpression();
		exp.setValueClass(String.class);
		exp.setText(text);
		field.setExpression(exp);
		return field;
	}

	private static String stringText(String text) {
		// Null text becomes an empty string literal.
		return "\"" + ReportUtil.getInstance().escapeSpecialCharacters(text == null ? "" : text) + "\""; //No I18N
	}
}
