/*
 * Handles the desktop-management integration admin page for SDAdmin users only. A POST runs at
 * most one action, chosen by which button parameter is present and checked in a fixed order, and
 * stores its Boolean outcome. Then, on any method, the optional "requestId" and "sdpStatus"
 * lookups run. The API key and bundling switch are always read back last, so the page shows values
 * saved by this same request.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.setup.util.MSPDCCommonUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.MSPDCBundlingUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The desktop-management integration admin page (/DCIntegration.do, SDAdmin only; forward
 * "dcIntegration"). Posted: saveSettings stores the server's API key ("apiKey", GlobalConfig
 * DCServer/APIKEY) and the bundling switch ("bundling", DC/ECMSPBundling); syncAccounts and
 * syncSites send all accounts and all sites; mailSettings sends the outgoing mail server;
 * resetAssociations removes every account's association; deleteMapping removes the mapping of the
 * site "siteId". The outcome is the request attribute "result". The lookups of the server's pages:
 * "requestId" gives the request's account ("accountName") and the logins of its users
 * ("userList"); "sdpStatus" gives the status its answer stands for ("status"). The settings are
 * shown as "apiKey" and "bundling".
 */
public class DCIntegrationAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The role check comes before anything else, so a non-admin gets AuthError before any
		// parameter, including the POST actions, is read.
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			return mapping.findForward("AuthError");
		}
		MSPDCCommonUtil dcUtil = MSPDCCommonUtil.getMSPInstance();
		if ("POST".equalsIgnoreCase(request.getMethod())) {
			// Stays null when a POST names none of the known buttons, so "result" is then set to
			// null rather than left unset; if several buttons are sent, the first match in the
			// chain wins.
			Boolean result = null;
			if (request.getParameter("saveSettings") != null) {
				GlobalConfigUtil.getInstance().setGlobalConfigValue("APIKEY", "DCServer", request.getParameter("apiKey"));
				// Any value other than a case-insensitive "true", including a missing parameter,
				// stores "false", since Boolean.parseBoolean returns false for null.
				GlobalConfigUtil.getInstance().setGlobalConfigValue("ECMSPBundling", "DC", String.valueOf(Boolean.parseBoolean(request.getParameter("bundling"))));
				result = Boolean.TRUE;
			} else if (request.getParameter("syncAccounts") != null) {
				result = dcUtil.syncronizeAllAccountstoDC(request);
			} else if (request.getParameter("syncSites") != null) {
				result = dcUtil.syncronizeAllSitestoDC(request);
			} else if (request.getParameter("mailSettings") != null) {
				result = dcUtil.updateMailServerSettings(request);
			} else if (request.getParameter("resetAssociations") != null) {
				dcUtil.resetAccountAssociationsDuringECMSPRemoval();
				result = Boolean.TRUE;
			} else if (request.getParameter("deleteMapping") != null) {
				// A missing or non-numeric siteId makes Long.valueOf throw NumberFormatException,
				// which leaves execute before "result" is set.
				Long siteId = Long.valueOf(request.getParameter("siteId"));
				result = dcUtil.deleteMappingDetailsToDC(AccountUtil.getInstance().getAccountForSite(siteId), siteId);
			}
			request.setAttribute("result", result);
		}
		String requestId = request.getParameter("requestId");
		// An empty requestId is treated like an absent one, so no account or user lookup runs.
		if (requestId != null && !requestId.isEmpty()) {
			request.setAttribute("accountName", dcUtil.getAccountName(requestId));
			SelectQueryImpl query = dcUtil.getUserListquery(new SelectQueryImpl(Table.getTable("AaaLogin")));
			query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			// The base criterion keeps logins whose NAME is not null, and getAccountCrit narrows
			// it by the numeric requestId. A non-numeric value therefore throws
			// NumberFormatException here, after accountName was already set.
			query.setCriteria(dcUtil.getAccountCrit(new Criteria(Column.getColumn("AaaLogin", "NAME"), null, QueryConstants.NOT_EQUAL), Long.valueOf(requestId)));
			DataObject users = DataAccessUtil.getInstance().get(query);
			List<Object> logins = new ArrayList<>();
			// Only the NAME of each AaaLogin row is kept, in the order the rows come back; an
			// empty result gives an empty list, never null.
			Iterator rows = users.getRows("AaaLogin");
			while (rows.hasNext()) {
				logins.add(((Row) rows.next()).get("NAME"));
			}
			request.setAttribute("userList", logins);
		}
		if (request.getParameter("sdpStatus") != null) {
			request.setAttribute("status", dcUtil.getSDPStatus(request.getParameter("sdpStatus")));
		}
		request.setAttribute("apiKey", DCCommonUtil.getInstance().getDCApiKey());
		request.setAttribute("bundling", MSPDCBundlingUtil.getInstance().isBundlingFeatureEnabledForMSP());
		return mapping.findForward("dcIntegration");
	}
}
