/*
 * The amounts start at numeric zero or FALSE, while the id, texts and buttons start null. A form
 * filled only with a name therefore reads as a free plan that adds no units, rather than failing
 * on null.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form bean of the top-up plan page: name, description, price, the request and hour units it adds,
 * whether it is mapped to service plans created later, and which submit button was pressed.
 */
public class TopUpPlanForm extends ActionForm {

    /**
     * Starts null, unlike the amounts below.
     */
    private Long topUpPlanId = null;

    public Long getTopUpPlanId() {
        return topUpPlanId;
    }

    public void setTopUpPlanId(Long topUpPlanId) {
        this.topUpPlanId = topUpPlanId;
    }

    private String topUpName = null;

    public String getTopUpName() {
        return topUpName;
    }

    public void setTopUpName(String topUpName) {
        this.topUpName = topUpName;
    }

    private String description = null;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Defaults to 0.0, but the setter accepts null, so a null price is still possible once set.
     */
    private Double topUpPrice = 0.0D;

    public Double getTopUpPrice() {
        return topUpPrice;
    }

    public void setTopUpPrice(Double topUpPrice) {
        this.topUpPrice = topUpPrice;
    }

    /**
     * The unit counts start at 0, so a plan adds nothing of a kind whose field is never set.
     */
    private Long reqUnits = 0L;

    public Long getReqUnits() {
        return reqUnits;
    }

    public void setReqUnits(Long reqUnits) {
        this.reqUnits = reqUnits;
    }

    private Long hrUnits = 0L;

    public Long getHrUnits() {
        return hrUnits;
    }

    public void setHrUnits(Long hrUnits) {
        this.hrUnits = hrUnits;
    }

    /**
     * A boxed Boolean starting at FALSE; a null passed through the setter would throw if it were
     * unboxed in a condition.
     */
    private Boolean mapFutureServicePlans = Boolean.FALSE;

    public Boolean getMapFutureServicePlans() {
        return mapFutureServicePlans;
    }

    public void setMapFutureServicePlans(Boolean mapFutureServicePlans) {
        this.mapFutureServicePlans = mapFutureServicePlans;
    }

    private String divToShow = null;

    public String getDivToShow() {
        return divToShow;
    }

    public void setDivToShow(String divToShow) {
        this.divToShow = divToShow;
    }

    /**
     * As on the site form, the four button fields are independent Strings that start null.
     */
    private String addButton = null;

    public String getAddButton() {
        return addButton;
    }

    public void setAddButton(String addButton) {
        this.addButton = addButton;
    }

    private String addAndAddNew = null;

    public String getAddAndAddNew() {
        return addAndAddNew;
    }

    public void setAddAndAddNew(String addAndAddNew) {
        this.addAndAddNew = addAndAddNew;
    }

    private String updateButton = null;

    public String getUpdateButton() {
        return updateButton;
    }

    public void setUpdateButton(String updateButton) {
        this.updateButton = updateButton;
    }

    private String updateAndAddNew = null;

    public String getUpdateAndAddNew() {
        return updateAndAddNew;
    }

    public void setUpdateAndAddNew(String updateAndAddNew) {
        this.updateAndAddNew = updateAndAddNew;
    }
}
