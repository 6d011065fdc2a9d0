/*
 * Builds the JasperReports design of a module's summary report and compiles its sub reports to
 * files. The constructor sets the page size, two styles and a placeholder title band. addTitle
 * fills the title band. addDetails declares the fields, lays out the caption and value rows, and
 * places the sub reports after them. getSubReportJasper produces the files, and subreport_jaspers
 * must hold them before addDetails runs. All column lookups share columnDetails, and the value
 * expressions from valueText depend on the SimpleDateFormat and Locale imports added in the
 * constructor.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.setup.util.VendorUtil;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignLine;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignSubreport;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.PositionTypeEnum;

/**
 * The report design (JasperReports) of a module's summary report: a title band (organisation name,
 * report title and generation date between two lines; elements keyed ORG_NAME, HZ_LINE1,
 * REPORT_TITLE, GEN_INFO and HZ_LINE2), one field per report column, a detail band with a caption
 * and a value per column, and the module's sub reports, each compiled to its own file.
 * <p>
 * columnDetails maps each column id (Long) to its ColumnData; a column's value is read from the
 * report field named by its DISPLAY_NAME. A sub report's file is
 * {@code <reportDir>/<subreportId>.jasper}; subreport_jaspers[i] is the file of subreportIds[i].
 */
public class SummaryReport {

	private static Logger logger = Logger.getLogger(SummaryReport.class.getName());

	protected JasperDesign jd;
	/**
	 * column_width lays out this report (title, rows and sub report slots). max_width is used only
	 * as the width handed to sub reports in getSubReportJasper.
	 */
	protected int column_width = 800;
	protected int max_width = 800;
	protected JRDesignStyle boldStyle;
	protected JRDesignStyle normalStyle;
	protected Locale locale;
	protected HashMap columnDetails;
	protected String[] subreport_jaspers;
	protected Long[] subreportIds;
	protected Long paramColumnId;
	protected Long moduleId;
	protected Long userId;
	/**
	 * Both values can be overridden by report settings in the constructor. They are written into
	 * expression text when addTitle() or addDetails runs, so a later change affects only elements
	 * built afterwards.
	 */
	protected String defaultNullValue = "-";
	protected String dformat = "dd MMM yyyy";

	/**
	 * Kept so that addTitle() can build REPORT_TITLE from a title set earlier, and
	 * addTitle(String) can update one built earlier.
	 */
	private String reportTitle = "";

	public SummaryReport(Long moduleId, Locale locale, HashMap columnDetails, Long userId) throws Exception {
		this.moduleId = moduleId;
		this.locale = locale == null ? Locale.getDefault() : locale;
		this.columnDetails = columnDetails == null ? new HashMap() : columnDetails;
		this.userId = userId;
		// A setting replaces the default date pattern or null text only when it is present;
		// otherwise the defaults above stay.
		Hashtable settings = ReportUtil.getInstance().getReportSettingVariables();
		if (settings.get("date_format") != null) { //No I18N
			dformat = settings.get("date_format").toString(); //No I18N
		}
		if (settings.get("replace_null_as") != null) { //No I18N
			defaultNullValue = settings.get("replace_null_as").toString(); //No I18N
		}

		jd = new JasperDesign();
		jd.setName("SummaryReport_" + moduleId); //No I18N
		// The page width is the column plus both 20-point margins: 800 + 20 + 20 = 840.
		jd.setPageWidth(column_width + 40);
		jd.setPageHeight(595);
		jd.setColumnWidth(column_width);
		jd.setLeftMargin(20);
		jd.setRightMargin(20);
		jd.setTopMargin(20);
		jd.setBottomMargin(20);
		// The value expressions built by valueText call SimpleDateFormat and Locale by short name,
		// so without these imports those expressions would not compile.
		jd.addImport("java.text.SimpleDateFormat"); //No I18N
		jd.addImport("java.util.Locale"); //No I18N

		normalStyle = new JRDesignStyle();
		normalStyle.setName("Arial_Normal"); //No I18N
		// This is the design's default style, applied to elements that set none.
		normalStyle.setDefault(true);
		normalStyle.setFontName("SansSerif"); //No I18N
		normalStyle.setFontSize(10.0F);
		normalStyle.setPdfFontName("Helvetica"); //No I18N
		normalStyle.setPdfEncoding("Cp1252"); //No I18N
		normalStyle.setPdfEmbedded(false);
		jd.addStyle(normalStyle);

		boldStyle = new JRDesignStyle();
		boldStyle.setName("Arial_Bold"); //No I18N
		boldStyle.setFontName("SansSerif"); //No I18N
		boldStyle.setFontSize(11.0F);
		boldStyle.setBold(true);
		boldStyle.setPdfFontName("Helvetica-Bold"); //No I18N
		boldStyle.setPdfEncoding("Cp1252"); //No I18N
		boldStyle.setPdfEmbedded(false);
		jd.addStyle(boldStyle);

		// A placeholder title band, so that addTitle(String) can search for REPORT_TITLE before
		// addTitle() has built the real band; the search then finds nothing and only reportTitle
		// is kept.
		jd.setTitle(new JRDesignBand());
	}

	/** Sets the report title shown in the title band. */
	public void addTitle(String title) {
		reportTitle = title == null ? "" : title;
		// This updates an existing element only, so the title ends up in the band whether it is
		// set before or after addTitle() builds it.
		JRDesignTextField titleField = (JRDesignTextField) ((JRDesignBand) jd.getTitle()).getElementByKey("REPORT_TITLE"); //No I18N
		if (titleField != null) {
			titleField.setExpression(stringExpression(reportTitle));
		}
	}

	/** Sets the report title and builds the title band. */
	public void addTitle(String title, HashMap map) throws Exception {
		addTitle(title);
		addTitle();
	}

	/**
	 * Builds the title band: the name of the organisation running the help desk (ORG_NAME), a line
	 * (HZ_LINE1), the report title (REPORT_TITLE), the generation date (GEN_INFO) and a line
	 * (HZ_LINE2).
	 */
	protected void addTitle() throws Exception {
		JRDesignBand band = new JRDesignBand();
		// The vertical layout inside the 120-point band is: organisation 0 to 40, line at 42,
		// title 45 to 70, date 72 to 90, line at 92.
		band.setHeight(120);

		// The organisation name is looked up again each time the band is built.
		String orgName = VendorUtil.getInstance().getVendorName(ServiceDeskUtil.getInstance().getAvailableOrganization());
		JRDesignTextField orgField = textField("ORG_NAME", 0, 0, column_width, 40, boldStyle); //No I18N
		orgField.setExpression(stringExpression("  " + orgName)); //No I18N
		band.addElement(orgField);

		band.addElement(line("HZ_LINE1", 42)); //No I18N

		JRDesignTextField titleField = textField("REPORT_TITLE", 0, 45, column_width, 25, boldStyle); //No I18N
		titleField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
		titleField.setExpression(stringExpression(reportTitle));
		band.addElement(titleField);

		// The time is fixed when the design is built, not when the report is filled. It uses the
		// settings date pattern followed by HH:mm in this report's locale, e.g. dd MMM yyyy HH:mm.
		String generated = new SDResourceBundle(locale).getString("sdp.reports.generatedon") + " " //No I18N
				+ new java.text.SimpleDateFormat(dformat + " HH:mm", locale).format(new java.util.Date()); //No I18N
		JRDesignTextField genField = textField("GEN_INFO", 0, 72, column_width, 18, normalStyle); //No I18N
		genField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
		genField.setExpression(stringExpression(generated));
		band.addElement(genField);

		band.addElement(line("HZ_LINE2", 92)); //No I18N
		jd.setTitle(band);
	}

	/** Declares a report field per column (named by the column's DISPLAY_NAME), once each. */
	protected void addFields(ArrayList cids) throws Exception {
		for (Object cid : cids) {
			// A column id may be any object whose text is a number, because the map is keyed by
			// Long. Ids absent from columnDetails are skipped, and a non-numeric id throws
			// NumberFormatException.
			ColumnData c = (ColumnData) columnDetails.get(Long.valueOf(cid.toString()));
			if (c == null) {
				continue;
			}
			// The field name is the escaped DISPLAY_NAME, and addDetails builds its $F reference
			// from the same escaped name, so the two must stay in step. Columns with equal display
			// names share one field.
			String name = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
			if (jd.getFieldsMap().containsKey(name)) {
				continue;
			}
			JRDesignField field = new JRDesignField();
			field.setName(name);
			field.setValueClassName(fieldClassName(c.DATA_TYPE));
			jd.addField(field);
		}
	}

	/**
	 * Adds a detail band: for each column a caption and its value, one row per column, then the
	 * sub reports (their data sources are the report parameters "subdatasource_<subreportId>").
	 */
	public void addDetails(ArrayList cd, String headerColumnId, HashMap map) throws Exception {
		// Fields are declared first so that every $F reference below names a declared field.
		addFields(cd);
		JRDesignBand band = new JRDesignBand();
		int y = 0;
		// Each row splits the column in two, caption on the left and value on the right. With a
		// width of 800 the value starts at x = 400 and is 400 wide.
		int half = column_width / 2;
		for (Object cid : cd) {
			ColumnData c = (ColumnData) columnDetails.get(Long.valueOf(cid.toString()));
			if (c == null) {
				continue;
			}
			String name = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
			JRDesignTextField caption = textField(null, 0, y, half, 18, boldStyle);
			caption.setExpression(stringExpression("  " + c.DISPLAY_NAME)); //No I18N
			band.addElement(caption);
			JRDesignTextField value = textField(null, half, y, column_width - half, 18, normalStyle);
			JRDesignExpression exp = new JRDesignExpression();
			exp.setValueClass(String.class);
			exp.setText(valueText("$F{" + name + "}", c.DATA_TYPE, defaultNullValue, dformat)); //No I18N
			value.setExpression(exp);
			band.addElement(value);
			// Rows are 18 points high and stack downwards. Three columns put captions at y = 0, 18
			// and 36 and leave y = 54 for the first sub report.
			y += 18;
		}
		// subreport_jaspers and subreportIds must be filled index for index before this call. Null
		// entries are skipped and take no space.
		if (subreport_jaspers != null) {
			for (int j = 0; j < subreport_jaspers.length; j++) {
				if (subreport_jaspers[j] == null) {
					continue;
				}
				JRDesignSubreport subrpt = new JRDesignSubreport(jd);
				subrpt.setX(0);
				subrpt.setY(y);
				subrpt.setWidth(column_width);
				// Height 0 with FLOAT places the sub report below the rows and moves it down when
				// the rows above stretch.
				subrpt.setHeight(0);
				subrpt.setPositionType(PositionTypeEnum.FLOAT);
				JRDesignExpression path = new JRDesignExpression();
				path.setValueClass(String.class);
				// The path is embedded in expression source as a quoted literal, after
				// ReportUtil.escapeBackslash.
				path.setText("\"" + ReportUtil.escapeBackslash(subreport_jaspers[j]) + "\""); //No I18N
				subrpt.setExpression(path);
				String paramName = "subdatasource_" + subreportIds[j]; //No I18N
				// The data-source parameter is declared once per sub report id, so the same id
				// added twice, or a second addDetails call, reuses it. The caller must supply a
				// JRDataSource under this name when filling the report.
				if (!jd.getParametersMap().containsKey(paramName)) {
					net.sf.jasperreports.engine.design.JRDesignParameter parameter = new net.sf.jasperreports.engine.design.JRDesignParameter();
					parameter.setName(paramName);
					parameter.setValueClass(net.sf.jasperreports.engine.JRDataSource.class);
					jd.addParameter(parameter);
				}
				JRDesignExpression ds = new JRDesignExpression();
				ds.setText("$P{" + paramName + "}"); //No I18N
				subrpt.setDataSourceExpression(ds);
				band.addElement(subrpt);
				// Each sub report advances y by 2, so 54 from the rows plus two sub reports gives
				// a band height of 58.
				y += 2;
			}
		}
		// With no columns and no sub reports, y stays 0 and the band gets height 1.
		band.setHeight(Math.max(y, 1));
		((JRDesignSection) jd.getDetailSection()).addBand(band);
	}

	/**
	 * Builds and compiles the design of a sub report (its columns cids) into
	 * {@code <reportDir>/<subreportId>.jasper} and returns that file's path.
	 */
	protected String getSubReportJasper(String reportDir, Long subreportId, String paramName, String paramType, ArrayList cids) throws Exception {
		new File(reportDir).mkdirs();
		String jasper = reportDir + File.separator + subreportId + ".jasper"; //No I18N
		// Only the language of the locale is passed, so any country part is dropped for the sub
		// report.
		SummarySubReport ssr = new SummarySubReport(locale.getLanguage(), columnDetails);
		ssr.addParameter(paramName, paramType);
		SDResourceBundle bnd = new SDResourceBundle(locale);
		// The title key and the icon come from the sub report's SubReportMapping row. A missing
		// title key gives an empty title, and a missing icon gives an empty icon name.
		Object titleKey = DBUtilities.getInstance().getResultObject("SubReportMapping", new Criteria(Column.getColumn("SubReportMapping", "SUBREPORT_ID"), subreportId, QueryConstants.EQUAL), "REPORT_TITLE"); //No I18N
		Object icon = DBUtilities.getInstance().getResultObject("SubReportMapping", new Criteria(Column.getColumn("SubReportMapping", "SUBREPORT_ID"), subreportId, QueryConstants.EQUAL), "ICON_FILE"); //No I18N
		String title = titleKey == null ? "" : bnd.getString(titleKey.toString());
		String moduleName = (String) DBUtilities.getInstance().getResultObject("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), moduleId, QueryConstants.EQUAL), "MODULE_NAME"); //No I18N
		ssr.replaceNullValueAs(defaultNullValue);
		ssr.setHeaderText(title);
		ssr.setSummaryHeaderIcon(icon == null ? "" : icon.toString());
		// The sub report is laid out at max_width, independent of column_width.
		ssr.addDetails(cids, max_width, title, moduleName);
		try {
			JasperCompileManager.compileReportToFile(ssr.getDesign(), jasper);
		} catch (JRException e) {
			// The failure is logged with the sub report id and then rethrown, so the caller gets
			// no path.
			logger.log(Level.SEVERE, "Sub report " + subreportId + " could not be compiled", e); //No I18N
			throw e;
		}
		return jasper;
	}

	/** The class of the report field holding a value of the column data type. */
	static String fieldClassName(String dataType) {
		// Null and Text types are held as String, and Memory, Date and Time as Long, which is why
		// valueText rebuilds a Date from the long value. Any other name, e.g. java.lang.Integer,
		// is used as given.
		if (dataType == null || "javax.lang.Text".equals(dataType)) { //No I18N
			return "java.lang.String"; //No I18N
		}
		if ("javax.lang.Memory".equals(dataType) || "java.util.Date".equals(dataType) || "java.sql.Time".equals(dataType)) { //No I18N
			return "java.lang.Long"; //No I18N
		}
		return dataType;
	}

	/** Expression text giving the value of the field as text: nullValue for none, dates formatted. */
	static String valueText(String element, String dataType, String nullValue, String dateFormat) {
		String nullText = "\"" + ReportUtil.getInstance().escapeSpecialCharacters(nullValue) + "\""; //No I18N
		// For example, $F{Due} with "-" and dd MMM yyyy gives: $F{Due} == null ||
		// $F{Due}.longValue() == 0 ? "-" : a SimpleDateFormat in Locale.US formatting new
		// java.util.Date of that long. A value of 0 therefore shows the null text.
		if ("java.util.Date".equals(dataType)) { //No I18N
			return element + " == null || " + element + ".longValue() == 0 ? " + nullText //No I18N
					+ " : new SimpleDateFormat(\"" + ReportUtil.getInstance().escapeSpecialCharacters(dateFormat) + "\", Locale.US).format(new java.util.Date(" + element + ".longValue()))"; //No I18N
		}
		// Other types show their String.valueOf text (an Integer 42 shows 42), or the null text
		// when the field is null.
		return element + " == null ? " + nullText + " : String.valueOf(" + element + ")"; //No I18N
	}

	private JRDesignTextField textField(String key, int x, int y, int width, int height, JRDesignStyle style) {
		JRDesignTextField field = new JRDesignTextField();
		if (key != null) {
			field.setKey(key);
		}
		field.setX(x);
		field.setY(y);
		field.setWidth(width);
		field.setHeight(height);
		field.setStyle(style);
		// Long values wrap and make the row taller, and null values print nothing. The floating
		// sub reports below follow that growth.
		field.setBlankWhenNull(true);
		field.setStretchWithOverflow(true);
		field.setForecolor(new Color(0, 0, 0));
		return field;
	}

	/**
	 * A horizontal blue line of height 0 across the whole column.
	 */
	private JRDesignLine line(String key, int y) {
		JRDesignLine line = new JRDesignLine();
		line.setKey(key);
		line.setX(0);
		line.setY(y);
		line.setWidth(column_width);
		line.setHeight(0);
		line.setForecolor(new Color(0, 0, 255));
		return line;
	}

	private static JRDesignExpression stringExpression(String text) {
		JRDesignExpression exp = new JRDesignExpression();
		exp.setValueClass(String.class);
		// The text becomes a constant string expression; it is escaped by ReportUtil before being
		// wrapped in quotes because it is embedded in expression source.
		exp.setText("\"" + ReportUtil.getInstance().escapeSpecialCharacters(text) + "\""); //No I18N
		return exp;
	}
}
