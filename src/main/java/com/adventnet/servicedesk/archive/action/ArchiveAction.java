/*
 * Serves the archived-request pages and, on request, runs the archiving itself. execute first
 * handles an archive run, then shows either one archived request or the list, building its queries
 * through the archive query util. archive copies the chosen WorkOrder rows and their related rows
 * into Arc_ tables, then deletes live rows inside one user transaction.
 */
package com.adventnet.servicedesk.archive.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.archive.util.SDArchiveQueryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Archived requests. The "archiveButton" (POST, DataArchiveConfig) moves the requests the archive
 * rule "archiveRule" picks into the archive (Arc_WorkOrder with their account and contract rows).
 * With "id": the archived request ("archivedRequest") when the user may see it; else the archived
 * requests of the filter view "viewName" (default All_Requests) the user may see
 * ("archivedRequests": request id -> account id).
 */
public class ArchiveAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		SDArchiveQueryUtil util = SDArchiveQueryUtil.getInstance();
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		if (request.getParameter("archiveButton") != null) {
			// Archiving changes data, so a non-POST request or a user without DataArchiveConfig
			// gets AuthError and nothing else runs, not even the listing.
			if (!"POST".equalsIgnoreCase(request.getMethod()) || !ServiceDeskUtil.getInstance().isUserContainsRole("DataArchiveConfig")) {
				return mapping.findForward("AuthError");
			}
			// The rule query is built with no do-not-archive query and
			// isArchiveRuleSchedulerDeletion false. The count goes into archivedCount, the success
			// message is added even when it is 0, and the page then goes on to the detail or
			// listing below.
			request.setAttribute("archivedCount", archive(util.getArchiveRuleSelectQuery(null, request.getParameter("archiveRule"), Boolean.FALSE)));
			ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.archive.requests.archived"));
		}
		String id = request.getParameter("id");
		if (id != null && !id.trim().isEmpty()) {
			// Long.valueOf throws NumberFormatException on a non-numeric id; only blank ids fall
			// through to the list.
			SelectQuery sq = util.getDetailViewQuery(Long.valueOf(id.trim()), false);
			// The scope uses the All_Account view. A null scope means the user type is
			// unrestricted, so only the id criterion stays.
			Criteria scope = util.getArchiveViewCriteria(userId, "All_Account");
			if (scope != null) {
				sq.setCriteria(sq.getCriteria().and(scope));
			}
			DataObject arcDO = DataAccessUtil.getInstance().get(sq);
			// A request outside the user's scope and one that does not exist both come back empty
			// and both get AuthError, so the page does not reveal which case it was.
			if (!arcDO.containsTable("Arc_WorkOrder")) {
				return mapping.findForward("AuthError");
			}
			request.setAttribute("archivedRequest", arcDO.getRow("Arc_WorkOrder"));
			return mapping.findForward("archivedRequests");
		}
		String viewName = request.getParameter("viewName");
		// An absent or empty viewName falls back to All_Requests.
		DataObject arcDO = DataAccessUtil.getInstance().get(util.getArchivedRequestsQuery(userId, viewName == null || viewName.isEmpty() ? "All_Requests" : viewName));
		List<String> archived = new ArrayList<>();
		for (Iterator it = arcDO.getRows("Arc_WorkOrder"); it.hasNext();) {
			Row row = (Row) it.next();
			// The account row is looked up through its join to this request row, so a request
			// without a mapping shows as id=null. Example: request 7 of account 3 gives "7=3".
			Row accountRow = arcDO.getRow("Arc_WorkOrderAccountMapping", row);
			archived.add(row.get("WORKORDERID") + "=" + (accountRow == null ? null : accountRow.get("ACCOUNTID")));
		}
		request.setAttribute("archivedRequests", archived);
		return mapping.findForward("archivedRequests");
	}

	/** Moves the requests the rule query picks, with their account and contract rows, to the archive; their count. */
	private int archive(SelectQuery ruleQuery) throws Exception {
		// The ids are read once and reused for every copy and delete, so all of them act on the
		// same set of requests.
		List<Object> ids = new ArrayList<>();
		for (Iterator it = DataAccessUtil.getInstance().get(ruleQuery).getRows("WorkOrder"); it.hasNext();) {
			ids.add(((Row) it.next()).get("WORKORDERID"));
		}
		// With nothing picked, no transaction is started and 0 is returned.
		if (ids.isEmpty()) {
			return 0;
		}
		DataObject arcDO = DataAccessUtil.getInstance().constructDataObject();
		// Each entry is {source table, archive table, columns to copy...}. WORKORDERID is always
		// copied, then the columns from the third position on. Example: a WorkorderToContract row
		// gives an Arc_WorkorderToContract row with WORKORDERID, CONTRACTID, BILLINGSTATUS and
		// BILLID.
		String[][] tables = { { "WorkOrder", "Arc_WorkOrder", "REQUESTERID" }, { "WorkOrderAccountMapping", "Arc_WorkOrderAccountMapping", "ACCOUNTID" },
				{ "WorkorderToContract", "Arc_WorkorderToContract", "CONTRACTID", "BILLINGSTATUS", "BILLID" } };
		for (String[] table : tables) {
			DataObject dob = DataAccessUtil.getInstance().get(table[0], new Criteria(Column.getColumn(table[0], "WORKORDERID"), ids.toArray(), QueryConstants.IN));
			for (Iterator it = dob.getRows(table[0]); it.hasNext();) {
				Row row = (Row) it.next();
				Row arcRow = new Row(table[1]);
				arcRow.set("WORKORDERID", row.get("WORKORDERID"));
				for (int i = 2; i < table.length; i++) {
					arcRow.set(table[i], row.get(table[i]));
				}
				arcDO.addRow(arcRow);
			}
		}
		// The copies are built before the transaction begins, so the transaction covers only the
		// insert and the deletes.
		ResourcesUtil.getInstance().getUserTransaction().begin();
		try {
			DataAccessUtil.getInstance().add(arcDO);
			// Mapping rows are deleted before the WorkOrder rows they refer to.
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("WorkOrderAccountMapping", "WORKORDERID"), ids.toArray(), QueryConstants.IN));
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), ids.toArray(), QueryConstants.IN));
			ResourcesUtil.getInstance().getUserTransaction().commit();
		} catch (Exception e) {
			// On any failure the insert and the deletes are rolled back together and the exception
			// is rethrown, so a request is not left both archived and live, or in neither place.
			ResourcesUtil.getInstance().getUserTransaction().rollback();
			throw e;
		}
		// The count is of requests, not of all the rows copied.
		return ids.size();
	}
}
