package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The configuration item (CI) page, forward "ciPage":
 * <ul>
 * <li>import (a posted CSV file "importFile" whose first line is a header): each row is an asset CI
 * (a Resources row and its CI, CIID = RESOURCEID) named by column "nameColumn", in the site named by
 * column "siteColumn" (made in its account when missing: the account named by the column
 * "accountId", or with "siteSelect" 1 the account of id "accountName"); the new CIs in "ciList";</li>
 * <li>the CIs of a site ("siteId") or of accounts ("accountIds", comma-separated) that the user may
 * reach in "ciList";</li>
 * <li>one CI ("ciId") the user may reach: its name, site and account; posted with "ciName" it is
 * renamed and the change goes to its history.</li>
 * </ul>
 */
public class CIAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Object uploads = request.getAttribute("MULTIPART_FORM_REQUEST");
		if (uploads != null) {
			request.setAttribute("ciList", importCIs((List<UploadedFileItem>) uploads, request));
		} else if (request.getParameter("siteId") != null) {
			request.setAttribute("ciList", allowedCIs(MSPCMDBUtil.getInstance().getAllCIs(Long.valueOf(request.getParameter("siteId")))));
		} else if (request.getParameter("accountIds") != null) {
			Long[] accountIds = Arrays.stream(request.getParameter("accountIds").split(",")).map(id -> Long.valueOf(id.trim())).toArray(Long[]::new);
			request.setAttribute("ciList", allowedCIs(MSPCMDBUtil.getInstance().getAssetCIsForAccounts(accountIds)));
		} else if (request.getParameter("ciId") != null) {
			Long ciId = Long.valueOf(request.getParameter("ciId"));
			if (!CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), ciId)) {
				return mapping.findForward("AuthError");
			}
			DataObject ciDO = DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL));
			String ciName = request.getParameter("ciName");
			if (ciName != null && !ciName.trim().isEmpty() && "POST".equalsIgnoreCase(request.getMethod())) {
				DataObject oldDO = (DataObject) ciDO.clone();
				Row ciRow = ciDO.getRow("CI");
				ciRow.set("CINAME", ciName.trim());
				ciRow.set("LASTMODIFIED", System.currentTimeMillis());
				ciDO.updateRow(ciRow);
				ciDO = DataAccessUtil.getInstance().update(ciDO);
				CMDBUtil.getInstance().insertCIHistoryInfo(ciDO, (AddCIForm) form, oldDO, Boolean.FALSE);
			}
			Long accountId = MSPCMDBUtil.getInstance().getCIAccountId(ciId);
			request.setAttribute("ciName", ciDO.getFirstValue("CI", "CINAME"));
			request.setAttribute("siteName", ServiceDeskUtil.getInstance().getSiteName((Long) ciDO.getFirstValue("CI", "SITEID")));
			request.setAttribute("accountName", accountId == null ? null : AccountUtil.getInstance().getAccountName(accountId));
		}
		return mapping.findForward("ciPage");
	}

	/** The CIs of the list (CIID to name) that the user may reach, as for one CI; null stays null. */
	private Map allowedCIs(Map ciList) throws Exception {
		if (ciList != null) {
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			Iterator ciIds = ciList.keySet().iterator();
			while (ciIds.hasNext()) {
				if (!CMDBUtil.getInstance().isUserAllowedForCI(userId, (Long) ciIds.next())) {
					ciIds.remove();
				}
			}
		}
		return ciList;
	}

	/** Adds the asset CIs of the CSV rows; their names. Without both column numbers nothing is added. */
	private List<String> importCIs(List<UploadedFileItem> uploads, HttpServletRequest request) throws Exception {
		List<String> added = new ArrayList<>();
		String nameParam = request.getParameter("nameColumn");
		String siteParam = request.getParameter("siteColumn");
		if (nameParam == null || !nameParam.trim().matches("\\d+") || siteParam == null || !siteParam.trim().matches("\\d+")) {
			ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.cmdb.import.columns.failure"), false);
			return added;
		}
		int nameColumn = Integer.parseInt(nameParam.trim());
		int siteColumn = Integer.parseInt(siteParam.trim());
		for (UploadedFileItem upload : uploads) {
			if (!"importFile".equals(upload.getFieldName())) {
				continue;
			}
			List<String> lines = Files.readAllLines(upload.getUploadedFile().toPath(), StandardCharsets.UTF_8);
			for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
				Vector<String> data = new Vector<>();
				for (String cell : line.split(",", -1)) {
					data.add(cell.trim());
				}
				if (data.size() <= Math.max(nameColumn, siteColumn) || data.get(nameColumn).isEmpty()) {
					continue;
				}
				Long siteId = MSPCMDBUtil.getInstance().getSiteIdForImport(data, data.get(siteColumn), request);
				DataObject ciDO = DataAccessUtil.getInstance().constructDataObject();
				Row resource = new Row("Resources");
				resource.set("RESOURCENAME", data.get(nameColumn));
				resource.set("SITEID", siteId);
				resource.set("CREATEDTIME", System.currentTimeMillis());
				ciDO.addRow(resource);
				Row ci = new Row("CI");
				ci.set("CIID", resource.get("RESOURCEID"));
				ci.set("CINAME", data.get(nameColumn));
				ci.set("SITEID", siteId);
				ci.set("CREATEDDATE", System.currentTimeMillis());
				ci.set("CREATED_BY", ServiceDeskUtil.getInstance().getUserId());
				ciDO.addRow(ci);
				ciDO = DataAccessUtil.getInstance().add(ciDO);
				CMDBUtil.getInstance().insertCIHistoryInfo(ciDO, null, null, Boolean.FALSE);
				added.add(data.get(nameColumn));
			}
		}
		return added;
	}
}
