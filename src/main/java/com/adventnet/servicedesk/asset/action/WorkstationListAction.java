/*
 * Builds a query over Resources that selects id, name and site, sorted by name, and hands it to
 * the framework list view for rendering. The action keeps no state and always forwards to
 * listView.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.view.web.ListView;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The workstation list page: the list view "workstationList" of the workstations (Resources) by
 * name, with their site, in the request attribute "listView"; forward "listView".
 */
public class WorkstationListAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
		// No criteria are set, so every Resources row is listed regardless of site.
		query.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		query.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
		query.addSelectColumn(Column.getColumn("Resources", "SITEID"));
		query.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));
		// The query goes to ListView.render under the view name workstationList with the
		// RESOURCENAME and SITEID columns; the page receives the rendered result, not the rows.
		request.setAttribute("listView", ListView.render(request, "workstationList", query, "RESOURCENAME", "SITEID"));
		return mapping.findForward("listView");
	}
}
