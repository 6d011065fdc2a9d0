/*
 * Dispatches one admin request by what it carries: an add or update button saves a site, mode
 * delete removes the chosen sites, mode edit or add opens the detail form, and anything else lists
 * the sites. Every branch ends in listSites or showDetails, which set divToShow and fill that
 * page's request attributes before forwarding to sitePage. Results are reported as request
 * messages, and deleteSites counts the failure messages to learn whether the handleSiteDelete hook
 * kept a site.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.view.web.ListView;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.MSPSiteDefForm;
import com.adventnet.servicedesk.setup.form.SiteDefForm;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.MSPDCCommonUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Site admin page (forward "sitePage"): the site list (divToShow "listView", request attribute
 * "siteList", the rows of the list view "siteList"), one site's details (mode "edit" with "id", or
 * mode "add"; divToShow "detView"),
 * adding (addButton, addAndAddNew) and renaming (updateButton, updateAndAddNew) a site (both sent on
 * to the desktop-management server for accounts it serves), and
 * deleting sites (mode "delete" with "checkbox" ids or "id"; a deleted site is marked ISDELETED).
 * Before each site is deleted, {@link #handleSiteDelete} may report why it must stay; a site it
 * reports a failure for is kept.
 */
public class SiteDefAction {

	private static final Logger LOGGER = Logger.getLogger(SiteDefAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		SiteDefForm f = (SiteDefForm) form;
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(request);
		request.setAttribute("tabName", bundle.getString("sdp.header.admin"));
		String mode = request.getParameter("mode");
		boolean add = f.getAddButton() != null || f.getAddAndAddNew() != null;
		boolean update = f.getUpdateButton() != null || f.getUpdateAndAddNew() != null;
		// Requests that change data must arrive as POST; a GET carrying a button or mode=delete
		// goes to AuthError before anything is read or written.
		if (add || update || "delete".equals(mode)) {
			if (!"POST".equalsIgnoreCase(request.getMethod())) {
				return mapping.findForward("AuthError");
			}
		}
		if (add || update) {
			// A missing or blank name, for example three spaces, is refused before any write, and
			// the details form is shown again with the failure.
			String siteName = f.getSiteName() == null ? "" : f.getSiteName().trim();
			if (siteName.isEmpty()) {
				ServiceDeskUtil.addFailureMessage(request, bundle.getString("sdp.admin.site.savesite.failure.noname"), false);
				return showDetails(mapping, f, request);
			}
			try {
				if (add) {
					MSPSiteDefForm siteForm;
					// When the submitted form is a plain SiteDefForm, a fresh MSPSiteDefForm is
					// made that carries only the trimmed name, so the submitted form's other
					// fields are not passed to addSiteInfo.
					if (f instanceof MSPSiteDefForm) {
						siteForm = (MSPSiteDefForm) f;
					} else {
						siteForm = new MSPSiteDefForm();
					}
					siteForm.setSiteName(siteName);
					DataObject siteDO = AdminOperationalUtil.getInstance().addSiteInfo(siteForm, request);
					// The new site's id is read from the SiteDefinition row that addSiteInfo
					// returns.
					MSPDCCommonUtil.getMSPInstance().syncronizeSiteToDC(siteName, (Long) siteDO.getFirstValue("SiteDefinition", "SITEID"));
					ServiceDeskUtil.addSuccessMessage(request, bundle.getString("sdp.admin.site.addsite.success"));
					ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Site", "Site added: " + siteName, "", 2, 1);
				} else {
					// itemID holds the id of the site being edited and must parse as a Long. The
					// same value is used as ORG_ID because listSites joins a site to its
					// SDOrganization row on SITEID = ORG_ID.
					Long siteId = Long.valueOf(f.getItemID().trim());
					DataObject orgDO = DataAccessUtil.getInstance().get("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, QueryConstants.EQUAL));
					Row orgRow = orgDO.getRow("SDOrganization");
					if (orgRow == null) {
						ServiceDeskUtil.addFailureMessage(request, bundle.getString("sdp.admin.site.deletesite.failure.nodata"), false);
						return listSites(mapping, f, request);
					}
					// The old name is read before the row changes, because the sync below needs
					// both names to rename the site on the desktop-management side.
					String oldSiteName = (String) orgRow.get("NAME");
					orgRow.set("NAME", siteName);
					if (f instanceof MSPSiteDefForm && ((MSPSiteDefForm) f).getDescription() != null) {
						orgRow.set("DESCRIPTION", ((MSPSiteDefForm) f).getDescription());
					}
					orgDO.updateRow(orgRow);
					ResourcesUtil.getInstance().update(orgDO);
					MSPDCCommonUtil.getMSPInstance().updateSitesToDC(siteName, oldSiteName, siteId);
					ServiceDeskUtil.addSuccessMessage(request, bundle.getString("sdp.admin.site.updatesite.success"));
					ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Site", "Site updated: " + siteName, "", 2, 2);
				}
			} catch (DataAccessException dae) {
				LOGGER.log(Level.SEVERE, "Exception while saving the site", dae);
				Hashtable ht = new Hashtable();
				ht.put("Default_Message", bundle.getString("sdp.admin.site.savesite.failure"));
				ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
				return showDetails(mapping, f, request);
			}
			// For the add-new variants, the id and name are cleared so the details form opens
			// blank for the next site, whether the save was an add or an update.
			if (f.getAddAndAddNew() != null || f.getUpdateAndAddNew() != null) {
				f.setItemID(null);
				f.setSiteName(null);
				return showDetails(mapping, f, request);
			}
			return listSites(mapping, f, request);
		}
		if ("delete".equals(mode)) {
			deleteSites(request.getParameterValues("checkbox"), request.getParameter("id"), request);
			return listSites(mapping, f, request);
		}
		String id = request.getParameter("id");
		// Only an all-digit id opens a site; edit with id 12a, or with no id, falls through to the
		// list.
		if ("edit".equals(mode) && id != null && id.trim().matches("\\d+")) {
			Long siteId = Long.valueOf(id.trim());
			DataObject orgDO = DataAccessUtil.getInstance().get("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, QueryConstants.EQUAL));
			Row orgRow = orgDO.getRow("SDOrganization");
			if (orgRow == null) {
				ServiceDeskUtil.addFailureMessage(request, bundle.getString("sdp.admin.site.deletesite.failure.nodata"), false);
				return listSites(mapping, f, request);
			}
			// The form is filled from the stored row so the page shows current values; the id goes
			// back as text in itemID, which the update branch parses.
			f.setItemID(siteId.toString());
			f.setSiteName((String) orgRow.get("NAME"));
			if (f instanceof MSPSiteDefForm) {
				((MSPSiteDefForm) f).setDescription((String) orgRow.get("DESCRIPTION"));
			}
			return showDetails(mapping, f, request);
		}
		if ("add".equals(mode)) {
			return showDetails(mapping, f, request);
		}
		return listSites(mapping, f, request);
	}

	/**
	 * Hook run for a site before it is deleted: a subclass reports why a site must stay by adding
	 * a failure message. Called once per site, with the site id as siteID.
	 */
	protected void handleSiteDelete(String[] siteIds, HttpServletRequest request, String siteID) throws Exception {
	}

	/** Marks each site deleted unless the hook reported a failure for it. */
	private void deleteSites(String[] siteIds, String siteID, HttpServletRequest request) throws Exception {
		// ids keeps the checkbox order and adds the single id at the end only when it is not
		// already there, so id 5 sent both ways is handled once.
		List<String> ids = new ArrayList<>();
		if (siteIds != null) {
			for (String id : siteIds) {
				ids.add(id);
			}
		}
		if (siteID != null && !ids.contains(siteID)) {
			ids.add(siteID);
		}
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(request);
		int deleted = 0;
		for (String id : ids) {
			// Null or non-numeric ids, for example 7a, are skipped without a message.
			if (id == null || !id.trim().matches("\\d+")) {
				continue;
			}
			// The hook can keep a site only by adding failure messages, so the count is taken
			// before the call and compared after it. A site whose call grew the count is neither
			// deactivated nor counted as deleted.
			int failuresBefore = countFailures(request);
			// siteIds is always null here; the hook gets one trimmed id per call.
			handleSiteDelete(null, request, id.trim());
			if (countFailures(request) > failuresBefore) {
				continue;
			}
			Long siteId = Long.valueOf(id.trim());
			try {
				// A DataAccessException for one site is logged and reported, and the loop goes on
				// with the next id; any other exception leaves the method and ends the loop.
				SiteUtil.getInstance().deactivateSites(siteId);
				deleted++;
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Site", "Site deleted: " + siteId, "", 2, 3);
			} catch (DataAccessException dae) {
				LOGGER.log(Level.SEVERE, "Exception while deleting the site " + siteId, dae);
				ServiceDeskUtil.addFailureMessage(request, bundle.getString("sdp.admin.site.deletesite.failure.defaulterror"), false);
			}
		}
		// One success message covers all removed sites, for example three of four; no success
		// message is added when nothing was deleted.
		if (deleted > 0) {
			ServiceDeskUtil.addSuccessMessage(request, bundle.getString("sdp.admin.site.deletesite.success"));
		}
	}

	private static int countFailures(HttpServletRequest request) {
		Object messages = request.getAttribute("failureMessages");
		// Counts the List stored under failureMessages; a missing attribute, or one of another
		// type, counts as zero.
		return messages instanceof List ? ((List) messages).size() : 0;
	}

	/** The site list view (request attribute "siteList"): each site's name and Edit cells; deleted sites are left out. */
	private ActionForward listSites(ActionMapping mapping, SiteDefForm f, HttpServletRequest request) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SiteDefinition"));
		// The inner join on SITEID = ORG_ID means a site without an SDOrganization row is not
		// listed.
		query.addJoin(new Join("SiteDefinition", "SDOrganization", new String[] { "SITEID" }, new String[] { "ORG_ID" }, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
		query.addSelectColumn(Column.getColumn("SiteDefinition", "ISDELETED"));
		query.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
		query.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
		query.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"), true));
		request.setAttribute("siteList", ListView.render(request, "siteList", query, "NAME", "Edit"));
		f.setDivToShow("listView");
		return mapping.findForward("sitePage");
	}

	private ActionForward showDetails(ActionMapping mapping, SiteDefForm f, HttpServletRequest request) throws Exception {
		// Fills the region, time-zone and referred-site choices of the details form; every path to
		// the details page goes through here.
		ServiceDeskUtil.getAsArrayList(ServiceDeskUtil.getInstance().getOrgRegion(), request, "regionArrayList");
		request.setAttribute("timeZoneArrayList", ServiceDeskUtil.getInstance().getAllTimeZones());
		SiteUtil.getInstance().setFormReferSiteList(request);
		f.setDivToShow("detView");
		return mapping.findForward("sitePage");
	}
}
