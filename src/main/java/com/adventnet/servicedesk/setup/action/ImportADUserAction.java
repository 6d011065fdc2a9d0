package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.setup.form.ImportADUserForm;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Imports requesters from a directory domain over LDAP, through ADUtil (the directory server of a
 * domain is the configured DomainInfo.DOMAINCONTROLLER and PORT).
 * <ul>
 * <li>operation "view" with nothing chosen: the domain choice page (forward GetActiveDirDetails,
 * request attribute "domainList" unless already set);</li>
 * <li>a domain chosen (domainName, "-1" meaning none): the domain's organizational units are read
 * from the directory, kept in ADOrganizationalUnits and listed in "ouList" as {OUID, name,
 * distinguished name} (forward GetOUDetails);</li>
 * <li>importUser (POST): {@link #handleSave} imports the users of the chosen units (selectOUs,
 * OUIDs separated by commas; none chosen: the whole domain) and returns to
 * GetActiveDirDetails.</li>
 * </ul>
 * Choosing a domain and importing need the SDAdmin role. Anything else returns null.
 */
public class ImportADUserAction {

	private static final Logger LOGGER = Logger.getLogger(ImportADUserAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		ImportADUserForm f = (ImportADUserForm) (Object) form;
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(request);
		request.setAttribute("tabName", bundle.getString("sdp.header.admin"));
		String domainName = getDomainName(f);
		if ((f.getImportUser() != null || domainName != null) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			return mapping.findForward("AuthError");
		}
		if (f.getImportUser() != null) {
			if (!"POST".equalsIgnoreCase(request.getMethod())) {
				return mapping.findForward("AuthError");
			}
			handleSave(f, request);
			return mapping.findForward("GetActiveDirDetails");
		}
		if (domainName != null) {
			request.setAttribute("selectDomain", domainName);
			try {
				request.setAttribute("ouList", getOrganizationalUnits(domainName));
			} catch (ServiceDeskException sde) {
				ServiceDeskUtil.addFailureMessage(request, bundle.getString("sdp.admin.setup.ad.notsupported"), false);
				return mapping.findForward("GetActiveDirDetails");
			} catch (NamingException ne) {
				LOGGER.log(Level.SEVERE, "Unable to read the directory of " + domainName, ne);
				ServiceDeskUtil.addFailureMessage(request, bundle.getString("sdp.admin.setup.ad.connect.failure"), false);
				return mapping.findForward("GetActiveDirDetails");
			}
			return mapping.findForward("GetOUDetails");
		}
		if ("view".equals(request.getParameter("operation")) || "view".equals(request.getAttribute("operation"))) {
			if (request.getAttribute("domainList") == null) {
				ServiceDeskUtil.getAsArrayList(getAllDomains(), request, "domainList");
			}
			return mapping.findForward("GetActiveDirDetails");
		}
		return null;
	}

	/**
	 * Imports the users of the chosen organizational units (selectOUs: OUIDs separated by commas;
	 * none: the whole domain) of the chosen domain as requesters of the chosen account
	 * (organization) through ADUtil; a login already
	 * known in the domain is skipped. Throws ServiceDeskException when the domain is unknown or has
	 * no directory server configured.
	 */
	protected void handleSave(ImportADUserForm adUserForm, HttpServletRequest request) throws Exception {
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(request);
		String domainName = getDomainName(adUserForm);
		if (domainName == null) {
			ServiceDeskUtil.addFailureMessage(request, bundle.getString("sdp.admin.setup.ad.nodomain"), false);
			return;
		}
		checkDomain(domainName);
		List<String> ouIds = new ArrayList<>();
		String selectOUs = adUserForm.getSelectOUs();
		if (selectOUs != null) {
			for (String ouId : selectOUs.split(",")) {
				if (ouId.trim().matches("\\d+")) {
					ouIds.add(ouId.trim());
				}
			}
		}
		int imported;
		try {
			String organization = adUserForm.getOrganization();
			Long accountId = organization != null && organization.trim().matches("\\d+") ? Long.valueOf(organization.trim()) : null;
			imported = ADUtil.getInstance().importUsers(domainName, ouIds.isEmpty() ? null : ouIds.toArray(new String[0]), accountId);
		} catch (NamingException ne) {
			LOGGER.log(Level.SEVERE, "Unable to import the users of " + domainName, ne);
			ServiceDeskUtil.addFailureMessage(request, bundle.getString("sdp.admin.setup.ad.connect.failure"), false);
			return;
		}
		ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(bundle.getString("sdp.admin.setup.ad.import.success"), imported));
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Active Directory", "Users imported from " + domainName + ": " + imported, "", 2, 1);
	}

	private static String getDomainName(ImportADUserForm f) {
		String domainName = f.getDomainName();
		if (domainName == null || "-1".equals(domainName) || domainName.trim().isEmpty()) {
			return null;
		}
		return domainName.trim();
	}

	/** Every configured domain: id -> name. */
	private Map getAllDomains() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("DomainInfo"));
		query.addSelectColumn(Column.getColumn("DomainInfo", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("DomainInfo", "DOMAINNAME"), true));
		Map domains = new LinkedHashMap();
		Iterator rows = DataAccessUtil.getInstance().get(query).getRows("DomainInfo");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			domains.put(row.get("DOMAINID"), row.get("DOMAINNAME"));
		}
		return domains;
	}

	/** ServiceDeskException when the domain is unknown or has no directory server configured. */
	private void checkDomain(String domainName) throws Exception {
		DataObject domainDO = DataAccessUtil.getInstance().get("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
		Row domainRow = domainDO.getRow("DomainInfo");
		if (domainRow == null || domainRow.get("DOMAINCONTROLLER") == null || domainRow.get("DOMAINCONTROLLER").toString().trim().isEmpty()) {
			throw new ServiceDeskException("No directory server is configured for the domain " + domainName);
		}
	}

	/**
	 * Reads the domain's organizational units from the directory (ADUtil.fetchOrganizationalUnits)
	 * and returns them as {OUID, name, distinguished name}.
	 */
	private ArrayList getOrganizationalUnits(String domainName) throws Exception {
		checkDomain(domainName);
		DataObject ouDO = ADUtil.getInstance().fetchOrganizationalUnits(domainName);
		ArrayList ouList = new ArrayList();
		Iterator rows = ouDO.getRows("ADOrganizationalUnits");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			ouList.add(new String[] { String.valueOf(row.get("OUID")), (String) row.get("OUNAME"), (String) row.get("DISTINGUISHEDNAME") });
		}
		return ouList;
	}
}
