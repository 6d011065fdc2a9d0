/*
 * Holds the search pop-up's criteria and search text as two strings that start as null and are
 * stored unchanged, so empty text reaches the reader as an empty string, not null.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form bean of the item search pop-up: what kind of item is searched for (criteria) and the text
 * to look for.
 */
public class SearchItemForm extends ActionForm {

    private String criteria = null;

    public String getCriteria() {
        return criteria;
    }

    public void setCriteria(String criteria) {
        this.criteria = criteria;
    }

    private String searchText = null;

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }
}
