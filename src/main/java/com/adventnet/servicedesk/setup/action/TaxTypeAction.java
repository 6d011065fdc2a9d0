/*
 * Checks the role and the method, may save one tax type from the request parameters, and then
 * always reads every TaxType row to build the page's list, so a type saved by this request already
 * shows in the same response.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The tax types a contract's bill may carry, for SDAdmin. addButton (POST: taxName, taxRate in
 * percent) adds one through the billing util (saveTaxType); a name or a numeric rate missing is
 * refused. The page lists them in "taxTypes" (id -> "name (rate%)"). Forward: taxType.
 */
public class TaxTypeAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		boolean add = request.getParameter("addButton") != null;
		// A user without SDAdmin is refused even when only viewing; an add is also refused unless
		// it is sent by POST.
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || (add && !"POST".equalsIgnoreCase(request.getMethod()))) {
			return mapping.findForward("AuthError");
		}
		if (add) {
			ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(request);
			String name = request.getParameter("taxName");
			String rate = request.getParameter("taxRate");
			// The rate must be digits with an optional decimal part: 18 and 7.5 pass, while -1,
			// .5, 7. and 1e3 get the failure message and nothing is saved.
			if (name == null || name.trim().isEmpty() || rate == null || !rate.trim().matches("\\d+(\\.\\d+)?")) {
				ServiceDeskUtil.addFailureMessage(request, bundle.getString("sdp.admin.taxtype.failure"), false);
			} else {
				MSPBillingUtil.getInstance().saveTaxType(name.trim(), Double.valueOf(rate.trim()));
				ServiceDeskUtil.addSuccessMessage(request, bundle.getString("sdp.admin.taxtype.success"));
			}
		}
		LinkedHashMap taxTypes = new LinkedHashMap();
		// A null Criteria fetches every TaxType row.
		DataObject taxDO = DataAccessUtil.getInstance().get("TaxType", (Criteria) null);
		for (Iterator rows = taxDO.getRows("TaxType"); rows.hasNext();) {
			Row row = (Row) rows.next();
			// The label joins the name and the rate: for example, VAT with rate 12.5 gives VAT
			// (12.5%), with the rate printed as the stored value's text.
			taxTypes.put(row.get("TAXID"), row.get("TAXNAME") + " (" + row.get("TAXRATE") + "%)");
		}
		request.setAttribute("taxTypes", taxTypes);
		return mapping.findForward("taxType");
	}
}
