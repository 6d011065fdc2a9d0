/*
 * Carries two MSP change settings from the settings page to its action. The dispatcher builds a
 * fresh bean for each request and fills it through these setters, so a switch whose parameter is
 * absent keeps its false default.
 */
package com.calvodex.servicedesk.change.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form bean for the change settings the MSP edition adds: default CABs of the MSP and requests of
 * the MSP allowed for change association.
 */
public class ChangeConfigurationForm extends ActionForm {

    /**
     * Bound as true from "on" or "true" in any case; any other text gives false.
     */
    private boolean allowMSPCabs = false;

    public boolean getAllowMSPCabs() {
        return allowMSPCabs;
    }

    public void setAllowMSPCabs(boolean allowMSPCabs) {
        this.allowMSPCabs = allowMSPCabs;
    }

    private boolean allowMSPRequestsForChangeAssociation = false;

    public boolean getAllowMSPRequestsForChangeAssociation() {
        return allowMSPRequestsForChangeAssociation;
    }

    public void setAllowMSPRequestsForChangeAssociation(boolean allowMSPRequestsForChangeAssociation) {
        this.allowMSPRequestsForChangeAssociation = allowMSPRequestsForChangeAssociation;
    }
}
