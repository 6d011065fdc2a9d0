/*
 * Stateless asset-page helpers reached through one shared instance: a cookie lookup on the request
 * and a database lookup of a license status id by name.
 */
package com.adventnet.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Helpers of the asset pages: request cookies and the statuses of software licenses
 * (SoftwareLicenseStatus).
 */
public class CommonAssetUtil {

	private static final CommonAssetUtil INSTANCE = new CommonAssetUtil();

	private CommonAssetUtil() {
	}

	public static CommonAssetUtil getInstance() {
		return INSTANCE;
	}

	/** The value of the request's cookie of that name; null when there is none. */
	public String getCookieValue(HttpServletRequest request, String name) {
		Cookie[] cookies = request == null ? null : request.getCookies();
		if (cookies == null) {
			return null;
		}
		// The first cookie with an exactly equal name wins; the null check above covers requests
		// without cookies, for which getCookies gives null.
		for (Cookie cookie : cookies) {
			if (cookie.getName().equals(name)) {
				return cookie.getValue();
			}
		}
		return null;
	}

	/** The id of the software license status of that name; null when there is none. */
	public Object getLicenseStatusId(String statusName) throws Exception {
		// Reads STATUSID from the SoftwareLicenseStatus row whose STATUSNAME equals the given
		// name.
		return DBUtilities.getInstance().getResultObject("SoftwareLicenseStatus", new Criteria(Column.getColumn("SoftwareLicenseStatus", "STATUSNAME"), statusName, QueryConstants.EQUAL), "STATUSID");
	}
}
