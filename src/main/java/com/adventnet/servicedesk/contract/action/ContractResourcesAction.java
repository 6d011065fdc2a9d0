/*
 * Lists the resources of one contract: execute picks the contract id, joins ContractResources to
 * Resources on RESOURCEID, filters by contract and optionally by name, and stores the fetched
 * DataObject. With no id nothing is queried and resourceList stays unset, yet contractID is still
 * set and the same forward returned.
 */
package com.adventnet.servicedesk.contract.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.contract.form.ContractResourcesForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The resources (assets) under a maintenance contract: the Resources rows listed for the contract
 * in ContractResources, narrowed to the names that contain the form's search string. The contract
 * is the request parameter "contractID", else the form's. Sets the request attributes
 * "contractID" and "resourceList" and returns the forward "contractResources".
 */
public class ContractResourcesAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		ContractResourcesForm crf = (ContractResourcesForm) form;
		// The request parameter wins; the form value is used only when the parameter is missing or
		// empty.
		String contractID = request.getParameter("contractID");
		if (contractID == null || contractID.isEmpty()) {
			contractID = crf.getContractID();
		}
		if (contractID != null && !contractID.isEmpty()) {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ContractResources"));
			// The inner join keeps only mapping rows whose resource exists in Resources.
			sq.addJoin(new Join("ContractResources", "Resources", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.INNER_JOIN));
			sq.addSelectColumn(Column.getColumn("ContractResources", "*"));
			sq.addSelectColumn(Column.getColumn("Resources", "*"));
			// A non-numeric id throws NumberFormatException, leaving execute before any attribute
			// is set.
			Criteria crit = new Criteria(Column.getColumn("ContractResources", "CONTRACTID"), Long.valueOf(contractID), QueryConstants.EQUAL);
			String searchString = crf.getSearchString();
			if (searchString != null && !searchString.trim().isEmpty()) {
				// The name filter is ANDed onto the contract filter with the trimmed text, so " pc
				// " searches for "pc"; blank text adds no filter.
				crit = crit.and(new Criteria(Column.getColumn("Resources", "RESOURCENAME"), searchString.trim(), 12, false));
			}
			sq.setCriteria(crit);
			DataObject resourcesDO = DataAccessUtil.getInstance().get(sq);
			request.setAttribute("resourceList", resourcesDO);
		}
		request.setAttribute("contractID", contractID);
		return mapping.findForward("contractResources");
	}
}
