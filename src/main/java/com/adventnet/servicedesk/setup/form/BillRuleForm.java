/*
 * Holds the values of a billing-rule form: its identity (id, name, description, deleted flag),
 * criteria arrays and a row list, six cost figures, lookup maps keyed by Long or Integer, and one
 * string per submit button. The framework fills the fields through the setters. reset clears the
 * entered values and then passes the form to CriteriaBasedBillingUtil's initBillRuleForm. toString
 * prints the identity and cost values in a marked block for logging. Nothing in the class checks
 * or converts values; each setter stores what it is given.
 */
package com.adventnet.servicedesk.setup.form;

import com.adventnet.mspdesk.util.CriteriaBasedBillingUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class BillRuleForm extends ActionForm {

    /**
     * Only reset uses this logger, to report a failure from initBillRuleForm.
     */
    private static Logger logger = Logger.getLogger(BillRuleForm.class.getName());

    private String billRuleName = null;

    public void setBillRuleName(String billRuleName) {
        this.billRuleName = billRuleName;
    }

    public String getBillRuleName() {
        return billRuleName;
    }

    private Long billRuleId = null;

    public void setBillRuleId(Long billRuleId) {
        this.billRuleId = billRuleId;
    }

    public Long getBillRuleId() {
        return billRuleId;
    }

    private String description = null;

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Starts as false rather than null, and reset sets it back to false, so getIsDeleted returns
     * null only if a caller passes null to setIsDeleted.
     */
    private Boolean isDeleted = false;

    /**
     * The four criteria arrays and relation are nulled by reset; brRowList is not, so it keeps its
     * last value across resets unless something else replaces it.
     */
    private Long[] criteria;
    private Integer[] condition;
    private String[] value;
    private String[] displayValue;
    private Integer relation;
    private List<List> brRowList;
    
    /**
     * None of these maps is touched by reset; they keep whatever was last set on them.
     */
    private Map<Long, String> requestFieldsCriteriaMap;
    private Map<Long, FieldDetail> requestAdditionalFieldsCriteriaMap;
    private Map<Long, FieldDetail> worklogAdditionalFieldsCriteriaMap;
    private Map<Long, String> accountAdditionalFieldsCriteriaMap;
    private Map<Long, String> worklogFieldsCriteriaMap;
    private Map<Long, String> requesterFieldsCriteriaMap;
    private Map<Long, String> technicianAdditionalFieldsCriteriaMap;
    private Map<Integer, String> conditionMap;

//Setters
    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }
    
    public void setCriteria(Long[] criteria) {
        this.criteria = criteria;
    }

    public void setCondition(Integer[] condition) {
        this.condition = condition;
    }

    public void setValue(String[] value) {
        this.value = value;
    }

    public void setDisplayValue(String[] displayValue) {
        this.displayValue = displayValue;
    }

    public void setRelation(Integer relation) {
        this.relation = relation;
    }

    public void setBrRowList(List<List> brRowList) {
        this.brRowList = brRowList;
    }

//Getters
    public Boolean getIsDeleted() {
        return isDeleted;
    }
    
    public Long[] getCriteria() {
        return criteria;
    }

    public Integer[] getCondition() {
        return condition;
    }

    public String[] getValue() {
        return value;
    }

    public String[] getDisplayValue() {
        return displayValue;
    }

    public Integer getRelation() {
        return relation;
    }

    public List<List> getBrRowList() {
        return brRowList;
    }

    /**
     * Leaves out the id line when billRuleId is null; string concatenation prints any other unset
     * value as "null". For example, a fresh form with only the name "Gold" gives the START line,
     * "BillRuleName : Gold", "Description : null", six cost lines ending in null, and the END
     * line.
     */
    @Override
    public String toString() {
            StringBuffer str = new StringBuffer("::START:BillRuleForm::\n");
            try {
                if (getBillRuleId() != null) {
                    str.append("BillRuleId : " + getBillRuleId() + "\n");
                }
                str.append("BillRuleName : " + getBillRuleName() + "\n");
                str.append("Description : " + getDescription() + "\n");
                str.append("FixedCostPerRequest : " + getFixedCostPerRequest() + "\n");
                str.append("FixedCostPerHour : " + getFixedCostPerHour() + "\n");
                str.append("OperationalHourCost : " + getOperationalHourCost() + "\n");
                str.append("NonOperationalHourCost : " + getNonOperationalHourCost() + "\n");
                str.append("WeekendHourCost : " + getWeekendHourCost() + "\n");
                str.append("HolidayHourCost : " + getHolidayHourCost() + "\n");
                str.append("::END:BillRuleForm::\n");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        return str.toString();
    }

    public Map<Long, String> getRequestFieldsCriteriaMap() {
        return requestFieldsCriteriaMap;
    }

    public void setRequestFieldsCriteriaMap(Map<Long, String> requestFieldsCriteriaMap) {
        this.requestFieldsCriteriaMap = requestFieldsCriteriaMap;
    }

    public Map<Long, FieldDetail> getRequestAdditionalFieldsCriteriaMap() {
        return requestAdditionalFieldsCriteriaMap;
    }

    public void setRequestAdditionalFieldsCriteriaMap(Map<Long, FieldDetail> requestAdditionalFieldsCriteriaMap) {
        this.requestAdditionalFieldsCriteriaMap = requestAdditionalFieldsCriteriaMap;
    }

    public Map<Long, FieldDetail> getWorklogAdditionalFieldsCriteriaMap() {
        return worklogAdditionalFieldsCriteriaMap;
    }

    public void setWorklogAdditionalFieldsCriteriaMap(Map<Long, FieldDetail> worklogAdditionalFieldsCriteriaMap) {
        this.worklogAdditionalFieldsCriteriaMap = worklogAdditionalFieldsCriteriaMap;
    }

    public Map<Long, String> getAccountAdditionalFieldsCriteriaMap() {
        return accountAdditionalFieldsCriteriaMap;
    }

    public void setAccountAdditionalFieldsCriteriaMap(Map<Long, String> accountAdditionalFieldsCriteriaMap) {
        this.accountAdditionalFieldsCriteriaMap = accountAdditionalFieldsCriteriaMap;
    }

    public Map<Long, String> getWorklogFieldsCriteriaMap() {
        return worklogFieldsCriteriaMap;
    }

    public void setWorklogFieldsCriteriaMap(Map<Long, String> worklogFieldsCriteriaMap) {
        this.worklogFieldsCriteriaMap = worklogFieldsCriteriaMap;
    }

    public Map<Long, String> getRequesterFieldsCriteriaMap() {
        return requesterFieldsCriteriaMap;
    }

    public void setRequesterFieldsCriteriaMap(Map<Long, String> requesterFieldsCriteriaMap) {
        this.requesterFieldsCriteriaMap = requesterFieldsCriteriaMap;
    }

    public Map<Long, String> getTechnicianAdditionalFieldsCriteriaMap() {
        return technicianAdditionalFieldsCriteriaMap;
    }

    public void setTechnicianAdditionalFieldsCriteriaMap(Map<Long, String> technicianAdditionalFieldsCriteriaMap) {
        this.technicianAdditionalFieldsCriteriaMap = technicianAdditionalFieldsCriteriaMap;
    }

    public Map<Integer, String> getConditionMap() {
        return conditionMap;
    }

    public void setConditionMap(Map<Integer, String> conditionMap) {
        this.conditionMap = conditionMap;
    }

    /**
     * All six cost fields are Double and start as null, so "not entered" can be told apart from a
     * cost of 0.0.
     */
    private Double fixedCostPerRequest = null;

    public void setFixedCostPerRequest(Double fixedCostPerRequest) {
        this.fixedCostPerRequest = fixedCostPerRequest;
    }

    public Double getFixedCostPerRequest() {
        return fixedCostPerRequest;
    }

    private Double fixedCostPerHour = null;

    public void setFixedCostPerHour(Double fixedCostPerHour) {
        this.fixedCostPerHour = fixedCostPerHour;
    }

    public Double getFixedCostPerHour() {
        return fixedCostPerHour;
    }

    private Double operationalHourCost = null;

    public void setOperationalHourCost(Double operationalHourCost) {
        this.operationalHourCost = operationalHourCost;
    }

    public Double getOperationalHourCost() {
        return operationalHourCost;
    }

    private Double nonOperationalHourCost = null;

    public void setNonOperationalHourCost(Double nonOperationalHourCost) {
        this.nonOperationalHourCost = nonOperationalHourCost;
    }

    public Double getNonOperationalHourCost() {
        return nonOperationalHourCost;
    }

    private Double weekendHourCost = null;

    public void setWeekendHourCost(Double weekendHourCost) {
        this.weekendHourCost = weekendHourCost;
    }

    public Double getWeekendHourCost() {
        return weekendHourCost;
    }

    private Double holidayHourCost = null;

    /**
     * reset nulls all five button fields, so a value left from an earlier submission cannot be
     * read as part of the current one.
     */
    private String saveButton;
    private String saveAndAddNew;
    private String updateButton;
    private String updateAndAddNew;
    private String cancel;
    
    public void setHolidayHourCost(Double holidayHourCost) {
        this.holidayHourCost = holidayHourCost;
    }

    public Double getHolidayHourCost() {
        return holidayHourCost;
    }

    public void setSaveButton(String saveButton) {
        this.saveButton = saveButton;
    }

    public String getSaveButton() {
        return saveButton;
    }

    public void setSaveAndAddNew(String saveAndAddNew) {
        this.saveAndAddNew = saveAndAddNew;
    }

    public String getSaveAndAddNew() {
        return saveAndAddNew;
    }

    public void setUpdateButton(String updateButton) {
        this.updateButton = updateButton;
    }

    public String getUpdateButton() {
        return updateButton;
    }

    public void setUpdateAndAddNew(String updateAndAddNew) {
        this.updateAndAddNew = updateAndAddNew;
    }

    public String getUpdateAndAddNew() {
        return updateAndAddNew;
    }

    public void setCancel(String cancel) {
        this.cancel = cancel;
    }

    public String getCancel() {
        return cancel;
    }


    /**
     * Calls the superclass reset first, then clears the entered fields, and only then runs
     * initBillRuleForm. If initialisation threw, the cleared fields stay as they are.
     */
    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        super.reset(mapping, request);

        billRuleId = null;
        billRuleName = null;
        description = null;
        isDeleted = false;

        criteria = null;
        condition = null;
        value = null;
        displayValue = null;
        relation = null;

        fixedCostPerRequest = null;
        fixedCostPerHour = null;
        operationalHourCost = null;
        nonOperationalHourCost = null;
        weekendHourCost = null;
        holidayHourCost = null;

        saveButton = null;
        saveAndAddNew = null;
        updateButton = null;
        updateAndAddNew = null;
        cancel = null;
        // Initialisation runs after the clearing so that anything it sets on the form is not wiped
        // out straight away. Its failure is logged at SEVERE and swallowed, so reset itself always
        // returns normally.
        try{
            initBillRuleForm();
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception while resetting the BillRuleForm : "+e);
            e.printStackTrace();
        }
    }

    /**
     * Public and declares Exception, so a caller outside reset must handle a failure itself. It
     * hands this form to the CriteriaBasedBillingUtil singleton.
     */
    public void initBillRuleForm() throws Exception {
        CriteriaBasedBillingUtil.getInstance().initBillRuleForm(this);
    }


}
