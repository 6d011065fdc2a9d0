/*
 * Builds the header JSON, quick menu and logo URL, adding multi-account data to the inherited
 * behaviour. getHeaderJSON starts from the base header and adds MSP flags. Under an MSP license it
 * also adds an account picker, headed by a zero-id "All Accounts" entry, and the account currently
 * held in MSPThreadLocal. Logged-in requesters also get their own account's name. Logo lookup
 * prefers an account-specific head image when the session or cookies mark the header image as user
 * defined; otherwise it uses the base logo.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.sdpod.v3api.utils.MSPUserAPIUtil;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIReferEntityUtil;
import com.calvodex.servicedesk.utils.HeaderUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPHeaderUtil extends HeaderUtil {

    private static final Logger LOGGER = Logger.getLogger(MSPHeaderUtil.class.getName());

    private static MSPHeaderUtil mspHeaderUtil = null;

    /**
     * Creates the shared instance on the first call and returns that same object on later calls.
     */
    public static MSPHeaderUtil getInstance() throws Exception {
        if (mspHeaderUtil == null) {
            mspHeaderUtil = new MSPHeaderUtil();
        }
        return mspHeaderUtil;
    }

    @Override
    public JSONObject getHeaderJSON(HttpServletRequest request) {
        JSONObject headerJson = new JSONObject();
        try {
            // The base fields go in first, so the MSP keys put below replace any base keys with
            // the same name.
            headerJson = super.getHeaderJSON(request);
            Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
            headerJson.put("is_msp", true);
            headerJson.put("is_msp_scp", true);
            headerJson.put("is_account_page", false);
            if (ServiceDeskUtil.isMSPLicense()) {
                // The LinkedHashMap keeps insertion order, so the zero-id "All Accounts" entry
                // stays first in the combo options, ahead of the looked-up accounts.
                Map accMap = new LinkedHashMap<>();
                accMap.put(0l, "All Accounts");
                // Users holding the HelpdeskConfig role get every account; all other users get
                // only the accounts returned for their own user ID.
                if (ServiceDeskUtil.getInstance().getUserId() != null && ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")) {
                    accMap.putAll(AccountUtil.getInstance().getAllAccounts_ReadOnly());
                } else {
                    accMap.putAll(AccountUtil.getInstance().getAllAccounts_ReadOnly(loggedUserID));
                }
                JSONArray accArray = SDPAPIReferEntityUtil.getInstance().restructureAllowedValuesJson(accMap);
                headerJson.put("account_combo_options", accArray);
                JSONObject selAcc = new JSONObject();
                Long accountId = MSPThreadLocal.getAccountId();
                String accountName = null;
                // An account id of 0 means all accounts are selected, so its name comes from the
                // request's resource bundle instead of an account lookup.
                if (accountId != 0l) {
                    accountName = MSPDeskUtil.getInstance().getAccountName(MSPThreadLocal.getAccountId());
                } else {
                    ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
                    accountName = bnd.getString("sdp.msp.common.allAccounts");
                }
                selAcc.put("id", accountId);
                selAcc.put("name", accountName);
                headerJson.put("selected_account", selAcc);
            }
            if (ServiceDeskUtil.getInstance().isLoggedInUserRequester()) {
                headerJson.put("org_name", AccountUtil.getInstance().getRequesterAccountName(loggedUserID));
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in getting header details json {0}", e);
            e.printStackTrace();
        }
        return headerJson;
    }

    @Override
    public JSONObject getJsonObjectForTechnicianToQuickMenu() throws Exception {
        JSONObject toReturn = null;
        // Without an MSP license this matches the base method. With one, a technician not
        // associated with the MSP organization account gets null instead of a quick menu.
        if (!ServiceDeskUtil.isMSPLicense()) {
            toReturn = super.getJsonObjectForTechnicianToQuickMenu();
        } else if (!MSPUserAPIUtil.getInstance().isTechAssociatedWithAccount(AccountUtil.getInstance().getMSPOrganization())) {
            toReturn = null;
        } else {
            toReturn = super.getJsonObjectForTechnicianToQuickMenu();
        }
        return toReturn;
    }

    @Override
    public String getLogoURL(HttpServletRequest request) {
        try {
            if (ServiceDeskUtil.isMSPLicense()) {
                // The session attribute is checked first, and the cookies only when it is not
                // "userDefined". If the session says "userDefined" but holds no "cli" account, the
                // base logo is used.
                String headImg = (String) request.getSession().getAttribute("himg");
                if ("userDefined".equalsIgnoreCase(headImg)) {
                    String accountID = (String) request.getSession().getAttribute("cli");
                    if (accountID != null) {
                        return getAccountHeadLogoURL(Long.valueOf(accountID));
                    }
                } else {
                    Cookie imgCookie = ServiceDeskUtil.getInstance().getCookie(request, "himg");
                    if (imgCookie != null && "userDefined".equalsIgnoreCase(imgCookie.getValue())) {
                        Cookie accCookie = ServiceDeskUtil.getInstance().getCookie(request, "cli");
                        if (accCookie != null) {
                            return getAccountHeadLogoURL(Long.valueOf(accCookie.getValue()));
                        }
                    }
                }
            }
        } catch (Exception ex) {

        }
        // Reached when there is no MSP license, no user-defined image, or no account id, or when a
        // lookup or a non-numeric account id throws.
        return super.getLogoURL(request);
    }

    private String getAccountHeadLogoURL(Long accID) throws Exception {
        Long logo_id = AccountUtil.getInstance().getAccountLogoId(accID, "head_logo");
        // For example, account 5 whose head_logo id is 12 gives
        // "/api/v3/accounts/5/head_image/12".
        return "/api/v3/accounts/" + accID + "/head_image/" + logo_id;
    }
}
