/*
 * Creates, copies, reads and deletes stored attachments. storeAttachment is the core: it inserts
 * the SDeskAttachment row first to get an id, copies the file into a folder named after that id,
 * writes the relative path back into the row, then links it to its owner through mapToOwner and
 * OWNER_TABLES. Both handleAttachments overloads feed it, one with an uploaded file, the other
 * with the files of existing attachments, so a copy is a new row and a new file. Reading and
 * deleting find the file through getStoredFile.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stored files. An attachment is an SDeskAttachment row (FILENAME, FILEPATH relative to the root
 * directory, FILESIZE, CREATEDBY, CREATEDTIME, VISIBILITY_STATUS) and its file under
 * fileAttachments/ in the root directory (SDDataManager). It belongs to an account, a contract, a
 * request or a bill through a mapping table (ATTACHMENTID plus the owner's id column).
 */
public class AttachmentUtil {

	private static final Logger LOGGER = Logger.getLogger(AttachmentUtil.class.getName());

	private static final AttachmentUtil INSTANCE = new AttachmentUtil();

	/** Owner entity -> {mapping table, owner id column}. */
	protected static final Map<String, String[]> OWNER_TABLES = new HashMap<String, String[]>();

	static {
		// Keys are the entity names mapToOwner receives from Entity.getName(); account and
		// subaccount share one table and both store their id in ACCOUNTID.
		OWNER_TABLES.put("account", new String[] { "AccountAttachments", "ACCOUNTID" });
		OWNER_TABLES.put("subaccount", new String[] { "AccountAttachments", "ACCOUNTID" });
		OWNER_TABLES.put("accountcontract", new String[] { "AccContAttachment", "CONTRACTID" });
		OWNER_TABLES.put("request", new String[] { "WorkOrderAttachment", "WORKORDERID" });
		OWNER_TABLES.put("billhistory", new String[] { "BillHistoryAttachment", "BILLID" });
		// a notification's attachment is kept with the request it is about (its parent)
		OWNER_TABLES.put("notification", new String[] { "WorkOrderAttachment", "WORKORDERID" });
	}

	protected AttachmentUtil() {
	}

	public static AttachmentUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * For rows written by storeAttachment, FILEPATH starts with fileAttachments and is appended to
	 * the root directory by plain concatenation, the same way storeAttachment builds its target.
	 */
	private File getStoredFile(Row attachmentRow) {
		return new File(SDDataManager.getInstance().getRootDir() + attachmentRow.get("FILEPATH"));
	}

	/**
	 * Callers treat a null row as a missing attachment.
	 */
	private Row getAttachmentRow(Long attachmentId) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentId, QueryConstants.EQUAL);
		return DataAccessUtil.getInstance().get("SDeskAttachment", crit).getRow("SDeskAttachment");
	}

	/**
	 * Stores a copy of the file as a new attachment of the owner (owner null: of no one yet) and
	 * returns its JSON {id, name, size, created_time}.
	 */
	protected JSONObject storeAttachment(File file, String fileName, Entity owner, Long ownerId, Long userId) throws Exception {
		DataObject attachDO = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("SDeskAttachment");
		row.set("FILENAME", fileName);
		// FILEPATH starts empty because the folder name needs the id that only the insert assigns;
		// it is filled in after the copy.
		row.set("FILEPATH", "");
		row.set("FILESIZE", Long.valueOf(file.length()));
		row.set("CREATEDBY", userId);
		row.set("CREATEDTIME", Long.valueOf(System.currentTimeMillis()));
		row.set("VISIBILITY_STATUS", Boolean.TRUE);
		attachDO.addRow(row);
		// The generated ATTACHMENTID is read from the DataObject that add returns.
		attachDO = DataAccessUtil.getInstance().add(attachDO);
		Long attachmentId = (Long) attachDO.getFirstValue("SDeskAttachment", "ATTACHMENTID");

		// Only the last name part of fileName is kept, so "dir/x.txt" is stored as x.txt in the
		// folder of its id; the id folder keeps equal names of different attachments apart.
		String relativePath = "fileAttachments" + File.separator + attachmentId + File.separator + new File(fileName).getName();
		File target = new File(SDDataManager.getInstance().getRootDir() + relativePath);
		target.getParentFile().mkdirs();
		// If the copy fails, the exception goes to the caller and the row keeps its empty
		// FILEPATH.
		Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Row stored = attachDO.getFirstRow("SDeskAttachment");
		stored.set("FILEPATH", relativePath);
		attachDO.updateRow(stored);
		DataAccessUtil.getInstance().update(attachDO);

		// Without both an owner and its id the attachment stays unmapped.
		if (owner != null && ownerId != null) {
			mapToOwner(owner.getName(), ownerId, attachmentId);
		}
		JSONObject json = new JSONObject();
		json.put("id", attachmentId);
		json.put("name", fileName);
		// size is read from the source file again, and created_time is the value set on the row
		// above.
		json.put("size", file.length());
		json.put("created_time", stored.get("CREATEDTIME"));
		return json;
	}

	/** Adds the mapping row that makes the attachment belong to the owner. */
	protected void mapToOwner(String ownerEntity, Long ownerId, Long attachmentId) throws Exception {
		// Unknown entity names are only logged at FINE, so the attachment is kept without an
		// owner.
		String[] owner = OWNER_TABLES.get(ownerEntity);
		if (owner == null) {
			LOGGER.log(Level.FINE, "Attachments of {0} are not kept per owner", ownerEntity);
			return;
		}
		DataObject mapDO = DataAccessUtil.getInstance().constructDataObject();
		Row mapRow = new Row(owner[0]);
		mapRow.set(owner[1], ownerId);
		mapRow.set("ATTACHMENTID", attachmentId);
		mapDO.addRow(mapRow);
		DataAccessUtil.getInstance().add(mapDO);
	}

	/**
	 * Stores the file as an attachment. The owner is the entity with the given id (a Long); a
	 * notification's attachment is kept with the request of the navigation
	 * (/requests/{id}/notifications), and with no id any other belongs
	 * to no one yet.
	 */
	public EntityOrRelationshipResponse handleAttachments(File file, DataObject dataObject, NavigationInfo navigationInfo, Entity entity, Object ownerId, Field field, Long userId, Object extra) {
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("attachment");
		try {
			// For a notification the id passed in is replaced by the navigation's parent id, the
			// request, matching the notification entry of OWNER_TABLES that maps to
			// WorkOrderAttachment.
			if (entity != null && "notification".equals(entity.getName())) {
				ownerId = navigationInfo != null ? navigationInfo.getParentId() : null;
			}
			// A non-Long owner id counts as none, and the stored name is the file's own name.
			JSONObject attachment = storeAttachment(file, file.getName(), entity, ownerId instanceof Long ? (Long) ownerId : null, userId);
			er.setData(new JSONObject().put("attachment", attachment));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to store the attachment " + file, e);
			EntityMessages messages = new EntityMessages();
			messages.addFailure(e);
			er.addMessages(messages);
		}
		return er;
	}

	/**
	 * Copies the stored attachments (for the owner in the navigation, when it names one). The
	 * result holds the last copy under "attachment" and all of them under "attachments".
	 */
	public APIResult handleAttachments(ArrayList<Long> attachmentIds, NavigationInfo navigationInfo, Entity entity, Object extra, Long userId, String fieldName) throws Exception {
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("attachment");
		JSONArray copies = new JSONArray();
		JSONObject last = null;
		// The owner is always the navigation's parent, whatever the entity; with no navigation the
		// copies stay unmapped.
		Long ownerId = navigationInfo != null ? navigationInfo.getParentId() : null;
		for (Long attachmentId : attachmentIds) {
			Row row = getAttachmentRow(attachmentId);
			if (row == null) {
				// The loop stops at the first missing id, and copies made before it stay stored.
				throw new Exception("Attachment " + attachmentId + " not found");
			}
			last = storeAttachment(getStoredFile(row), (String) row.get("FILENAME"), entity, ownerId, userId);
			copies.put(last);
		}
		JSONObject data = new JSONObject();
		// An empty id list gives only an empty "attachments" array.
		if (last != null) {
			data.put("attachment", last);
		}
		data.put("attachments", copies);
		er.setData(data);
		return new APIResult(er);
	}

	/** The text of a stored attachment (a description kept as a file); "" when there is none. */
	public String readDescriptionAsAttachment(Long attachmentId) throws Exception {
		Row row = getAttachmentRow(attachmentId);
		if (row == null) {
			return "";
		}
		File file = getStoredFile(row);
		try {
			// Text is read as UTF-8; a missing file or a directory yields "" like a missing row.
			return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Unable to read attachment " + attachmentId, e);
			return "";
		}
	}

	/** Removes the attachment (its owner mappings go with it) and, when asked, its file. */
	public void deleteAttachments(Long attachmentId, boolean deleteFile) throws Exception {
		Row row = getAttachmentRow(attachmentId);
		if (row == null) {
			return;
		}
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentId, QueryConstants.EQUAL));
		if (deleteFile) {
			File file = getStoredFile(row);
			// The file is removed only after the row, then its id folder; File.delete removes a
			// folder only when it is empty, so other files in it keep it.
			if (file.isFile() && file.delete()) {
				file.getParentFile().delete();
			}
		}
	}
}
