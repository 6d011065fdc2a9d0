/*
 * Builds and reads a site's rows. addSiteInfo collects the organisation, site, address, contact,
 * account mapping, two departments and the setting rows into one DataObject and adds it in a
 * single call. getSitesForSiteConfig lists the sites another site may refer to for a kind of
 * setting, and getReferedSiteID follows one site's reference. The single instance holds no state.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.MSPSiteDefForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Sites and their settings. Each kind of site setting is a SiteConfigSettings row (CONFIGID 1
 * operational hours, 2 holidays, 3 departments, 4 groups, 5 associated technicians, 6 SLA) whose
 * SETTINGDETAIL is "custom"/"copy" (the site's own settings) or "refer" (those of
 * REFER_TO_SITE_ID; null: the default settings).
 */
public class AdminOperationalUtil {

	private static final AdminOperationalUtil INSTANCE = new AdminOperationalUtil();

	private AdminOperationalUtil() {
	}

	public static AdminOperationalUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Adds a site from the form: its organisation row with address and contact details, its
	 * SiteDefinition, its mapping to the account whose id is the form's account name (else the
	 * account chosen for the request), a "General" department, an "Unassigned" one (for users
	 * placed in no department) and its setting rows. Returns the stored DataObject.
	 */
	public DataObject addSiteInfo(MSPSiteDefForm form, HttpServletRequest request) throws Exception {
		DataObject siteDO = DataAccessUtil.getInstance().constructDataObject();
		Row orgRow = new Row("SDOrganization");
		orgRow.set("NAME", form.getSiteName());
		orgRow.set("DESCRIPTION", form.getDescription());
		orgRow.set("CREATEDTIME", Long.valueOf(System.currentTimeMillis()));
		siteDO.addRow(orgRow);
		// The new organisation row's ORG_ID is read before anything is stored and set on every
		// linked row, so they all point at the same site once added together.
		Object siteId = orgRow.get("ORG_ID");

		Row siteRow = new Row("SiteDefinition");
		siteRow.set("SITEID", siteId);
		siteDO.addRow(siteRow);

		Row addressRow = new Row("AaaPostalAddress");
		addressRow.set("DOOR_NO", form.getDoorNumber());
		addressRow.set("STREET", form.getStreet());
		addressRow.set("LANDMARK", form.getLandmark());
		addressRow.set("CITY", form.getCity());
		addressRow.set("STATE", form.getState());
		addressRow.set("POSTALCODE", form.getPostalCode());
		addressRow.set("COUNTRY", form.getCountry());
		siteDO.addRow(addressRow);
		Row orgAddressRow = new Row("SDOrgPostalAddr");
		orgAddressRow.set("ORG_ID", siteId);
		// The address, and below it the contact row, are linked through their own new ids in the
		// same way.
		orgAddressRow.set("POSTALADDR_ID", addressRow.get("POSTALADDR_ID"));
		siteDO.addRow(orgAddressRow);

		Row contactRow = new Row("AaaContactInfo");
		contactRow.set("EMAILID", form.getOrganizationEmail());
		contactRow.set("LANDLINE", form.getOrganizationPhone());
		contactRow.set("FAX", form.getOrganizationFax());
		contactRow.set("WEB_URL", form.getOrganizationUrl());
		siteDO.addRow(contactRow);
		Row orgContactRow = new Row("SDOrgContactInfo");
		orgContactRow.set("ORG_ID", siteId);
		orgContactRow.set("CONTACTINFO_ID", contactRow.get("CONTACTINFO_ID"));
		siteDO.addRow(orgContactRow);

		String accountName = form.getAccountName();
		// A name that is all digits after trimming is taken as the account id, so " 42 " gives 42;
		// any other text, such as Sales, falls back to the request's account.
		Long accountId = accountName != null && accountName.trim().matches("\\d+") ? Long.valueOf(accountName.trim()) : MSPThreadLocal.getAccountId();
		// A null, zero or negative id adds no mapping row, leaving the site outside any account.
		if (accountId != null && accountId > 0) {
			Row mappingRow = new Row("AccountSiteMapping");
			mappingRow.set("ACCOUNTID", accountId);
			mappingRow.set("SITEID", siteId);
			siteDO.addRow(mappingRow);
		}

		Row deptRow = new Row("DepartmentDefinition");
		deptRow.set("DEPTNAME", "General");
		deptRow.set("SITEID", siteId);
		siteDO.addRow(deptRow);
		Row unassignedRow = new Row("DepartmentDefinition");
		unassignedRow.set("DEPTNAME", "Unassigned");
		unassignedRow.set("SITEID", siteId);
		siteDO.addRow(unassignedRow);

		// Only operational hours and holidays pass a site to refer to. For the other kinds, a
		// "refer" setting is stored with a null REFER_TO_SITE_ID, which means the default
		// settings.
		addSetting(siteDO, siteId, 1, form.getOperationalHoursSetting(), form.getSiteReferOper());
		addSetting(siteDO, siteId, 2, form.getHolidaysSetting(), form.getSiteReferHoli());
		addSetting(siteDO, siteId, 3, form.getDepartmentsSetting(), null);
		addSetting(siteDO, siteId, 4, form.getGroupsSetting(), null);
		addSetting(siteDO, siteId, 5, form.getAssocTechSetting(), null);
		addSetting(siteDO, siteId, 6, form.getSlaSetting(), null);
		return DataAccessUtil.getInstance().add(siteDO);
	}

	private void addSetting(DataObject siteDO, Object siteId, int configId, String setting, Long referToSiteId) throws Exception {
		// A missing setting adds no row, so getReferedSiteID later returns null for that kind.
		if (setting == null) {
			return;
		}
		Row row = new Row("SiteConfigSettings");
		row.set("SITEID", siteId);
		row.set("CONFIGID", Integer.valueOf(configId));
		row.set("SETTINGDETAIL", setting);
		// The referred site is kept only when the setting is exactly "refer" (case-sensitive);
		// with custom or copy it is cleared even if the form carried one.
		row.set("REFER_TO_SITE_ID", "refer".equals(setting) ? referToSiteId : null);
		siteDO.addRow(row);
	}

	/**
	 * The sites that keep their own settings of that kind (so that another site may refer to
	 * them), other than the given site: id -> name.
	 */
	public Map getSitesForSiteConfig(Long siteId, Integer configId) throws Exception {
		Map sites = new HashMap();
		Criteria crit = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configId, QueryConstants.EQUAL);
		// Sites that refer elsewhere are left out, so a site picked from this list keeps its own
		// settings and a reference cannot point at another reference.
		crit = crit.and(new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", QueryConstants.NOT_EQUAL));
		DataObject settingsDO = DataAccessUtil.getInstance().get("SiteConfigSettings", crit);
		for (Iterator it = settingsDO.getRows("SiteConfigSettings"); it.hasNext();) {
			Long id = (Long) ((Row) it.next()).get("SITEID");
			// The given site is dropped so it cannot refer to itself, and several rows of one site
			// collapse into one key. Each name is read with its own lookup.
			if (id != null && !id.equals(siteId)) {
				sites.put(id, ServiceDeskUtil.getInstance().getSiteName(id));
			}
		}
		return sites;
	}

	/** The site whose settings of that kind the site refers to; null for its own or the default settings. */
	public Long getReferedSiteID(Long siteId, int configId) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), siteId, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), Integer.valueOf(configId), QueryConstants.EQUAL));
		DataObject settingsDO = DataAccessUtil.getInstance().get("SiteConfigSettings", crit);
		// If several rows exist for the site and kind, the first one decides.
		Row row = settingsDO.getRow("SiteConfigSettings");
		if (row == null || !"refer".equals(row.get("SETTINGDETAIL"))) {
			return null;
		}
		// May still be null for a "refer" row saved without a site, as addSiteInfo stores for
		// CONFIGID 3 to 6.
		return (Long) row.get("REFER_TO_SITE_ID");
	}
}
