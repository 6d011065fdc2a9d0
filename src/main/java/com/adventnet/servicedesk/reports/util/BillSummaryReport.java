/*
 * Builds a JasperReports design for a contract's bill summary: a title band with the provider's
 * and the billed account's addresses, a no-data band, and a detail band of caption/value cell
 * pairs in two halves, followed by embedded subreports. A static initializer looks up, once per
 * class load, the column ids that addDetails drops or reorders, the ids of three named subreports
 * and their fixed column lists. addDetails reads fromdate, todate, contractId and BILL_ID from the
 * parameter map. It writes LOCALE back into the map and, for a contract active in the period, also
 * SERVICEPLAN, CONTRACTID, CFUnits, TopUpUnits and ClosedStatusId, then hands the map to each
 * subreport's data source. The billed account id is shared through MSPThreadLocal under key "1",
 * which addTitle may fill from the contract. getSubReportJasper compiles billing subreports to
 * files and uses getAssociateColumnIds to pick their column lists.
 */
package com.adventnet.servicedesk.reports.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.ServicePlanDetails;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.reports.utils.SummaryReport;
import com.adventnet.servicedesk.reports.utils.SummarySubReport;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.setup.util.VendorUtil;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignLine;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignSubreport;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.PositionTypeEnum;
import net.sf.jasperreports.engine.type.WhenNoDataTypeEnum;

public class BillSummaryReport extends SummaryReport {

	/**
	 * Written to only by the FINE-level dump of the parameter map in addDetails.
	 */
	private Logger logger = Logger.getLogger("com.adventnet.mspdesk.billing.BillSummaryReport");
	/**
	 * These hold COLUMN_ID values looked up by column name in the static block. taxColumnId is the
	 * id of the ADDREQUESTCHARGEID column and chargeableUnitsId that of AMOUNT. addDetails removes
	 * or moves these ids in the column list, so a lookup failure leaves them at 0.
	 */
	static long discountColumnId = 0;
	static long taxColumnId = 0;
	static long chargeableUnitsId = 0;
	static long carryForwardId = 0;
	static long topUpUnitsId = 0;
	
	/**
	 * Ids of the three subreports, found by their REPORT_TITLE keys. getAssociateColumnIds
	 * compares an incoming id against them with equals, so any left null simply never match.
	 */
	static Long requestChargesReportId = null;
	static Long additionalChargesReportId = null;
	static Long billDetailsReportId = null;
	
	/**
	 * Only the size of this list is read, as the starting leftCount in addDetails. Placement uses
	 * rightColumns: any column not named there, tax columns included, goes to the left half.
	 */
	static final ArrayList<String> leftColumns = new ArrayList<String>(5);
	/**
	 * COLUMN_NAME values whose caption/value pairs go in the right half of the detail band.
	 */
	static final ArrayList<String> rightColumns = new ArrayList<String>();
	/**
	 * For a fixed-charge service plan, right-hand columns named here keep their row but print a
	 * blank caption and value.
	 */
	static final ArrayList<String> BILLUNITDETAILSCOLUMNS = new ArrayList<String>();
	/**
	 * These column-id lists are filled in the static block and returned by getAssociateColumnIds
	 * in place of the caller's list. They are shared static objects, so every subreport of one
	 * kind receives the same list instance.
	 */
	static final ArrayList<Long> BILLDETAILSCOLUMNS = new ArrayList<Long>();
	static final ArrayList<Long> REQUESTCHARGESCOLUMNS = new ArrayList<Long>();
	static final ArrayList<Long> ADDITIONALCHARGESCOLUMNS = new ArrayList<Long>();
	
	static {
		// One try wraps the whole block. If any lookup or cast throws, the rest is skipped and
		// only the stack trace is printed, so later ids keep their defaults (0 or null) and the
		// lists may be partly filled.
		try{
			leftColumns.add("FIXEDMONTHLYCHARGES");
			leftColumns.add("USAGECHARGES");
			leftColumns.add("DISCOUNTRATE");
			leftColumns.add("REQUESTCHARGEID");
			leftColumns.add("ADDREQUESTCHARGEID");
			leftColumns.add("PRICE");
			
			rightColumns.add("SERVICEPLANNAME");
			rightColumns.add("FIXEDMONTHLYUNITS");
			rightColumns.add("TOPUPUNITS");
			rightColumns.add("CARRIEDFORWARD");			
			rightColumns.add("AMOUNT");
			
			BILLUNITDETAILSCOLUMNS.add("SERVICEPLANNAME");
			BILLUNITDETAILSCOLUMNS.add("FIXEDMONTHLYUNITS");
			BILLUNITDETAILSCOLUMNS.add("TOPUPUNITS");
			BILLUNITDETAILSCOLUMNS.add("CARRIEDFORWARD");			
			BILLUNITDETAILSCOLUMNS.add("AMOUNT");
			
			// One IN query fetches all the named rows; each id is then picked from that in-memory
			// result by an EQUAL criteria on COLUMN_NAME instead of a separate query.
			String[] columns = {"DISCOUNTRATE","ADDREQUESTCHARGEID","AMOUNT","CARRIEDFORWARD","TOPUPUNITS","WOSUBJECT"};
			DataObject dobj1 = DBUtilities.getInstance().getRows("ReportColumnDetails",new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), columns, QueryConstants.IN));
			discountColumnId = (Long)dobj1.getRow("ReportColumnDetails",new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), "DISCOUNTRATE", QueryConstants.EQUAL)).get("COLUMN_ID");
			taxColumnId = (Long)dobj1.getRow("ReportColumnDetails",new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), "ADDREQUESTCHARGEID", QueryConstants.EQUAL)).get("COLUMN_ID");
			chargeableUnitsId = (Long)dobj1.getRow("ReportColumnDetails",new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), "AMOUNT", QueryConstants.EQUAL)).get("COLUMN_ID");
			carryForwardId = (Long)dobj1.getRow("ReportColumnDetails",new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), "CARRIEDFORWARD", QueryConstants.EQUAL)).get("COLUMN_ID");
		    topUpUnitsId = (Long)dobj1.getRow("ReportColumnDetails",new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), "TOPUPUNITS", QueryConstants.EQUAL)).get("COLUMN_ID");
		    
		    String[] subReportTitles = { "sdp.msp.billreport.details", "sdp.msp.bill.request.charges",
			"sdp.msp.bill.additional.charges" };
			
		    // The joins go main report details, then subreport mapping, then subreport columns,
		    // then column details, filtered to the three titles. One query therefore returns each
		    // subreport's mapping row together with all of its column rows.
		    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SummaryMainReportDetails"));
		    sq.addJoin(new Join("SummaryMainReportDetails","SubReportMapping",new String[] { "REPORTID" },new String[] { "REPORT_ID" },Join.INNER_JOIN));
		    sq.addJoin(new Join("SubReportMapping","SubReportColumns",new String[] { "SUBREPORT_ID" },new String[] { "SUBREPORT_ID" },Join.INNER_JOIN));
		    sq.addJoin(new Join("SubReportColumns","ReportColumnDetails",new String[] { "COLUMN_ID" },new String[] { "COLUMN_ID" },Join.INNER_JOIN));
		    sq.addSelectColumn(Column.getColumn("SubReportMapping", "*"));
		    sq.addSelectColumn(Column.getColumn("SubReportColumns", "*"));
		    sq.addSelectColumn(Column.getColumn("ReportColumnDetails", "*"));
		    Criteria crit = new Criteria(Column.getColumn("SubReportMapping", "REPORT_TITLE"), subReportTitles, QueryConstants.IN);
		    sq.setCriteria(crit);

		    DataObject dob = DataAccessUtil.getInstance().get(sq);
		    Row billDetailsRow = dob.getRow("SubReportMapping", new Criteria(Column.getColumn("SubReportMapping", "REPORT_TITLE"), "sdp.msp.billreport.details", QueryConstants.EQUAL));
		    Row requestChargesRow = dob.getRow("SubReportMapping", new Criteria(Column.getColumn("SubReportMapping", "REPORT_TITLE"), "sdp.msp.bill.request.charges", QueryConstants.EQUAL));
		    Row additionalChargesRow = dob.getRow("SubReportMapping", new Criteria(Column.getColumn("SubReportMapping", "REPORT_TITLE"), "sdp.msp.bill.additional.charges", QueryConstants.EQUAL));
		    
		    // Casting a missing row's value throws here and abandons the rest of the block.
		    billDetailsReportId = (Long)billDetailsRow.get("SUBREPORT_ID");
		    requestChargesReportId = (Long)requestChargesRow.get("SUBREPORT_ID");
		    additionalChargesReportId = (Long)additionalChargesRow.get("SUBREPORT_ID");
		    
		    ArrayList tableNames = new ArrayList();
		    tableNames.add("SubReportColumns");
		    tableNames.add("ReportColumnDetails");
		    
		    // Each mapping row is narrowed to its own SubReportColumns and ReportColumnDetails
		    // rows, so the name lookups below only search that subreport's columns. The same
		    // COLUMN_NAME, such as DESCRIPTION, can therefore resolve to a different id per
		    // subreport.
		    DataObject billDetailsDO = dob.getDataObject(tableNames , billDetailsRow);
		    DataObject requestChargesDO = dob.getDataObject(tableNames , requestChargesRow);
		    DataObject additionalChargesDO = dob.getDataObject(tableNames , additionalChargesRow);
		    
		    // The order of these adds is the order of ids in the list later handed to the
		    // subreport builder.
		    if(!billDetailsDO.isEmpty()) {
		    	BILLDETAILSCOLUMNS.add((Long)billDetailsDO.getRow("ReportColumnDetails",new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), "CONTRACTNAME", QueryConstants.EQUAL)).get("COLUMN_ID"));
		    	BILLDETAILSCOLUMNS.add((Long)billDetailsDO.getRow("ReportColumnDetails",new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), "ACCOUNTNAME", QueryConstants.EQUAL)).get("COLUMN_ID"));
		    	BILLDETAILSCOLUMNS.add((Long)billDetailsDO.getRow("ReportColumnDetails",new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), "BILLAMOUNT", QueryConstants.EQUAL)).get("COLUMN_ID"));
		    	BILLDETAILSCOLUMNS.add((Long)billDetailsDO.getRow("ReportColumnDetails",new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), "STARTDATE", QueryConstants.EQUAL)).get("COLUMN_ID"));
		    	BILLDETAILSCOLUMNS.add((Long)billDetailsDO.getRow("ReportColumnDetails",new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), "ENDDATE", QueryConstants.EQUAL)).get("COLUMN_ID"));
		    	BILLDETAILSCOLUMNS.add((Long)billDetailsDO.getRow("ReportColumnDetails",new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), "PAYBEFORE", QueryConstants.EQUAL)).get("COLUMN_ID"));
		    }
		    
		    if(!requestChargesDO.isEmpty()) {
		    	REQUESTCHARGESCOLUMNS.add((Long)requestChargesDO.getRow("ReportColumnDetails",new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), "DESCRIPTION", QueryConstants.EQUAL)).get("COLUMN_ID"));
		    	REQUESTCHARGESCOLUMNS.add((Long)requestChargesDO.getRow("ReportColumnDetails",new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), "WORKLOGCOST", QueryConstants.EQUAL)).get("COLUMN_ID"));
		    	REQUESTCHARGESCOLUMNS.add((Long)requestChargesDO.getRow("ReportColumnDetails",new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), "ADDITIONALCOST", QueryConstants.EQUAL)).get("COLUMN_ID"));
		    	REQUESTCHARGESCOLUMNS.add((Long)requestChargesDO.getRow("ReportColumnDetails",new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), "TOTALCOST", QueryConstants.EQUAL)).get("COLUMN_ID"));
		    	REQUESTCHARGESCOLUMNS.add((Long)requestChargesDO.getRow("ReportColumnDetails",new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), "COMPLETEDTIME", QueryConstants.EQUAL)).get("COLUMN_ID"));
		    }
		    
		    if(!additionalChargesDO.isEmpty()) {
		    	ADDITIONALCHARGESCOLUMNS.add((Long)additionalChargesDO.getRow("ReportColumnDetails",new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), "WORKORDERID", QueryConstants.EQUAL)).get("COLUMN_ID"));
		    	ADDITIONALCHARGESCOLUMNS.add((Long)additionalChargesDO.getRow("ReportColumnDetails",new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), "DESCRIPTION", QueryConstants.EQUAL)).get("COLUMN_ID"));
		    	// The COLUMN_NAME is matched as the literal text QUANTITY*PRICE, not as an
		    	// expression.
		    	ADDITIONALCHARGESCOLUMNS.add((Long)additionalChargesDO.getRow("ReportColumnDetails",new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), "QUANTITY*PRICE", QueryConstants.EQUAL)).get("COLUMN_ID"));
		    }
		    
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}

	/**
	 * Only delegates; all layout work happens in addTitle and addDetails after construction.
	 */
	public BillSummaryReport(Long moduleId, Locale locale, HashMap columnDetails, Long userId) throws Exception
	{
		super(moduleId,locale,columnDetails,userId);
	}

	/**
	 * Ignores the given title and always passes an empty one to the base class.
	 */
	@Override
	public void addTitle(String title)
	{
		super.addTitle("");
	}

	/**
	 * First hands an empty title to the base class through the one-argument overload, then builds
	 * the address title for map's contractId. That value must be a numeric String: Long.valueOf
	 * throws NumberFormatException for a missing key or non-digits.
	 */
	public void addTitle(String title,HashMap map) throws Exception
	{
		addTitle("");
		addTitle(null, Long.valueOf((String)map.get("contractId")));
	}
	/**
	 * Contract 0 means the account is never resolved from a contract; only the account id already
	 * in the thread-local is used.
	 */
	@Override
	protected void addTitle() throws Exception
	{
		addTitle(null, Long.valueOf("0"));
	}

	/**
	 * Builds on the base title band: grows it, pushes existing elements down by 50, replaces the
	 * ORG_NAME text with the provider address block and adds a BILLING_ADDRESS field. The base
	 * title must contain elements keyed ORG_NAME, HZ_LINE1, REPORT_TITLE, GEN_INFO and HZ_LINE2,
	 * or the casts and calls that follow fail. message, when not null, is appended as a last line
	 * of the billing address.
	 */
	protected void addTitle(String message,Long contractId) throws Exception
	{

		super.addTitle();
		JRDesignBand band = (JRDesignBand)jd.getTitle();
		int jrBandHeight = band.getHeight();
		int heightToIncrease = 50;
		// The band grows by 50 + 30 = 80. The 50 matches the shift given to ORG_NAME's height and
		// to each element below it; the extra 30 makes room for BILLING_ADDRESS, placed at y 110 +
		// 50 = 160.
		band.setHeight(jrBandHeight+heightToIncrease+30);


		JRDesignTextField jrDesignTextField = (JRDesignTextField)band.getElementByKey("ORG_NAME");
		jrDesignTextField.setHeight(jrDesignTextField.getHeight()+heightToIncrease);
		JRDesignExpression jrExp = (JRDesignExpression)jrDesignTextField.getExpression();
		Long mspOrgID = ServiceDeskUtil.getInstance().getAvailableOrganization();
		String mspAccountName = "";
		Hashtable mspOrgDetails = new Hashtable();

		// Under the MSP license the provider name comes from account records, otherwise from
		// vendor records.
		if(ServiceDeskUtil.isMSPLicense()){			
			mspAccountName = AccountUtil.getInstance().getAccountName(mspOrgID);
		}
		else{			
			mspAccountName = VendorUtil.getInstance().getVendorName(mspOrgID);
		}		
		// Each double quote becomes backslash-quote because the name is spliced into a Java string
		// literal inside a Jasper expression.
		mspAccountName	= mspAccountName.replaceAll("\"", "\\\\\"");
		mspOrgDetails = ServiceDeskUtil.getInstance().getOrganizationDetails(mspOrgID);

		ResourcesUtil rsUtil = ResourcesUtil.getInstance();
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		ResourceBundle bnd = rsUtil.getResourceBundle(rsUtil.getLocale(userId));

		// In Java source this is backslash, n and four spaces. Inside the generated expression's
		// string literal it becomes a newline plus four spaces, so every address line after the
		// first starts indented.
		String nextLineAnd4SpaceAdjustmentString= "\\n    ";
		mspAccountName = ReportUtil.getInstance().escapeSpecialCharacters(mspAccountName);
		// Block layout: localized heading, separator, provider name, separator, then address lines
		// joined with the same separator by getOrgAddress.
		String mspOrgAddress = ReportUtil.getInstance().escapeSpecialCharacters(bnd.getString("sdp.msp.billing.mspaddress"))+nextLineAnd4SpaceAdjustmentString+mspAccountName+nextLineAnd4SpaceAdjustmentString+MSPBillingUtil.getInstance().getOrgAddress(mspOrgDetails, nextLineAnd4SpaceAdjustmentString);
		// The expression text is Java source. For example, heading "From" and name "ABC" give "  "
		// + "From\n    ABC\n    ...", which prints two leading spaces and then indented lines.
		jrExp.setText("\"  \" + \""+mspOrgAddress+"\"");		

		jrDesignTextField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		jrDesignTextField.setExpression(jrExp);
		JRDesignLine jrDesignLine1 = (JRDesignLine)band.getElementByKey("HZ_LINE1");
		jrDesignLine1.setY(jrDesignLine1.getY()+heightToIncrease);
		JRDesignTextField jrDesignTextFieldTitle = (JRDesignTextField)band.getElementByKey("REPORT_TITLE");

		jrDesignTextFieldTitle.setY(jrDesignTextFieldTitle.getY()+heightToIncrease);
		JRDesignTextField jrDesignTextFieldGenInfo = (JRDesignTextField)band.getElementByKey("GEN_INFO");
		jrDesignTextFieldGenInfo.setY(jrDesignTextFieldGenInfo.getY()+heightToIncrease);
		JRDesignLine jrDesignLine2 = (JRDesignLine)band.getElementByKey("HZ_LINE2");
		jrDesignLine2.setY(jrDesignLine2.getY()+heightToIncrease);

		JRDesignTextField textField = new JRDesignTextField();
		textField.setKey("BILLING_ADDRESS");
		textField.setStretchWithOverflow(true);
		textField.setBlankWhenNull(true);
		textField.setX(0);
		textField.setY(110+heightToIncrease);
		textField.setWidth(column_width);
		textField.setHeight(40);
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		textField.setStyle(boldStyle);

		// The thread-local value under "1" must be present and numeric; otherwise this line throws
		// before any billing address is built.
		Long accountId = new Long(MSPThreadLocal.get().get("1").toString());	

		// When no account is set but a contract is given, the contract's account is resolved and
		// stored back under "1". Later reads of that key on the same thread, such as in
		// addDetails, then see it.
		if(accountId.equals(0l) && !contractId.equals(0l)){

			accountId = MSPBillingUtil.getInstance().getAccountIdFromContId(contractId);
			MSPThreadLocal.get().put("1",accountId.toString());
		}

		String billingAccountName = "";
		// The name is looked up only for a non-zero id; otherwise it stays empty.
		if(accountId !=null && !accountId.equals(0l)){

			billingAccountName = AccountUtil.getInstance().getAccountName(accountId);

		}

		billingAccountName = ReportUtil.getInstance().escapeSpecialCharacters(billingAccountName);
		Hashtable billingOrgDetails = ServiceDeskUtil.getInstance().getOrganizationDetails(accountId);
		String billingOrgAddress = ReportUtil.getInstance().escapeSpecialCharacters(bnd.getString("sdp.msp.billing.billingaddress"))+nextLineAnd4SpaceAdjustmentString+billingAccountName+nextLineAnd4SpaceAdjustmentString+MSPBillingUtil.getInstance().getOrgAddress(billingOrgDetails, nextLineAnd4SpaceAdjustmentString);
		if(message != null){
			billingOrgAddress +=nextLineAnd4SpaceAdjustmentString+message;
		}
		JRDesignExpression  expression = new JRDesignExpression();
		expression.setValueClass(String.class);		
		// For account 0 the expression keeps no text, so the blank-when-null field prints nothing
		// and any message is dropped with it.
		if(accountId !=null && !accountId.equals(0l)){
			expression.setText("\"  \" + \""+billingOrgAddress+"\"");
		}		
		textField.setExpression(expression);
		band.addElement(textField);

	}

	/**
	 * Copies the title band as built so far, minus the two address fields, and adds a centred
	 * message at y 70. Working on a clone leaves the real title untouched. It should run after
	 * addTitle so that BILLING_ADDRESS exists to be removed.
	 */
	private void addNoDataBand(String noDataMessage)
	{
		JRDesignBand band = (JRDesignBand)jd.getTitle().clone();	

		JRDesignTextField jrDesignTextField1 = (JRDesignTextField)band.getElementByKey("ORG_NAME");
		JRDesignTextField jrDesignTextField2 = (JRDesignTextField)band.getElementByKey("BILLING_ADDRESS");

		band.removeElement(jrDesignTextField1);
		band.removeElement(jrDesignTextField2);

		JRDesignTextField textField = new JRDesignTextField();
		textField.setX(1);
		textField.setY(70);
		textField.setWidth(column_width-2);
		textField.setHeight(20);
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
		textField.setStyle(boldStyle);
		textField.setForecolor(new Color(0,0,0));

		JRDesignExpression expression = new JRDesignExpression();
		expression.setValueClass(String.class);

		// A null message falls back to the localized generic message, and to an English literal if
		// the bundle lookup throws.
		if(noDataMessage == null){

			try
			{
				ResourcesUtil rsUtil = ResourcesUtil.getInstance();
				Long userId = ServiceDeskUtil.getInstance().getUserId();
				ResourceBundle bnd = rsUtil.getResourceBundle(rsUtil.getLocale(userId));
				noDataMessage = bnd.getString("sdp.report.nodatamessage");
			}
			catch(Exception e)
			{
				noDataMessage = "No data available to generate the report...";
			}
		}

		noDataMessage = ReportUtil.getInstance().escapeSpecialCharacters(noDataMessage);
		expression.setText("\""+noDataMessage+"\"");
		textField.setExpression(expression);
		band.addElement(textField);

		JRDesignExpression exp = new JRDesignExpression();
		exp.setValueClass(Boolean.class);
		// The band prints only when the report produced no records, and NO_DATA_SECTION tells
		// JasperReports to render this band in that case.
		exp.setText("$V{REPORT_COUNT}.intValue() == 0 ? Boolean.TRUE : Boolean.FALSE");
		band.setPrintWhenExpression(exp);
		jd.setNoData(band);
		jd.setWhenNoDataType(WhenNoDataTypeEnum.NO_DATA_SECTION);

	}

	/**
	 * cd is the ordered list of column ids to show and is changed in place: ids are removed, tax
	 * ids inserted and units columns reordered before it drives the layout. map must hold fromdate
	 * and todate as Long, contractId as a numeric String and BILL_ID.
	 */
	public void addDetails(ArrayList cd, String headerColumnId, HashMap map) throws Exception
	{
		long startTime =0l;
		long endTime = 0l;
		boolean isFixedChargePlan = false;
		Long accountId = new Long(MSPThreadLocal.get().get("1").toString());
		
		map.put("LOCALE", locale);	

		// Unboxing a missing or non-Long value throws here.
		startTime = (Long)map.get("fromdate");
		endTime = (Long)map.get("todate");

		int leftCount = leftColumns.size();
		int rightCount = rightColumns.size();
		SDResourceBundle bnd = new SDResourceBundle(locale);
		int conSize =0;
		// Tax columns are inserted at taxPosition + 1. It drops to 4 when the discount column is
		// removed, so the taxes keep their place relative to the remaining columns: index 6 with a
		// discount, index 5 without.
		int taxPosition = 5;

		Long stContractId = Long.parseLong((String)map.get("contractId"));
		if(accountId.equals(0l)){
			accountId = MSPBillingUtil.getInstance().getAccountIdFromContId(stContractId);
		}

		double discount = 0.00;
		Boolean isActiveInTimePeriod = MSPBillingUtil.getInstance().isContractActiveInTimePeriod(stContractId, startTime, endTime);

		// An inactive contract gets only the inactive message as its no-data band and NO_CON false
		// in the map. The column list is left unchanged, with no removals and no tax columns, and
		// layout still continues below.
		if(!isActiveInTimePeriod) {
			addNoDataBand(bnd.getString("sdp.msp.bill.contract.inactive"));
			map.put("NO_CON",false);
		}
		else{

			addNoDataBand("No data available ");
			DataObject dobj = DataAccessUtil.getInstance().get("AccountContract", new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), stContractId, QueryConstants.EQUAL));
			Row contRow = dobj.getRow("AccountContract");
			Long servicePlanId = (Long)contRow.get("SERVICEPLANID"); 
			ServicePlanDetails servicePlanDetails = MSPBillingUtil.getInstance().getServicePlan(servicePlanId);
			isFixedChargePlan = MSPBillingUtil.isFixedChargeServicePlan(servicePlanDetails);
			map.put("SERVICEPLAN", servicePlanDetails);
			map.put("CONTRACTID", stContractId);
			Long carryForward = new Long(0l);
			// Carry-forward units are computed only for rollover plans. Otherwise they stay 0,
			// which removes the carry-forward column and one right-hand row.
			if(servicePlanDetails.getRollOverUnits()){
				carryForward = MSPBillingUtil.getInstance().getCarryForwardUnits(stContractId , startTime);
			}
			if(carryForward.longValue() == 0)
			{
				// Passing a Long object selects remove(Object) instead of remove(int index), so
				// the id itself is removed rather than the element at that position.
				cd.remove(Long.valueOf(carryForwardId));
				rightCount--;
			}
			map.put("CFUnits", carryForward);
			logger.log(Level.FINE,"THE MAP IN BillSummaryReport:::::"+map);
			// A null DISCOUNTRATE in the contract row would throw on unboxing.
			discount = (Double)contRow.get("DISCOUNTRATE");
			if(discount == 0.00)
			{
				cd.remove(Long.valueOf(discountColumnId));
				leftCount--;
				taxPosition--;
			}

			Long topUpUnits = MSPBillingUtil.getInstance().getTopUpAllowanceForBill(stContractId , (Long)map.get("BILL_ID"));
			map.put("TopUpUnits",topUpUnits);

			if(topUpUnits.longValue() == 0)
			{
				cd.remove(Long.valueOf(topUpUnitsId));
				rightCount--;
			}

			map.put("ClosedStatusId",HdServiceDeskUtil.getInstance().getStatusID("Closed"));

			SelectQuery sq = new SelectQueryImpl(Table.getTable("ContractTax"));
	        sq.addJoin(new Join("ContractTax", "TaxType", new String[]{"TAXID"}, new String[]{"TAXID"}, Join.LEFT_JOIN));
	        sq.addSelectColumn(new Column("TaxType","*"));
	        sq.setCriteria((new Criteria(Column.getColumn("ContractTax","CONTRACTID"),stContractId,QueryConstants.EQUAL)));
	        dobj = DataAccessUtil.getInstance().get(sq);
			
			// The ADDREQUESTCHARGEID column is dropped when the contract has no tax rows or
			// exactly one TaxType row; individual tax columns are still added below whenever rows
			// exist.
			if(dobj.isEmpty() || dobj.size("TaxType") == 1){
				cd.remove(Long.valueOf(taxColumnId));
				leftCount--;
			}

			if(!dobj.isEmpty()){
				Iterator itr = dobj.getRows("TaxType");
				// Tax columns get synthetic ids starting at the current time in milliseconds plus
				// 1 and counting up, one per tax. Each is registered in columnDetails as a String
				// column with display name "NAME (rate%)"; for example TAXNAME VAT with rate 5.0
				// gives "VAT (5.0%)".
				long id = System.currentTimeMillis();
				ArrayList taxColumns = new ArrayList();
				while(itr.hasNext()){
					Row row = (Row)itr.next();
					Double taxRate = (Double)row.get("TAXRATE");					
					ColumnData data = new ColumnData();
					id++;
					data.COLUMN_ID = ""+id;
					data.COLUMN_NAME = (String)row.get("TAXNAME");
					data.DISPLAY_NAME = data.COLUMN_NAME  +  " ("+taxRate.toString()+"%)";
					data.DATA_TYPE = "java.lang.String";
					// The long id is boxed to Long, matching the Long keys used when the layout
					// loop looks columns up.
					columnDetails.put(id, data);				
					taxColumns.add(Long.valueOf(id));
				}

				// The synthetic ids are added as report fields before they join the column list,
				// so the value cells built below can refer to them.
				super.addFields(taxColumns);
				// cd must hold at least taxPosition + 1 entries here, or addAll throws
				// IndexOutOfBoundsException.
				cd.addAll(taxPosition+1, taxColumns);
				leftCount=leftCount+taxColumns.size();
			}
		}
		
		if(cd == null){
			return;
		}
		
		// chargeableUnitsId is boxed to Long for indexOf. If top-up sits after AMOUNT, it is moved
		// to AMOUNT's index, pushing AMOUNT one place right: with AMOUNT at 7 and top-up at 9,
		// top-up ends at 7 and AMOUNT at 8.
		int chargeableUnitsIndex = cd.indexOf(chargeableUnitsId);
		int topUpUnitsIndex = cd.indexOf(topUpUnitsId);		
		if(topUpUnitsIndex != -1 && chargeableUnitsIndex < topUpUnitsIndex){			
			Long topUpUnitsIdTemp = (Long)cd.remove(topUpUnitsIndex);
			cd.add(chargeableUnitsIndex,topUpUnitsIdTemp);
		}
		
		// AMOUNT's index is read again because the previous move shifted it. Carry-forward is then
		// inserted before it, giving the order top-up, carry-forward, AMOUNT.
		chargeableUnitsIndex = cd.indexOf(chargeableUnitsId);		
		int carryForwardIndex = cd.indexOf(carryForwardId);
		if(carryForwardIndex != -1 && chargeableUnitsIndex < carryForwardIndex){			
			Long carryForwardIdTemp = (Long)cd.remove(carryForwardIndex);
			cd.add(chargeableUnitsIndex,carryForwardIdTemp);
		}
		
		
		JRDesignBand band = new JRDesignBand();
		int def_width=41;
		int def_height=0;
		int border = 1;
		if(subreport_jaspers != null){			
			// With subreports the band height is 12 + the number of subreports + 120; otherwise it
			// is 41.
			def_width = 12 + subreport_jaspers.length + 120;
		}
		band.setHeight(def_width);

		JRDesignExpression expression=null;
		int size=cd.size();
		JRDesignTextField textField=null;
		ColumnData c=null;
		int startX = 40;
		int startY = 1;
		startY = 35;
		startX = 5;

		startY = 50;
		// The band splits into two halves of midX, each with a caption cell of width fieldX and a
		// value cell. With column_width 800: left caption x 5 width 199, left value x 205 width
		// 195, right caption x 401 width 199, right value x 601 width 189.
		int midX = column_width / 2;
		int fieldX = midX / 2;

		String type=null, element=null;

		//Setting the spaces for captions in the details band
		textField = setEmptyBandDetais("java.lang.String", textField, expression, startX, startY, fieldX+2, "\"  \" + \""+ReportUtil.getInstance().escapeSpecialCharacters(bnd.getString("sdp.msp.bill.charge.details"))+"\"", true, false);
		band.addElement(textField);

		if(isFixedChargePlan){

			textField = setEmptyBandDetais("java.lang.String", textField, expression, midX + 5, startY, fieldX+2, "\"  \" + \"\"", true, false);
		}
		else{

			textField = setEmptyBandDetais("java.lang.String", textField, expression, midX + 5, startY, fieldX+2, "\"  \" + \""+ReportUtil.getInstance().escapeSpecialCharacters(bnd.getString("sdp.msp.bill.unit.details"))+"\"", true, false);
		}

		band.addElement(textField);
		startY = 55;
		int mainRepY = startY;
		int m=0;
		int n=0;
		// maxCount is the row count of the taller half, and only the m-th or n-th cell equal to it
		// gets a bottom border. diffCount, for example 7 left and 3 right gives 4, becomes the
		// number of blank padding rows added later.
		int maxCount = leftCount;
		if(rightCount > leftCount){
			maxCount = rightCount;
		}
		int diffCount = leftCount - rightCount;
		rightCount+=diffCount;
		boolean showTopLeft = true;
		boolean showTopRight = true;
		
		// Every cell is placed at y 55 with height 0, stretch-with-overflow and FLOAT position.
		// Vertical spacing therefore comes from JasperReports stretching and floating elements,
		// not from computed offsets.
		for(int i = 0;i<size;i++){

			// Looks the column up with a Long key; an id missing from columnDetails leaves c null
			// and the next line throws.
			c = (ColumnData)columnDetails.get( new Long(cd.get(i).toString()));

			boolean leftAlign = true;

			// The half is chosen by COLUMN_NAME alone.
			if(rightColumns.contains(c.COLUMN_NAME)){
				leftAlign = false;
			}

			if(leftAlign){
				m++;
			
				type=c.DATA_TYPE;
				textField = new JRDesignTextField();
				textField.getLineBox().setTopPadding(4);
				textField.getLineBox().setBottomPadding(4);
				// The left pen on the caption cell draws the outer left edge of the box around the
				// left half.
				textField.getLineBox().getLeftPen().setLineWidth((float)border);
				textField.getLineBox().getLeftPen().setLineColor(new Color(0xAC, 0xD5, 0xEE));
				
				// Only the first left pair gets a top border. Because of the else-if, a single
				// left row that is also the tallest gets a top border but no bottom one.
				if(showTopLeft){
					textField.getLineBox().getTopPen().setLineWidth((float)border);
					textField.getLineBox().getTopPen().setLineColor(new Color(0xAC, 0xD5, 0xEE));
				}
				else if(m==maxCount){
					textField.getLineBox().getBottomPen().setLineWidth((float)border);
					textField.getLineBox().getBottomPen().setLineColor(new Color(0xAC, 0xD5, 0xEE));
				}
				textField.setStretchWithOverflow(true);
				textField.setPositionType(PositionTypeEnum.FLOAT);
				textField.setBlankWhenNull(true);
				textField.setMode(ModeEnum.OPAQUE);
				textField.setX(startX);
				textField.setY(startY);
				textField.setWidth(fieldX-1);
				textField.setHeight(0);
				textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
				textField.setStyle(normalStyle);
				textField.setForecolor(new Color(0,0,0));
				textField.setBackcolor(new Color(0xF2, 0xFB, 0xFF));
				expression = new JRDesignExpression();
				c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
				expression.setValueClassName("java.lang.String");
				expression.setText("\"  \" + \""+c.DISPLAY_NAME+"\"");
				textField.setExpression(expression);
				band.addElement(textField);
			
				textField = new JRDesignTextField();
				textField.getLineBox().setTopPadding(4);
				textField.getLineBox().setBottomPadding(4);
				textField.setStretchWithOverflow(true);

				
				if(showTopLeft){
					textField.getLineBox().getTopPen().setLineWidth((float)border);
					textField.getLineBox().getTopPen().setLineColor(new Color(0xAC, 0xD5, 0xEE));
				}
				else if(m==maxCount){
					textField.getLineBox().getBottomPen().setLineWidth((float)border);
					textField.getLineBox().getBottomPen().setLineColor(new Color(0xAC, 0xD5, 0xEE));
				}
				textField.setBlankWhenNull(true);
				textField.setPositionType(PositionTypeEnum.FLOAT);
				textField.setMode(ModeEnum.OPAQUE);
				textField.setX(startX+fieldX);
				textField.setY(startY);
				textField.setWidth(midX -  (startX+fieldX));
				textField.setHeight(0);
				textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
				textField.setStyle(normalStyle);
				textField.setForecolor(new Color(0,0,0));
				textField.setBackcolor(new Color(0xF2, 0xFB, 0xFF));
				textField.setMode(ModeEnum.OPAQUE);
				expression = new JRDesignExpression();
				c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
				// The value cell reads the report field named after the escaped display name, so
				// fields must be registered under that name.
				element = "$F{"+c.DISPLAY_NAME+"}";
				// Each branch emits Java expression source that shows a zero or defaultNullValue
				// for null. Dates are epoch milliseconds formatted with dformat, with 0 also shown
				// as defaultNullValue, while Memory, Text, Time and Date results are retyped to
				// String. A type not listed leaves the expression without text.
				if("java.lang.Integer".equals(type))
				{
					expression.setText(element+" == null ? new Integer(0) : "+element);
				}
				else if("java.lang.Long".equals(type))
				{
					expression.setText(element+" == null ? new Long(0) : "+element);
				}
				else if("javax.lang.Memory".equals(type))
				{
					type="java.lang.String";
					expression.setText(element+" == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert("+element+".longValue())");
				}
				else if("java.lang.String".equals(type))
				{
					// The generated regex drops anything between angle brackets, so "<b>Fee</b>"
					// prints as "  Fee"; blank or null values print defaultNullValue.
					expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \"  \" + \""+defaultNullValue+"\" : \"  \" + "+element+".replaceAll(\"\\\\<.*?\\\\>\",\"\")");
				}
				else if("javax.lang.Text".equals(type))
				{
					type="java.lang.String";
					expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \"  \" + \""+defaultNullValue+"\" : \"  \" + "+element+".replaceAll(\"\\\\<.*?\\\\>\",\"\")");
				}
				else if("java.lang.Double".equals(type)){
					expression.setText(element+" == null ? new Double(0.0) : "+element);
				}
				else if("java.sql.Time".equals(type)){
					expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format("+element+")");
					type="java.lang.String";
				}
				else if("java.util.Date".equals(type)){
					expression.setText(element+" != null ? ( "+element+".longValue() == 0 ? \""+defaultNullValue+"\" : new SimpleDateFormat(\""+dformat+"\", Locale.US).format(new java.util.Date("+element+".longValue())) ) : \""+defaultNullValue+"\"");
					type="java.lang.String";
				}
				else if("java.lang.Boolean".equals(type)){
					expression.setText(element+" == new Boolean(false) ? new Boolean(false):new Boolean(true)");
				}
				// The value class is set after the branches because several of them change type to
				// String.
				expression.setValueClassName(type);
				textField.setExpression(expression);
				band.addElement(textField);
				
				// Cleared after the first left pair so later pairs get no top border.
				showTopLeft = false;
			}
			else{
				n++;
				c = (ColumnData)columnDetails.get( new Long(cd.get(i).toString()));
				type=c.DATA_TYPE;
				textField = new JRDesignTextField();
				textField.getLineBox().setTopPadding(4);
				textField.getLineBox().setBottomPadding(4);
				
				if(showTopRight){
					textField.getLineBox().getTopPen().setLineWidth((float)border);
					textField.getLineBox().getTopPen().setLineColor(new Color(0xAC, 0xD5, 0xEE));
				}
				// Unlike the left half this is a plain if, so a single right row that is also the
				// tallest gets both top and bottom borders.
				if(n==maxCount){
					textField.getLineBox().getBottomPen().setLineWidth((float)border);
					textField.getLineBox().getBottomPen().setLineColor(new Color(0xAC, 0xD5, 0xEE));
				}
				textField.setStretchWithOverflow(true);
				textField.setBlankWhenNull(true);
				textField.setPositionType(PositionTypeEnum.FLOAT);
				textField.setMode(ModeEnum.OPAQUE);
				textField.setX(midX + 1);
				textField.setY(startY);
				textField.setWidth(fieldX-1);
				textField.setHeight(0);
				textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
				textField.setStyle(normalStyle);
				textField.setForecolor(new Color(0,0,0));
				textField.setBackcolor(new Color(0xF2, 0xFB, 0xFF));
				textField.setMode(ModeEnum.OPAQUE);
				expression = new JRDesignExpression();
				c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
				expression.setValueClassName("java.lang.String");
				
				// For a fixed-charge plan, unit-detail columns keep their row but show a blank
				// caption; the value cell below is blanked the same way.
				if(isFixedChargePlan && BILLUNITDETAILSCOLUMNS.contains(c.COLUMN_NAME)){
					expression.setText("\"  \" + \"\"");
				}
				else{
					expression.setText("\"  \" + \""+c.DISPLAY_NAME+"\"");
				}
				
				
				textField.setExpression(expression);
				band.addElement(textField);
				textField = new JRDesignTextField();
				textField.getLineBox().setTopPadding(4);
				textField.getLineBox().setBottomPadding(4);
				// The right pen on the value cell draws the outer right edge of the box around the
				// right half.
				textField.getLineBox().getRightPen().setLineWidth((float)border);
				textField.getLineBox().getRightPen().setLineColor(new Color(0xAC, 0xD5, 0xEE));
				if(showTopRight){
					textField.getLineBox().getTopPen().setLineWidth((float)border);
					textField.getLineBox().getTopPen().setLineColor(new Color(0xAC, 0xD5, 0xEE));
				}
				if(n==maxCount){
					textField.getLineBox().getBottomPen().setLineWidth((float)border);
					textField.getLineBox().getBottomPen().setLineColor(new Color(0xAC, 0xD5, 0xEE));
				}
				textField.setStretchWithOverflow(true);				
				textField.setBlankWhenNull(true);
				textField.setPositionType(PositionTypeEnum.FLOAT);
				textField.setMode(ModeEnum.OPAQUE);
				textField.setX(midX + fieldX + 1);
				textField.setY(startY);
				textField.setWidth(midX - fieldX - 11);
				textField.setHeight(0);
				textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
				textField.setStyle(normalStyle);
				textField.setForecolor(new Color(0,0,0));
				textField.setBackcolor(new Color(0xF2, 0xFB, 0xFF));
				textField.setMode(ModeEnum.OPAQUE);
				expression = new JRDesignExpression();
				c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
				
				if(isFixedChargePlan && BILLUNITDETAILSCOLUMNS.contains(c.COLUMN_NAME)){
					expression.setValueClassName("java.lang.String");
					expression.setText("\"  \" + \"\"");
				}
				else{					
					
					element = "$F{"+c.DISPLAY_NAME+"}";
					if("java.lang.Integer".equals(type))
					{
						expression.setText(element+" == null ? new Integer(0) : "+element);
					}
					else if("java.lang.Long".equals(type))
					{
						expression.setText(element+" == null ? new Long(0) : "+element);
					}
					else if("javax.lang.Memory".equals(type))
					{
						type="java.lang.String";
						expression.setText(element+" == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert("+element+".longValue())");
					}
					else if("java.lang.String".equals(type))
					{
						expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \"  \" + \""+defaultNullValue+"\" : \"  \" + "+element+".replaceAll(\"\\\\<.*?\\\\>\",\"\")");
					}			
					else if("javax.lang.Text".equals(type))
					{
						type="java.lang.String";
						expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \"  \" + \""+defaultNullValue+"\" : \"  \" + "+element+".replaceAll(\"\\\\<.*?\\\\>\",\"\")");
					}
					else if("java.lang.Double".equals(type)){
						expression.setText(element+" == null ? new Double(0.0) : "+element);
					}
					else if("java.sql.Time".equals(type)){
						expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format("+element+")");
						type="java.lang.String";
					}
					else if("java.util.Date".equals(type)){
						expression.setText(element+" != null ? ( "+element+".longValue() == 0 ? \""+defaultNullValue+"\" : new SimpleDateFormat(\""+dformat+"\", Locale.US).format(new java.util.Date("+element+".longValue())) ) : \""+defaultNullValue+"\"");
						type="java.lang.String";
					}
					else if("java.lang.Boolean".equals(type)){
						expression.setText(element+" == new Boolean(false) ? new Boolean(false):new Boolean(true)");
					}					
					expression.setValueClassName(type);
				}
				
				
				textField.setExpression(expression);
				band.addElement(textField);
				showTopRight = false;
			}

		}

		boolean showBottom = false;
		// Takes the absolute value. Padding rows are always placed in the right half, even when
		// that half is the taller one.
		if(!((diffCount)==0)){
			if(diffCount < 0){
				diffCount = diffCount * -1;
			}
		}

		// Each padding row is two blank opaque cells matching the right half's geometry; the
		// second carries the right edge, and the last row gets the bottom border to close the box.
		for(int s=0;s<(diffCount);s++){

			if(s == (diffCount-1)){
				showBottom = true;
			}
			
			textField = setEmptyBandDetais("java.lang.String", textField, expression, midX+1, startY, fieldX-1,  "\"  \" + \"\"",false, false);
			if(showBottom){
				textField.getLineBox().getBottomPen().setLineWidth((float)border);
				textField.getLineBox().getBottomPen().setLineColor(new Color(0xAC, 0xD5, 0xEE));
			}
			band.addElement(textField);
			textField = setEmptyBandDetais("java.lang.String", textField, expression, midX + fieldX + 1, startY, midX - fieldX - 11,   "\"  \" + \"\"",false, true);
			if(showBottom){
				textField.getLineBox().getBottomPen().setLineWidth((float)border);
				textField.getLineBox().getBottomPen().setLineColor(new Color(0xAC, 0xD5, 0xEE));
			}			
			band.addElement(textField);
		}
		if(subreport_jaspers !=null){
			c = (ColumnData)columnDetails.get( paramColumnId );
			JRDesignSubreport subrpt = null;
			int length = subreport_jaspers.length;
			String reportDir = System.getProperty("user.dir")+File.separator+".."+File.separator+"reports"+File.separator+userId;
			if(!new File(reportDir).isDirectory()){
				new File(reportDir).mkdir();
			}
			for(int j=0;j<length;j++){
				if(subreport_jaspers[j]!=null){

					// The first subreport goes at y 30 and later ones at mainRepY, which starts at
					// 55 and grows by 20 per added subreport: the second goes at 75 and the third
					// at 95. Null entries are skipped and do not advance it.
					if(j==0){
						startY = 30;
					}
					else{						
						startY = mainRepY;
					}
					
					long subreportId = subreportIds[j];
					Criteria crit1 = new Criteria(new Column("SummaryMainReportDetails","MODULE_ID"), moduleId, QueryConstants.EQUAL);
					// The main report id is found by module id, and the same row is read for every
					// subreport.
					long reportId =  (Long)DataAccessUtil.getInstance().get("SummaryMainReportDetails",crit1).getRow("SummaryMainReportDetails").get("REPORTID");
					
					// The data source receives the same map, including the values put into it
					// earlier in this method.
					JRDataSource subDataSource = ReportUtil.getInstance().getCustomDataSource(reportId, subreportId, map);
					
					subrpt = new JRDesignSubreport(jd);
					subrpt.setX(0);
					subrpt.setY(startY);
					subrpt.setWidth(column_width);
					subrpt.setHeight(def_height);
					subrpt.setForecolor(new Color(225,5,2));
					subrpt.setPositionType(PositionTypeEnum.FLOAT);

					expression = new JRDesignExpression();
					expression.setValueClass(String.class);
					expression.setText("\""+ReportUtil.escapeBackslash(subreport_jaspers[j])+"\"");
					subrpt.setExpression(expression);
					
					// The subreport reads its rows from the parameter subdatasource_<id>, which is
					// declared on jd below. subDataSource is used here only for its class; the
					// parameter's value has to be supplied when jd is filled.
					JRDesignExpression customDSExpression = new JRDesignExpression();
					customDSExpression.setValueClass(subDataSource.getClass());
					customDSExpression.setText("$P{subdatasource_"+subreportId+"}");
					subrpt.setDataSourceExpression(customDSExpression);
					
					JRDesignParameter parameter = new JRDesignParameter();
					parameter.setName("subdatasource_"+subreportId);
					parameter.setValueClass(subDataSource.getClass());
					parameter.setValueClassName(subDataSource.getClass().getCanonicalName());
					
					jd.addParameter(parameter);
					band.addElement(subrpt);					
					mainRepY+=20;
				}
			}
		}

		// The closing line sits 2 below startY, which is the last subreport's y, or 55 when no
		// subreport was added.
		JRDesignLine line = new JRDesignLine();
		line.setX(0);
		line.setY(startY+2);
		line.setWidth(column_width);
		line.setHeight(0);
		line.setMode(ModeEnum.OPAQUE);
		line.setPositionType(PositionTypeEnum.FLOAT);
		line.setForecolor(new Color(0,0,255));
		band.addElement(line);

		((JRDesignSection)jd.getDetailSection()).addBand(band);
	}

	/**
	 * Returns a new floating, stretching, zero-height text cell; the textField and expression
	 * arguments are replaced, not reused. whiteBG gives a bold style and no fill, otherwise the
	 * cell is opaque with the shared fill colour, and showSideBar adds the right edge pen.
	 */
	private JRDesignTextField setEmptyBandDetais(String type, JRDesignTextField textField, JRDesignExpression expression, int setX, int setY, int width, String displayName, Boolean whiteBG, boolean showSideBar){
		
		int border = 1;
		
		textField = new JRDesignTextField();
		textField.getLineBox().setTopPadding(4);
		textField.getLineBox().setBottomPadding(4);		
		textField.setStretchWithOverflow(true);
		textField.setBlankWhenNull(true);
		textField.setPositionType(PositionTypeEnum.FLOAT);
		textField.setX(setX);
		textField.setY(setY);
		textField.setWidth(width);
		textField.setHeight(0);
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		textField.setStyle(normalStyle);
		textField.setForecolor(new Color(0,0,0));
		
		if(showSideBar){
			textField.getLineBox().getRightPen().setLineWidth((float)border);
			textField.getLineBox().getRightPen().setLineColor(new Color(0xAC, 0xD5, 0xEE));
		}	
		
		if(whiteBG){
			textField.setForecolor(new Color(0,0,0));
			// This local style shadows the inherited boldStyle field, so only cells built here get
			// these font settings.
			JRDesignStyle boldStyle = new JRDesignStyle();
			boldStyle.setPdfFontName("Helvetica-Oblique");
			boldStyle.setPdfEncoding("Cp1252");
			boldStyle.setPdfEmbedded(false);
			boldStyle.setName("Arial_Bold");
			boldStyle.setFontName("Verdana, Arial, Helvetica, sans-serif");
			boldStyle.setFontSize(11.0F);
			boldStyle.setBold(true);
			textField.setStyle(boldStyle);
		}
		else{
			textField.setBackcolor(new Color(0xF2, 0xFB, 0xFF));
			textField.setMode(ModeEnum.OPAQUE);
		}
		expression = new JRDesignExpression();
		expression.setValueClassName(type);
		expression.setText(displayName);
		textField.setExpression(expression);
		
		return textField;
	}
	
	/**
	 * For the billing reports module, builds the subreport through reflection as a
	 * BillSummarySubReport. It is given the locale's language and columnDetails, a title and null
	 * placeholder localized from bundle keys (each falling back to the raw key if lookup throws),
	 * and a fixed column list. It is compiled to reportDir/<subreportId>.jasper, and that path is
	 * returned. Other modules defer to the base class.
	 */
	@Override
	protected String getSubReportJasper(String reportDir,Long subreportId,String paramName, String paramType, ArrayList cids) throws Exception{

		
		String rep = (String)DBUtilities.getInstance().getResultObject("Report_Modules",new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), moduleId, QueryConstants.EQUAL),"MODULE_NAME");
		if("sdp.reports.customReport.billingreports".equals(rep)){
			String jasper = reportDir+File.separator+subreportId+".jasper";
	
			SummarySubReport ssr = null;
			
			Class summarySubRepClass = Class.forName("com.adventnet.servicedesk.reports.utils.BillSummarySubReport");
			Class[] consArgType = new Class[]{String.class,HashMap.class};
			Constructor cons = summarySubRepClass.getConstructor(consArgType);
			Object [] consArgs = new Object[]{locale.getLanguage(),columnDetails};
			ssr = (SummarySubReport)cons.newInstance(consArgs);
			
			ssr.addParameter(paramName,paramType);
			SDResourceBundle bnd = new SDResourceBundle(locale);
			HashMap hash = ReportUtil.getInstance().getSubReportMappingDetails(subreportId);
			String title = hash.get("REPORT_TITLE").toString();
			try{
				title = bnd.getString(title);
			}
			catch(Exception e){
				e.printStackTrace();
			}
			Hashtable fld = ReportUtil.getInstance().getReportSettingVariables();
			String replace_null_as = fld.get("replace_null_as").toString();
			try{
				replace_null_as = bnd.getString(replace_null_as);
			}catch(Exception e){
				e.printStackTrace();
			}
	
			ssr.replaceNullValueAs(replace_null_as );			
			ssr.setHeaderText(title);
			ssr.setSummaryHeaderIcon(hash.get("ICON_FILE").toString());
			// For the three known billing subreports, the caller's ids are replaced by the fixed
			// lists built in the static block.
			cids = getAssociateColumnIds(subreportId, cids);
			ssr.addDetails(cids,max_width,title,rep);
	
			JasperDesign subjd = ssr.getDesign();
			// The compiled design is written to the jasper path each time this runs, overwriting
			// any earlier file for the same subreport id.
			JasperCompileManager.compileReportToFile(subjd,jasper);
			return jasper;
		}
		return super.getSubReportJasper(reportDir, subreportId, paramName, paramType, cids);
	}
	
	/**
	 * Returns the shared static list itself, not a copy, so changes made by the caller persist for
	 * every later call; an unknown subreport id gets the caller's own list back.
	 */
	private ArrayList getAssociateColumnIds(Long subreportId,ArrayList cids)
	{
		if(subreportId.equals(requestChargesReportId)){
			return REQUESTCHARGESCOLUMNS;
		}
		else if(subreportId.equals(additionalChargesReportId)){
			return ADDITIONALCHARGESCOLUMNS;
		}
		else if(subreportId.equals(billDetailsReportId)){
			return BILLDETAILSCOLUMNS;
		}
		else{
			return cids;
		}
	}
	
}
