/*
 * Holds the ticked requester ids as strings; null means none ticked, and SearchUserAction then
 * skips both bulk actions.
 */
package com.adventnet.servicedesk.helpdesk;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form bean of the requester list page: the ids of the requesters ticked in the list.
 */
public class SearchUserForm extends ActionForm {

	private String[] delUserList = null;

	public String[] getDelUserList() {
		return delUserList;
	}

	public void setDelUserList(String[] delUserList) {
		this.delUserList = delUserList;
	}
}
