/*
 * Decides which admin configuration modules the current user's roles open, and turns that list
 * into navigation rows. getModules reads the roles once, adds the fixed SDAdmin modules, then one
 * module per configuration role, then sla and archive. getLeftNavDetails wraps its result. The
 * instance is created lazily and shared, so any state an override keeps is shared across requests.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * The admin configuration pages a user may open: the module keys by role, and the left navigation
 * rows built from them. getInstance() returns the class registered under ADMIN_UTIL, so callers
 * reach the MSP override.
 */
public class AdminUtil {

	/**
	 * Holds whichever implementation was resolved first; it is never reset, so the registry lookup
	 * happens once.
	 */
	private static AdminUtil adminUtil = null;

	public AdminUtil() {
	}

	/**
	 * Synchronized so that two first calls cannot both resolve and assign the shared instance.
	 */
	public static synchronized AdminUtil getInstance() {
		if (adminUtil == null) {
			adminUtil = ServiceDeskUtil.getUtilClassInstance("ADMIN_UTIL", AdminUtil.class, AdminUtil::new);
		}
		return adminUtil;
	}

	/**
	 * The module keys the current user may open: SDAdmin gets the organisation, user and site
	 * pages, each configuration role its own page. The site-admin pages listed are appended to
	 * siteAdminPermitted. With wizardName "reqFromCustom" only the request customization pages are
	 * listed.
	 */
	public Vector getModules(String wizardName, ArrayList siteAdminPermitted) throws Exception {
		Vector moduleVec = new Vector();
		List roles = ServiceDeskUtil.getInstance().getRole();
		boolean isSDAdmin = roles.contains("SDAdmin");
		// The customization wizard hides the organisation, user and site pages even from SDAdmin;
		// the role-mapped pages below are still listed.
		if (!"reqFromCustom".equals(wizardName) && isSDAdmin) {
			moduleVec.add("orgdetails");
			moduleVec.add("email");
			moduleVec.add("role");
			moduleVec.add("technician");
			moduleVec.add("queues");
			// Only queues, ophours, holidays and, further down, sla go into siteAdminPermitted,
			// each right after it joins the module list, so that list is always a subset of the
			// modules returned.
			siteAdminPermitted.add("queues");
			moduleVec.add("site");
			moduleVec.add("ophours");
			siteAdminPermitted.add("ophours");
			moduleVec.add("holidays");
			siteAdminPermitted.add("holidays");
			moduleVec.add("department");
			moduleVec.add("requester");
		}
		// Each pair is {role, module}, and this order is the order the modules take in the list
		// and in the left navigation. Example: the roles SDAdmin and StatusConfig give the ten
		// SDAdmin modules, then status.
		String[][] configRoles = { { "CSIConfig", "category" }, { "StatusConfig", "status" }, { "LevelConfig", "level" }, { "ModeConfig", "mode" }, { "PriorityConfig", "priority" }, { "CommonRequestConfig", "requestType" }, { "WorkLogConfig", "worklogType" }, { "IncidentRequestConfig", "incident-templates" } };
		for (int i = 0; i < configRoles.length; i++) {
			if (roles.contains(configRoles[i][0])) {
				moduleVec.add(configRoles[i][1]);
			}
		}
		if (!"reqFromCustom".equals(wizardName)) {
			// sla needs ServiceLevelAgreementConfig together with SDAdmin or HelpdeskConfig;
			// ServiceLevelAgreementConfig alone is not enough.
			if ((isSDAdmin || roles.contains("HelpdeskConfig")) && roles.contains("ServiceLevelAgreementConfig")) {
				moduleVec.add("sla");
				siteAdminPermitted.add("sla");
			}
			if (roles.contains("DataArchiveConfig")) {
				moduleVec.add("archive");
			}
		}
		return moduleVec;
	}

	/**
	 * The left navigation rows of the admin page, as {label, type, target}: a Header row followed
	 * by one Link row per module of getModules (the session attribute "wizardName" picks the
	 * wizard).
	 */
	public ArrayList getLeftNavDetails(HttpServletRequest request) throws Exception {
		String wizardName = (String) request.getSession().getAttribute("wizardName");
		ArrayList confDet = new ArrayList();
		// The header row always comes first, even when no module is listed, so the result is never
		// empty.
		confDet.add(new String[] { "sdp.admin.leftpanel.helpdeskcustomizer", "Header", "" });
		// A fresh list is passed because the site-admin subset is not needed here; the rows keep
		// the module order of getModules.
		Vector modules = getModules(wizardName, new ArrayList());
		for (Iterator it = modules.iterator(); it.hasNext();) {
			String module = (String) it.next();
			confDet.add(new String[] { module, "Link", module });
		}
		return confDet;
	}

	/**
	 * Whether assets are kept by a separate asset installation rather than this one: the global
	 * setting AssetInstallation / isRemote.
	 */
	public boolean checkIfAssetInstallationIsRemote() throws Exception {
		// Any stored value other than exactly "true", including a missing one, counts as a local
		// installation.
		return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("isRemote", "AssetInstallation"));
	}
}
