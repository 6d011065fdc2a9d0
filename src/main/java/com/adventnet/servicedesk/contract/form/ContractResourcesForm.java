/*
 * Form bean that carries the contract id and search text into ContractResourcesAction, which
 * prefers a request parameter for the contract and trims the search text; both stay null until
 * set.
 */
package com.adventnet.servicedesk.contract.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form bean of the contract resources page: the contract and the text the resources are searched
 * by.
 */
public class ContractResourcesForm extends ActionForm {

	private String contractID = null;

	public String getContractID() {
		return contractID;
	}

	public void setContractID(String contractID) {
		this.contractID = contractID;
	}

	private String searchString = null;

	public String getSearchString() {
		return searchString;
	}

	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}
}
