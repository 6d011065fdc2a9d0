/*
 * Plain id and name holder: the two-argument constructor fills both, the no-argument one leaves
 * both null for the setters.
 */
package com.adventnet.servicedesk.helpdesk;

import com.calvodex.servicedesk.mvc.ActionForm;

/** One entry (id and name) of a list offered for selection, e.g. a domain. */
public class CommonListForm extends ActionForm {

	private Long id;
	private String name;

	public CommonListForm() {
	}

	public CommonListForm(Long id, String name) {
		this.id = id;
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
