/*
 * getHeaderJSON builds the header from ServiceDeskUtil lookups and the logo choice of getLogoURL.
 * For technicians it adds a menu built from the request templates. Any failure along the way
 * becomes an IllegalStateException, so the header comes back complete or not at all. The instance
 * is created once, on the first getInstance call, and reused after that.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data of the page header: the signed-in user, the logo and, for technicians, the quick-create
 * menu. getInstance() returns the class registered under HEADER_UTIL, so the pages reach the MSP
 * override.
 */
public class HeaderUtil {

	/** The product's own header logo, used when the organisation shows no custom logo. */
	private static final String DEFAULT_LOGO_URL = "/images/logo.png";

	/** The custom header logo uploaded on the organisation page (AccountUtil.loadImage keeps it in custom/customimages). */
	private static final String CUSTOM_LOGO_URL = "/custom/customimages/Custom_HeadLogo.gif";

	private static HeaderUtil headerUtil = null;

	public static synchronized HeaderUtil getInstance() throws Exception {
		if (headerUtil == null) {
			headerUtil = ServiceDeskUtil.getUtilClassInstance("HEADER_UTIL", HeaderUtil.class, HeaderUtil::new);
		}
		return headerUtil;
	}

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
			// The user type is looked up only for a known user. With a null value, org.json's put
			// leaves the "user_type" key out.
			headerJson.put("user_type", userId == null ? null : sdUtil.getUserType(userId));
			headerJson.put("logo_url", getLogoURL(request));
			// The quick menu is added only for technicians, so a requester's header has no
			// "quick_menu" key.
			if (userId != null && sdUtil.isTechnicianCheck(userId)) {
				headerJson.put("quick_menu", getJsonObjectForTechnicianToQuickMenu());
			}
		} catch (Exception e) {
			throw new IllegalStateException("Header of the signed-in user could not be read", e);
		}
		return headerJson;
	}

	/**
	 * The quick-create menu of a technician: {"items": [{"name", "url"}]}, a new request from each
	 * request template that is not a service catalog template.
	 */
	public JSONObject getJsonObjectForTechnicianToQuickMenu() throws Exception {
		JSONArray items = new JSONArray();
		Iterator rows = WOTemplateUtil.getInstance().getRequestTemplateListDO().getRows("RequestTemplate_List");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			// A NULL IS_CATALOG_TEMPLATE counts as not a catalog template; only an explicit true
			// leaves a template out.
			if (!Boolean.TRUE.equals(row.get("IS_CATALOG_TEMPLATE"))) {
				// For example, template 7 named Laptop gives
				// {"name":"Laptop","url":"/WorkOrder.do?woMode=newWO&reqTemplate=7"}.
				items.put(new JSONObject().put("name", row.get("TEMPLATENAME")).put("url", "/WorkOrder.do?woMode=newWO&reqTemplate=" + row.get("TEMPLATEID")));
			}
		}
		return new JSONObject().put("items", items);
	}

	/** The URL of the header logo: the custom one when the organisation page set it to be shown (SetHeadLogo / HeadLogo "UserDefined"). */
	public String getLogoURL(HttpServletRequest request) {
		try {
			// The match ignores case, and any other value, null included, gives the default logo.
			// The request argument is not read.
			return "UserDefined".equalsIgnoreCase(ServiceDeskUtil.getInstance().showLogo("SetHeadLogo", "HeadLogo")) ? CUSTOM_LOGO_URL : DEFAULT_LOGO_URL;
		} catch (Exception e) {
			throw new IllegalStateException("The header logo setting could not be read", e);
		}
	}
}
