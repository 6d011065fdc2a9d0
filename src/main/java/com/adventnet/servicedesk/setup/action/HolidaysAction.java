/*
 * Adds a holiday on POST and always lists every stored holiday, for SDAdmin users only. The add
 * path parses the date strictly as ISO yyyy-MM-dd, checks the site id, builds one Holidays row and
 * stores it through ResourcesUtil. That happens before the listing query runs, so a new holiday
 * appears on the same page.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.sql.Date;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The holidays that the worklog time split (BillingTimerUtil) reads, for SDAdmin. addButton (POST:
 * holidayDate yyyy-MM-dd, description, siteId; no site: the default holidays) adds one; a date
 * missing or not a day of that form, or a site id not a number, is refused. The page lists them in "holidays" (id -> "date
 * description"). Forward: holidays.
 */
public class HolidaysAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		boolean add = request.getParameter("addButton") != null;
		// A GET carrying addButton is refused as well, so a holiday is only ever added by POST; a
		// plain GET just lists.
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || (add && !"POST".equalsIgnoreCase(request.getMethod()))) {
			return mapping.findForward("AuthError");
		}
		if (add) {
			ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(request);
			String date = request.getParameter("holidayDate");
			String siteId = request.getParameter("siteId");
			Date day = null;
			try {
				// A missing date leaves day null, and text that is not a valid calendar day throws
				// DateTimeParseException, so both end in the failure message; surrounding spaces
				// are trimmed first.
				day = date == null ? null : Date.valueOf(LocalDate.parse(date.trim()));
			} catch (DateTimeParseException e) {
				day = null;
			}
			// The pattern allows zero digits, so an empty or blank siteId passes and later stores
			// no site; "12 " becomes 12, while "ab" is refused.
			if (day == null || (siteId != null && !siteId.trim().matches("\\d*"))) {
				ServiceDeskUtil.addFailureMessage(request, bundle.getString("sdp.admin.holidays.failure"), false);
			} else {
				DataObject holidayDO = ResourcesUtil.getInstance().constructDataObject();
				Row holiday = new Row("Holidays");
				holiday.set("HOLIDAYDATE", day);
				holiday.set("DESCRIPTION", request.getParameter("description"));
				holiday.set("SITEID", siteId == null || siteId.trim().isEmpty() ? null : Long.valueOf(siteId.trim()));
				holidayDO.addRow(holiday);
				ResourcesUtil.getInstance().add(holidayDO);
				ServiceDeskUtil.addSuccessMessage(request, bundle.getString("sdp.admin.holidays.success"));
			}
		}
		LinkedHashMap holidays = new LinkedHashMap();
		DataObject holidaysDO = DataAccessUtil.getInstance().get("Holidays", (Criteria) null);
		for (Iterator rows = holidaysDO.getRows("Holidays"); rows.hasNext();) {
			Row row = (Row) rows.next();
			// Keyed by HOLIDAYID in the order the rows come back; a null description appears as
			// the text "null" after the date.
			holidays.put(row.get("HOLIDAYID"), row.get("HOLIDAYDATE") + " " + row.get("DESCRIPTION"));
		}
		request.setAttribute("holidays", holidays);
		return mapping.findForward("holidays");
	}
}
