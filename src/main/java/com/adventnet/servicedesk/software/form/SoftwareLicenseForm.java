package com.adventnet.servicedesk.software.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form bean of the software license page: the operation ("view" or "edit"), the license and its
 * site (-1: a license of the whole organization).
 */
public class SoftwareLicenseForm extends ActionForm {

	private String operation = null;

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	private Long licenseID = null;

	public Long getLicenseID() {
		return licenseID;
	}

	public void setLicenseID(Long licenseID) {
		this.licenseID = licenseID;
	}

	private Long site = null;

	public Long getSite() {
		return site;
	}

	public void setSite(Long site) {
		this.site = site;
	}
}
