package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data of the page header: the signed-in user, the logo and, for technicians, the quick-create
 * menu.
 */
public class HeaderUtil {

	/** The product's own header logo, used when no custom logo is set. */
	private static final String DEFAULT_LOGO_URL = "/images/logo.png";

	/**
	 * The header of the signed-in user: "user_id", "user_name", "user_type", "logo_url" and, for a
	 * technician, "quick_menu".
	 */
	public JSONObject getHeaderJSON(HttpServletRequest request) {
		JSONObject headerJson = new JSONObject();
		try {
			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			Long userId = sdUtil.getUserId();
			headerJson.put("user_id", userId);
			headerJson.put("user_name", sdUtil.getUserName(userId));
			headerJson.put("user_type", userId == null ? null : sdUtil.getUserType(userId));
			headerJson.put("logo_url", getLogoURL(request));
			if (userId != null && sdUtil.isTechnicianCheck(userId)) {
				headerJson.put("quick_menu", getJsonObjectForTechnicianToQuickMenu());
			}
		} catch (Exception e) {
			throw new IllegalStateException("Header of the signed-in user could not be read", e);
		}
		return headerJson;
	}

	/** The quick-create menu of a technician: {"items": [{"name": "request", "url": ...}]}. */
	public JSONObject getJsonObjectForTechnicianToQuickMenu() throws Exception {
		JSONObject item = new JSONObject();
		item.put("name", "request");
		item.put("url", "/WorkOrder.do?woMode=newWO");
		JSONObject menu = new JSONObject();
		menu.put("items", new JSONArray().put(item));
		return menu;
	}

	/** The URL of the header logo. */
	public String getLogoURL(HttpServletRequest request) {
		return DEFAULT_LOGO_URL;
	}
}
