/*
 * Brings the attachment mappings of an account, sub-account or account contract in line with what
 * a form submitted. saveAttachments finds the owner's mapping table from the last path segment and
 * collects the wanted attachment ids with their visibility. It reads the ids already mapped, drops
 * the unwanted ones only when a full list was supplied, and maps the new ones. It then sets
 * SDeskAttachment visibility for every wanted id, and finally stores and maps the uploaded files.
 * The owner tables, mapToOwner and storeAttachment are inherited from AttachmentUtil.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Attachments of accounts and account contracts, as saved with their forms.
 */
public class MSPAttachmentUtil extends AttachmentUtil {

	/**
	 * The single shared instance; the constructor is protected, so subclasses can still be made.
	 */
	private static final MSPAttachmentUtil INSTANCE = new MSPAttachmentUtil();

	/** Last segment of the module path -> owner entity. */
	private static final Map<String, String> MODULE_ENTITIES = new HashMap<String, String>();

	static {
		// Keys are bare last path segments, so "accounts/5/subaccounts" and "subaccounts" both
		// reach the sub-account owner.
		MODULE_ENTITIES.put("accounts", "account");
		MODULE_ENTITIES.put("subaccounts", "subaccount");
		MODULE_ENTITIES.put("accountcontracts", "accountcontract");
	}

	protected MSPAttachmentUtil() {
	}

	public static MSPAttachmentUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Makes the attachments of the entity (module path e.g. "accounts", "accounts/5/subaccounts",
	 * "accountcontracts") the given ones: ids with their visibility from the map, else the "attId"
	 * (and "visibility_status") parameters of the request, plus the ids listed under
	 * "globalAttIdList" in transientObj. Mappings of attachments left out are removed. Files
	 * uploaded with the request under a field named attach* are stored as new attachments of it.
	 */
	public void saveAttachments(String modulePath, Long entityId, HttpServletRequest request, HashMap<Long, Boolean> attachments, HashMap transientObj) throws Exception {
		// With no slash lastIndexOf gives -1, so the whole path is kept; "accounts/5/subaccounts"
		// yields "subaccounts".
		String segment = modulePath.substring(modulePath.lastIndexOf('/') + 1);
		String ownerEntity = MODULE_ENTITIES.get(segment);
		// owner[0] is the mapping table and owner[1] its owner-id column, as the query below uses
		// them. An unknown segment or entity ends here with an exception before anything is read
		// or written.
		String[] owner = ownerEntity != null ? OWNER_TABLES.get(ownerEntity) : null;
		if (owner == null) {
			throw new Exception("Attachments are not kept for " + modulePath);
		}
		Map<Long, Boolean> wanted = new LinkedHashMap<Long, Boolean>();
		// Only an explicit map or attId parameters count as the full list. Ids from
		// globalAttIdList alone add mappings and never remove any.
		boolean fullList = false;
		if (attachments != null) {
			wanted.putAll(attachments);
			fullList = true;
		} else if (request != null && request.getParameterValues("attId") != null) {
			String[] ids = request.getParameterValues("attId");
			String[] visibility = request.getParameterValues("visibility_status");
			for (int i = 0; i < ids.length; i++) {
				// A missing visibility entry defaults to visible: ids [7, 9] with visibility
				// ["false"] give 7 hidden and 9 visible. A non-numeric id throws
				// NumberFormatException.
				wanted.put(Long.valueOf(ids[i]), visibility != null && i < visibility.length ? Boolean.valueOf(visibility[i]) : Boolean.TRUE);
			}
			fullList = true;
		}
		if (transientObj != null && transientObj.get("globalAttIdList") instanceof List) {
			for (Object id : (List) transientObj.get("globalAttIdList")) {
				// Global ids are always made visible, replacing any visibility already put for the
				// same id.
				wanted.put(Long.valueOf(id.toString()), Boolean.TRUE);
			}
		}

		Criteria ownerCrit = new Criteria(Column.getColumn(owner[0], owner[1]), entityId, QueryConstants.EQUAL);
		DataObject mappedDO = DataAccessUtil.getInstance().get(owner[0], ownerCrit);
		Set<Long> mapped = new HashSet<Long>();
		for (Iterator it = mappedDO.getRows(owner[0]); it.hasNext();) {
			mapped.add((Long) ((Row) it.next()).get("ATTACHMENTID"));
		}
		// Existing mappings are read before uploads are stored, so files uploaded in this same
		// call are never in mapped and cannot be removed here.
		if (fullList) {
			for (Long id : mapped) {
				if (!wanted.containsKey(id)) {
					DataAccessUtil.getInstance().delete(ownerCrit.and(new Criteria(Column.getColumn(owner[0], "ATTACHMENTID"), id, QueryConstants.EQUAL)));
				}
			}
		}
		for (Map.Entry<Long, Boolean> entry : wanted.entrySet()) {
			// The mapped check keeps an id that is already linked from being linked twice; its
			// visibility is still rewritten below.
			if (!mapped.contains(entry.getKey())) {
				mapToOwner(ownerEntity, entityId, entry.getKey());
			}
			UpdateQueryImpl uq = new UpdateQueryImpl("SDeskAttachment");
			uq.setUpdateColumn("VISIBILITY_STATUS", entry.getValue() == null ? Boolean.TRUE : entry.getValue());
			uq.setCriteria(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), entry.getKey(), QueryConstants.EQUAL));
			DataAccessUtil.getInstance().update(uq);
		}

		Object uploads = request != null ? request.getAttribute("MULTIPART_FORM_REQUEST") : null;
		if (uploads instanceof ArrayList) {
			for (Object item : (ArrayList) uploads) {
				UploadedFileItem fileItem = (UploadedFileItem) item;
				// Only file fields whose name starts with "attach" (for example "attach0") are
				// stored; other uploaded fields are ignored.
				if (fileItem.getFieldName() != null && fileItem.getFieldName().startsWith("attach") && fileItem.getUploadedFile() != null) {
					// Falls back to the uploaded file's own name when the form sent none.
					String name = fileItem.getFileName() != null ? fileItem.getFileName() : fileItem.getUploadedFile().getName();
					JSONObject stored = storeAttachment(fileItem.getUploadedFile(), name, null, null, ServiceDeskUtil.getInstance().getUserId());
					mapToOwner(ownerEntity, entityId, stored.getLong("id"));
				}
			}
		}
	}
}
