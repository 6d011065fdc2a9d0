/*
 * Serves the change list and the page of a single change, and handles the add form. execute runs
 * in a fixed order: an add request (POST only) checks the title and site, inserts the row and sets
 * changeID to the new id, so the same request then falls into the detail branch. A changeID
 * request loads the change under the MSP site criteria; otherwise the visible changes are listed.
 * getSiteField and isAllowed share the allowed-site list from the MSP util, which both offers the
 * sites and checks the one posted.
 */
package com.adventnet.servicedesk.change.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.change.MSPChangeManagementUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Changes (ChangeDetails). Without "changeID": the changes the user may see ("changeList", narrowed
 * by the change restriction criteria, optionally to the site "siteID") and the sites a new change
 * may take ("siteList"); the "addButton" (POST, "title", "siteID") adds a change the user initiates
 * on one of those sites. With "changeID": the change ("changeDetails") when the user's site
 * criteria let him see it, and the sites it may take.
 */
public class ChangeAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		ChangeManagementUtil util = ChangeManagementUtil.getInstance();
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(request);
		String changeID = request.getParameter("changeID");
		String siteID = request.getParameter("siteID");
		if (request.getParameter("addButton") != null) {
			// A non-POST add is refused before anything is read or written.
			if (!"POST".equalsIgnoreCase(request.getMethod())) {
				return mapping.findForward("AuthError");
			}
			// A missing title counts as empty, and a title of only spaces is rejected after the
			// trim.
			String title = request.getParameter("title") == null ? "" : request.getParameter("title").trim();
			// A blank siteID becomes null, which isAllowed never accepts, so a change without a
			// site cannot be added here. Text that is not a number throws NumberFormatException.
			Long siteId = siteID == null || siteID.trim().isEmpty() ? null : Long.valueOf(siteID.trim());
			// The check uses the same list the list page offers (no current site), so only a site
			// the page could show is accepted.
			if (title.isEmpty() || !isAllowed(getSiteField(userId, null).getAllowedValues(), siteId)) {
				ServiceDeskUtil.addFailureMessage(request, bundle.getString("sdp.change.save.failure"), false);
			} else {
				DataObject changeDO = DataAccessUtil.getInstance().constructDataObject();
				Row row = new Row("ChangeDetails");
				row.set("TITLE", title);
				row.set("INITIATORID", userId);
				row.set("SITEID", siteId);
				row.set("CREATEDTIME", System.currentTimeMillis());
				changeDO.addRow(row);
				// The new CHANGEID is read from the DataObject that add returns, not from the row
				// built above.
				changeDO = DataAccessUtil.getInstance().add(changeDO);
				changeID = String.valueOf(changeDO.getFirstValue("ChangeDetails", "CHANGEID"));
				ServiceDeskUtil.addSuccessMessage(request, bundle.getString("sdp.change.save.success"));
			}
			// The posted site is cleared so it is not reused as a filter if the request falls
			// through to the list.
			siteID = null;
		}
		if (changeID != null && !changeID.trim().isEmpty()) {
			// A non-numeric changeID throws NumberFormatException here.
			Criteria crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), Long.valueOf(changeID.trim()), QueryConstants.EQUAL);
			// The id criterion is ANDed with the user's site criteria. A change outside those
			// sites therefore comes back empty and gets the same AuthError as an id that does not
			// exist.
			Criteria siteCrit = MSPChangeManagementUtil.getInstance().getSiteCriteria("ChangeDetails", userId);
			DataObject changeDO = DataAccessUtil.getInstance().get("ChangeDetails", siteCrit == null ? crit : crit.and(siteCrit));
			if (!changeDO.containsTable("ChangeDetails")) {
				return mapping.findForward("AuthError");
			}
			request.setAttribute("changeDetails", util.getChangeDetails(changeDO, request));
			// The change's current SITEID is passed so the site choices are built around the site
			// it already has.
			request.setAttribute("siteList", getSiteField(userId, changeDO.getFirstValue("ChangeDetails", "SITEID")).getAllowedValues());
			return mapping.findForward("changeDetails");
		}
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		sq.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
		// The list uses the restriction criteria of ChangeManagementUtil, with the request's site
		// (or null) and the current user passed explicitly.
		sq.setCriteria(util.getSiteAndGroupRestrictionCriteriaForChange(siteID, null, false, userId));
		// The list is sorted by CHANGEID, ascending.
		sq.addSortColumn(new SortColumn(Column.getColumn("ChangeDetails", "CHANGEID"), true));
		List<String> changes = new ArrayList<>();
		for (Iterator it = DataAccessUtil.getInstance().get(sq).getRows("ChangeDetails"); it.hasNext();) {
			Row row = (Row) it.next();
			// Each entry is the id and the title, for example "12: Upgrade DB".
			changes.add(row.get("CHANGEID") + ": " + row.get("TITLE"));
		}
		request.setAttribute("changeList", changes);
		request.setAttribute("siteList", getSiteField(userId, null).getAllowedValues());
		return mapping.findForward("changeList");
	}

	/** The site field of a change with its current site and the sites it may take, as the MSP util gives them. */
	private FieldDetail getSiteField(Long userId, Object siteId) throws Exception {
		// A new FieldDetail is built on every call; its allowed values are filled in by the MSP
		// util.
		FieldDetail site = new FieldDetail("SITEID", "Site", "Long");
		MSPChangeManagementUtil.getInstance().getallowedValuesForSiteInChange(site, userId, false, siteId);
		return site;
	}

	/** Whether the site is a key of the allowed values ([key, value] pairs; the default key 0 is no site). */
	private boolean isAllowed(ArrayList allowedValues, Long siteId) {
		// Each entry is read as a list whose first element is the key. Long.equals matches only a
		// Long key, so an Integer 5 does not match a site id of 5L. With entries [5L, …] and [9L,
		// …], site 5 passes and site 6 does not.
		for (Object pair : allowedValues) {
			Object key = ((List) pair).get(0);
			if (siteId != null && siteId.equals(key)) {
				return true;
			}
		}
		return false;
	}
}
