/*
 * Holds the software license page's parameters as boxed or String fields that start as null, each
 * read and written only through its getter and setter. Nothing here checks, converts or relates
 * the values to one another, so any value that reaches a setter is kept as it is.
 */
package com.adventnet.servicedesk.software.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form bean of the software license page: the operation ("view" or "edit"), the license and its
 * site (-1: a license of the whole organization); for a save (saveButton) the new license's name,
 * licensed product, license type and number of installations bought.
 */
public class SoftwareLicenseForm extends ActionForm {

	/**
	 * Null until set; the value is not checked against "view" or "edit", so any other text passes
	 * through.
	 */
	private String operation = null;

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	/**
	 * The license to show or edit, in the form that SoftwareUtil.getLicenseInformation matches
	 * against Resources.RESOURCEID.
	 */
	private Long licenseID = null;

	public Long getLicenseID() {
		return licenseID;
	}

	public void setLicenseID(Long licenseID) {
		this.licenseID = licenseID;
	}

	/**
	 * Boxed so that a site that was not given stays null and is not confused with -1.
	 */
	private Long site = null;

	public Long getSite() {
		return site;
	}

	public void setSite(Long site) {
		this.site = site;
	}

	private String licenseName = null;

	public String getLicenseName() {
		return licenseName;
	}

	public void setLicenseName(String licenseName) {
		this.licenseName = licenseName;
	}

	private Long productID = null;

	public Long getProductID() {
		return productID;
	}

	public void setProductID(Long productID) {
		this.productID = productID;
	}

	private Long licenseTypeID = null;

	public Long getLicenseTypeID() {
		return licenseTypeID;
	}

	public void setLicenseTypeID(Long licenseTypeID) {
		this.licenseTypeID = licenseTypeID;
	}

	/**
	 * Null when not given; SoftwareUtil.addLicense stores 0 installations for a null count.
	 */
	private Long installationsCount = null;

	public Long getInstallationsCount() {
		return installationsCount;
	}

	public void setInstallationsCount(Long installationsCount) {
		this.installationsCount = installationsCount;
	}

	private String saveButton = null;

	public String getSaveButton() {
		return saveButton;
	}

	public void setSaveButton(String saveButton) {
		this.saveButton = saveButton;
	}
}
